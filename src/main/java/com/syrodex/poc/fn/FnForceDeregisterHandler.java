/*
 * Unlike the sibling FN handlers, it matches on the body's event type alone, with no "fn-operate"
 * check, and answers isSubscribed for that same topic. Success means the result's value attribute
 * is "succ". The FN and MSISDN reported after a response come from the response itself. The
 * constructor's values are used only for rejection and timeout reports. The handler holds only a
 * centre-mode number and no engine, so it never changes any local FN list.
 */
package com.syrodex.poc.fn;

import com.syrodex.poc.sipua.Constants;
import com.syrodex.poc.sipua.DoubleCenterEngine;
import com.syrodex.poc.sipua.SipPocEngine;
import com.syrodex.poc.utils.FailReasonFactory;
import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.xml.Element;
import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageHandler;

import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Log;

/**
 * Handles the server's response to an FN force unregister request.
 */
public class FnForceDeregisterHandler extends XmlMessageHandler {
	public static final String TOPIC_FN_FORCE_UNREG_RESPONSE = "FN-Force-Unregister-Response";
	
	private String functionCode;
	private String userNum;
	/**
	 * Fixed at construction, so a later change in the engine's centre mode does not reach this
	 * handler.
	 */
	private int doubleCenterMode;

	private static final String TAG = FnForceDeregisterHandler.class.getName();

	public FnForceDeregisterHandler(SipProvider sip_provider, String target_url,
			String contact_url, String functionCode, String userNum, int doubleCenterMode) {
		super(sip_provider, target_url, contact_url);

		this.functionCode = functionCode;
		this.userNum = userNum;
		this.doubleCenterMode = doubleCenterMode;
	}

	@Override
	public boolean isSubscribed(String topic) {
		return TOPIC_FN_FORCE_UNREG_RESPONSE.equalsIgnoreCase(topic);
	}
	

	@Override
	protected void onXmlMessageResponse(String event, XmlMessage msg) {
		String eventType = msg.getEventType();

		if (TOPIC_FN_FORCE_UNREG_RESPONSE.equalsIgnoreCase(eventType)) {
			// Stays -1 unless the value attribute reads "succ"; for any other value the reason
			// text goes to FailReasonFactory below.
			int code = -1;
			Element state = msg.getParameter("result");
			String userFn = null;
			String num = null;

			if (state != null) {
				Element.Attribute value = state.getAttribute("value");

				if (value.value.equals("succ"))
					code = 0;

				// Get FnCode & MSISDN information.
				userFn = msg.getParameter("FN") == null ? null : msg.getParameter("FN").getAttribute("value").value;
				num = msg.getParameter("MSISDN") == null ? null : msg.getParameter("MSISDN").getAttribute("value").value;
				
				if(code == 0) {
					Log.info(TAG, "fnCode force deregister ok. fnCode:" + userFn + " num:" + num);
				}else {
					Log.info(TAG, "fnCode force deregister failed. fnCode:" + userFn + " num:" + num);
				}
			} else {
				Log.error(TAG, "No State value in FN-Force-Unregister-Response. ");
			}

			// Forward to APP.
			if(doubleCenterMode == Constants.DOUBLE_CENTER_MASTER)
				ServiceNotify.fireFnForceUnregisteredResponse(userFn, 
						num, code, FailReasonFactory.getForceDeregisterFailReason(state != null ? state.getReason() : null));
			
			// Forwarded to the standby engine only when it succeeded here, as a deregister is.
			if(doubleCenterMode == Constants.DOUBLE_CENTER_MASTER && code == 0) {
				// The standby is asked to force-deregister using the FN and number taken from the
				// response, not the ones given to the constructor.
				SipPocEngine standbyEngine = DoubleCenterEngine.getInstance().getStandbyEngine();
				if(standbyEngine.isRegistered()) {
					standbyEngine.forceDeregisterFnNumber(userFn, num);
				}
			}
		} else {
			Log.error(TAG, "Not corresponding event-type: " + eventType);
		}
	}

	@Override
	protected void onXmlMessageNotAcceptable(String event, int code) {
		// Reports the constructor's FN and number with an empty reason, which differs from the
		// timeout text below.
		if(doubleCenterMode == Constants.DOUBLE_CENTER_MASTER)
			ServiceNotify.fireFnForceUnregisteredResponse(functionCode, userNum, -1, "");
	}


	@Override
	public void onTimeout(String event) {
		if(doubleCenterMode == Constants.DOUBLE_CENTER_MASTER) {
			ServiceNotify.fireFnForceUnregisteredResponse(functionCode, userNum, -1, "force_fnDeregFailed_timeout");
		}
	}
}
