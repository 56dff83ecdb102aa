package org.zoolu.sip.call;

import java.util.Vector;
import org.zoolu.sdp.AttributeField;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

public abstract class CallListenerAdapter {
    public boolean setMute(String callID, boolean mute) { return false;
    }
    public void onCallIncoming(Call call, NameAddress callee, NameAddress caller, String sdp, Message invite) {
    }
    public void onCallModifying(Call call, String sdp, Message invite) {
    }
    public void onCallModifying(Call call, String sdp, Message invite, AttributeField attr) {
    }
    public void onCallRinging(Call call, Message resp) {
    }
    public void onCallAccepted(Call call, String sdp, Message resp) {
    }
    public void onCallConfirmed(Call call, String sdp, Message ack) {
    }
    public void onCallReInviteAccepted(Call call, String sdp, Message resp) {
    }
    public void onCallReInviteRefused(Call call, String reason, Message resp) {
    }
    public void onCallReInviteTimeout(Call call) {
    }
    public void onCallRefused(Call call, String reason, Message resp) {
    }
    public void onCallRedirection(Call call, String reason, Vector<String> contact_list, Message resp) {
    }
    public void onCallCanceling(Call call, Message cancel) {
    }
    public void onCallClosing(Call call, Message bye) {
    }
    public void onCallClosed(Call call, Message resp) {
    }
    public void onCallTimeout(Call call) {
    }
    public void onCallTimeout(Call call, int reasonCode) {
    }
    public void onCallForward(ExtendedCall call, NameAddress refer_to, NameAddress refered_by, Message refer) {
    }
    public void onCallForwardAccepted(ExtendedCall call, Message resp) {
    }
    public void onCallForwardRefused(ExtendedCall call, String reason, Message resp) {
    }
    public void onCallForwardSuccess(ExtendedCall call, Message notify) {
    }
    public void onCallForwardFailure(ExtendedCall call, String reason, Message notify) {
    }
    public void onCallInfoResponse(ExtendedCall call, int code, String reason, String body, Message msg) {
    }
    public void onHeartbeatResponse(Message msg) {
    }
}
