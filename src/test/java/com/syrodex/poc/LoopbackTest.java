package com.syrodex.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrodex.android.lte_r.ServiceManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The local loopback plays, through RTP on engine 1's audio port, what the microphone takes. */
@RunWith(RobolectricTestRunner.class)
public class LoopbackTest {
	@Test
	public void localLoopbackPlaysWhatItRecords() throws Exception {
		// Each read fills the buffer with a 500 Hz tone at 8 kHz sampling and amplitude 8000; n
		// carries on across reads, so the wave has no jumps between buffers, and its RMS is about
		// 5657.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long n = 0;

			@Override
			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * n++ / 8000));
				}
				return size;
			}
		});
		File dir = Files.createTempDirectory("loop").toFile();
		ServiceManager sdk = PocFixture.online();
		assertEquals(0, sdk.diagnosis(true));
		assertEquals(0, sdk.dumpAudioData(dir + "/", false, true));
		assertEquals(0, sdk.startLocalLoopback());
		// the player's copy: 16-bit stereo frames after a 44-byte header, the played audio on the left
		File[] track = {};
		// Polls every 50 ms for up to 10 s until one track file holds 44 + 4 * 8000 bytes: the
		// header plus 8000 frames of 16-bit stereo, one second at 8 kHz.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			track = dir.listFiles((d, name) -> name.endsWith("-track.wav"));
			if (track.length == 1 && track[0].length() >= 44 + 4 * 8000) {
				break;
			}
		}
		assertEquals(0, sdk.stopLocalLoopback());
		assertTrue("nothing played", track.length == 1 && track[0].length() >= 44 + 4 * 8000);
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(track[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
		double sum = 0;
		// Frames 4000 to 7999 are the second half of that second, past the start of the loopback;
		// frame i's left sample is at byte 44 + 4i, and an RMS above 2000 is required against the
		// source's 5657.
		for (int i = 4000; i < 8000; i++) {
			sum += Math.pow(wav.getShort(44 + 4 * i), 2);
		}
		assertTrue("played rms " + Math.sqrt(sum / 4000), Math.sqrt(sum / 4000) > 2000);
	}
}
