package com.syrodex.poc.net;

import java.net.DatagramSocket;
import java.net.SocketException;

/** The UDP socket of one call's RTP, bound to the local audio port on every address. */
public class SipdroidSocket extends DatagramSocket {
	public SipdroidSocket(int port) throws SocketException {
		super(port);
	}
}
