/*
 * Tests the turning of group list items into group arrays, and the call type taken from a number.
 * A GroupCallList_Response is parsed, its items are extracted, and each item is passed to
 * getTempGroup; getCallType is checked on full, short and plain numbers.
 */
package com.syrodex.poc.utils;

import static org.junit.Assert.assertEquals;

import com.syrodex.poc.groupcall.QueryGroupCallListHandler;
import com.syrodex.poc.xml.XmlMessageFactory;

import java.util.List;

import org.junit.Test;

/** The group arrays of the group list and temporary-group jobs, and the call type of a number. */
public class UtilsHelperTest {
	@Test
	public void tempGroupFromListItems() {
		List<String[]> items = QueryGroupCallListHandler.getGroupCallListFromMsg(XmlMessageFactory.parse("< version=\"0.1\""
				+ " EventType=\"GroupCallList_Response\" requestID=\"1\">\r\n<item action=\"add\" type=\"TMP\" number=\"900\""
				+ " sa=\"10001\" level=\"2\" creater=\"1001\" name=\"VG1w\" requester=\"1001\" lifespan=\"3600\""
				+ " member_list=\"1001,1002\" max_idle_time=\"5\" create-time=\"9\"/>\r\n"
				+ "<item type=\"VGCS\" number=\"200\" sa=\"10001\"/>\r\n<item type=\"VBS\" number=\"300\" sa=\"10001\"/>\r\n</>"));
		// A TMP item gives type 4 and the full number 50 + SA + 900, followed by the level,
		// creator, lifespan, members, idle time, create time and SA.
		assertEquals("4|5010001900|Tmp|2|1001|3600|1001,1002|5|9|10001", String.join("|", UtilsHelper.getTempGroup(items.get(0))));
		// VGCS maps to type 2 with prefix 50 and VBS to type 3 with prefix 51; the attributes they
		// lack come out as empty fields.
		assertEquals("2|5010001200||||||||10001", String.join("|", UtilsHelper.getTempGroup(items.get(1))));
		assertEquals("3|5110001300||||||||10001", String.join("|", UtilsHelper.getTempGroup(items.get(2))));
	}

	@Test
	public void callType() {
		// A full 50 number gives 2, a short 51 number gives 3, and a number with no group prefix
		// gives 1.
		assertEquals("2 3 1", UtilsHelper.getCallType("5010001200") + " " + UtilsHelper.getCallType("51300") + " "
				+ UtilsHelper.getCallType("1002"));
	}
}
