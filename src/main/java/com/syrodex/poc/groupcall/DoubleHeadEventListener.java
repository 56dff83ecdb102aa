/*
 * Mirrors server pushes about the double-heading binding into the engine's double-head state.
 * handle first parses every message into a five-slot array. On an unbind notice it clears the
 * state, and reports upward only in master mode. On a last-call-time push it stores a reordered
 * four-slot record. setSipPocEngine must be called before any message arrives, because handle
 * dereferences the engine.
 */
package com.syrodex.poc.groupcall;

import com.syrodex.poc.event.SubscribeEventListener;
import com.syrodex.poc.sipua.Constants;
import com.syrodex.poc.sipua.SipPocEngine;
import com.syrodex.poc.utils.ConfigParam;
import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.xml.Element;
import com.syrodex.poc.xml.XmlMessage;

import org.zoolu.tools.Log;

public class DoubleHeadEventListener implements SubscribeEventListener{
	public final static String EVENT_TYPE_UNBIND_NOTIFY = "double-heading-Unbind-Notify";
	public final static String EVENT_TYPE_CALL_TIME = "double-heading-last-call-time-push";
	
	public final static String RESULT_VALUE_SUCCESS = "success";
	public final static String RESULT_VALUE_FAIL = "fail";
	
	private final static String ID = "id";
	private final static String MASTER_EN = "master-en";
	private final static String HOST_EN = "host-en";
	private final static String VALUE = "value";
	
	private SipPocEngine sipPocEngine;
	
	private static  String TAG = "DoubleHeadEventListener";
	
	@Override
	public boolean isSubscribed(String topic) {
		return EVENT_TYPE_UNBIND_NOTIFY.equalsIgnoreCase(topic);
	}

	@Override
	public void handle(String topic, XmlMessage msg) {

		String eventType = msg.getEventType();
		Log.debug(TAG,"handle::eventType:" + eventType);
		String[] result = getDoubleHeadFromMsg(msg);
		if(EVENT_TYPE_UNBIND_NOTIFY.equals(eventType)) {
			if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
				// The group number is ConfigParam.GROUP_NUMBER followed by the id slot.
				String groupId = ConfigParam.GROUP_NUMBER + result[2];
				ServiceNotify.firePreemptUnjoinDoubleHeadingGroupNotify(result[0], result[1],groupId);
			}
			// The state is cleared in every mode; only the preempt notification depends on being
			// master.
			sipPocEngine.setDoubleHead(null);
		} else if (EVENT_TYPE_CALL_TIME.equals(eventType)) {
			// The stored layout is master-en, host-en, sa-id, last-call-time, the same order
			// DoubleHeadHandler stores after a successful join.
			String[] doubleHead = new String[4];
			doubleHead[0] = result[0];
			doubleHead[1] = result[1];
			doubleHead[2] = result[3];
			doubleHead[3] = result[4];
			sipPocEngine.setDoubleHead(doubleHead);
		}else {
			Log.error(TAG, "Not corresponding event-type: " + eventType);
		}
	}

	@Override
	public void onTimeout(String event) {
	}

	/**
	 * Slots are master-en, host-en, id, sa-id, last-call-time. For the first three a missing value
	 * attribute yields "", and for the last two an absent parameter yields "".
	 */
	private static String[] getDoubleHeadFromMsg(XmlMessage msg) {
		int index = 0;
		String[] result = new String[5];
		Element e = msg.getParameter(MASTER_EN);
		result[index++] = e.getAttribute(VALUE) == null? "" : e.getAttribute(VALUE).value;
		e = msg.getParameter(HOST_EN);
		result[index++] = e.getAttribute(VALUE) == null? "" : e.getAttribute(VALUE).value;
		e = msg.getParameter(ID);
		result[index++] = e.getAttribute(VALUE) == null? "" : e.getAttribute(VALUE).value;
		e = msg.getParameter(DoubleHeadHandler.SA_ID);
		result[index++] = e == null? "" : e.getAttribute(VALUE).value;
		e = msg.getParameter(DoubleHeadHandler.LAST_CALL_TIME);
		result[index++] = e == null? "" : e.getAttribute(VALUE).value;
		return result;
	}

	public void setSipPocEngine(SipPocEngine sipPocEngine) {
		this.sipPocEngine = sipPocEngine;
	}
}
