package com.syrodex.poc.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** Sends and receives RtpPackets on a datagram socket. */
public class RtpSocket {
	SipdroidSocket socket;

	public RtpSocket(SipdroidSocket socket) {
		this.socket = socket;
	}

	public DatagramSocket getDatagramSocket() {
		return socket;
	}

	/** Receives one datagram into the packet's buffer and sets its length. */
	public void receive(RtpPacket rtpp) throws IOException {
		// Receives into the whole buffer; a longer datagram is cut to the buffer's length.
		DatagramPacket dp = new DatagramPacket(rtpp.packet, rtpp.packet.length);
		socket.receive(dp);
		// Only the received length counts; the rest of the buffer keeps its old bytes.
		rtpp.packet_len = dp.getLength();
	}

	public void send(RtpPacket rtpp, InetAddress addr, int port) throws IOException {
		// Sends only the first packet_len bytes of the buffer.
		socket.send(new DatagramPacket(rtpp.packet, rtpp.packet_len, addr, port));
	}
}
