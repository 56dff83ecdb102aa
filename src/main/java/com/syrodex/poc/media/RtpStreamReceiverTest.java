/*
 * Runs as a thread that reads RTP from the call's socket, keeps only packets of the call's payload
 * type, and decodes each one into a frame. The frame goes to the recorder's incoming side. When
 * halted, it frees the OPUS decoder and closes both sides of the recorder.
 */
package com.syrodex.poc.media;

import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.codecs.OPUS;
import com.syrodex.poc.net.RtpPacket;
import com.syrodex.poc.net.RtpSocket;
import com.syrodex.poc.net.SipdroidSocket;

import java.net.SocketTimeoutException;

import org.zoolu.tools.Log;

/**
 * Decodes the RTP that comes back in a remote loopback test into the call recorder, without
 * playing it. No sender writes to that recorder then, so this one also ends its outgoing side.
 */
public class RtpStreamReceiverTest extends Thread {
	private static String TAG = "RtpStreamReceiverTest";

	RtpSocket rtp_socket;
	Codecs.Map p_type;
	CallRecorder call_recorder;
	volatile boolean running = true;

	public RtpStreamReceiverTest(SipdroidSocket socket, Codecs.Map payload_type, CallRecorder rec) {
		rtp_socket = new RtpSocket(socket);
		p_type = payload_type;
		call_recorder = rec;
	}

	public void halt() {
		running = false;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1500];
		RtpPacket packet = new RtpPacket(buffer, 0);
		// One codec frame of samples, reused for every packet.
		short[] lin = new short[p_type.codec.frame_size()];
		// 121 is the OPUS number in Codecs; any other codec decodes through Codec.decode.
		boolean opus = p_type.codec.number() == 121;
		long decoder = opus ? OPUS.initDecoder() : 0;
		try {
			// The receive timeout lets the loop check running every 500 ms instead of blocking
			// forever.
			rtp_socket.getDatagramSocket().setSoTimeout(RtpStreamReceiver.SO_TIMEOUT);
			while (running) {
				try {
					rtp_socket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (packet.getPayloadLength() == 0 || packet.getPayloadType() != p_type.number) {
					continue;
				}
				int len = 0;
				if (opus) {
					// The payload holds two equal OPUS halves, as RtpStreamSenderTest sends them;
					// a 60-byte payload gives half = 30. Negative decoder results count as 0, so a
					// failed half adds nothing to len.
					int half = packet.getPayloadLength() / 2;
					for (int i = 0; i < 2; i++) {
						len += Math.max(OPUS.decoder(decoder, buffer, half, lin, i, false), 0);
					}
				} else {
					len = p_type.codec.decode(buffer, lin, packet.getPayloadLength());
				}
				if (call_recorder != null && len > 0) {
					call_recorder.writeIncoming(lin, 0, len);
				}
			}
		} catch (Exception e) {
			// Once halt() has been called, the error from the closed socket is expected and not
			// logged.
			if (running) {
				Log.exception(TAG, e);
			}
		}
		if (decoder != 0) {
			OPUS.freeDecoder(decoder);
		}
		// Both sides are stopped here because no sender writes to this recorder's outgoing side.
		if (call_recorder != null) {
			call_recorder.stopIncoming();
			call_recorder.stopOutgoing();
		}
	}
}
