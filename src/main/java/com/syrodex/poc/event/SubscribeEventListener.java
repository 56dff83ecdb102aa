/*
 * Contract for topic listeners: a topic test, delivery of a parsed message with its event type,
 * and a timeout notice.
 */
package com.syrodex.poc.event;

import com.syrodex.poc.xml.XmlMessage;

public interface SubscribeEventListener {

	public boolean isSubscribed(String topic);

	public void handle(String eventType, XmlMessage msg);

	public void onTimeout(String event);
}
