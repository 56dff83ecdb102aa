package com.syrodex.poc.utils;

public class ConfigParam {
    public static int SYSTEM;
    public static int CLIENT_TYPE;
    public static boolean diagnosis;
    public static boolean LOG_DEBUG;
    public static String LOG_FILEPATH;
    public static int LOG_MAXSIZE;
    public static boolean TEST_CALL;
    public static boolean TEST_PTT;
    public static boolean TEST_AUDIO_LOG;
    public static boolean TEST_REMOTE_LOOKBACK;
    public static boolean TEST_RECORDEINGS;
    public static boolean TEST_RECORDEINGS_RECORD;
    public static boolean TEST_RECORDEINGS_TRACK;
    public static String TEST_RECORDEINGS_PATH;
    public static int RTP_CACHE_PACKETS;
    public static int AUDIO_SEND_SAMPLES;
    public static boolean AUTO_ANSWER;
    public static boolean EMERGENCY_CALLING;
    public static String GROUP_NUMBER;
    public static String BROADCAST_NUMBER;
    public static boolean HEARTBEAT_SERVER_;
    public static int HEARTBEAT_SERVER_TIME;
    public static boolean HEARTBEAT_POC;
    public static int MIN_RENEW_TIMES;
    public static int REG1_TIMES;
    public static int REG2_TIMES;
}
