/*
 * Builds outgoing XmlMessage objects for each request type and parses incoming XML bodies back
 * into XmlMessage. Most builders draw a fresh id from one shared synchronized counter and add
 * parameters in a fixed order, while response builders reuse the caller's request id. parse walks
 * the body with XmlParser, reading the header attributes first and then one Element per tag,
 * filling either a value or a reason.
 */
package com.syrodex.poc.xml;

import com.syrodex.poc.groupcall.DoubleHeadHandler;
import com.syrodex.poc.xml.Element.Attribute;

import org.zoolu.tools.Base64;

public class XmlMessageFactory {

	private static long requestId = 1;
		
	/**
	 * Synchronized so concurrent builders never get the same id; returns the current value and
	 * then increments, so the first call yields 1 and the next 2.
	 */
	private static synchronized long createRequestId() {
		return requestId++;
	}
	
	/**
	 * Lenient: a header attribute with an unexpected name is printed to standard output and leaves
	 * that field null instead of failing.
	 */
	public static XmlMessage parse(String body){
		XmlMessage msg = new XmlMessage();
		
		XmlParser parser = new XmlParser(body);
		parser.skipXmlHeader();
				
		parser.skipTagName("");
		
		// Header attributes are expected in the order version, EventType, requestID; each name is
		// checked before its value is read.
		String version = parser.getAttributeName();
		if("version".equals(version)){
			msg.setVersion(parser.getAttributeValue());
		}else {
			System.out.println("Invalid Attribute Name: " + version);
		}
		String type = parser.getAttributeName();
		if("EventType".equals(type)){
			msg.setEventType(parser.getAttributeValue());
		}else {
			System.out.println("Invalid Attribute Name: " + type);
		}
		String request = parser.getAttributeName();
		if("requestID".equals(request)){
			msg.setRequestId(parser.getAttributeValue());
		}else {
			System.out.println("Invalid Attribute Name: " + request);
		}
		
		String tagName;
		// Each remaining tag becomes one parameter; the loop ends when getTagName returns null.
		while((tagName = parser.getTagName())!= null){
			Element param = new Element(tagName, null);
			String attrName;
			while((attrName = parser.getAttributeName()) != null){
				param.addAttribute(new Attribute(attrName, parser.getAttributeValue()));
			}
			// When the next character is '/', no value or reason is read and the element keeps
			// both null.
			if(parser.nextChar() != '/'){
				String tmp = parser.getTagName();
				// A nested reason tag is the form XmlMessage.toString writes for a reason-only
				// element; its text becomes the reason and the position jumps past the parameter's
				// closing tag.
				if(tmp != null && tmp.equals("reason")){
					parser.skipChars(new char[]{});
					
					int index = parser.indexOf("</reason>");
					if(index > -1){
						// The length passed is the distance from the current position to the
						// closing tag, e.g. position 40 and index 46 take six characters.
						param.addReason(parser.getString(index - parser.getPos()));
					}
		
					index = parser.indexOf("</" + tagName + ">");
					if(index > -1){
						parser.setPos(index + ("</" + tagName + ">").length());
					}
				}else{
					parser.skipChars(new char[]{});
					
					// Otherwise the text up to the parameter's closing tag becomes the value; if
					// no closing tag is found the value stays null.
					int index = parser.indexOf("</" + tagName + ">");
					if(index > -1){
						param.setValue(parser.getString(index - parser.getPos()));
					}
				}
			}
			msg.addParameter(param);
		}
		return msg;
	} 
	
	// create publish location message
	public static XmlMessage createPublishLocationMsg(String cellId) {
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setEventType("CellID-Report");
		msg.setRequestId("" + requestId);
		msg.addParameter(new Element("CellID", cellId));
			
		return msg;
	}
	/**
	 * fn travels as a value attribute of one element rather than as text.
	 */
	public static XmlMessage createFnRegMsg(String msisdn, String fn) {
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setEventType("FN_Register_Request");
		msg.setRequestId("" + requestId);
		
		Element x = new Element("", null);
		x.addAttribute(new Attribute("value", fn));
		msg.addParameter(x);
		return msg; 
	}
	/**
	 * Three elements in fixed order, each with its number as a value attribute: the requester
	 * first, then num, then fn.
	 */
	public static XmlMessage createFnForceDeregMsg(String msisdn, String num, String fn) {
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setEventType("FN-Force-Unregister-Request");
		msg.setRequestId("" + requestId);
		
		Element e = new Element("requester", null);
		e.addAttribute("value", msisdn);
		msg.addParameter(e);
		
		e = new Element("", null);
		e.addAttribute("value", num);
		msg.addParameter(e);
		
		e = new Element("", null);
		e.addAttribute("value", fn);
		msg.addParameter(e);

		return msg; 
	}
	/**
	 * Unlike registration, fn here is the element's text value, not an attribute.
	 */
	public static XmlMessage createFnDeregMsg(String msisdn, String fn) {
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setEventType("FN-Unregister-Request");
		msg.setRequestId("" + requestId);
		msg.addParameter(new Element("", fn));
		return msg; 
	}
	
