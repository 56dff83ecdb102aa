package com.syrodex.poc.xml;

import com.syrodex.poc.event.SubscribeEventListener;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;
import org.zoolu.tools.Log;

/**
 * Base of the request handlers: send() puts an XML request in a SIP MESSAGE to the server. A
 * failure response gives onXmlMessageNotAcceptable, no response onTimeout. The answer comes later
 * as a MESSAGE of the server, which NotifyEventHandler hands to handle() by request id.
 */
public abstract class XmlMessageHandler implements SubscribeEventListener {
	/**
	 * Content type of every request body.
	 */
	private static final String CONTENT_TYPE_MSAP = "Application/msap+xml";
	private static final String TAG = "XmlMessageHandler";

	private SipProvider sip_provider;
	private NameAddress target;
	private NameAddress contact;
	/** request id of the last message sent */
	private String requestId;

	/**
	 * @param target_url the server, "poc-server@realm"
	 * @param contact_url this user's contact, where the answer is to be sent
	 */
	public XmlMessageHandler(SipProvider sip_provider, String target_url, String contact_url) {
		this.sip_provider = sip_provider;
		// Both addresses are completed by the provider once, here, and reused for every send.
		this.target = sip_provider.completeNameAddress(target_url);
		this.contact = sip_provider.completeNameAddress(contact_url);
	}

	/**
	 * Sends msg in a MESSAGE with the Event header event.
	 */
	public void send(final String event, XmlMessage msg) {
		// Only the last id is kept. A second send before the answer replaces it, and the first
		// answer then no longer matches isSubscribed.
		requestId = msg.getRequestId();
		// The contact serves as both From and Contact, so the server's answer comes back to this
		// user.
		Message request = MessageFactory.createMessageRequest(sip_provider, target, contact, contact, event, null,
				CONTENT_TYPE_MSAP, msg.toString());
		Log.debug(TAG, "send::event:" + event + " requestId:" + requestId);
		// The transaction is not kept, so a sent request cannot be cancelled.
		new TransactionClient(sip_provider, request, new TransactionClientListener() {
			public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
			}

			// Success only means the server took the MESSAGE; the answer comes later through
			// handle().
			public void onTransSuccessResponse(TransactionClient tc, Message resp) {
			}

			public void onTransFailureResponse(TransactionClient tc, Message resp) {
				int code = resp.getStatusLine().getCode();
				Log.error(TAG, "failure response::event:" + event + " code:" + code);
				// Reports the event of this send, captured when it went out.
				onXmlMessageNotAcceptable(event, code);
			}

			public void onTransTimeout(TransactionClient tc) {
				Log.error(TAG, "timeout::event:" + event);
				onTimeout(event);
			}
		}).request();
	}

	/** True for the request id of the message sent. */
	public boolean isSubscribed(String topic) {
		// Before the first send nothing matches.
		return requestId != null && requestId.equals(topic);
	}

	/**
	 * The server's answer; eventType is the Event header of its MESSAGE.
	 */
	public void handle(String eventType, XmlMessage msg) {
		onXmlMessageResponse(eventType, msg);
	}

	protected abstract void onXmlMessageResponse(String event, XmlMessage msg);

	protected abstract void onXmlMessageNotAcceptable(String event, int code);
}
