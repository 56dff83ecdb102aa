/*
 * Tests XmlMessageFactory.parse on the messages the SDK builds and on the forms the server sends,
 * and the slot layout of call-forward messages. describe flattens a message into text, covering
 * the event type, the request id, and each element's id, value, reason and attributes, so two
 * messages compare equal when their text matches. The round-trip test builds each request, prints
 * it, parses the text back and compares the two.
 */
package com.syrodex.poc.xml;

import static org.junit.Assert.assertEquals;

import com.syrodex.poc.xml.Element.Attribute;

import java.util.stream.Collectors;

import org.junit.Test;

/** XmlMessageFactory.parse on the message forms of the wire format, and the call-forward slots. */
public class XmlMessageFactoryTest {
	static String describe(XmlMessage m) {
		// Null values and reasons print as "null" and empty ones as nothing, so describe tells
		// them apart.
		StringBuilder sb = new StringBuilder(m.getEventType() + " " + m.getRequestId());
		for (Element e : m.getParameters()) {
			sb.append("\n<").append(e.getId()).append("> ").append(e.getValue()).append(" ").append(e.getReason());
			for (Attribute a : e.getAttributes()) {
				sb.append(" [").append(a.name).append("=").append(a.value).append("]");
			}
		}
		return sb.toString();
	}

	/** The SDK's requests and answers parse back whole: "" element and attribute names, empty values. */
	@Test
	public void sdkMessagesParseBack() {
		XmlMessage[] all = {XmlMessageFactory.createFnQueryMsg("1001"),
				XmlMessageFactory.createFnForceDeregMsg("1001", "1002", "8002"), XmlMessageFactory.createFnDeregMsg("1001", "8001"),
				XmlMessageFactory.createTmpGroupModifyMsg("1001", "5010001900", "Tmp", 2, "1001,1002"),
				XmlMessageFactory.createRspNotifyMsg("GroupCallList_Push_Response", "7", "succ", "no reason"),
				XmlMessageFactory.createSetCallForwardMsg("1001", 1, 0, "1002", 20)};
		for (XmlMessage m : all) {
			// The text from toString must parse back to the same description and keep version 0.1.
			XmlMessage back = XmlMessageFactory.parse(m.toString());
			assertEquals(describe(m), describe(back));
			assertEquals("0.1", back.getVersion());
		}
	}

	/** The server's forms: result with a reason child or attribute, value elements in a row, lists. */
	@Test
	public void serverMessagesParse() {
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n< version=\"0.1\" EventType=\"T\" requestID=\"42\">\r\n";
		XmlMessage m = XmlMessageFactory.parse(head + "<result value=\"fail\"><reason>5003</reason></result>"
				+ "<>1001</>\r\n<></>\r\n<>1002</>\r\n<Timeout>20</Timeout>\r\n<FN>8001</FN>\r\n<FN>8002</FN>\r\n"
				+ "<GroupCallList/>\r\n<item action=\"add\" name=\"R3JvdXA=\"/>\r\n<MSISDN value=\"1002\"/>\r\n</>\r\n");
		// A reason child fills the element's reason and leaves its value null; an empty element
		// has the value "", while a self-closing one has null.
		assertEquals("T 42\n<result> null 5003 [value=fail]\n<> 1001 null\n<>  null\n<> 1002 null\n<Timeout> 20 null"
				+ "\n<FN> 8001 null\n<FN> 8002 null\n<GroupCallList> null null\n<item> null null [action=add] [name=R3JvdXA=]"
				+ "\n<MSISDN> null null [value=1002]", describe(m));
		// Given as an attribute, the reason stays an attribute, and getReason returns null.
		m = XmlMessageFactory.parse(head + "<result value=\"fail\" reason=\"5320\"/>\r\n<item number=\"900\"/>\r\n</>\r\n");
		assertEquals("T 42\n<result> null null [value=fail] [reason=5320]\n<item> null null [number=900]", describe(m));
	}

	static String slots(int type, int enable) {
		// The unnamed elements are selected with "" and their values joined by commas.
		return XmlMessageFactory.createSetCallForwardMsg("1001", type, enable, "1002", 20).getParameters("").stream()
				.map(Element::getValue).collect(Collectors.joining(","));
	}

	/** The forwarded number goes in slot 1 + type of the unnamed elements; disabled, every slot is empty. */
	@Test
	public void callForwardNumberInItsSlot() {
		for (int type = 0; type < 4; type++) {
			// Slot 0 always holds the user number 1001; only the forwarded number moves between
			// slots.
			String[] want = {"1001", "", "", "", ""};
			want[1 + type] = "1002";
			assertEquals(String.join(",", want), slots(type, XmlMessageFactory.CALL_FORWARD_ENABLE));
			assertEquals("1001,,,,", slots(type, XmlMessageFactory.CALL_FORWARD_DISABLE));
		}
	}
}
