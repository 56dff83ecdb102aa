package com.syrodex.poc.media;

import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.net.SipdroidSocket;

public class RtpStreamSenderTest extends Thread {
    public RtpStreamSenderTest(Codecs.Map payload_type) {
    }
    public void setRemote(SipdroidSocket socket, String remote_addr, int remote_port) {
    }
    public void halt() {
    }
}
