/*
 * Sets up the G729 codec's fixed settings (number 18, 8000 Hz sample rate, frame size 320) and
 * loads the G729A_jni native library behind its static native encoder and decoder calls.
 */
package com.syrodex.poc.codecs;

import org.zoolu.tools.Log;

public class G729A extends CodecBase implements Codec {

	/**
	 * Assigns the inherited settings before super.update() and load() run, so those calls see this
	 * codec's values.
	 */
	G729A() {
		CODEC_NAME = "G729";
		CODEC_USER_NAME = "G729";
		CODEC_DESCRIPTION = "8kbit";
		CODEC_NUMBER = 18;
		CODEC_DEFAULT_SETTING = "wlanor3g";
		CODEC_SAMPLE_RATE = 8000;
		CODEC_FRAME_SIZE = 320;
		super.update();
		load();
	}

	/**
	 * UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch; a missing
	 * library is logged, not thrown, and super.load() runs only after System.loadLibrary returns.
	 */
	@Override
	void load() {
		try {

			System.loadLibrary("G729A_jni");
			super.load();
		} catch (Exception ex) {
			Log.exception("G729A", ex);
		} catch (UnsatisfiedLinkError ex) {
			Log.error("G729A", ex.toString());
		}
	}

	public native static long initEncoder();

	public native static void encoder(long Encptr, short[] lin, int offset,
			byte[] encoded, int frames);

	public native static void freeEncoder(long Encptr);

	public native static long initDecoder();

	public native static void decoder(long Decptr, byte[] encoded,
			short[] lin, int frames);

	public native static void freeDecoder(long Decptr);

	@Override
	public void init() {
		load();
	}

	@Override
	public int decode(byte[] encoded, short[] lin, int size,int offset) {
		return 0;
	}

	@Override
	public int decode(byte[] encoded, short[] lin, int size) {
		return 0;
	}

	@Override
	public int encode(short[] lin, int offset, byte[] encoded, int size) {
		return 0;
	}

	@Override
	public void close() {
	}

}
