/*
 * Acts on an "fn-operate" event whose body type is "FN-Query-Response". It rebuilds fnList from
 * the FN parameters and reports the list and code to the app in master mode. On success it adds
 * the list to the engine, and then, for any matching response, asks DoubleCenterEngine to sync FN
 * data from this engine. fnList is instance state reused by every response, rejection and timeout,
 * and the response method is synchronized on this handler.
 */
package com.syrodex.poc.fn;

import com.syrodex.poc.sipua.Constants;
import com.syrodex.poc.sipua.DoubleCenterEngine;
import com.syrodex.poc.sipua.SipPocEngine;
import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.xml.Element;
import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Log;

/**
 * Handles the server's response to an FN list query request.
 */
public class FnQueryListHandler extends XmlMessageHandler {
	/**
	 * One list instance, cleared and refilled in place on each call rather than replaced.
	 */
	private ArrayList<String> fnList = new ArrayList<String>();
	private SipPocEngine sipPocEngine;

	private static final String TAG = "FnQueryListHandler";

	public FnQueryListHandler(SipProvider provider, String target_url,
			String contact_url, SipPocEngine sipPocEngine) {
		super(provider, target_url, contact_url);

		this.sipPocEngine = sipPocEngine;
	}

	@Override
	protected synchronized void onXmlMessageResponse(String event, XmlMessage msg) {
		if ("fn-operate".equals(event)) {
			String event_type = msg.getEventType();

			if ("FN-Query-Response".equals(event_type)) {
				int code = -1;
				Element state = msg.getParameter("result");
				if (state != null) {
					Element.Attribute value = state.getAttribute("value");

					if (value.value.equals("succ"))
						code = 0;
					else if(state.getReason() != null && (state.getReason().length() != 0)) {
						// A numeric reason becomes the code, so reason "5" reports 5.
						code = Integer.valueOf(state.getReason());
						Log.error(TAG, "fn query failed, xmlMsg:"+msg);
					}
					
					// Clearing happens only inside the result branch. A response with no "result"
					// therefore reports code -1 together with whatever list the previous call
					// left.
					if(fnList.size() > 0)
						fnList.clear();
					
					List<Element> list = msg.getParameters("FN");
					for(Element e : list) {
						// Null elements and elements without a value are skipped instead of adding
						// null entries.
						if(e == null || e.getValue() == null) continue;
						
						fnList.add(e.getValue());
					}

				} else {
					Log.error(TAG, "No State value in FN-Query-Response. ");
				}

				// Feedback to APP.
				if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER)
					ServiceNotify.fireFnQueryListResponse(fnList, code);
				
				if(code == 0) {
					// Only a success updates the engine, so a failed query leaves the engine's FN
					// set as it was, even if fnList was refilled.
					sipPocEngine.addAllFn(fnList);
				}
				
				// Runs for every matching response, whatever the code, but not after a rejection
				// or timeout.
				DoubleCenterEngine.getInstance().syncFnDataFromFnList(sipPocEngine);
			} else {
				Log.error(TAG, "Not corresponding event-type: " + event_type);
			}
		}
	}

	@Override
	protected void onXmlMessageNotAcceptable(String event, int code) {
		// Rejection and timeout report an empty list with -1 in every centre mode, unlike the
		// response path, which reports only in master mode.
		fnList.clear();
		ServiceNotify.fireFnQueryListResponse(fnList, -1);
	}


	@Override
	public void onTimeout(String event) {
		fnList.clear();
		ServiceNotify.fireFnQueryListResponse(fnList, -1);
	}
}
