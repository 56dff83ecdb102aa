package com.syrodex.poc.net;

import java.net.DatagramSocket;
import java.net.SocketException;

public class SipdroidSocket extends DatagramSocket {
    public SipdroidSocket(int port) throws SocketException {
        super(port);
    }
}
