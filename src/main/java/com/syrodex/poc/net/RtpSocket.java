package com.syrodex.poc.net;

import java.net.DatagramSocket;

public class RtpSocket {
    public RtpSocket(SipdroidSocket socket) {
    }
    public DatagramSocket getDatagramSocket() { return null;
    }
    public void receive(RtpPacket rtpp) {
    }
}
