/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.authentication.DigestAuthentication;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;
import org.zoolu.sip.provider.SipStack;
import org.zoolu.sip.provider.TransactionIdentifier;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * An INVITE dialog, found by its Call-ID. It reports to its CallListenerAdapter; the status that
 * UserAgent keeps on it (getStatus) is never changed by the call itself. The responses to its
 * INVITE are handled under its lock.
 */
public class Call {
	static final int IDLE = 0, OUTGOING = 1, INCOMING = 2, ACCEPTED = 3, ON = 4, CLOSED = 5;
	private static final TransactionIdentifier LISTENING = new TransactionIdentifier("INVITE");

	final SipProvider provider;
	final CallListenerAdapter listener;
	String from_url, contact_url, username, passwd;
	int state = IDLE;
	int status = 0;
	int priority = 4;
	String callerFn, callerNumber, calleeNumber;
	String icsi;
	boolean join;
	String callId, localTag, remoteTag, remoteTarget;
	NameAddress local, remote;
	long cseq = 0;
	String localSdp, remoteSdp;
	/** The INVITE that this call sent or took. */
	Message invite;
	/** A 200 to an INVITE, sent again until its ACK. */
	Message ok;
	/** The ACK to the last 2xx, sent again when the 2xx comes again. */
	Message ack;
	/** A re-INVITE from the peer, waiting for its answer. */
	Message modifying;
	boolean ackReceived, provisional, authTried;
	Header auth;
	TransactionClient inviteTc;
	final SipProviderListener dialog = (p, m) -> onMessage(m);

	Call(SipProvider sip_provider, String from_url, String contact_url, CallListenerAdapter call_listener) {
		this.provider = sip_provider;
		this.from_url = from_url;
		this.contact_url = contact_url;
		this.listener = call_listener;
	}

	public int getPriority() {
		return priority;
	}

	/** Answers the incoming INVITE 486. */
	public synchronized void busy() {
		if (state == INCOMING) respond(invite, 486, null, 0);
		close();
	}

	/** Waits for a new INVITE (the provider has one listening call). */
	public synchronized void listen() {
		close();
		state = IDLE;
		callId = localTag = remoteTag = callerFn = localSdp = remoteSdp = null;
		invite = ack = modifying = null;
		ackReceived = false;
		provider.addSipProviderListener(LISTENING, dialog);
	}

	/** Whether the dialog is established (2xx sent or received). */
	public boolean isOnCall() {
		return state == ON || state == ACCEPTED;
	}

	public void setCallerFn(String fn) {
		callerFn = fn;
	}

	public String getCallerNumber() {
		return callerNumber;
	}

	public String getCalleeNumber() {
		return calleeNumber;
	}

	public int getStatus() {
		return status;
	}

	public void changeStatus(int status) {
		this.status = status;
	}

	public boolean statusIs(int status) {
		return this.status == status;
	}

	public String getLocalSessionDescriptor() {
		return localSdp;
	}

	public String getRemoteSessionDescriptor() {
		return remoteSdp;
	}

	/**
	 * Ends the call as its state asks: BYE once established, else CANCEL (outgoing) or 603
	 * (incoming). A reason other than 0 goes in a Reason: Q.850;cause= header.
	 */
	public synchronized boolean bye(int reason) {
		if (state == OUTGOING) return cancel(reason);
		if (state == INCOMING) return refuse(reason);
		if (state != ACCEPTED && state != ON) return false;
		Message bye = request("BYE", ++cseq, null, null);
		if (reason != 0) bye.addHeader(new Header("Reason", "Q.850;cause=" + reason));
		close();
		new TransactionClient(provider, bye, new Transaction() {
			@Override
			void onFinal(Message resp) {
				listener.onCallClosed(Call.this, resp);
			}
		}).request();
		return true;
	}

	/** Sends the ACK, with this answer, to a 2xx for an INVITE that had no offer. */
	public synchronized void ackWithAnswer(String sdp) {
		localSdp = sdp;
		sendAck(invite.getCSeqNumber(), sdp);
	}

	public void setRecieveAck() {
		ackReceived = true;
	}

	/** Calls the callee again with the same offer (after a redirection). */
	public synchronized void call(String callee) {
		invite(callee);
	}

	boolean cancel(int reason) {
		if (state != OUTGOING) return false;
		Message cancel = request("CANCEL", invite.getCSeqNumber(), null, null);
		cancel.setHeader(invite.getHeader("Via"));
		cancel.setHeader(invite.getHeader("To"));
		if (reason != 0) cancel.addHeader(new Header("Reason", "Q.850;cause=" + reason));
		new TransactionClient(provider, cancel, null).request();
		return true;
	}

	boolean refuse(int reason) {
		if (state != INCOMING) return false;
		respond(invite, 603, null, reason);
		close();
		return true;
	}

