/*
 * Runs the media Loopback on the Android audio path with a rising tone as microphone input, once
 * for each client type. It checks that both what the test decoded and what the player played
 * correlate above 0.8 with what was sent.
 */
package com.syrodex.poc.media;

import static org.junit.Assert.assertTrue;

import com.syrodex.poc.utils.ConfigParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** SYSTEM 1: a chirp from the AudioRecord through the OPUS sender, back to the player. */
@RunWith(RobolectricTestRunner.class)
public class JAudioLauncherAndroidTest {
	private void loop(int clientType, int port) throws Exception {
		ConfigParam.SYSTEM = 1;
		ConfigParam.CLIENT_TYPE = clientType;
		// A chirp from 300 Hz rising by 500 Hz per second at 8 kHz, so the correlation peaks at a
		// single delay.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long n = 0;

			@Override
			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				for (int i = 0; i < size; i++, n++) {
					double t = n / 8000.0;
					a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * (300 * t + 250 * t * t)));
				}
				return size;
			}
		});
		short[][] r = Loopback.run(port, 50);
		// Client type 1 is restored before the asserts can fail.
		ConfigParam.CLIENT_TYPE = 1;
		assertTrue(Loopback.match(r[0], r[2]) > 0.8);
		assertTrue(Loopback.match(r[1], r[2]) > 0.8);
	}

	@Test
	public void carTerminal() throws Exception {
		loop(1, 21202);
	}

	@Test
	public void handset() throws Exception {
		loop(2, 21204);
	}
}
