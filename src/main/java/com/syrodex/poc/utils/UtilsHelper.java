package com.syrodex.poc.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.syrodex.poc.sipua.SipPocEngine;

import java.util.ArrayList;

import org.zoolu.tools.Log;

/**
 * Small helpers: call types, temporary-group arrays, the device model and the audio mode.
 */
public class UtilsHelper {
	private static final String TAG = "UtilsHelper";

	/**
	 * The device model on Android, the OS name on plain Java.
	 */
	public static String getModel() {
		if (ConfigParam.SYSTEM == 1) {
			return Build.MODEL;
		}
		return System.getProperty("os.name");
	}

	/**
	 * Turns a 12-entry item of QueryGroupCallListHandler.getGroupCallListFromMsg into a group:
	 * [0] type code (VGCS "2", VBS "3", TMP "4"), [1] full number (prefix + sa + number, the
	 * broadcast prefix for VBS), [2] name, [3] level, [4] requester, [5] lifespan, [6] member_list,
	 * [7] max_idle_time, [8] create-time, [9] sa.
	 */
	public static String[] getTempGroup(String[] group) {
		// Input [1] is the type, [2] the number, [3] the sa. Any other type string is passed on
		// unchanged.
		String type = group[1];
		String prefix = ConfigParam.GROUP_NUMBER;
		if ("VGCS".equals(type)) {
			type = "2";
		} else if ("VBS".equals(type)) {
			type = "3";
			prefix = ConfigParam.BROADCAST_NUMBER;
		} else if ("TMP".equals(type)) {
			type = "4";
		}
		// group[0] and group[5] are dropped. GROUP_NUMBER "50", sa "01" and number "123" give
		// "5001123".
		return new String[] { type, prefix + group[3] + group[2], group[6], group[4], group[7],
				group[8], group[9], group[10], group[11], group[3] };
	}

	/**
	 * Asks the engine to create the temporary group of a getTempGroup array. A number field that is
	 * not a number throws NumberFormatException.
	 */
	public static void createTempGroup(String[] tempGroup, SipPocEngine engine) {
		// Engine order: name, level, max_idle_time, lifespan, members, sa, create-time.
		engine.createTmpGroup(tempGroup[2], Integer.parseInt(tempGroup[3]),
				Integer.parseInt(tempGroup[7]), Integer.parseInt(tempGroup[5]),
				getMembers(tempGroup[6]), tempGroup[9], tempGroup[8]);
	}

	/**
	 * Asks the engine to modify the temporary group of a getTempGroup array (name, level, members).
	 */
	public static void modifyTempGroup(String[] tempGroup, SipPocEngine engine) {
		// The full number [1] names the group to change.
		engine.modifyTmpGroup(tempGroup[1], tempGroup[2], Integer.parseInt(tempGroup[3]),
				getMembers(tempGroup[6]));
	}

	/** Splits "a,b,c" into a list; null or "" gives an empty list. */
	private static ArrayList<String> getMembers(String memberList) {
		ArrayList<String> members = new ArrayList<String>();
		if (memberList != null && !memberList.equals("")) {
			// "a,,b" keeps an empty member; trailing empty entries are dropped by split.
			for (String member : memberList.split(",")) {
				members.add(member);
			}
		}
		return members;
	}

	/**
	 * 2 for a group number, 3 for a broadcast number (by their prefixes), else 1 (a person).
	 */
	public static int getCallType(String number) {
		// The group prefix is tested first, so a number starting with both prefixes counts as a
		// group. A null number throws NullPointerException.
		if (number.startsWith(ConfigParam.GROUP_NUMBER)) {
			return 2;
		} else if (number.startsWith(ConfigParam.BROADCAST_NUMBER)) {
			return 3;
		}
		return 1;
	}

	/**
	 * True for the emergency priorities: 1 (emergency answer) and 2 (emergency call).
	 */
	public static boolean checkEmergencyCall(String number, int priority) {
		return priority == 1 || priority == 2;
	}

	/**
	 * Puts Android's audio into communication mode for a call; nothing on plain Java.
	 */
	public static void setAudioParam(String sideMode) {
		Log.debug(TAG, "setAudioParam::sideMode:" + sideMode);
		// Nothing happens before the Android context is set. sideMode is only logged.
		if (ConfigParam.SYSTEM != 1 || Context_Android.context == null) {
			return;
		}
		try {
			AudioManager audioManager = (AudioManager) Context_Android.context
					.getSystemService(Context.AUDIO_SERVICE);
			// Communication mode applies to every call, whatever sideMode says.
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	public static long getRealTime() {
		return System.currentTimeMillis();
	}
}
