/*
 * Holds shared integer and byte codes for the SIP user agent: call priorities 0 to 4, BYE reason
 * codes named after Q.850 causes, SIP error statuses 440 to 443, and double-center states. The
 * nested TransportConstants class holds socket-type flags. The double-center states are the
 * distinct bits 1 and 2, so they can be tested with a mask. Everything here is a static final
 * value with no behaviour.
 */
package com.syrodex.poc.sipua;

public class Constants {
	//////////////////////////////////////////////////////////////
	// INVITE CALL PRIORITY CONSTANT
	//////////////////////////////////////////////////////////////
	public static final int CALL_PRIORITY_ZERO = 0;
	/**
	 * Priority values are consecutive from 0 to 4, so they can be compared or ordered numerically.
	 */
	public static final int CALL_PRIORITY_FIRST = 1;
	public static final int CALL_PRIORITY_TWO = 2;
	public static final int CALL_PRIORITY_THREE = 3;
	public static final int CALL_PRIORITY_FOUR = 4;
	
	//////////////////////////////////////////////////////////////
	// INVITE CALL BYE REASON CODE
	//////////////////////////////////////////////////////////////
	public static final int Q850_NOREASON = 0;
	/**
	 * These cause numbers are sent as reason codes when a call ends with BYE, and 0 means no
	 * reason is given.
	 */
	public static final int Q850_PREEMPTION = 8;
	public static final int Q850_PRECEDENCE_CALL_BLOCKED = 46;
	public static final int Q850_QUIT_GROUP_CALL = 112;
	
	//SIP 440-699 ERROR CODE DESCRIPTION
	public static final int Q850_CALL_REJECTED = 21;
	/**
	 * These statuses all fall in the SIP 4xx client-error range and report a missing cell id, a
	 * missing or forbidden functional number, and a missing group.
	 */
	public static final int SIP_CELLID_NOTEXIST = 440;
	public static final int SIP_FN_NOTEXIST = 441;
	public static final int SIP_FN_FORBID = 442;
	public static final int SIP_GROUP_NOTEXIST = 443;
	
	
	//////////////////////////////////////////////////////////////
	// DOUBLE CENTER STATES
	//////////////////////////////////////////////////////////////
	//双中心模式的状态定义
	// 首先为主
	public static final int DOUBLE_CENTER_MASTER = 0x00000001;
	// 首先为备
	public static final int DOUBLE_CENTER_SLAVE	 = 0x00000002;
	
	
	//////////////////////////////////////////////////////////////
	// SOCKET ADDRESS ESTABLISH FLAG
	//////////////////////////////////////////////////////////////
	public static class TransportConstants {
		// SOCKET ADDRESS UNESTABLISH FLAG
		public static final byte UND_SOCK = 0;
		// TCP SOCKET FLAG
		public static final byte TCP_SOCK = 1;
		// UDP SOCKET FLAG
		public static final byte UDP_SOCK = 2;
	}
}
