/*
 * Acts on the server's Switch_Home_Notify: it reads the networkId parameter and passes it to
 * DoubleCenterEngine.switchMaster, which picks the new master centre. Other messages are logged
 * and ignored.
 */
package com.syrodex.poc.doublecenter;

import com.syrodex.poc.event.SubscribeEventListener;
import com.syrodex.poc.sipua.DoubleCenterEngine;
import com.syrodex.poc.xml.Element;
import com.syrodex.poc.xml.XmlMessage;

import org.zoolu.tools.Log;

/**
 * Handles the server's Switch_Home_Notify: the centre whose server address is the networkId
 * value becomes the master.
 */
public class DoubleCenterEventListener implements SubscribeEventListener {
	private static final String EVENT_TYPE_SWITCH_HOME_NOTIFY = "Switch_Home_Notify";
	private static final String TAG = "DoubleCenterEventListener";

	@Override
	public boolean isSubscribed(String topic) {
		// The topic matches in any letter case, while handle checks the message's own event type
		// with exact case.
		return EVENT_TYPE_SWITCH_HOME_NOTIFY.equalsIgnoreCase(topic);
	}

	@Override
	public void handle(String eventType, XmlMessage msg) {
		if (!EVENT_TYPE_SWITCH_HOME_NOTIFY.equals(msg.getEventType())) {
			Log.error(TAG, "Not corresponding event-type: " + msg.getEventType());
			return;
		}
		Element e = msg.getParameter("networkId");
		String networkId = null;
		if (e != null) {
			// The value attribute wins over the element's text; with no networkId element at all,
			// null is still passed to switchMaster.
			networkId = e.getAttribute("value") != null ? e.getAttribute("value").value : e.getValue();
		}
		Log.info(TAG, "handle::networkId:" + networkId);
		DoubleCenterEngine.getInstance().switchMaster(networkId);
	}

	/**
	 * Timeouts are ignored here.
	 */
	@Override
	public void onTimeout(String event) {
	}
}
