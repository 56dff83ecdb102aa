package com.syrodex.poc.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.syrodex.poc.codecs.Codecs;

import java.util.Arrays;

import org.zoolu.tools.Log;

/**
 * Sends the microphone of an Android handset, read from an AudioRecord of its own that is released
 * at the end of the call.
 */
public class RtpStreamSender_Android extends RtpStreamSenderTest {
	private static String TAG = "RtpStreamSender_Android";

	AudioRecord record;

	public RtpStreamSender_Android(boolean do_sync, Codecs.Map payload_type, CallRecorder rec) {
		super(do_sync, payload_type, rec);
	}

	/** A new recorder at the codec's rate, or null if the device gives none. */
	AudioRecord getRecord() {
		int rate = p_type.codec.samp_rate();
		// At least two frames of 16-bit samples, e.g. 1280 bytes for 320; max also covers a
		// negative error from getMinBufferSize.
		int size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), p_type.codec.frame_size() * 4);
		try {
			AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			// A recorder that did not initialize is released at once.
			if (r.getState() == AudioRecord.STATE_INITIALIZED) {
				return r;
			}
			r.release();
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
		return null;
	}

	@Override
	boolean openInput() {
		// openInput runs on the sender thread, so the priority applies to it.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		record = getRecord();
		if (record == null) {
			return false;
		}
		record.startRecording();
		return true;
	}

	@Override
	void readInput(short[] lin) {
		int n = 0;
		// read may return fewer samples than asked; on an error the rest is filled with silence
		// and the frame still goes out.
		while (n < lin.length && running) {
			int r = record.read(lin, n, lin.length - n);
			if (r <= 0) {
				Arrays.fill(lin, n, lin.length, (short) 0);
				break;
			}
			n += r;
		}
	}

	@Override
	void closeInput() {
		if (record != null) {
			record.stop();
			// Released because each instance owns its record; RtpStreamSender_Car overrides this.
			record.release();
		}
	}
}
