package com.syrodex.poc.media;

import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.net.SipdroidSocket;

public class RtpStreamSender_Android extends Thread {
    public RtpStreamSender_Android(boolean do_sync, Codecs.Map payload_type, CallRecorder rec) {
    }
    public void setSyncAdj(int sync_adj) {
    }
    public void setDTMFpayloadType(int payload_type) {
    }
    public void setRemote(SipdroidSocket socket, String remote_addr, int remote_port) {
    }
    public void halt() {
    }
    public boolean setMute(boolean mute) { return false;
    }
    public void sendDTMF(char c) {
    }
    public static boolean setMuted(boolean mute) { return false;
    }
}
