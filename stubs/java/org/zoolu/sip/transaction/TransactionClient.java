/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.transaction;

import java.util.concurrent.ScheduledFuture;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;
import org.zoolu.sip.provider.TransactionIdentifier;

/**
 * A client transaction over UDP: sends the request, sends it again after 500 ms, doubling up to
 * 4 s, until a final response (an INVITE only until a provisional one), and reports the responses;
 * without a final response within SipStack.transaction_timeout it reports a timeout. A failure
 * response to an INVITE is acknowledged here.
 */
public class TransactionClient {
	private final SipProvider provider;
	private final Message request;
	private final TransactionClientListener listener;
	private final TransactionIdentifier id;
	private boolean done = false;
	private boolean retransmit = true;
	private long interval = 500;
	private ScheduledFuture<?> timeout;

	public TransactionClient(SipProvider sip_provider, Message req, TransactionClientListener listener) {
		this.provider = sip_provider;
		this.request = req;
		this.listener = listener;
		this.id = req.getTransactionId();
	}

	/** Sends the request. */
	public void request() {
		provider.addSipProviderListener(id, (p, resp) -> onResponse(resp));
		provider.sendMessage(request);
		SipProvider.schedule(this::retransmit, interval);
		timeout = SipProvider.schedule(this::timeout, SipStack.transaction_timeout);
	}

	/** Stops the transaction without reporting anything more. */
	public synchronized void terminate() {
		done = true;
		provider.removeSipProviderListener(id);
		if (timeout != null) timeout.cancel(false);
	}

	private synchronized void retransmit() {
		if (done || !retransmit || !provider.getListeners().containsKey(id)) return;
		provider.sendMessage(request);
		// Unlike standard SIP timers, an INVITE's interval is also capped at 4 s, and a non-INVITE
		// keeps doubling after a provisional response instead of going straight to 4 s.
		interval = Math.min(interval * 2, 4000);
		SipProvider.schedule(this::retransmit, interval);
	}

	private void timeout() {
		synchronized (this) {
			if (done || !provider.getListeners().containsKey(id)) return;
			terminate();
		}
		if (listener != null) listener.onTransTimeout(this);
	}

	private void onResponse(Message resp) {
		int code = resp.getStatusLine().getCode();
		synchronized (this) {
			if (done) return;
			if (code < 200) {
				if (request.isRequest("INVITE")) retransmit = false;
			} else {
				terminate();
			}
		}
		if (code >= 300 && request.isRequest("INVITE")) {
			Message ack = new Message(request.toString().replaceFirst("^INVITE", "ACK"));
			ack.setBody(null, null);
			ack.setHeader(resp.getHeader("To"));
			ack.setHeader(new Header("CSeq", request.getCSeqNumber() + " ACK"));
			provider.sendMessage(ack);
		}
		if (listener == null) return;
		if (code < 200) listener.onTransProvisionalResponse(this, resp);
		else if (code < 300) listener.onTransSuccessResponse(this, resp);
		else listener.onTransFailureResponse(this, resp);
	}
}
