/*
 * Receives SIP MESSAGE requests from one SipProvider, answers each with a 200 response, and hands
 * bodies of content type Application/msap+xml to listeners kept in a Hashtable with one listener
 * per topic. The constructor claims the provider's slot for the shared MESSAGE identifier, and
 * halt gives it up only while this instance still holds it. Each parsed body is dispatched twice.
 * The listener keyed by the body's request id is removed after one call, while the listener keyed
 * by the body's event type stays registered.
 */
package com.syrodex.poc.event;

import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageFactory;

import java.util.Hashtable;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.message.SipResponses;
import org.zoolu.sip.provider.Identifier;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;
import org.zoolu.sip.provider.TransactionIdentifier;
import org.zoolu.tools.Log;

public class NotifyEventHandler implements SipProviderListener {
	/**
	 * Static, so every instance attached to the same provider competes for one slot, and the most
	 * recently constructed one holds it.
	 */
	static final Identifier identifier = new TransactionIdentifier("MESSAGE"); 
	SipProvider provider;
	Hashtable<String, SubscribeEventListener> listeners;

	public NotifyEventHandler(SipProvider provider) {
		this.listeners = new Hashtable<String, SubscribeEventListener>();
		this.provider = provider;

		// Clears any earlier holder of the slot so that this instance is the one that receives
		// MESSAGE requests from now on.
		provider.removeSipProviderListener(identifier);
		provider.addSipProviderListener(identifier, this);
	}

	public void subscribe(String topic, SubscribeEventListener listener) {
		if (listeners.containsKey(topic)) {
			Log.debug("NotifyEventHandler.subscribe", "The listener exists for topic: "+topic);
		}
		// A second subscribe for the same topic replaces the earlier listener; the duplicate is
		// only logged.
		listeners.put(topic, listener);
	}

	public void halt() {
		Hashtable<Identifier, SipProviderListener> lstns = provider
				.getListeners();

		// Checks ownership first, so halting a handler that a newer instance has already replaced
		// leaves the newer registration in place.
		if (lstns.get(identifier) != null 
				&& lstns.get(identifier).equals(this)) {
			provider.removeSipProviderListener(identifier);
		}
	}

	protected void ack(Message message) {
		Message resp = MessageFactory.createResponse(message,
				200, SipResponses.reasonOf(200), null);
		provider.sendMessage(resp);
	}

	@Override
	public void onReceivedMessage(SipProvider sip_provider, Message message) {
		Log.debug("NotifyEventHandler", "onReceivedMessage:" + message.toString());

		if (message.isMessage()) {
			// The 200 is sent before the content type or body is checked, so messages that are
			// ignored or rejected below are still acknowledged.
			ack(message);

			String content_type = message.getContentTypeHeader().getContentType();

			if ("Application/msap+xml".equalsIgnoreCase(content_type)) {
				String body = message.getBody();

				if (body == null || body.equals("")) {
					Log.error(
							"NotifyEventHandler.onReceivedMessage",
							"The message body is null.");
					return;
				}
				XmlMessage xml = XmlMessageFactory.parse(body);
								
				String eventType = message.getEventHeader().getEvent();
				String topic = xml.getRequestId();				
				// The request-id listener is one-shot: if a handler subscribed under id "42", the
				// first body carrying that id reaches it, and a second one finds no listener.
				fireListener(topic, eventType, xml, true);
				
				topic = xml.getEventType();
				fireListener(topic, eventType, xml, false);
			}
		}
	}

	protected void fireListener(String topic, String eventType, XmlMessage msg, boolean removable) {
		Log.debug("NotifyEventHandler.fireListener", "topic:"+topic+" eventType:"+eventType + " removable:" +removable);
		SubscribeEventListener listener = listeners.get(topic);
		
		// Removal happens before handle runs, so a listener that subscribes again under the same
		// topic from inside handle keeps its new registration.
		if (removable)
			listeners.remove(topic);
		
		if (listener != null) 
			listener.handle(eventType, msg);
	}
}
