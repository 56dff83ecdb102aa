package com.syrodex.poc.media;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.zoolu.tools.Log;

/**
 * Writes a 16-bit stereo PCM WAV file whose two channels are fed separately: sample i of a channel
 * goes to frame i, so a channel that lags behind reads as silence until it catches up. The header
 * sizes are written on close.
 */
public class WavWriter {
	/**
	 * Samples start at byte 44; the header is written at once with zero sizes and again on close.
	 */
	private static final int HEADER_SIZE = 44;
	private static String TAG = "WavWriter";

	private RandomAccessFile file;
	private final int sampleRate;
	/** samples written to the left and right channel */
	private final long[] count = new long[2];

	public WavWriter(String filename, int sampleRate) {
		this.sampleRate = sampleRate;
		try {
			file = new RandomAccessFile(filename, "rw");
			// Truncates an existing file, so old frames are never read back as the other channel's
			// samples.
			file.setLength(0);
			writeHeader();
		} catch (IOException e) {
			Log.exception(TAG, e);
			// With file null, every write and close does nothing.
			file = null;
		}
	}

	public void writeLeft(short[] buffer, int offs, int len) {
		write(0, buffer, offs, len);
	}

	public void writeRight(short[] buffer, int offs, int len) {
		write(1, buffer, offs, len);
	}

	public synchronized void close() {
		if (file == null) {
			return;
		}
		try {
			writeHeader();
			file.close();
		} catch (IOException e) {
			Log.exception(TAG, e);
		}
		file = null;
	}

	/** Puts the samples into their channel's slots of the frames, keeping the other channel. */
	private synchronized void write(int channel, short[] buffer, int offs, int len) {
		if (file == null || len <= 0) {
			return;
		}
		try {
			// A frame is 4 bytes (2 channels × 2 bytes). Left count 100 gives pos 44 + 400 = 444.
			long pos = HEADER_SIZE + count[channel] * 4;
			byte[] frames = new byte[len * 4];
			file.seek(pos);
			// Picks up what the other channel already wrote there. Past the end of the file the
			// bytes stay 0, which is silence.
			file.read(frames);
			for (int i = 0; i < len; i++) {
				// Little-endian: low byte first, then high byte.
				frames[4 * i + 2 * channel] = (byte) buffer[offs + i];
				frames[4 * i + 2 * channel + 1] = (byte) (buffer[offs + i] >> 8);
			}
			file.seek(pos);
			file.write(frames);
			count[channel] += len;
		} catch (IOException e) {
			Log.exception(TAG, e);
		}
	}

	private void writeHeader() throws IOException {
		// The data size follows the channel that is furthest ahead.
		int data = (int) (Math.max(count[0], count[1]) * 4);
		file.seek(0);
		file.writeBytes("RIFF");
		file.writeInt(Integer.reverseBytes(36 + data));
		file.writeBytes("WAVEfmt ");
		file.writeInt(Integer.reverseBytes(16));
		file.writeShort(Short.reverseBytes((short) 1));
		file.writeShort(Short.reverseBytes((short) 2));
		file.writeInt(Integer.reverseBytes(sampleRate));
		// Byte rate is rate × 2 channels × 2 bytes: 8000 Hz gives 32000.
		file.writeInt(Integer.reverseBytes(sampleRate * 4));
		file.writeShort(Short.reverseBytes((short) 4));
		file.writeShort(Short.reverseBytes((short) 16));
		file.writeBytes("data");
		file.writeInt(Integer.reverseBytes(data));
	}
}
