package com.syrodex.poc.media;

import android.media.AudioRecord;

import com.syrodex.poc.codecs.Codecs;

/**
 * Sends the microphone of a car terminal. Like RtpStreamPlay_Car with its track, all instances
 * share one AudioRecord, which is opened again only when the sample rate changes and is stopped,
 * not released, at the end of a call.
 */
public class RtpStreamSender_Car extends RtpStreamSender_Android {
	private static AudioRecord shared;

	public RtpStreamSender_Car(boolean do_sync, Codecs.Map payload_type, CallRecorder rec) {
		super(do_sync, payload_type, rec);
	}

	@Override
	AudioRecord getRecord() {
		// A class lock, since all instances share the static record.
		synchronized (RtpStreamSender_Car.class) {
			if (shared == null || shared.getSampleRate() != p_type.codec.samp_rate()) {
				if (shared != null) {
					// The old record is released only when the sample rate changes.
					shared.release();
				}
				shared = super.getRecord();
			}
			return shared;
		}
	}

	@Override
	void closeInput() {
		if (record != null) {
			// Stopped, not released, so the next call reuses the shared record.
			record.stop();
		}
	}
}
