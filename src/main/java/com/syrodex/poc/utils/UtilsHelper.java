package com.syrodex.poc.utils;

import com.syrodex.poc.sipua.SipPocEngine;

public class UtilsHelper {
    public static String getModel() { return null;
    }
    public static String[] getTempGroup(String[] group) { return null;
    }
    public static void createTempGroup(String[] tempGroup, SipPocEngine engine) {
    }
    public static void modifyTempGroup(String[] tempGroup, SipPocEngine engine) {
    }
    public static int getCallType(String number) { return 0;
    }
    public static boolean checkEmergencyCall(String number, int priority) { return false;
    }
    public static void setAudioParam(String sideMode) {
    }
    public static long getRealTime() { return 0;
    }
}
