package com.syrodex.poc.utils;

import com.syrodex.poc.data.CallPref;
import com.syrodex.poc.data.PttPref;

import org.zoolu.tools.Log;

/**
 * Timestamps of the call and PTT steps (while ConfigParam.TEST_CALL / TEST_PTT) and the log of the
 * intervals between them.
 */
public class PerfTestHelper {
	private static final String TAG = "PerfTestHelper";
	/**
	 * One shared set of stamps for the whole process; the log methods read whatever it holds now.
	 */
	public static CallPref CALLPREF = new CallPref();
	public static PttPref PTTPREF = new PttPref();

	/**
	 * Logs the steps of a call placed here.
	 */
	public static void logCallerPerf() {
		// Intervals come out in step order. makeCall 1000 and receive180 1250 log
		// "makeCall->receive180: 250 ms".
		CallPref p = CALLPREF;
		Log.info(TAG, "caller:" + p.getCallerNumber() + " callee:" + p.getCalleeNumber() + " type:" + p.getCallType());
		interval("makeCall->receive180", p.getMakeCall(), p.getReceive180());
		interval("makeCall->audioReadyStart", p.getMakeCall(), p.getAudioReadyStart());
		interval("audioReadyStart->audioReadyOkSingle", p.getAudioReadyStart(), p.getAudioReadyOkSingle());
		interval("audioReadyStart->audioReadyOkGroup", p.getAudioReadyStart(), p.getAudioReadyOkGroup());
		interval("quitCall->receiveBye200Ok", p.getQuitCall(), p.getReceiveBye200Ok());
	}

	/**
	 * Logs the steps of a call received here.
	 */
	public static void logCalleePerf() {
		CallPref p = CALLPREF;
		Log.info(TAG, "caller:" + p.getCallerNumber() + " callee:" + p.getCalleeNumber() + " type:" + p.getCallType());
		interval("send180->answerCall", p.getSend180(), p.getAnswerCall());
		interval("answerCall->receiveAck", p.getAnswerCall(), p.getReceiveAck());
		interval("receiveAck->audioReadyStart", p.getReceiveAck(), p.getAudioReadyStart());
		// Only the callee's side logs the audio receive steps.
		interval("audioReceiveStart->audioReceiveOk", p.getAudioReceiveStart(), p.getAudioReceiveOk());
		interval("audioReadyStart->audioReadyOkSingle", p.getAudioReadyStart(), p.getAudioReadyOkSingle());
		interval("audioReadyStart->audioReadyOkGroup", p.getAudioReadyStart(), p.getAudioReadyOkGroup());
		interval("quitCall->receiveBye200Ok", p.getQuitCall(), p.getReceiveBye200Ok());
		// From ringing until the far end hung up: the whole call as seen here.
		interval("send180->receiveBye", p.getSend180(), p.getReceiveBye());
	}

	/** Logs to - from in ms, when both steps were stamped. */
	private static void interval(String name, long from, long to) {
		// 0 means the step was never stamped; such an interval is skipped, not logged as a huge
		// value.
		if (from > 0 && to > 0) {
			Log.info(TAG, name + ": " + (to - from) + " ms");
		}
	}
}
