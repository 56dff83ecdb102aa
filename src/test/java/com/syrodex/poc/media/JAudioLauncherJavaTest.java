package com.syrodex.poc.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.codecs.OPUS;
import com.syrodex.poc.net.RtpPacket;
import com.syrodex.poc.utils.ConfigParam;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.Test;
import org.zoolu.sdp.SessionDescriptor;

/**
 * SYSTEM 2: RtpStreamSender_Java and RtpStreamPlay_Java on the null sound device, which captures
 * silence at once; the sender must keep real time by its own clock.
 */
public class JAudioLauncherJavaTest {
	@Test
	public void carriesOpusInRealTime() throws Exception {
		ConfigParam.SYSTEM = 2;
		long start = System.currentTimeMillis();
		// 40 packets of 40 ms make 1.6 s. Taking at least 1500 ms shows the sender kept its own
		// clock, since the null device delivers at once.
		short[][] r = Loopback.run(21200, 40);
		assertTrue(System.currentTimeMillis() - start >= 1500);
		// What was sent may exceed what was decoded by fewer than 8 packets of 320 samples.
		assertTrue(r[2].length < r[0].length + 8 * 320);
		for (short[] a : r) {
			for (short s : a) {
				// The input is silence, so nothing coming through the codec may reach 64.
				assertTrue(Math.abs(s) < 64);
			}
		}
	}

	@Test
	public void freesTheSoundLineAfterTheCall() throws Exception {
		ConfigParam.SYSTEM = 2;
		Loopback.run(21206, 5);
		for (Mixer.Info m : AudioSystem.getMixerInfo()) {
			// Each mixer must have no open source line left after the call.
			assertEquals(0, AudioSystem.getMixer(m).getSourceLines().length);
		}
	}

	/** After a spell of short queue the player slows down, and must speed up again for a backlog. */
	@Test
	public void playerCatchesUpWithABacklog() throws Exception {
		Codecs.Map c = Codecs.getCodec(new SessionDescriptor("v=0\r\nm=audio 0 RTP/AVP 121\r\n"));
		RtpStreamPlay_Java play = new RtpStreamPlay_Java(null, c, null);
		play.start();
		long encoder = OPUS.initEncoder(false, 14000, 5);
		byte[] frame = new byte[200];
		// One 160-sample frame. Two copies make a packet of 320 samples, hence the timestamp step
		// 320 * k.
		int n = OPUS.encoder(encoder, new short[160], 160, frame, 14000);
		OPUS.freeEncoder(encoder);
		for (int k = 0; k < 112; k++) {
			// every 50th packet adjusts the pacing; here only those arrive
			RtpPacket p = new RtpPacket(new byte[RtpPacket.HEADER_SIZE + 2 * n], 0);
			// The sequence steps by 50, so every arriving packet is one that adjusts the pacing.
			p.setHeader(121, false, 50 * k, 320L * k, 1);
			System.arraycopy(frame, 0, p.getPacket(), RtpPacket.HEADER_SIZE, n);
			System.arraycopy(frame, 0, p.getPacket(), RtpPacket.HEADER_SIZE + n, n);
			p.setPayloadLength(2 * n);
			play.rtpQueue.offer(p);
			// Packets 2 to 11 wait for an empty queue, which gives the spell of short queue. The
			// other 100 are queued at once as the backlog.
			while (k >= 2 && k < 12 && !play.rtpQueue.isEmpty()) {
				Thread.sleep(5);
			}
		}
		long end = System.currentTimeMillis() + 2000;
		// Up to 2 s to drain. An empty queue afterwards shows the player sped up.
		while (!play.rtpQueue.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		play.halt();
		play.join();
		assertTrue(play.rtpQueue.isEmpty());
	}

	/** Without the native codec libraries the codecs are only disabled. */
	@Test
	public void codecsWithoutTheirLibraries() throws Exception {
		// A JVM of its own, since java.library.path is read at startup. Its output becomes the
		// assert message.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=/nonexistent",
				"-cp", System.getProperty("java.class.path"), NoLibraries.class.getName()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	public static class NoLibraries {
		public static void main(String[] args) {
			// Exits with 0 only when getCodec gives null.
			System.exit(Codecs.getCodec(new SessionDescriptor("v=0\r\nm=audio 0 RTP/AVP 121 18\r\n")) == null ? 0 : 1);
		}
	}
}
