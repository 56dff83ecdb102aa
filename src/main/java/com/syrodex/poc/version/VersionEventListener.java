/*
 * Handles the server's Version-Query-Request: isSubscribed accepts that topic in any letter case,
 * then handle checks the message's own event type and passes its request id to
 * sendVersionInformation of DoubleCenterEngine's active engine.
 */
package com.syrodex.poc.version;

import com.syrodex.poc.event.SubscribeEventListener;
import com.syrodex.poc.sipua.DoubleCenterEngine;
import com.syrodex.poc.xml.XmlMessage;

import org.zoolu.tools.Log;

/**
 * Answers the server's Version-Query-Request through the active engine.
 */
public class VersionEventListener implements SubscribeEventListener {
	private static final String EVENT_TYPE_VERSION_QUERY_REQ = "Version-Query-Request";
	private static final String TAG = "VersionEventListener";

	@Override
	public boolean isSubscribed(String topic) {
		return EVENT_TYPE_VERSION_QUERY_REQ.equalsIgnoreCase(topic);
	}

	@Override
	public void handle(String eventType, XmlMessage msg) {
		// This check is case-sensitive, unlike isSubscribed, so a message typed
		// "version-query-request" is subscribed but only logged here.
		if (!EVENT_TYPE_VERSION_QUERY_REQ.equals(msg.getEventType())) {
			Log.error(TAG, "Not corresponding event-type: " + msg.getEventType());
			return;
		}
		Log.info(TAG, "handle::requestId:" + msg.getRequestId());
		DoubleCenterEngine.getInstance().getActiveEngine().sendVersionInformation(msg.getRequestId());
	}

	@Override
	public void onTimeout(String event) {
	}
}
