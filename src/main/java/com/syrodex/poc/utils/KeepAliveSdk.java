package com.syrodex.poc.utils;

public class KeepAliveSdk extends Thread {
    public KeepAliveSdk() {
    }
    public void halt() {
    }
}
