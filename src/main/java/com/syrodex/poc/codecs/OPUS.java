/*
 * Sets up the OPUS codec's fixed settings (number 121, 8000 Hz sample rate, frame size 320) and
 * loads the OPUS_jni native library behind its static native encoder and decoder calls.
 */
package com.syrodex.poc.codecs;

import org.zoolu.tools.Log;

public class OPUS extends CodecBase implements Codec {

	OPUS() {
		CODEC_NAME = "OPUS";
		CODEC_USER_NAME = "OPUS";
		CODEC_DESCRIPTION = "14kbit";
		CODEC_NUMBER = 121;
		CODEC_DEFAULT_SETTING = "wlanor3g";
		CODEC_SAMPLE_RATE = 8000;
		CODEC_FRAME_SIZE = 320;
		super.update();
		load();
	}

	/**
	 * UnsatisfiedLinkError is an Error, so it is caught on its own; super.load() runs only after
	 * OPUS_jni loads, and a load failure is logged instead of thrown.
	 */
	@Override
	void load() {
		try {

			System.loadLibrary("OPUS_jni");
			super.load();
		} catch (Exception ex) {
			Log.exception("OPUS", ex);
		} catch (UnsatisfiedLinkError ex) {
			Log.error("OPUS", ex.toString());
		}
	}

	/**
	 * Returns a long handle that is passed as Enc to encoder and freeEncoder; the handle from
	 * initDecoder goes to decoder and freeDecoder the same way.
	 */
	public native static long initEncoder(boolean vbr, int vbr_rate,
			int complexity);

	public native static int encoder(long Enc, short[] pcm, int pcm_sz,
			byte[] frame, int bitrate);

	public native static void freeEncoder(long Enc);

	public native static long initDecoder();

	public native static int decoder(long Dec, byte[] packet, int len,
			short[] lin, int part, boolean decode_fec);

	public native static void freeDecoder(long Dec);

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
