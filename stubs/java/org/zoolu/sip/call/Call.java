package org.zoolu.sip.call;

public class Call {
    public int getPriority() { return 0;
    }
    public void busy() {
    }
    public void listen() {
    }
    public boolean isOnCall() { return false;
    }
    public void setCallerFn(String fn) {
    }
    public String getCallerNumber() { return null;
    }
    public String getCalleeNumber() { return null;
    }
    public int getStatus() { return 0;
    }
    public void changeStatus(int status) {
    }
    public boolean statusIs(int status) { return false;
    }
    public String getLocalSessionDescriptor() { return null;
    }
    public String getRemoteSessionDescriptor() { return null;
    }
    public boolean bye(int reason) { return false;
    }
    public void ackWithAnswer(String sdp) {
    }
    public void setRecieveAck() {
    }
    public void call(String callee) {
    }
}
