/*
 * Handles unsolicited "FN-Force-Unregister-Notify" messages. It reads the FN and MSISDN values,
 * tells the app in master mode, and removes the function code from the engine in every mode.
 * setSipPocEngine has to be called before any message arrives, because handle uses the engine
 * without a check.
 */
package com.syrodex.poc.fn;

import com.syrodex.poc.event.SubscribeEventListener;
import com.syrodex.poc.sipua.Constants;
import com.syrodex.poc.sipua.SipPocEngine;
import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.xml.Element;
import com.syrodex.poc.xml.XmlMessage;

import org.zoolu.tools.Log;

public class FnForceDeregisterEventListener implements SubscribeEventListener {
	public static final String TOPIC_FN_FORCE_UNREG_NOTIFY = "FN-Force-Unregister-Notify";
	
	private static final String TAG = "FnForceDeregisterEventListener";
	
	private SipPocEngine sipPocEngine;
	
	@Override
	public boolean isSubscribed(String topic) {
		return TOPIC_FN_FORCE_UNREG_NOTIFY.equalsIgnoreCase(topic);
	}

	@Override
	public void handle(String topic, XmlMessage msg) {	
		String eventType = msg.getEventType();

		// Tests the event type inside the XML body; the topic argument carries the SIP Event
		// header value and is not consulted.
		if (TOPIC_FN_FORCE_UNREG_NOTIFY.equalsIgnoreCase(eventType)) {
			Element fnE = msg.getParameter("FN");
			if(fnE != null) {
				String fn = fnE.getAttribute("value").value;
				String num = msg.getParameter("MSISDN").getAttribute("value").value;
				
				if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
					ServiceNotify.fireFnForceUnregisteredNotify(fn, "", num);
				}
				// Removal runs whether or not this engine is the master.
				sipPocEngine.removeFn(fn);
			}else {
				Log.error(TAG, "No State value in FN-Force-Unregister-Notify. ");
			}
		}else {
			Log.error(TAG, "Not corresponding event-type: " + eventType);
		}
	}

	
	@Override
	public void onTimeout(String event) {
		
	}
	
	public void setSipPocEngine(SipPocEngine sipPocEngine) {
		this.sipPocEngine = sipPocEngine;
	}

}
