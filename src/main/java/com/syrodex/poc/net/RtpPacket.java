package com.syrodex.poc.net;

public class RtpPacket {
    public RtpPacket(byte[] buffer, int packet_length) {
    }
    public byte[] getPacket() { return null;
    }
    public int getPayloadLength() { return 0;
    }
    public int getSequenceNumber() { return 0;
    }
}