	/** Sends an INVITE to the target with the call's offer and PoC headers. */
	void invite(String target) {
		NameAddress to = new NameAddress(target);
		if (callId == null) callId = provider.pickCallId();
		if (local == null) local = new NameAddress(from_url);
		remote = to;
		remoteTarget = to.getUri();
		remoteTag = null;
		provisional = false;
		Message req = request("INVITE", ++cseq, "application/sdp", localSdp);
		req.addHeader(new Header("Resource-Priority", "q735." + priority));
		if (callerFn != null && callerFn.length() > 0) req.addHeader(new Header("User-to-User", callerFn));
		if (join) req.addHeader(new Header("Extra-Methord", "join"));
		if (icsi != null) req.addHeader(new Header("Accept-Contact", "*;+g.3gpp.icsi-ref=" + icsi));
		if (auth != null) req.addHeader(auth);
		invite = req;
		state = OUTGOING;
		provider.addSipProviderListener(new TransactionIdentifier(callId), dialog);
		inviteTc = new TransactionClient(provider, req, new Transaction() {
			@Override
			void onProvisional(Message resp) {
				onInviteProvisional(resp);
			}

			@Override
			void onFinal(Message resp) {
				onInviteFinal(resp);
			}

			@Override
			public void onTransTimeout(TransactionClient tc) {
				onInviteTimeout();
			}
		});
		inviteTc.request();
	}

	private synchronized void onInviteProvisional(Message resp) {
		provisional = true;
		String tag = resp.getHeader("To").getParameter("tag");
		if (tag != null) remoteTag = tag;
		if (sdpOf(resp) != null) remoteSdp = sdpOf(resp);
		int code = resp.getStatusLine().getCode();
		if (code == 180 || code == 183) listener.onCallRinging(this, resp);
	}

