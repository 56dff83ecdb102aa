package com.syrodex.poc.utils;

/**
 * Settings of the SDK, shared by all parts; ServiceManager changes some of them at run time.
 */
public class ConfigParam {
	/** 1 Android, 2 plain Java */
	public static int SYSTEM = 1;
	/** 1 car terminal, 2 handset */
	public static int CLIENT_TYPE = 1;
	public static boolean diagnosis = false;
	public static boolean LOG_DEBUG = false;
	public static String LOG_FILEPATH = "";
	/** kilobytes */
	public static int LOG_MAXSIZE = 1024;
	/** port of HttpServerService */
	public static int HTTP_SERVER_PORT = 8080;
	/**
	 * TEST_CALL and TEST_PTT turn on the step timestamps that PerfTestHelper logs.
	 */
	public static boolean TEST_CALL = false;
	public static boolean TEST_PTT = false;
	public static boolean TEST_AUDIO_LOG = false;
	public static boolean TEST_REMOTE_LOOKBACK = false;
	public static boolean TEST_RECORDEINGS = false;
	public static boolean TEST_RECORDEINGS_RECORD = false;
	public static boolean TEST_RECORDEINGS_TRACK = false;
	public static String TEST_RECORDEINGS_PATH = "recordings/";
	public static int RTP_CACHE_PACKETS = 3;
	/** samples of one packet half: 20 ms at 8 kHz */
	public static int AUDIO_SEND_SAMPLES = 160;
	public static boolean AUTO_ANSWER = false;
	/** call waiting (ServiceManager.callWaitingSet): when off, a call that arrives while another is up is refused busy */
	public static boolean CALL_WAITING = true;
	public static boolean EMERGENCY_CALLING = false;
	/** prefix of group numbers */
	public static String GROUP_NUMBER = "50";
	/** prefix of broadcast numbers */
	public static String BROADCAST_NUMBER = "51";
	/** SIP OPTIONS heartbeat to the server */
	public static boolean HEARTBEAT_SERVER_ = true;
	/** milliseconds */
	public static int HEARTBEAT_SERVER_TIME = 30000;
	/** heartbeatEvent to the app */
	public static boolean HEARTBEAT_POC = true;
	/** seconds */
	public static int MIN_RENEW_TIMES = 30;
	/** renewal interval of engine 1, milliseconds */
	public static int REG1_TIMES = 0;
	/** renewal interval of engine 2, milliseconds */
	public static int REG2_TIMES = 0;
}
