package com.syrodex.poc.utils;

import com.syrodex.poc.data.CallPref;
import com.syrodex.poc.data.PttPref;

public class PerfTestHelper {
    public static CallPref CALLPREF;
    public static PttPref PTTPREF;
    public static void logCallerPerf() {
    }
    public static void logCalleePerf() {
    }
}
