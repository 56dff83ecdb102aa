/*
 * Turns the server's reply to a call forward setting into one callForwardSetResponse to the app,
 * keyed by the forward type. The setters store the request before any reply arrives, since the
 * callbacks read those fields. Only type reaches the app; enabled, forwardee and time appear only
 * in the debug log. The static isSucc and getReason are also used by CallForwardQueryHandler to
 * read its own result element.
 */
package com.syrodex.poc.callforward;

import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.xml.Element;
import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageHandler;

import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Log;

/**
 * Handles the server's response to a call forward setting; the app gets callForwardSetResponse
 * for the forward type (0 on success, -1 on failure, rejection or timeout).
 */
public class CallForwardSettingHandler extends XmlMessageHandler {
	private static final String EVENT_TYPE_CALL_FORWARD_SET_RSP = "CallForward-Set-Response";
	private static final String TAG = "CallForwardSettingHandler";

	private int type;
	private int enabled;
	private String forwardee;
	private int time;

	public CallForwardSettingHandler(SipProvider sip_provider, String target_url, String contact_url) {
		super(sip_provider, target_url, contact_url);
	}

	/** One of XmlMessageFactory.CALL_FORWARD_TYPE_*. */
	public void setCallForwardType(int type) {
		this.type = type;
	}

	/** XmlMessageFactory.CALL_FORWARD_ENABLE or CALL_FORWARD_DISABLE. */
	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}

	public void setForwardee(String number) {
		this.forwardee = number;
	}

	public void setTime(int time) {
		this.time = time;
	}

	@Override
	protected void onXmlMessageResponse(String event, XmlMessage msg) {
		String eventType = msg.getEventType();
		Log.debug(TAG, "onXmlMessageResponse::eventType:" + eventType + " type:" + type + " enabled:" + enabled
				+ " forwardee:" + forwardee + " time:" + time);
		// A reply of any other event type is logged and dropped without a notify, so the app gets
		// no response for it.
		if (!EVENT_TYPE_CALL_FORWARD_SET_RSP.equals(eventType)) {
			Log.error(TAG, "Not corresponding event-type: " + eventType);
			return;
		}
		Element result = msg.getParameter("result");
		// A missing result element, or one without a value attribute, counts as a failure and is
		// reported with -1.
		if (isSucc(result)) {
			ServiceNotify.fireCallForwardSetResponse(type, 0, "");
		} else {
			ServiceNotify.fireCallForwardSetResponse(type, -1, getReason(result));
		}
	}

	@Override
	protected void onXmlMessageNotAcceptable(String event, int code) {
		Log.error(TAG, "onXmlMessageNotAcceptable::code:" + code);
		// The server's status code is only logged; the app gets -1 with a fixed reason string.
		ServiceNotify.fireCallForwardSetResponse(type, -1, "callForwardSetFailed_handle");
	}

	@Override
	public void onTimeout(String event) {
		Log.error(TAG, "onTimeout");
		ServiceNotify.fireCallForwardSetResponse(type, -1, "callForwardSetFailed_timeout");
	}

	/** Whether a result element has value="succ". */
	static boolean isSucc(Element result) {
		// Comparing from the literal side keeps a null attribute value false; for example
		// value="fail" gives false and value="succ" gives true.
		return result != null && result.getAttribute("value") != null
				&& "succ".equals(result.getAttribute("value").value);
	}

	/** The reason of a result element (its reason child or attribute), or "". */
	static String getReason(Element result) {
		// The reason is looked up in order: the reason child first, then the reason attribute, and
		// "" when neither exists or the element is null.
		if (result == null) {
			return "";
		} else if (result.getReason() != null) {
			return result.getReason();
		} else if (result.getAttribute("reason") != null && result.getAttribute("reason").value != null) {
			return result.getAttribute("reason").value;
		}
		return "";
	}
}