	public static XmlMessage createFnSingleQueryMsg(String msisdn, String fn) {
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setEventType("FN-Query-Single-Request");
		msg.setRequestId("" + requestId);
		
		Element e = new Element("requester", null);
		e.addAttribute("value", msisdn);
		msg.addParameter(e);
		
		e = new Element("", null);
		e.addAttribute("value", fn);
		msg.addParameter(e);
		return msg; 
	}
	
	/**
	 * Carries only the event type and a fresh request id, with no parameters.
	 */
	public static XmlMessage createFnQueryMsg(String msisdn) {
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setEventType("FN-Query-Request");
		msg.setRequestId("" + requestId); 
 
		return msg;
	}
	// mode 0 joins, mode 1 unjoins
	public static XmlMessage createDoubleHeadMsg(int mode, String master_en, String host_en, String sa, String last_call_time) {
		// The id is taken before mode is checked, so every call consumes one; a mode matching
		// neither join nor unjoin leaves the event type null, serialized as the text null.
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		if(mode == DoubleHeadHandler.TYPE_JOIN) {
			msg.setEventType("double-heading-Join");
		} else if(mode == DoubleHeadHandler.TYPE_UNJOIN) {
			msg.setEventType("double-heading-Unjoin");
		}
		
		Element e = new Element("master-en", null);
		e.addAttribute("value", master_en);
		msg.addParameter(e);
		
		e = new Element("host-en", null);
		e.addAttribute("value", host_en);
		msg.addParameter(e);
		// Only a join adds the sa and last-call-time elements, each skipped when null; an unjoin
		// carries just master-en and host-en.
		if(mode == DoubleHeadHandler.TYPE_JOIN){
			if(sa != null) {
				e = new Element("", null);
				e.addAttribute("value", sa);
				msg.addParameter(e);
			}
			
			if(last_call_time != null){
				e = new Element("last-call-time", null);
				e.addAttribute("value", last_call_time);
				msg.addParameter(e);
			}
		}
		
		msg.setRequestId("" + requestId);
		return msg;
	}
	public static XmlMessage createQueryGroupCallListMsg(String number) {
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setEventType("GroupCallList_Request");
		
		Element e = new Element("userInfo", null);
		e.addAttribute("userNum", number);
		msg.addParameter(e);
		
		msg.setRequestId("" + requestId);
		
		return msg;
	}
	public static XmlMessage createTmpGroupCreateMsg(String requesterNumber,
			String groupName, int groupPriority, int groupMaxIdleTime,
			int groupLifespan, String memberList, String sa, String createTime) {
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setEventType("Tmp_Group_Create_Request");
		
		// The braces only scope the setup; every group setting is an attribute of one item
		// element, with integers turned into decimal text, e.g. priority 3 gives level="3".
		Element item = new Element("item", null); 
		{
			item.addAttribute("action", "add");
			item.addAttribute("type", "TMP");
			item.addAttribute("level", "" + groupPriority);
			item.addAttribute("max_idle_time", "" + groupMaxIdleTime);
			item.addAttribute("requester", requesterNumber);
			// The name is Base64-encoded from its bytes in the platform default charset; a null
			// name becomes an empty attribute. sa and createTime are appended only when non-null.
			item.addAttribute("name", groupName == null?"":Base64.encode(groupName.getBytes()));
			item.addAttribute("lifespan", "" + groupLifespan);
			item.addAttribute("member_list", memberList);

			if(sa != null) {
				item.addAttribute("", sa);
			}
			if(createTime != null) {
				item.addAttribute("create-time", createTime);
			} 
		}
		msg.addParameter(item);
		
		msg.setRequestId("" + requestId);
		
		return msg;
	}
	public static XmlMessage createTmpGroupModifyMsg(String requesterNumber, String groupNumber, String groupName, int groupPriority, String memberList){
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setEventType("Tmp_Group_Modify_Request");
		
		Element item = new Element("item", null); 
		{
			item.addAttribute("action", "modify");
			item.addAttribute("type", "TMP");
			// the group number is split: characters from 7 on, and characters 2 to 7
			item.addAttribute("number", groupNumber.substring(7));
			item.addAttribute("", groupNumber.substring(2,7));
			item.addAttribute("level", "" + groupPriority);
			item.addAttribute("requester", requesterNumber);
			item.addAttribute("member_list", memberList);
			// The name attribute is left out when the name is null or empty, whereas creation
			// always writes it.
			if(groupName == null || groupName.equals("")) {
			} else {
				item.addAttribute("name", Base64.encode(groupName.getBytes()));
			}
		}
		msg.addParameter(item);
		msg.setRequestId("" + requestId);
		
		return msg;
	}
	public static XmlMessage createTmpGroupRemoveMsg(String requesterNumber, String groupNumber) {
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setEventType("Tmp_Group_Delete_Request");
		
		Element item = new Element("item", null); 
		{
			item.addAttribute("action", "delete");
			item.addAttribute("type", "TMP");
			item.addAttribute("number", groupNumber.substring(7));
			item.addAttribute("", groupNumber.substring(2,7));
			item.addAttribute("requester", requesterNumber);
		}
		msg.addParameter(item);
		
		msg.setRequestId("" + requestId);
		
		return msg;
	}
	/**
	 * Reuses the caller's request id and event type so the reply pairs with the received request;
	 * a null reason is written as reason="null".
	 */
	public static XmlMessage createRspNotifyMsg(String eventType, String requestId, String result, String reason) {
		XmlMessage msg = new XmlMessage();
		msg.setRequestId(requestId);
		msg.setEventType(eventType);
		Element e = new Element("result", null);
		e.addAttribute("value", result);
		e.addAttribute("reason", reason); 
		msg.addParameter(e);
		return msg;
	}
	/**
	 * Sends every forwarding number at once as text elements ordered original, always,
	 * no-response, busy, no-reach, then Timeout; these share one id, so position alone tells them
	 * apart.
	 */
	public static XmlMessage createSetCallForwardMsg(String original, String alwaysNumber, String noResponseNumber, int noResponseTime, String busyNumber, String noReachNumber) {
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setRequestId("" + requestId);
		msg.setEventType("CallForward-Set-Request");

		msg.addParameter(new Element("", original));
		msg.addParameter(new Element("", alwaysNumber));
		msg.addParameter(new Element("", noResponseNumber));
		msg.addParameter(new Element("", busyNumber));
		msg.addParameter(new Element("", noReachNumber));
		msg.addParameter(new Element("Timeout", "" + noResponseTime));
		return msg;
	}
	/**
	 * Sets one forwarding kind: after original come the same four slots as the other overload, and
	 * type chooses which slot gets number while the rest hold non-null empty values that still
	 * serialize as open and close tags.
	 */
	public static XmlMessage createSetCallForwardMsg(String original, int type, int enable, String number, int time) {
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setRequestId("" + requestId);
		msg.setEventType("CallForward-Set-Request");
		
		msg.addParameter(new Element("", original));
		if(type == XmlMessageFactory.CALL_FORWARD_TYPE_CFU) { // cfu
			// Only CALL_FORWARD_ENABLE (0) writes the number; any other enable value clears the
			// slot.
			if(enable == XmlMessageFactory.CALL_FORWARD_ENABLE) {
				msg.addParameter(new Element("", number));
			} else {
				msg.addParameter(new Element("", ""));
			}
			msg.addParameter(new Element("", ""));
			msg.addParameter(new Element("", ""));
			msg.addParameter(new Element("", ""));
		} else if(type == XmlMessageFactory.CALL_FORWARD_TYPE_CFNA) { // cfna
			msg.addParameter(new Element("", ""));
			if(enable == XmlMessageFactory.CALL_FORWARD_ENABLE) {
				msg.addParameter(new Element("", number));
			} else {
				msg.addParameter(new Element("", ""));
			}
			msg.addParameter(new Element("", ""));
			msg.addParameter(new Element("", ""));
			// Only this type adds a Timeout element; e.g. time 20 gives Timeout with value 20.
			msg.addParameter(new Element("Timeout", "" + time));
		} else if(type == XmlMessageFactory.CALL_FORWARD_TYPE_CFB) { // cfb
			msg.addParameter(new Element("", ""));
			msg.addParameter(new Element("", ""));
			// E.g. type CALL_FORWARD_TYPE_CFB with enable 0 and number 555 yields original, empty,
			// empty, 555, empty.
			if(enable == XmlMessageFactory.CALL_FORWARD_ENABLE) {
				msg.addParameter(new Element("", number));
			} else {
				msg.addParameter(new Element("", ""));
			}
			msg.addParameter(new Element("", ""));
		} else if(type == XmlMessageFactory.CALL_FORWARD_TYPE_CFF) { // cff
			msg.addParameter(new Element("", ""));
			msg.addParameter(new Element("", ""));
			msg.addParameter(new Element("", ""));
			if(enable == XmlMessageFactory.CALL_FORWARD_ENABLE) {
				msg.addParameter(new Element("", number));
			} else {
				msg.addParameter(new Element("", ""));
			}
		} else {
			// Any type code outside 0 to 3 lands here and fills the first slot, the same layout as
			// CALL_FORWARD_TYPE_CFU.
			if(enable == XmlMessageFactory.CALL_FORWARD_ENABLE) {
				msg.addParameter(new Element("", number));
			} else {
				msg.addParameter(new Element("", ""));
			}
			msg.addParameter(new Element("", ""));
			msg.addParameter(new Element("", ""));
			msg.addParameter(new Element("", ""));
		}
		
		return msg;
	}
	public static XmlMessage createQueryCallForwardMsg(String original){
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setRequestId("" + requestId);
		msg.setEventType("CallForward-Query-Request");
				
		msg.addParameter(new Element("", original));
		
		return msg;
	}
	/**
	 * interface for create version response
	 */
	public static XmlMessage createVersionResponseMsg(String requestId, String softwareVer, String osVersion, String mobileModule) {
		// Reuses the given request id instead of drawing a new one; a null id becomes the text
		// null through concatenation.
		XmlMessage msg = new XmlMessage();
		msg.setRequestId("" + requestId);
		msg.setEventType("Version-Query-Response");
				
		msg.addParameter(new Element("Software-Ver", softwareVer));
		msg.addParameter(new Element("", osVersion));
		msg.addParameter(new Element("Mobile-Phone-Model", mobileModule));
		
		return msg;
	}
	
