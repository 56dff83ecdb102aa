/*
 * Acts on an "fn-operate" event whose body type is "FN-Unregister-Response". It reads the reason
 * of the "result" parameter and treats exactly "0" as success; on success it drops the function
 * code from the engine. In master mode it also informs the app and, after a success, repeats the
 * unregister on the standby engine if that engine is registered. Rejections and timeouts report
 * code -1 to the app, again only in master mode.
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
 * Handles the server's response to an FN unregister request.
 */
public class FnDeregisterHandler extends XmlMessageHandler {
	private String functionCode;
	private String userName;
	private SipPocEngine sipPocEngine;

	private static final String TAG = FnDeregisterHandler.class.getName();

	public FnDeregisterHandler(SipProvider provider, String target_url, String contact_url, 
			String functionCode, String userName, SipPocEngine sipPocEngine) {
		super(provider, target_url, contact_url);

		this.functionCode = functionCode;
		this.userName = userName;
		this.sipPocEngine = sipPocEngine;
	}

	@Override
	protected void onXmlMessageResponse(String event, XmlMessage msg) {
		if ("fn-operate".equals(event)) {
			String event_type = msg.getEventType();

			if ("FN-Unregister-Response".equals(event_type)) {
				// Stays -1 unless the reason is exactly "0"; a null reason, "1", or any other text
				// counts as failure.
				int code = -1;
				Element state = msg.getParameter("result");

				if (state != null) {
					String value = state.getReason();
					if (value != null && value.equals("0"))
						code = 0;

					// Receive server response, then notify APP UI.
					if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
						// The raw reason goes to FailReasonFactory on every outcome, including
						// success, to produce the reason text handed to the app.
						ServiceNotify.fireFnUnregisterResponse(functionCode, code, FailReasonFactory.getFnDeregisterFailReason(value));
					}
					
					if(code == 0) {
						// The local removal happens in every centre mode; only the copy to the
						// standby is limited to master mode with a registered standby.
						sipPocEngine.removeFn(functionCode);
						if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
							SipPocEngine standbyEngine = DoubleCenterEngine.getInstance().getStandbyEngine();
							if(standbyEngine.isRegistered()) {
								standbyEngine.deregisterFnNumber(functionCode);
							}
						}
					}
				} else {
					Log.error(TAG, "No State value in FN-Register-Response. ");
					if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
						ServiceNotify.fireFnUnregisterResponse(functionCode, -1, "fnDeregFailed_failed");
					}
				}
			} else {
				Log.error(TAG, "Not corresponding event-type: " + event_type);
			}
		}
	}

	@Override
	protected void onXmlMessageNotAcceptable(String event, int code) {
		// The rejection code is not forwarded; the app always gets -1 with a fixed failure text.
		if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
			ServiceNotify.fireFnUnregisterResponse(functionCode, -1, "fnDeregFailed_failed");
		}
	}


	@Override
	public void onTimeout(String event) {
		if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) {
			// Notify APP that the unregister request timed out.
			ServiceNotify.fireFnUnregisterResponse(functionCode, -1, "fnDeregFailed_timeout");
		}
	}
}
