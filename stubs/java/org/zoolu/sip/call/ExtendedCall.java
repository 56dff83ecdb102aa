/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.call;

import com.syrodex.poc.utils.FailReasonFactory;
import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.xml.Element;
import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageFactory;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;

/**
 * A Call with the PoC fields that UserAgent keeps on it, PTT and DTMF over INFO, and transfer
 * (REFER / NOTIFY).
 */
public class ExtendedCall extends Call {
	private int callType;
	private boolean speakerOn, callingPart, ptt, holded, saStatus;
	private String activeNumber, createrFn, sideMode;
	private int lastCountRequestId;
	/** A REFER from the peer, waiting for acceptForward(). */
	private Message refer;

	public ExtendedCall(SipProvider sip_provider, String from_url, String contact_url, String username, String realm,
			String passwd, CallListenerAdapter call_listener, String originalCallNumber) {
		super(sip_provider, from_url, contact_url, call_listener);
		// realm is not stored in this stub, unlike MjSip's ExtendedCall, which keeps it with
		// username and passwd to answer digest challenges.
		this.username = username;
		this.passwd = passwd;
	}

	public ExtendedCall(SipProvider sip_provider, String from_url, String contact_url, CallListenerAdapter call_listener) {
		super(sip_provider, from_url, contact_url, call_listener);
	}

	/**
	 * Sends the INVITE: Resource-Priority q735.priority, User-to-User with the function number when
	 * set, Extra-Methord: join for an active group, and the offer. False when it could not go out.
	 */
	public synchronized boolean call(String callee, String from, String contact, String sdp, String icsi, int priority,
			String funNumber, boolean activeGroup) {
		try {
			if (from != null) from_url = from;
			if (contact != null) contact_url = contact;
			localSdp = sdp;
			this.icsi = icsi;
			this.priority = priority;
			callerFn = funNumber;
			join = activeGroup;
			invite(callee);
			return true;
		} catch (RuntimeException e) {
			org.zoolu.tools.Log.exception("ExtendedCall", e);
			return false;
		}
	}