	/**
	 * interface Ask for the Floor
	 * @param fn
	 */
	public static XmlMessage createPttRequestMsg(String fn) {
		// Asks for the floor with a fixed priority level of 1 and fn as the speaker; the release
		// message has the same layout and differs only in event type.
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setEventType("MB-Acquire-Request");
		msg.setRequestId("" + requestId);
 
		Element x = new Element("MB-priority-level", null);
		x.addAttribute(new Attribute("value", "1"));
		msg.addParameter(x);
		
		Element y = new Element("Speaker", null);
		y.addAttribute(new Attribute("value", fn));
		msg.addParameter(y);
		
		return msg; 
	}
	
	/**
	 * interface Release the Floor
	 * @param fn
	 */
	public static XmlMessage createPttReleaseMsg(String fn) {
		long requestId = createRequestId();
		XmlMessage msg = new XmlMessage();
		msg.setEventType("MB-Release-Request");
		msg.setRequestId("" + requestId);
 
		Element x = new Element("MB-priority-level", null);
		x.addAttribute(new Attribute("value", "1"));
		msg.addParameter(x);
		
		Element y = new Element("Speaker", null);
		y.addAttribute(new Attribute("value", fn));
		msg.addParameter(y);
		
		return msg; 
	}
	
	/**
	 * Slot selectors for the second createSetCallForwardMsg; each picks which of the four slots
	 * after the original carries the number.
	 */
	public static final int CALL_FORWARD_TYPE_CFU = 0;
	public static final int CALL_FORWARD_TYPE_CFNA = 1;
	public static final int CALL_FORWARD_TYPE_CFB = 2;
	public static final int CALL_FORWARD_TYPE_CFF = 3;
	
	/**
	 * Only CALL_FORWARD_ENABLE is tested, so CALL_FORWARD_DISABLE and any other value clear the
	 * selected slot.
	 */
	public static final int CALL_FORWARD_ENABLE = 0;
	public static final int CALL_FORWARD_DISABLE = 1;
}
