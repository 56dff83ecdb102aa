package com.syrodex.poc.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syrodex.poc.groupcall.QueryGroupCallListHandler;
import com.syrodex.poc.xml.XmlMessageFactory;

import java.util.List;

import org.junit.Test;

/** The group arrays that the group list, the temporary-group jobs and their sync are built on. */
public class UtilsHelperTest {
	@Test
	public void tempGroupFromListItems() {
		List<String[]> items = QueryGroupCallListHandler.getGroupCallListFromMsg(XmlMessageFactory.parse(
				"< version=\"0.1\" EventType=\"GroupCallList_Response\" requestID=\"1\">\r\n"
				+ "<item action=\"add\" type=\"TMP\" number=\"900\" sa=\"10001\" level=\"2\" creater=\"1001\" name=\"VG1w\""
				+ " requester=\"1001\" lifespan=\"3600\" member_list=\"1001,1002\" max_idle_time=\"5\" create-time=\"9\"/>\r\n"
				+ "<item action=\"add\" type=\"VGCS\" number=\"200\" sa=\"10001\"/>\r\n"
				+ "<item action=\"add\" type=\"VBS\" number=\"300\" sa=\"10001\"/>\r\n</>\r\n"));
		assertArrayEquals(new String[] {"4", "5010001900", "Tmp", "2", "1001", "3600", "1001,1002", "5", "9", "10001"},
				UtilsHelper.getTempGroup(items.get(0)));
		assertArrayEquals(new String[] {"2", "5010001200", "", "", "", "", "", "", "", "10001"},
				UtilsHelper.getTempGroup(items.get(1)));
		assertEquals("3 5110001300", String.join(" ", UtilsHelper.getTempGroup(items.get(2))).substring(0, 12));
	}

	@Test
	public void callType() {
		assertEquals(2, UtilsHelper.getCallType("5010001200"));
		assertEquals(3, UtilsHelper.getCallType("51300"));
		assertEquals(1, UtilsHelper.getCallType("1002"));
		assertEquals(1, UtilsHelper.getCallType(null));
	}
}