	/** Sends an INVITE with this offer (the new call of a transfer). */
	public synchronized void call(String callee, String sdp, String icsi) {
		localSdp = sdp;
		this.icsi = icsi;
		invite(callee);
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public void setCallerNumber(String number) {
		callerNumber = number;
	}

	public void setCalleeNumber(String number) {
		calleeNumber = number;
	}

	public String getCallerFn() {
		return callerFn;
	}

	public int getCallType() {
		return callType;
	}

	public void setCallType(int type) {
		callType = type;
	}

	public void setSpeakerOn(boolean on) {
		speakerOn = on;
	}

	public boolean isCallingPart() {
		return callingPart;
	}

	public void setCallingPart(boolean callingPart) {
		this.callingPart = callingPart;
	}

	public String getActiveNumber() {
		return activeNumber;
	}

	public void setActiveNumber(String number) {
		activeNumber = number;
	}

	public String getCreaterFn() {
		return createrFn;
	}

	public void setCreaterFn(String fn) {
		createrFn = fn;
	}

	/** Whether this side holds the floor. */
	public boolean isPtt() {
		return ptt;
	}

	/** Asks for the floor (seizeStatus 0) or releases it (1) with an INFO; the answer comes as an INFO of the server. */
	public void pushInfo(String groupNum, int seizeStatus, String speakId) {
		XmlMessage msg = seizeStatus == 0 ? XmlMessageFactory.createPttRequestMsg(speakId) : XmlMessageFactory.createPttReleaseMsg(speakId);
		sendInfo("application/msap+xml", msg.toString());
	}

	/** Sends a DTMF tone as INFO application/dtmf-relay. */
	public void info(char c, int duration) {
		sendInfo("application/dtmf-relay", "Signal=" + c + "\r\nDuration=" + duration + "\r\n");
	}

	public boolean cancel(int reason) {
		return super.cancel(reason);
	}

	/** Answers the incoming INVITE 603 (with the Reason cause when not 0). */
	public synchronized boolean refuse(int reason) {
		return super.refuse(reason);
	}

	/** bye() with cause 112 when reason is 0. */
	public boolean quitcall(int reason) {
		return bye(reason == 0 ? 112 : reason);
	}

	/** BYE, CANCEL or 603 as the state asks. */
	public boolean hangup(int reason) {
		return bye(reason);
	}

	public void hangup() {
		bye(0);
	}

	/** Answers the incoming INVITE 200 with this SDP, again until the ACK. */
	public synchronized void accept(String sdp) {
		if (state != INCOMING) return;
		answerOk(invite, sdp);
		state = ACCEPTED;
	}

	/** Ends the call (BYE) and reports onCallTimeout when no ACK came within the transaction timeout. */
	public void checkIsReceiveAck() {
		SipProvider.schedule(() -> {
			synchronized (this) {
				if (state != ACCEPTED || ackReceived) return;
				bye(0);
			}
			listener.onCallTimeout(this);
		}, org.zoolu.sip.provider.SipStack.transaction_timeout);
	}

	/** Answers the incoming INVITE 180 (with this SDP). */
	public synchronized void ring(String sdp) {
		if (state == INCOMING) respond(invite, 180, sdp, 0);
	}

	/** Answers the incoming INVITE 302 to that address. */
	public synchronized void redirect(String redirection) {
		if (state != INCOMING) return;
		Message resp = org.zoolu.sip.message.MessageFactory.createResponse(invite, 302, null, new NameAddress(redirection));
		provider.sendMessage(resp);
		close();
	}

	public void setHolded(boolean holded) {
		this.holded = holded;
	}

	public boolean isHolded() {
		return holded;
	}

	public String getSideMode() {
		return sideMode;
	}

	public void setSideMode(String mode) {
		sideMode = mode;
	}

	public void setLocalSessionDescriptor(String sdp) {
		localSdp = sdp;
	}

	/** Reports the state of the transfer asked by the peer's REFER: NOTIFY with message/sipfrag. */
	public synchronized void notify(int code, String reason) {
		Message notify = request("NOTIFY", ++cseq, "message/sipfrag", "SIP/2.0 " + code + " " + reason + "\r\n");
		notify.addHeader(new Header("Event", "refer"));
		notify.addHeader(new Header("Subscription-State", code >= 200 ? "terminated;reason=noresource" : "active"));
		new TransactionClient(provider, notify, null).request();
	}

	/** Answers the peer's REFER 202. */
	public synchronized void acceptForward() {
		if (refer != null) respond(refer, 202, null, 0);
		refer = null;
	}

	/** Sends a re-INVITE with this SDP. */
	public synchronized void modify(String contact, String sdp) {
		if (!isOnCall()) return;
		localSdp = sdp;
		Message req = request("INVITE", ++cseq, "application/sdp", sdp);
		new TransactionClient(provider, req, new Transaction() {
			@Override
			void onFinal(Message resp) {
				synchronized (ExtendedCall.this) {
					if (resp.getStatusLine().getCode() >= 300) {
						listener.onCallReInviteRefused(ExtendedCall.this, resp.getStatusLine().getReason(), resp);
						return;
					}
					if (sdpOf(resp) != null) remoteSdp = sdpOf(resp);
					sendAck(resp.getCSeqNumber(), null);
					listener.onCallReInviteAccepted(ExtendedCall.this, resp.getBody(), resp);
				}
			}

			@Override
			public void onTransTimeout(TransactionClient tc) {
				listener.onCallReInviteTimeout(ExtendedCall.this);
			}
		}).request();
	}

	/** Asks the peer with a REFER to call forwardTo. */
	public synchronized void Forward(String forwardTo) {
		Message req = request("REFER", ++cseq, null, null);
		req.addHeader(new Header("Refer-To", new NameAddress(forwardTo).toString()));
		req.addHeader(new Header("Referred-By", local.toString()));
		new TransactionClient(provider, req, new Transaction() {
			@Override
			void onFinal(Message resp) {
				if (resp.getStatusLine().getCode() < 300) listener.onCallForwardAccepted(ExtendedCall.this, resp);
				else listener.onCallForwardRefused(ExtendedCall.this, resp.getStatusLine().getReason(), resp);
			}
		}).request();
	}

	public int getLastCountRequestId() {
		return lastCountRequestId;
	}

	public void setLastCountRequestId(int id) {
		lastCountRequestId = id;
	}

	public boolean isSaStatus() {
		return saStatus;
	}

	public void setSaStatus(boolean status) {
		saStatus = status;
	}

	private synchronized void sendInfo(String type, String body) {
		Message req = request("INFO", ++cseq, type, body);
		new TransactionClient(provider, req, new Transaction() {
			@Override
			void onFinal(Message resp) {
				listener.onCallInfoResponse(ExtendedCall.this, resp.getStatusLine().getCode(), resp.getStatusLine().getReason(), resp.getBody(), resp);
			}
		}).request();
	}

	@Override
	void onRequest(Message m) {
		String method = m.getRequestLine().getMethod();
		if (method.equals("INFO")) {
			respond(m, 200, null, 0);
			if (m.getContentTypeHeader() != null && "application/msap+xml".equalsIgnoreCase(m.getContentTypeHeader().getContentType())) {
				onPtt(XmlMessageFactory.parse(m.getBody()));
			}
		} else if (method.equals("REFER") && m.getHeader("Refer-To") != null) {
			refer = m;
			Header by = m.getHeader("Referred-By") != null ? m.getHeader("Referred-By") : m.getHeader("From");
			listener.onCallForward(this, m.getHeader("Refer-To").getNameAddress(), by.getNameAddress(), m);
		} else if (method.equals("NOTIFY")) {
			respond(m, 200, null, 0);
			String[] frag = m.getBody().trim().split("\\s+", 3);
			if (frag.length < 2 || !frag[0].startsWith("SIP/")) return;
			int code = Integer.parseInt(frag[1]);
			if (code >= 200 && code < 300) listener.onCallForwardSuccess(this, m);
			else if (code >= 300) listener.onCallForwardFailure(this, frag.length > 2 ? frag[2].trim() : "", m);
		} else {
			super.onRequest(m);
		}
	}

	/** The floor answers and notices of the server (MB-Acquire-Response, MB-Release-Response, MB-Notify). */
	private void onPtt(XmlMessage msg) {
		String type = msg.getEventType();
		String id = getCallId();
		if ("MB-Acquire-Response".equals(type) || "MB-Release-Response".equals(type)) {
			Element result = msg.getParameter("result");
			boolean succ = "succ".equals(value(result));
			String code = result == null ? "" : result.getReason() != null ? result.getReason().trim()
					: result.getAttribute("reason") != null ? result.getAttribute("reason").value : "";
			if ("MB-Acquire-Response".equals(type)) {
				if (succ) {
					ptt = true;
					listener.setMute(id, false);
					ServiceNotify.firePttOperateResponse(id, 3, 1, "");
				} else {
					ServiceNotify.firePttOperateResponse(id, 0, 3, FailReasonFactory.getPttPressFailReason(code));
				}
			} else if (succ) {
				ptt = false;
				listener.setMute(id, true);
				ServiceNotify.firePttOperateResponse(id, 4, 1, "");
			} else {
				ServiceNotify.firePttOperateResponse(id, 3, 3, FailReasonFactory.getPttReleaseFailReason(code));
			}
		} else if ("MB-Notify".equals(type)) {
			String speaker = value(msg.getParameter("Speaker"));
			int status = Integer.parseInt(value(msg.getParameter("status")).trim());
			ServiceNotify.firePttStatusNotify(id, status, speaker);
			if (status == 6 || status == 9) ServiceNotify.firePreemptPTTNotify(id, speaker);
		}
	}

	/** The value attribute of the element, else its text; "" when there is neither. */
	private static String value(Element e) {
		if (e == null) return "";
		if (e.getAttribute("value") != null) return e.getAttribute("value").value;
		return e.getValue() != null ? e.getValue() : "";
	}
}
