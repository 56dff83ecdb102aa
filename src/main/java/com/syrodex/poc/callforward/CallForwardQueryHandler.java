package com.syrodex.poc.callforward;

import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.xml.Element;
import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageFactory;
import com.syrodex.poc.xml.XmlMessageHandler;

import java.util.List;

import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Log;

/**
 * Handles the server's response to a call forward query. The response lists the unnamed elements
 * of the setting in their order: the user, then one number per type (slot 1 + type), and Timeout.
 * The app gets callForwardSetQueryResponse for the queried type: CALL_FORWARD_ENABLE with the
 * number when one is set, else CALL_FORWARD_DISABLE; result -1 on failure, rejection or timeout.
 */
public class CallForwardQueryHandler extends XmlMessageHandler {
	private static final String EVENT_TYPE_CALL_FORWARD_QUERY_RSP = "CallForward-Query-Response";
	private static final String TAG = "CallForwardQueryHandler";

	private int type;

	public CallForwardQueryHandler(SipProvider sip_provider, String target_url, String contact_url) {
		super(sip_provider, target_url, contact_url);
	}

	/** One of XmlMessageFactory.CALL_FORWARD_TYPE_*. */
	public void setCallForwardType(int type) {
		this.type = type;
	}

	@Override
	protected void onXmlMessageResponse(String event, XmlMessage msg) {
		String eventType = msg.getEventType();
		Log.debug(TAG, "onXmlMessageResponse::eventType:" + eventType + " type:" + type);
		// A response of another event type gives the app no callback.
		if (!EVENT_TYPE_CALL_FORWARD_QUERY_RSP.equals(eventType)) {
			Log.error(TAG, "Not corresponding event-type: " + eventType);
			return;
		}
		Element result = msg.getParameter("result");
		if (!CallForwardSettingHandler.isSucc(result)) {
			// On failure the number is "" and the time 0, with the server's reason if it gave one.
			ServiceNotify.fireCallForwardSetQueryResponse(type, XmlMessageFactory.CALL_FORWARD_DISABLE, "", 0, -1,
					CallForwardSettingHandler.getReason(result));
			return;
		}
		String number = "";
		// Unnamed parameters in order: slot 0 is the user and slot 1 + type holds the number of
		// that type, so type 2 reads slot 3.
		List<Element> slots = msg.getParameters("");
		// A negative type, a list too short or an empty slot leaves the number "", which reports
		// the type as disabled.
		if (type >= 0 && slots.size() > type + 1 && slots.get(type + 1).getValue() != null) {
			number = slots.get(type + 1).getValue();
		}
		int time = 0;
		Element timeout = msg.getParameter("Timeout");
		if (timeout != null && timeout.getValue() != null) {
			// A Timeout that does not parse is logged and sent as 0; the query still reports
			// success.
			try {
				time = Integer.parseInt(timeout.getValue().trim());
			} catch (NumberFormatException e) {
				Log.exception(TAG, e);
			}
		}
		// Enabled follows the number alone: an empty number reports disabled even when Timeout is
		// set.
		int enable = number.equals("") ? XmlMessageFactory.CALL_FORWARD_DISABLE : XmlMessageFactory.CALL_FORWARD_ENABLE;
		ServiceNotify.fireCallForwardSetQueryResponse(type, enable, number, time, 0, "");
	}

	@Override
	protected void onXmlMessageNotAcceptable(String event, int code) {
		Log.error(TAG, "onXmlMessageNotAcceptable::code:" + code);
		ServiceNotify.fireCallForwardSetQueryResponse(type, XmlMessageFactory.CALL_FORWARD_DISABLE, "", 0, -1,
				"callForwardQueryFailed_handle");
	}

	@Override
	public void onTimeout(String event) {
		Log.error(TAG, "onTimeout");
		ServiceNotify.fireCallForwardSetQueryResponse(type, XmlMessageFactory.CALL_FORWARD_DISABLE, "", 0, -1,
				"callForwardQueryFailed_timeout");
	}
}
