package com.syrodex.poc.media;

import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.net.RtpPacket;
import com.syrodex.poc.net.RtpSocket;
import com.syrodex.poc.net.SipdroidSocket;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import org.zoolu.tools.Log;

/**
 * Receives the RTP of a call into a player's rtpQueue, one copy a packet. Packets of another
 * payload type than the call's codec, such as DTMF events, are dropped.
 */
public class RtpStreamReceiver extends Thread {
	/** milliseconds a receive waits before halt() is looked at again */
	static final int SO_TIMEOUT = 500;
	private static String TAG = "RtpStreamReceiver";

	RtpSocket rtp_socket;
	Codecs.Map p_type;
	BlockingQueue<RtpPacket> rtpQueue;
	volatile boolean running = true;

	public RtpStreamReceiver(SipdroidSocket socket, Codecs.Map payload_type, BlockingQueue<RtpPacket> rtpQueue) {
		rtp_socket = new RtpSocket(socket);
		p_type = payload_type;
		this.rtpQueue = rtpQueue;
	}

	public void halt() {
		running = false;
	}

	@Override
	public void run() {
		// One buffer of 1500 bytes is reused for every receive.
		byte[] buffer = new byte[1500];
		RtpPacket packet = new RtpPacket(buffer, 0);
		try {
			// The timeout lets the loop see halt() within 500 ms even when no packets arrive.
			rtp_socket.getDatagramSocket().setSoTimeout(SO_TIMEOUT);
			while (running) {
				try {
					rtp_socket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (packet.getPayloadLength() > 0 && packet.getPayloadType() == p_type.number) {
					// The copy is needed because the next receive overwrites buffer; offer drops
					// the packet when the queue is full instead of blocking receive.
					rtpQueue.offer(new RtpPacket(Arrays.copyOf(buffer, packet.getLength()), packet.getLength()));
				}
			}
		} catch (Exception e) {
			// the socket is closed when the call ends
			if (running) {
				Log.exception(TAG, e);
			}
		}
	}
}
