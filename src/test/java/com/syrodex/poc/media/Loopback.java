package com.syrodex.poc.media;

import static org.junit.Assert.assertEquals;

import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.codecs.OPUS;
import com.syrodex.poc.utils.ConfigParam;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.zoolu.sdp.SessionDescriptor;

/**
 * Runs a JAudioLauncher whose remote end is the test: the test decodes each OPUS packet of the
 * sender and echoes it to the launcher's player. The call recorder keeps what was sent and played.
 */
final class Loopback {
	/** After that many packets: [0] what the test decoded, [1] what the player played, [2] what was sent. */
	static short[][] run(int port, int packets) throws Exception {
		File dir = Files.createTempDirectory("loop").toFile();
		// Recording is on only while the launcher is built.
		ConfigParam.TEST_RECORDEINGS = true;
		ConfigParam.TEST_RECORDEINGS_PATH = dir + "/";
		Codecs.Map c = Codecs.getCodec(new SessionDescriptor("v=0\r\nm=audio " + port
				+ " RTP/AVP 121 101\r\na=rtpmap:121 opus/8000\r\n"));
		JAudioLauncher launcher = new JAudioLauncher(port, 0, c, 0, null);
		ConfigParam.TEST_RECORDEINGS = false;
		short[][] r = new short[3][];
		// 320 samples per packet: two frames of 160.
		r[0] = new short[packets * 320];
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(2000);
			launcher.setRemote("127.0.0.1", s.getLocalPort());
			launcher.startMedia();
			long decoder = OPUS.initDecoder();
			byte[] b = new byte[1500];
			short[] lin = new short[320];
			DatagramPacket p = new DatagramPacket(b, b.length);
			for (int k = 0; k < packets; k++) {
				s.receive(p);
				// The payload type is in the low 7 bits of the second RTP byte; the top bit is the
				// marker.
				assertEquals(121, b[1] & 0x7f);
				for (int i = 0; i < 2; i++) {
					// The payload after the 12-byte RTP header holds two frames of equal size. i
					// picks the half to decode.
					assertEquals(160, OPUS.decoder(decoder, b, (p.getLength() - 12) / 2, lin, i, false));
				}
				System.arraycopy(lin, 0, r[0], k * 320, 320);
				// The same packet goes back to the launcher's player.
				s.send(p);
			}
			OPUS.freeDecoder(decoder);
		}
		launcher.stopMedia();
		ByteBuffer w = ByteBuffer.allocate(44);
		// w starts all zero. The loop waits up to 50 × 100 ms for the data size at offset 40 to be
		// set.
		for (int i = 0; i < 50 && w.getInt(40) == 0; i++) {
			Thread.sleep(100);
			// The directory holds only this one recording.
			w = ByteBuffer.wrap(Files.readAllBytes(dir.listFiles()[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
		}
		// 4 bytes per stereo frame. The played sample is at 44 + 4i, the sent one at 46 + 4i.
		r[1] = new short[w.getInt(40) / 4];
		r[2] = new short[r[1].length];
		for (int i = 0; i < r[1].length; i++) {
			r[1][i] = w.getShort(44 + 4 * i);
			r[2][i] = w.getShort(46 + 4 * i);
		}
		return r;
	}

	/** The best normalized correlation of 0.2 s of got with sent, over delays up to 50 ms. */
	static double match(short[] got, short[] sent) {
		// Starts halfway, past the start-up. It needs got.length ≥ from + 1600 and from ≥ 400, so
		// that i - lag stays ≥ 0.
		int from = got.length / 2;
		double best = 0;
		// 400 lags at 8000 Hz are 50 ms, and 1600 samples are 0.2 s.
		for (int lag = 0; lag < 400; lag++) {
			double gs = 0, gg = 0, ss = 0;
			for (int i = from; i < from + 1600; i++) {
				gs += got[i] * sent[i - lag];
				gg += got[i] * got[i];
				ss += sent[i - lag] * sent[i - lag];
			}
			// The + 1 keeps silence from dividing by zero.
			best = Math.max(best, gs / Math.sqrt(gg * ss + 1));
		}
		return best;
	}
}
