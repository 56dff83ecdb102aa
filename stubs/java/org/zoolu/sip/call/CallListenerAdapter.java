/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.call;

import java.util.Vector;
import org.zoolu.sdp.AttributeField;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.MediaField;
import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

/**
 * The callbacks of Call and ExtendedCall. All do nothing (setMute returns false) except the two
 * onCallModifying, which accept the peer's re-INVITE with the call's local SDP.
 */
public abstract class CallListenerAdapter {
	public boolean setMute(String callID, boolean mute) {
		return false;
	}

	public void onCallIncoming(Call call, NameAddress callee, NameAddress caller, String sdp, Message invite) {
	}

	/** Accepts the re-INVITE with the call's local SDP. */
	public void onCallModifying(Call call, String sdp, Message invite) {
		call.acceptModify(call.getLocalSessionDescriptor());
	}

	/** Accepts the re-INVITE with the call's local SDP whose audio direction is attr instead of the old one. */
	public void onCallModifying(Call call, String sdp, Message invite, AttributeField attr) {
		String local = call.getLocalSessionDescriptor();
		if (local != null) {
			SessionDescriptor old = new SessionDescriptor(local);
			MediaDescriptor audio = old.getMediaDescriptor("audio");
			if (audio != null) {
				for (String dir : new String[] { "sendrecv", "sendonly", "recvonly", "inactive" }) audio.removeAttribute(dir);
			}
			old.addMediaDescriptor(new MediaDescriptor(new MediaField(attr), null));
			local = old.toString();
		}
		call.acceptModify(local);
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
