package com.syrodex.poc.media;

import com.syrodex.poc.codecs.Codecs;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import org.zoolu.tools.Log;

/**
 * Sends the microphone of a plain Java system, read from a javax.sound TargetDataLine. The sender
 * paces itself by its own clock, since a line may give its frames faster than real time.
 */
public class RtpStreamSender_Java extends RtpStreamSenderTest {
	private static String TAG = "RtpStreamSender_Java";

	private TargetDataLine line;
	private byte[] linb;

	public RtpStreamSender_Java(boolean do_sync, Codecs.Map payload_type, CallRecorder rec) {
		super(do_sync, payload_type, rec);
	}

	@Override
	boolean openInput() {
		try {
			// big-endian signed 16-bit mono, as RtpStreamPlay_Java plays it
			AudioFormat af = new AudioFormat(p_type.codec.samp_rate(), 16, 1, true, true);
			line = AudioSystem.getTargetDataLine(af);
			line.open(af);
			line.start();
			// Two bytes per sample.
			linb = new byte[p_type.codec.frame_size() * 2];
			return true;
		} catch (Exception e) {
			Log.exception(TAG, e);
			return false;
		}
	}

	@Override
	void readInput(short[] lin) {
		int n = 0;
		while (n < linb.length && running) {
			// Loops until the whole frame is filled or the sender is halted.
			n += line.read(linb, n, linb.length - n);
		}
		for (int i = 0; i < lin.length; i++) {
			// High byte first; the low byte is masked so its sign does not spread, e.g. 0x01, 0xFF
			// gives 511.
			lin[i] = (short) ((linb[2 * i] << 8) | (linb[2 * i + 1] & 0xff));
		}
	}

	@Override
	void closeInput() {
		if (line != null) {
			line.stop();
			line.close();
		}
	}
}
