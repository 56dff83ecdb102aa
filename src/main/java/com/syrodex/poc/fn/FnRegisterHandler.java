/*
 * Acts on an "fn-operate" event whose body type is "FN_Register_Response". It reads the reason of
 * the "result" parameter, treats exactly "0" as success, and on success adds the function code to
 * the engine. In master mode it informs the app and, after a success, repeats the register on the
 * standby engine when that engine is registered. Rejections and timeouts report -1 with fixed
 * texts, only in master mode.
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
 * Handles the server's response to an FN register request.
 */
public class FnRegisterHandler extends XmlMessageHandler {
	/**
	 * The event name compared against each incoming event; the other FN handlers compare against
	 * the same literal.
	 */
	public static final String EVNET_FUNCTION_CODE_OPERATOR = "fn-operate";

	public static final String FUNCTION_REGISTER_SERVER_NAME = "poc-server";


	private String functionCode;
	private String userName;
	private SipPocEngine sipPocEngine;


	private static final String TAG = "FnRegisterHandler";

	public FnRegisterHandler(SipProvider provider, String target_url,
			String contact_url, String functionCode, String userName, SipPocEngine sipPocEngine) {
		super(provider, target_url, contact_url);

		this.functionCode = functionCode;
		this.userName = userName;
		this.sipPocEngine = sipPocEngine;
	}

	@Override
	protected void onXmlMessageResponse(String event, XmlMessage msg) {
		Log.debug(TAG, "onXmlMessageResponse::event:"+event);
		if (EVNET_FUNCTION_CODE_OPERATOR.equals(event)) {
			String event_type = msg.getEventType();

			// Spelled with underscores, so a body whose type reads "FN-Register-Response" with
			// hyphens goes to the error branch.
			if ("FN_Register_Response".equals(event_type)) {
				int code = -1;
				Element state = msg.getParameter("result");

				if (state != null) {
					// Get the result and error reason.
					String value = state.getReason();
					
					// Success depends on the reason text alone. Reason "1" keeps code -1, and
					// FailReasonFactory maps "1" to the text sent to the app.
					if (value != null && value.equals("0")) {
						code = 0;
						Log.info(TAG, "fnCode register ok. fnCode:" + functionCode);
					}else {
						Log.info(TAG, "fnCode register failed. fnCode:" + functionCode);
					}

					// Receive server response, then notify APP UI.
					if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
						ServiceNotify.fireFnRegisterResponse(functionCode, code, 
								FailReasonFactory.getFnRegisterFailReason(value));
					}
						
					if(code == 0) {
						// Added locally in every mode; the standby copy is made only when this
						// engine is master and the standby reports itself registered.
						sipPocEngine.addFn(functionCode);
						// Synchronize, add to secondary FN info.
						if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
							SipPocEngine standbyEngine = DoubleCenterEngine.getInstance().getStandbyEngine();
							if(standbyEngine.isRegistered()) {
								standbyEngine.registerFnNumber(functionCode);
							}
						}
					}
				} else {
					Log.error(TAG, "No State value in FN-Register-Response. ");
					if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
						ServiceNotify.fireFnRegisterResponse(functionCode, -1, "fnRegFailed_failed");
					}
				}
			} else {
				Log.error(TAG, "Not corresponding event-type: ");
			}
		}
	}

	@Override
	protected void onXmlMessageNotAcceptable(String event, int code) {
		// The rejection code is logged but not passed on; the app gets -1 with a fixed text.
		Log.error(TAG, "code:"+code);
		// Notify APP UI failed.
		if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER)
			ServiceNotify.fireFnRegisterResponse(functionCode, -1, "fnRegFailed_failed");
	}


	@Override
	public void onTimeout(String event) {
		Log.error(TAG, "onTimeout");
		// The timeout text "fnRegFailed_timeout" differs from the rejection text
		// "fnRegFailed_failed", so the two outcomes can be told apart.
		if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER)
			// Notify APP of the register status. failed.
			ServiceNotify.fireFnRegisterResponse(functionCode, -1, "fnRegFailed_timeout");
	}
}
