package com.syrodex.poc.net;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;

/** The UDP socket of one call's RTP, bound to the local audio port on every address. */
public class SipdroidSocket extends DatagramSocket {
	public SipdroidSocket(int port) throws SocketException {
		// The null address gives an unbound socket, so bind can be retried below.
		super((SocketAddress) null);
		// The socket of the call before holds the port until its receiving thread has left
		// receive(), a moment after close(): wait up to a second for it.
		for (int i = 0;; i++) {
			try {
				bind(new InetSocketAddress(port));
				return;
			} catch (BindException e) {
				// 50 retries × 20 ms is about one second, then the BindException goes to the
				// caller.
				if (i == 50) {
					throw e;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException ie) {
					// An interrupt gives up at once with the bind error.
					throw e;
				}
			}
		}
	}
}
