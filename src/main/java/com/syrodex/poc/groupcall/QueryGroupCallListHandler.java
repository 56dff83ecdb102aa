/*
 * Requests the group-call list from the server and replaces the engine's group list with the
 * response. The static parser getGroupCallListFromMsg is also used by PushGroupListEventListener,
 * so both paths share its twelve-slot layout. The constructor does not take the engine, so
 * setSipPocEngine must be called before a response arrives.
 */
package com.syrodex.poc.groupcall;

import com.syrodex.poc.sipua.Constants;
import com.syrodex.poc.sipua.SipPocEngine;
import com.syrodex.poc.xml.Element;
import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Base64;
import org.zoolu.tools.Log;

public class QueryGroupCallListHandler extends XmlMessageHandler{
	private final static String TAG = QueryGroupCallListHandler.class.getName();
	/**
	 * Also used as the parameter name that PushGroupListEventListener checks on full-list pushes.
	 */
	public static final String EVENT_FIXED_GROUP_LIST = "GroupCallList";
	
	public final static String EVENT_TYPE_GROUP_CALL_LIST_REQ = "GroupCallList_Request";
	public final static String EVENT_TYPE_GROUP_CALL_LIST_RSP = "GroupCallList_Response";
	
	public final static String ITEM = "item";
	public final static  String END_FLAG = "end";
	public final static String ACTION = "action";
	public final static String TYPE = "type";
	public final static String NUMBER = "number";
	public final static String SA = "sa";
	public final static String LEVEL = "level";
	public final static String CREATER = "creater";
	public final static String NAME = "name";
	public final static String REQUESTER = "requester";
	public final static String PRIORITY = "priority";
	public final static String LIFESPAN = "lifespan";
	public final static String MEMBER_LIST = "member_list";
	public final static String MAX_IDLE_TIME = "max_idle_time";
	public final static String CREATE_TIME = "create-time";
	
	private SipPocEngine sipPocEngine;
	

	public QueryGroupCallListHandler(SipProvider sip_provider,
			String target_url, String contact_url) {
		super(sip_provider, target_url, contact_url);
	}

	public void setSipPocEngine(SipPocEngine sipPocEngine) {
		this.sipPocEngine = sipPocEngine;
	}

	@Override
	protected void onXmlMessageResponse(String event, XmlMessage msg) {
		ArrayList<String[]> groupCallList;
		String eventType = msg.getEventType();
		// A response with any other event type is logged and leaves the list unchanged.
		if(EVENT_TYPE_GROUP_CALL_LIST_RSP.equals(eventType)) {
			Log.debug(TAG, "QueryGroupCallListHandler onXmlMessageResponse");
			groupCallList = getGroupCallListFromMsg(msg);
			// Clearing before changeGroupList makes each response a full replacement, while the
			// push path merges without clearing.
			sipPocEngine.clearGroupList();
			sipPocEngine.changeGroupList(groupCallList);
			// Only a master engine forwards the new list to the upper layer.
			if(sipPocEngine.getDoubleCenterMode() == Constants.DOUBLE_CENTER_MASTER)
				sipPocEngine.notifyGroupList();
		}else {
			Log.error(TAG, "No corresponding event-type: " + eventType);
		}
	}

	/**
	 * A rejection is ignored, so the current group list stays as it is.
	 */
	@Override
	protected void onXmlMessageNotAcceptable(String event, int code) {
	
	}

	/**
	 * A timeout is likewise ignored, and the existing group list is kept.
	 */
	@Override
	public void onTimeout(String event) {

	}
	
	/**
	 * Each item element becomes one array, in document order, and no items gives an empty list.
	 * Slots are 0 action, 1 type, 2 number, 3 sa, 4 level, 5 creater, 6 name, 7 requester, 8
	 * lifespan, 9 member_list, 10 max_idle_time, 11 create-time. Any missing attribute becomes "".
	 */
	public static ArrayList<String[]> getGroupCallListFromMsg(XmlMessage msg){
		ArrayList<String[]> groupCallList = new ArrayList<String[]>();
		List<Element> list = msg.getParameters(ITEM);
		String[] groupCall = null;
		for (Element e : list) {
			groupCall = new String[12];
			groupCall[0] = e.getAttribute(ACTION) == null? "" : e.getAttribute(ACTION).value;
			groupCall[1] = e.getAttribute(TYPE) == null? "" : e.getAttribute(TYPE).value;
			groupCall[2] = e.getAttribute(NUMBER) == null? "" : e.getAttribute(NUMBER).value;
			groupCall[3] = e.getAttribute(SA) == null? "" : e.getAttribute(SA).value;
			groupCall[4] = e.getAttribute(LEVEL) == null? "" : e.getAttribute(LEVEL).value;
			groupCall[5] = e.getAttribute(CREATER) == null? "" : e.getAttribute(CREATER).value;
			groupCall[6] = e.getAttribute(NAME) == null? "" : e.getAttribute(NAME).value;
			// The name arrives Base64-encoded. It is decoded to bytes and built into a String with
			// the platform default charset, while an empty name stays "".
			if(! "".equals(groupCall[6]))
				groupCall[6] = new String(Base64.decode(groupCall[6]));	
			groupCall[7] = e.getAttribute(REQUESTER) == null? "" : e.getAttribute(REQUESTER).value;
			groupCall[8] = e.getAttribute(LIFESPAN) == null? "" : e.getAttribute(LIFESPAN).value;
			groupCall[9] = e.getAttribute(MEMBER_LIST) == null? "" : e.getAttribute(MEMBER_LIST).value;
			groupCall[10] = e.getAttribute(MAX_IDLE_TIME) == null? "" : e.getAttribute(MAX_IDLE_TIME).value;
			groupCall[11] = e.getAttribute(CREATE_TIME) == null? "" : e.getAttribute(CREATE_TIME).value;
			groupCallList.add(groupCall);
		}
		return groupCallList;
	}

}
