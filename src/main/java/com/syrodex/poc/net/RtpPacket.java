package com.syrodex.poc.net;

/**
 * An RTP packet over a byte buffer: the RFC 3550 fixed header (12 bytes, no CSRC) and the
 * payload after it.
 */
public class RtpPacket {
	public static final int HEADER_SIZE = 12;

	byte[] packet;
	int packet_len;

	public RtpPacket(byte[] buffer, int packet_length) {
		packet = buffer;
		packet_len = packet_length;
	}

	public byte[] getPacket() {
		return packet;
	}

	public int getLength() {
		return packet_len;
	}

	public int getPayloadLength() {
		// A buffer shorter than the header gives 0, not a negative length.
		return Math.max(packet_len - HEADER_SIZE, 0);
	}

	public void setPayloadLength(int len) {
		packet_len = HEADER_SIZE + len;
	}

	public int getPayloadType() {
		// Low 7 bits; the top bit is the marker.
		return packet[1] & 0x7f;
	}

	public int getSequenceNumber() {
		// Big-endian, 0..65535.
		return ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
	}

	/** Writes the fixed header: version 2, no padding, extension or CSRC. */
	public void setHeader(int payload_type, boolean marker, int seqn, long timestamp, long ssrc) {
		// 0x80 puts version 2 in the top two bits.
		packet[0] = (byte) 0x80;
		packet[1] = (byte) ((marker ? 0x80 : 0) | (payload_type & 0x7f));
		packet[2] = (byte) (seqn >> 8);
		packet[3] = (byte) seqn;
		for (int i = 0; i < 4; i++) {
			// Big-endian, low 32 bits of each value only.
			packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
		}
	}
}
