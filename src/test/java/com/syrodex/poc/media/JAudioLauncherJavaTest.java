package com.syrodex.poc.media;

import static org.junit.Assert.assertTrue;

import com.syrodex.poc.utils.ConfigParam;

import org.junit.Test;

/**
 * SYSTEM 2: RtpStreamSender_Java and RtpStreamPlay_Java on the null sound device, which captures
 * silence at once; the sender must keep real time by its own clock.
 */
public class JAudioLauncherJavaTest {
	@Test
	public void carriesOpusInRealTime() throws Exception {
		ConfigParam.SYSTEM = 2;
		long start = System.currentTimeMillis();
		short[][] r = Loopback.run(21200, 40);
		assertTrue(System.currentTimeMillis() - start >= 1500);
		assertTrue(r[2].length < r[0].length + 8 * 320);
		for (short[] a : r) {
			for (short s : a) {
				assertTrue(Math.abs(s) < 64);
			}
		}
	}
}