	private synchronized void onInviteFinal(Message resp) {
		int code = resp.getStatusLine().getCode();
		String reason = resp.getStatusLine().getReason();
		if (code < 300) {
			remoteTag = resp.getHeader("To").getParameter("tag");
			remoteTarget = target(resp);
			if (sdpOf(resp) != null) remoteSdp = sdpOf(resp);
			state = ON;
			ack = null;
			if (localSdp != null) sendAck(resp.getCSeqNumber(), null);
			listener.onCallAccepted(this, resp.getBody(), resp);
			return;
		}
		close();
		if ((code == 401 || code == 407) && !authTried && passwd != null && passwd.length() > 0) {
			authTried = true;
			String challenge = resp.getHeader(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate").getValue();
			auth = new Header(code == 401 ? "Authorization" : "Proxy-Authorization", DigestAuthentication.authorization("INVITE",
					remoteTarget, username, DigestAuthentication.getParameter(challenge, "realm"), passwd,
					DigestAuthentication.getParameter(challenge, "nonce")));
			invite(remote.toString());
		} else if (code < 400) {
			listener.onCallRedirection(this, reason, resp.getContacts().getValues(), resp);
		} else {
			listener.onCallRefused(this, reason, resp);
		}
	}

	private synchronized void onInviteTimeout() {
		if (provisional) cancel(0);
		close();
		listener.onCallTimeout(this, 408);
	}

	/** Requests and responses of this dialog (2xx that come again, outside their transaction). */
	synchronized void onMessage(Message m) {
		if (m.isResponse()) {
			if (m.getStatusLine().getCode() >= 200 && m.getStatusLine().getCode() < 300 && ack != null
					&& m.getCSeqMethod().equals("INVITE") && m.getCSeqNumber() == ack.getCSeqNumber()) {
				provider.sendMessage(ack);
			}
			return;
		}
		String method = m.getRequestLine().getMethod();
		if (state == IDLE) {
			if (method.equals("INVITE")) onInvite(m);
		} else if (method.equals("ACK")) {
			if (ok == null || m.getCSeqNumber() != ok.getCSeqNumber()) return;
			ok = null;
			if (state != ACCEPTED) return;
			state = ON;
			ackReceived = true;
			if (sdpOf(m) != null) remoteSdp = sdpOf(m);
			listener.onCallConfirmed(this, remoteSdp, m);
		} else if (method.equals("INVITE")) {
			modifying = m;
			if (sdpOf(m) != null) remoteSdp = sdpOf(m);
			listener.onCallModifying(this, m.getBody(), m);
		} else if (method.equals("BYE")) {
			respond(m, 200, null, 0);
			close();
			listener.onCallClosing(this, m);
		} else if (method.equals("CANCEL")) {
			respond(m, 200, null, 0);
			if (state != INCOMING) return;
			respond(invite, 487, null, 0);
			close();
			listener.onCallCanceling(this, m);
		} else {
			onRequest(m);
		}
	}

	/** Other requests in the dialog; ExtendedCall takes INFO, REFER and NOTIFY. */
	void onRequest(Message m) {
		respond(m, 405, null, 0);
	}

	/** The listening call takes a new INVITE: 100, then onCallIncoming. */
	private void onInvite(Message m) {
		if (provider.getListeners().get(LISTENING) == dialog) provider.removeSipProviderListener(LISTENING);
		invite = m;
		callId = m.getCallId();
		provider.addSipProviderListener(new TransactionIdentifier(callId), dialog);
		remote = m.getHeader("From").getNameAddress();
		remoteTag = m.getHeader("From").getParameter("tag");
		local = m.getHeader("To").getNameAddress();
		localTag = SipProvider.pickTag();
		m.setHeader(new Header("To", m.getHeader("To").getValue() + ";tag=" + localTag));
		remoteTarget = target(m);
		Header rp = m.getHeader("Resource-Priority");
		if (rp != null) {
			try {
				priority = Integer.parseInt(rp.getValue().substring(rp.getValue().lastIndexOf('.') + 1).trim());
			} catch (NumberFormatException e) {
			}
		}
		remoteSdp = sdpOf(m);
		state = INCOMING;
		respond(m, 100, null, 0);
		listener.onCallIncoming(this, local, remote, remoteSdp, m);
	}

	/** Answers the re-INVITE of the peer 200 with this SDP. */
	synchronized void acceptModify(String sdp) {
		if (modifying == null) return;
		answerOk(modifying, sdp);
		modifying = null;
	}

	/** Answers the INVITE 200 with this SDP, again until its ACK. */
	void answerOk(Message req, String sdp) {
		localSdp = sdp;
		ok = respond(req, 200, sdp, 0);
		repeatOk(ok, 500, 0);
	}

	/** Sends the 200 again, 500 ms doubling up to 4 s, until its ACK or the transaction timeout. */
	void repeatOk(Message resp, long interval, long elapsed) {
		SipProvider.schedule(() -> {
			synchronized (this) {
				if (ok != resp || elapsed + interval >= SipStack.transaction_timeout) return;
				provider.sendMessage(resp);
				repeatOk(resp, Math.min(interval * 2, 4000), elapsed + interval);
			}
		}, interval);
	}

	/** A request in this dialog. */
	Message request(String method, long n, String type, String body) {
		Message m = MessageFactory.createRequest(provider, method, remoteTarget, remote, local, new NameAddress(contact_url), type, body);
		if (localTag == null) localTag = m.getHeader("From").getParameter("tag");
		m.setHeader(new Header("From", local + ";tag=" + localTag));
		if (remoteTag != null) m.setHeader(new Header("To", remote + ";tag=" + remoteTag));
		m.setHeader(new Header("Call-ID", callId));
		m.setHeader(new Header("CSeq", n + " " + method));
		return m;
	}

	/** Sends a response to a request of the peer; 18x, 2xx and 3xx carry the Contact. */
	Message respond(Message req, int code, String sdp, int reason) {
		Message resp = MessageFactory.createResponse(req, code, null, code > 100 && code < 300 ? new NameAddress(contact_url) : null);
		if (reason != 0) resp.addHeader(new Header("Reason", "Q.850;cause=" + reason));
		resp.setBody("application/sdp", sdp);
		provider.sendMessage(resp);
		return resp;
	}

	void sendAck(long n, String sdp) {
		ack = request("ACK", n, "application/sdp", sdp);
		provider.sendMessage(ack);
	}

	/** Leaves the dialog: its requests are no longer taken. */
	void close() {
		state = CLOSED;
		ok = null;
		if (callId != null && provider.getListeners().get(new TransactionIdentifier(callId)) == dialog) {
			provider.removeSipProviderListener(new TransactionIdentifier(callId));
		}
	}

	/** The URI of the message's Contact, else of the peer's address. */
	String target(Message m) {
		Header contact = m.getHeader("Contact");
		return contact != null ? contact.getNameAddress().getUri() : remote.getUri();
	}

	static String sdpOf(Message m) {
		return m.getBody().length() > 0 ? m.getBody() : null;
	}

	/** A client transaction listener that reports provisional and final responses. */
	abstract static class Transaction implements TransactionClientListener {
		void onProvisional(Message resp) {
		}

		abstract void onFinal(Message resp);

		@Override
		public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
			onProvisional(resp);
		}

		@Override
		public void onTransSuccessResponse(TransactionClient tc, Message resp) {
			onFinal(resp);
		}

		@Override
		public void onTransFailureResponse(TransactionClient tc, Message resp) {
			onFinal(resp);
		}

		@Override
		public void onTransTimeout(TransactionClient tc) {
		}
	}
}
