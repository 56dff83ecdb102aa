/*
 * Acts on an "fn-operate" event whose body type is "FN-Query-Single-Response". It reads the
 * result, FN and MSISDN and reports them to the app in every centre mode, with no master check.
 * Rejection and timeout report null FN and number with code -1. The response method is
 * synchronized on the handler instance.
 */
package com.syrodex.poc.fn;

import com.syrodex.poc.utils.FailReasonFactory;
import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.xml.Element;
import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageHandler;

import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Log;

/**
 * Handles the server's response to a single FN query request.
 */
public class FnQueryHandler extends XmlMessageHandler {

	private static final String TAG = FnQueryHandler.class.getName();

	public FnQueryHandler(SipProvider provider, String target_url,
			String contact_url) {
		super(provider, target_url, contact_url);
	}

	@Override
	protected synchronized void onXmlMessageResponse(String event, XmlMessage msg) {
		if ("fn-operate".equals(event)) {
			String event_type = msg.getEventType();

			if ("FN-Query-Single-Response".equals(event_type)) {
				// Value "succ" gives 0. Otherwise a non-empty reason is parsed as the code, so
				// reason "3" yields 3. With no usable reason the code stays -1.
				int code = -1;
				String fn = null;
				String num = null;

				Element state = msg.getParameter("result");
				if (state != null) {
					Element.Attribute value = state.getAttribute("value");

					if (value.value.equals("succ"))
						code = 0;
					else if(state.getReason() != null && (state.getReason().length() != 0))
						code = Integer.valueOf(state.getReason());
					
					// Read only when "result" is present; without it the app receives null FN and
					// number.
					fn = msg.getParameter("FN").getAttribute("value").value;
					num = msg.getParameter("MSISDN").getAttribute("value").value;
				} else {
					Log.error(TAG, "No State value in FN-Query-Response. ");
				}

				// Receive server response, then notify APP UI.
				ServiceNotify.fireFnQueryResponse(fn, num, code, 
						FailReasonFactory.getFnQueryFailReason(state != null ? state.getReason() : null));
			} else {
				Log.error(TAG, "Not corresponding event-type: " + event_type);
			}
		}
	}

	@Override
	protected void onXmlMessageNotAcceptable(String event, int code) {
		// The rejection code is dropped; the app gets -1 with the fixed text "FN_QUERY_FAILED".
		ServiceNotify.fireFnQueryResponse(null, null, -1, "FN_QUERY_FAILED");
	}


	@Override
	public void onTimeout(String event) {
		// Response UI timeout.
		ServiceNotify.fireFnQueryResponse(null, null, -1, "");
	}

}
