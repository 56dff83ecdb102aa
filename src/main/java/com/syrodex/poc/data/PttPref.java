package com.syrodex.poc.data;

public class PttPref {
    public void setCallNumber(String number) {
    }
    public void setGroupNumber(String number) {
    }
    public void setPttRequest(long time) {
    }
    public void setPttRelease(long time) {
    }
}
