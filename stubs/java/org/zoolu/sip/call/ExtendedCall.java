package org.zoolu.sip.call;

import org.zoolu.sip.provider.SipProvider;

public class ExtendedCall extends Call {
    public ExtendedCall(SipProvider sip_provider, String from_url, String contact_url, String username, String realm, String passwd, CallListenerAdapter call_listener, String originalCallNumber) {
    }
    public ExtendedCall(SipProvider sip_provider, String from_url, String contact_url, CallListenerAdapter call_listener) {
    }
    public boolean call(String callee, String from, String contact, String sdp, String icsi, int priority, String funNumber, boolean activeGroup) { return false;
    }
    public void call(String callee, String sdp, String icsi) {
    }
    public String getCallId() { return null;
    }
    public void setCallId(String callId) {
    }
    public void setCallerNumber(String number) {
    }
    public void setCalleeNumber(String number) {
    }
    public String getCallerFn() { return null;
    }
    public int getCallType() { return 0;
    }
    public void setCallType(int type) {
    }
    public void setSpeakerOn(boolean on) {
    }
    public boolean isCallingPart() { return false;
    }
    public void setCallingPart(boolean callingPart) {
    }
    public String getActiveNumber() { return null;
    }
    public void setActiveNumber(String number) {
    }
    public String getCreaterFn() { return null;
    }
    public void setCreaterFn(String fn) {
    }
    public boolean isPtt() { return false;
    }
    public void pushInfo(String groupNum, int seizeStatus, String speakId) {
    }
    public void info(char c, int duration) {
    }
    public boolean cancel(int reason) { return false;
    }
    public boolean refuse(int reason) { return false;
    }
    public boolean quitcall(int reason) { return false;
    }
    public boolean hangup(int reason) { return false;
    }
    public void hangup() {
    }
    public void accept(String sdp) {
    }
    public void checkIsReceiveAck() {
    }
    public void ring(String sdp) {
    }
    public void redirect(String redirection) {
    }
    public void setHolded(boolean holded) {
    }
    public boolean isHolded() { return false;
    }
    public String getSideMode() { return null;
    }
    public void setSideMode(String mode) {
    }
    public void setLocalSessionDescriptor(String sdp) {
    }
    public void notify(int code, String reason) {
    }
    public void acceptForward() {
    }
    public void modify(String contact, String sdp) {
    }
    public void Forward(String forwardTo) {
    }
    public int getLastCountRequestId() { return 0;
    }
    public void setLastCountRequestId(int id) {
    }
    public boolean isSaStatus() { return false;
    }
    public void setSaStatus(boolean status) {
    }
}
