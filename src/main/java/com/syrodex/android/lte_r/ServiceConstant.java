package com.syrodex.android.lte_r;

public class ServiceConstant {
    public static final int ADDRESS_TYPE_DEFAULTDOMAIN = 0;
}
