/*
 * Answers server pushes of the group-call list. Each push is first acknowledged with a success
 * response, then its items are parsed with QueryGroupCallListHandler and applied to the engine. A
 * current-list push deletes or clears active groups based on its first item. A full-list push
 * merges the items into the engine's group list and, in master mode, notifies the upper layer. The
 * engine must be set before any push arrives, because both handling and replying read it.
 */
package com.syrodex.poc.groupcall;

import com.syrodex.poc.event.SubscribeEventListener;
import com.syrodex.poc.sipua.Constants;
import com.syrodex.poc.sipua.SipPocEngine;
import com.syrodex.poc.utils.ConfigParam;
import com.syrodex.poc.utils.ServiceNotify;
import com.syrodex.poc.xml.Element;
import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageFactory;

import java.util.ArrayList;

import org.zoolu.tools.Log;

public class PushGroupListEventListener implements SubscribeEventListener{
	public static final String RESULT_VALUE_SUCCESS = "succ";
	public static final String RESULT_VALUE_FAIL = "fail";
	public static final String PARAM_CURRENT_GROUP_CALL_LIST = "CurrentGroupCallList";
	public static final String EVENT_TYPE_PUSH_CURRENT_GROUP_CALL_LIST = "CurrentGroupCallList_Push_Request";
	public static final String EVENT_TYPE_PUSH_GROUP_CALL_LIST = "GroupCallList_Push_Request";

	private SipPocEngine sipPocEngine;
	private static final String TAG = PushGroupListEventListener.class.getName();
	@Override
	public boolean isSubscribed(String topic) {
		// Topics are matched ignoring case, while handle compares the event type case-sensitively.
		return EVENT_TYPE_PUSH_CURRENT_GROUP_CALL_LIST.equalsIgnoreCase(topic) 
				|| EVENT_TYPE_PUSH_GROUP_CALL_LIST.equalsIgnoreCase(topic);
	}

	@Override
	public void handle(String topic, XmlMessage msg) {
		Element param;
		ArrayList<String[]> groupCallList = null;
		String eventType = msg.getEventType();
		String requestId = msg.getRequestId();
		Log.debug(TAG, "PushGroupListEventListener");
		if(EVENT_TYPE_PUSH_CURRENT_GROUP_CALL_LIST.equals(eventType)) {
			param =  msg.getParameter(PARAM_CURRENT_GROUP_CALL_LIST);
			// A missing parameter is only logged; the acknowledgement and parsing still go ahead.
			if (param == null) {
				Log.error(TAG, "onXmlMessageResponse::No result value in CurrentCroupCallList_Requeset.");
			}
	
			// The acknowledgement goes out before parsing, so the server sees success even when
			// the item list is empty.
			rspPushGroupListEvent("CurrentGroupCallList_Push_Response", requestId, RESULT_VALUE_SUCCESS,
					"no reason");
			groupCallList = QueryGroupCallListHandler.getGroupCallListFromMsg(msg);
			// Only the first item is examined, and an empty list changes nothing.
			if(!groupCallList.isEmpty()) {
				if("delete".equals(groupCallList.get(0)[0])){
					if("VGCS".equals(groupCallList.get(0)[1]) || "TMP".equals(groupCallList.get(0)[1]))
					{
						// The key is the prefix, then the SA, then the number: with SA "12" and
						// number "345" it is GROUP_NUMBER+"12345". VGCS and TMP share the group
						// prefix, VBS uses the broadcast prefix, and any other type is ignored.
						sipPocEngine.deleteActiveGroup(ConfigParam.GROUP_NUMBER + groupCallList.get(0)[3] + groupCallList.get(0)[2]);
					}
					else if("VBS".equals(groupCallList.get(0)[1]))
					{
						sipPocEngine.deleteActiveGroup(ConfigParam.BROADCAST_NUMBER + groupCallList.get(0)[3] + groupCallList.get(0)[2]);
					}
				}
				else if("clear".equals(groupCallList.get(0)[0])){
					sipPocEngine.clearActiveGroup();
				}
			}

		} else if (EVENT_TYPE_PUSH_GROUP_CALL_LIST.equals(eventType)) {
			param =  msg.getParameter(QueryGroupCallListHandler.EVENT_FIXED_GROUP_LIST);
			if (param == null) {
				Log.error(TAG, "onXmlMessageResponse::No result value in CroupCallList_Requeset.");
			}
			rspPushGroupListEvent("GroupCallList_Push_Response", requestId, RESULT_VALUE_SUCCESS,
					"no reason");
			groupCallList = QueryGroupCallListHandler.getGroupCallListFromMsg(msg);
			// The list is not cleared first, unlike the response path in
			// QueryGroupCallListHandler.
			sipPocEngine.changeGroupList(groupCallList);
			if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) 
				sipPocEngine.notifyGroupList();
		}else {
			Log.error(TAG, "onXmlMessageResponse::Not corresponding event-type: " + eventType);
		}

	}

	@Override
	public void onTimeout(String event) {
		// In master mode a timeout is reported upward as a null group list.
		if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER) 
			ServiceNotify.fireGroupListNotify(null);
	}

	/**
	 * Sends the response to poc-server at the user's original realm through a new handler on each
	 * call. Both push kinds use the event name "CurrentGroupCallList". Any exception is logged and
	 * swallowed, so push handling goes on.
	 */
	public void rspPushGroupListEvent(String eventType, String requestId, String result, String reason) {
		try {
			RspNotifyEventHandler handler = new RspNotifyEventHandler(sipPocEngine.sip_provider, "poc-server@" + sipPocEngine.user_profile.realm_orig,
					sipPocEngine.user_profile.contact_url);
			XmlMessage msg = XmlMessageFactory.createRspNotifyMsg(eventType, requestId, result, reason);
			handler.send("CurrentGroupCallList", msg);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	public void setSipPocEngine(SipPocEngine sipPocEngine) {
		this.sipPocEngine = sipPocEngine;
	}

}
