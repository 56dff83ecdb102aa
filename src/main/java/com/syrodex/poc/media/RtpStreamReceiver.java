package com.syrodex.poc.media;

import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.net.RtpPacket;
import com.syrodex.poc.net.SipdroidSocket;
import java.util.concurrent.BlockingQueue;

public class RtpStreamReceiver extends Thread {
    public RtpStreamReceiver(SipdroidSocket socket, Codecs.Map payload_type, BlockingQueue<RtpPacket> rtpQueue) {
    }
    public void halt() {
    }
}
