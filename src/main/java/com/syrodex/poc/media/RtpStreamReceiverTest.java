package com.syrodex.poc.media;

import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.net.SipdroidSocket;

public class RtpStreamReceiverTest extends Thread {
    public RtpStreamReceiverTest(SipdroidSocket socket, Codecs.Map payload_type, CallRecorder rec) {
    }
    public void halt() {
    }
}
