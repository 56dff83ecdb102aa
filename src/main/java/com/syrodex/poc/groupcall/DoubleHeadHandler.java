/*
 * Sends a double-heading join or unjoin request and turns its response into engine state and
 * upper-layer notifications. The type given at construction decides which failure message
 * onXmlMessageNotAcceptable and onTimeout report, and which form of sync goes to the standby
 * engine. A successful join stores the double-head record in the engine; an unjoin or any failed
 * response clears it. Notifications and the standby sync happen only when the engine runs in
 * double-center master mode.
 */
package com.syrodex.poc.groupcall;

import com.syrodex.poc.sipua.Constants;
import com.syrodex.poc.sipua.DoubleCenterEngine;
import com.syrodex.poc.sipua.SipPocEngine;
import com.syrodex.poc.utils.ConfigParam;
import com.syrodex.poc.utils.FailReasonFactory;
import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.xml.Element;
import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageHandler;

import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Log;

public class DoubleHeadHandler extends XmlMessageHandler{
	public final static int TYPE_JOIN = 0;
	public final static int TYPE_UNJOIN = 1;
	/**
	 * Holds TYPE_JOIN or TYPE_UNJOIN, fixed for the handler's lifetime.
	 */
	private int mType;

	public final static String EVENT = "Double-heading";
	public final static String EVENT_TYPE_JOIN_REQ = "double-heading-Join";
	public final static String EVENT_TYPE_JOIN_RSP = "double-heading-Join-Response";
	public final static String EVENT_TYPE_UNJOIN_REQ = "double-heading-Unjoin";
	public final static String EVENT_TYPE_UNJOIN_RSP = "double-heading-Unjoin-Response";
	
	public final static String ID = "id";
	/**
	 * These parameter names are shared with DoubleHeadEventListener, which reads the same sa-id
	 * and last-call-time fields from pushes.
	 */
	public final static String SA_ID = "sa-id";
	
	public final static String MASTER_EN = "master-en";
	public final static String HOST_EN = "host-en";
	public final static String VALUE = "value";
	public final static String LAST_CALL_TIME = "last-call-time";
	
	
	private SipPocEngine sipPocEngine;
	
	private final static String TAG = "DoubleHeadHandler";

	public DoubleHeadHandler(SipProvider sip_provider, String target_url,
			String contact_url, int type, SipPocEngine sipPocEngine) {
		super(sip_provider, target_url, contact_url);
		mType = type;
		this.sipPocEngine = sipPocEngine;
	}

	@Override
	protected void onXmlMessageResponse(String event, XmlMessage msg) {
		// Responses for any other event are ignored without logging.
		if (EVENT.equals(event)) {
			String eventType = msg.getEventType();
			Element resultElement = msg.getParameter("result");
			String reason =  resultElement == null ? null : resultElement.getReason();
			String result =  resultElement == null || resultElement.getAttribute("value") == null ? null : resultElement.getAttribute("value").value;
			// A missing result element or value attribute aborts here, so neither the engine state
			// nor the upper layer is touched.
			if(result == null) {
				Log.error(TAG, "result is null");
				return;
			}
			if(EVENT_TYPE_JOIN_RSP.equalsIgnoreCase(eventType)) {
				// The join layout is id, sa-id, last-call-time, master-en, host-en.
				String[] parsed = getDoubleHeadFromMsg(msg,TYPE_JOIN);
				if("succ".equals(result) && parsed.length >= 4) {
					String groupId = ConfigParam.GROUP_NUMBER + parsed[0];
					// This reorders to master-en, host-en, sa-id, last-call-time. For example,
					// parsed {"7","s1","t1","m","h"} becomes {"m","h","s1","t1"}, with group
					// number GROUP_NUMBER+"7".
					String[] doubleHead = new String[4];
					doubleHead[0] = parsed[3];
					doubleHead[1] = parsed[4];
					doubleHead[2] = parsed[1];
					doubleHead[3] = parsed[2];
					sipPocEngine.setDoubleHead(doubleHead);
					if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
						ServiceNotify.fireJoinDoubleHeadingGroupResponse(parsed[3], parsed[4], groupId, 0, "");
						syncDoubleHeadToStandby(parsed);
					}
				}else {
					// Any result other than "succ" counts as failure. The reason is mapped through
					// FailReasonFactory and reported with code -1, and the stored record is
					// cleared.
					if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
						ServiceNotify.fireJoinDoubleHeadingGroupResponse("", "", "", -1, FailReasonFactory.getJoinFailReason(reason));
					}
					sipPocEngine.setDoubleHead(null);
				}
			} else if(EVENT_TYPE_UNJOIN_RSP.equalsIgnoreCase(eventType)) {
				// The unjoin layout holds only master-en and host-en.
				String[] doubleHead = getDoubleHeadFromMsg(msg,TYPE_UNJOIN);
				if("succ".equals(result) && doubleHead.length >= 2) {
					sipPocEngine.setDoubleHead(null);
					if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
						ServiceNotify.fireUnjoinDoubleHeadingGroupResponse(doubleHead[0], doubleHead[1], "", 0, "");
						syncDoubleHeadToStandby(doubleHead);
					}
				}else {
					if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
						ServiceNotify.fireUnjoinDoubleHeadingGroupResponse("", "", "", -1, FailReasonFactory.getUnjoinFailedReason(reason));
					}
					sipPocEngine.setDoubleHead(null);
				}
			} else {
				Log.error(TAG, "Not corresponding event-type: " + eventType);
			}
		}
	}
	
	/**
	 * Replays the operation on the standby engine so that both centers keep the same binding; it
	 * is skipped while the standby is not registered. The branch follows mType, so a join handler
	 * reads the five-slot join layout.
	 */
	private void syncDoubleHeadToStandby(String[] result) {
		if(mType == TYPE_JOIN) {
			// 1:master，2:host
			SipPocEngine engine = DoubleCenterEngine.getInstance().getStandbyEngine();
			if(engine.isRegistered()) {
				// Arguments are passed as master, host, sa-id, last-call-time.
				engine.doubleHead(TYPE_JOIN, result[3],result[4],result[1],result[2]);
			}
		} else {
			SipPocEngine engine = DoubleCenterEngine.getInstance().getStandbyEngine();
			if(engine.isRegistered()) {
				engine.doubleHead(TYPE_UNJOIN, result[0],result[1],null,null);
			}
		}
	}

	@Override
	protected void onXmlMessageNotAcceptable(String event, int code) {
		// Outside master mode a rejection is dropped without notification, and the stored
		// double-head state is left as it was.
		if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
			if(mType == TYPE_JOIN)
				ServiceNotify.fireJoinDoubleHeadingGroupResponse("", "", "", -1, "doubleHeadJoinFailed_forbid");
			else 
				ServiceNotify.fireUnjoinDoubleHeadingGroupResponse("", "", "", -1, "doubleHeadUnjoinFailed_forbid");
		}
	}

	@Override
	public void onTimeout(String event) {
		// Only a master reports the timeout, with a fixed reason key chosen by the handler's type.
		if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
			if(mType == TYPE_JOIN)
				ServiceNotify.fireJoinDoubleHeadingGroupResponse("", "", "", -1, "doubleHeadJoinFailed_timeout");
			else 
				ServiceNotify.fireUnjoinDoubleHeadingGroupResponse("", "", "", -1, "doubleHeadUnjoinFailed_timeout");
		}
	}
	
	/**
	 * In join mode id, sa-id and last-call-time fill the first slots, so master-en and host-en
	 * land at 3 and 4. In unjoin mode the array has two slots, so they land at 0 and 1. A missing
	 * value attribute becomes "", and an absent last-call-time parameter also becomes "".
	 */
	private static String[] getDoubleHeadFromMsg(XmlMessage msg, int mode) {
		int index = 0;
		String[] result;
		if(TYPE_JOIN == mode) {
			result = new String[5];
			Element e = msg.getParameter(ID);
			result[index++] = e.getAttribute(VALUE) == null? "" : e.getAttribute(VALUE).value;
			e = msg.getParameter(SA_ID);
			result[index++] = e.getAttribute(VALUE) == null? "" : e.getAttribute(VALUE).value;
			e = msg.getParameter(LAST_CALL_TIME);
			result[index++] = e == null? "" : e.getAttribute(VALUE).value;
		}
		else {
			result = new String[2];
		}
		Element e = msg.getParameter(MASTER_EN);
		result[index++] = e.getAttribute(VALUE) == null? "" : e.getAttribute(VALUE).value;
		e = msg.getParameter(HOST_EN);
		result[index++] = e.getAttribute(VALUE) == null? "" : e.getAttribute(VALUE).value;
		return result;
	}
}
