package com.syrodex.poc;

import static com.syrodex.poc.PocFixture.CENTRE1;
import static com.syrodex.poc.PocFixture.CENTRE2;
import static com.syrodex.poc.PocFixture.await;
import static com.syrodex.poc.PocFixture.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syrodex.android.lte_r.ServiceManager;
import com.syrodex.poc.sipua.DoubleCenterEngine;
import com.syrodex.poc.sipua.SipPocEngine;
import com.syrodex.poc.xml.XmlMessageFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** Jobs 15 to 23 of the guide: XML requests, responses and server pushes over one started SDK. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagingTest {
	static ServiceManager sdk;
	static SipPocEngine e1, e2;

	@Before
	public void online() throws Exception {
		if (sdk == null) {
			sdk = PocFixture.online();
			e1 = DoubleCenterEngine.getInstance().getEngine1();
			e2 = DoubleCenterEngine.getInstance().getEngine2();
		}
	}

	/** Whether the server got that XML request at the centre. */
	static boolean sent(String centre, String event, String type) throws InterruptedException {
		return server.awaitReceived("poc-server@" + centre + " SIP/2.0 Event: " + event + " " + type, 10000);
	}

	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@SuppressWarnings("unchecked")
	static String[] group(Object[] event, String number) {
		for (String[] g : (List<String[]>) event[1]) {
			if (g[1].equals(number)) {
				return g;
			}
		}
		return null;
	}

	/** Another user takes an FN at centre 1 (the server reads that socket in order). */
	static void fnTakenBy(String user, String fn) throws Exception {
		String body = XmlMessageFactory.createFnRegMsg(user, fn).toString(), c = CENTRE1;
		String msg = "MESSAGE sip:poc-server@" + c + " SIP/2.0\r\nVia: SIP/2.0/UDP " + c + ":7999;branch=z9hG4bK" + fn
				+ "\r\nFrom: <sip:" + user + "@" + c + ">;tag=1\r\nTo: <sip:poc-server@" + c + ">\r\nCall-ID: fn" + fn
				+ "\r\nCSeq: 1 MESSAGE\r\nEvent: fn-operate\r\nContent-Type: Application/msap+xml\r\nContent-Length: "
				+ body.length() + "\r\n\r\n" + body;
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(msg.getBytes(), msg.length(), InetAddress.getByName(c), 5060));
		}
	}

	@Test
	public void a_fnJobs() throws Exception {
		assertEquals(0, sdk.fnRegister("8001"));
		await("fnRegisterResponse", e -> e[1].equals("8001") && (Integer) e[2] == 0);
		assertEquals(0, sdk.fnQuery("8001"));
		await("fnQueryResponse", e -> e[1].equals("8001") && e[2].equals("1001") && (Integer) e[3] == 0);
		assertEquals(0, sdk.fnQueryList());
		await("fnQueryListResponse", e -> ((List<?>) e[1]).contains("8001") && (Integer) e[2] == 0);
		assertEquals(0, sdk.fnUnregister("8001"));
		await("fnUnregisterResponse", e -> e[1].equals("8001") && (Integer) e[2] == 0);
		until(() -> !e1.getFnCache().contains("8001"));
		sdk.fnQuery("8001");
		await("fnQueryResponse", e -> (Integer) e[3] == 5062 && e[4].equals("FN_QUERY_FAILED_FN_UNREGISTER"));
	}

	@Test
	public void b_fnHeldByAnother() throws Exception {
		fnTakenBy("1002", "8002");
		sdk.fnRegister("8002");
		await("fnRegisterResponse", e -> e[1].equals("8002") && (Integer) e[2] == -1 && e[3].equals("fnRegFailed_conflict"));
		sdk.fnUnregister("8002");
		await("fnUnregisterResponse", e -> e[1].equals("8002") && (Integer) e[2] == -1 && e[3].equals("fnDeregFailed_not_owner"));
		sdk.fnForceUnregister("8002", "1002");
		await("fnForceUnregisterResponse", e -> e[1].equals("8002") && e[2].equals("1002") && (Integer) e[3] == 0);
		sdk.fnRegister("8002");
		await("fnRegisterResponse", e -> e[1].equals("8002") && (Integer) e[2] == 0);
		until(() -> e1.getFnCache().contains("8002"));
		// another user forces it off: the notice, and the FN leaves the SDK's list
		server.command("push 1001 FN-Force-Unregister-Notify 8002 1002");
		await("fnForceUnregisteredNotify", e -> e[1].equals("8002") && e[3].equals("1002"));
		until(() -> !e1.getFnCache().contains("8002"));
	}

	@Test
	public void c_groupLists() throws Exception {
		clearEvents();
		assertEquals(0, sdk.queryGroupList());
		Object[] list = await("groupListNotify", e -> e[1] != null && group(e, "5010001200") != null);
		assertArrayEquals(new String[] {"2", "5010001200", "Group 200", "3"}, Arrays.copyOf(group(list, "5010001200"), 4));
		server.command("push 1001 GroupCallList_Push_Request add,VGCS,201,10001,3,,Extra");
		assertEquals("Extra", listed("5010001201")[2]);
		assertTrue(server.awaitReceived("GroupCallList_Push_Response", 10000));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void d_currentGroupListPush() throws Exception {
		String[] id = new String[1];
		sdk.joinActiveGroup(2, "5010001200", "", 3, c -> id[0] = c);
		await("callStatusNotify", e -> e[1].equals(id[0]) && (Integer) e[3] == 3);
		sdk.exitCall(id[0], "1");
		await("activeGroupListNotify", e -> ((List<String[]>) e[1]).get(0)[1].equals("5010001200"));
		server.command("push 1001 CurrentGroupCallList_Push_Request delete,VGCS,200,10001");
		await("activeGroupListNotify", e -> ((List<?>) e[1]).isEmpty());
		assertTrue(server.awaitReceived("CurrentGroupCallList_Push_Response", 10000));
	}

	@Test
	public void e_tmpGroups() throws Exception {
		clearEvents();
		sdk.createTmpGroup("Tmp", 3, 0, 3600, new ArrayList<String>(Arrays.asList("1001", "1002")));
		String[] g = (String[]) await("tmpGroupCreateResponse", e -> (Integer) e[1] == 0)[2];
		assertEquals("4 5010001 Tmp 3 1001 3600 1001,1002 0 10001", String.join(" ", g[0], g[1].substring(0, 7), g[2], g[3],
				g[4], g[5], g[6], g[7], g[9]));
		listed(g[1]);
		sdk.modifyTmpGroup(g[1], 2, new ArrayList<String>(Arrays.asList("1001", "1002", "1003")));
		String[] m = (String[]) await("tmpGroupModifyResponse", e -> (Integer) e[1] == 0)[2];
		assertEquals(g[1] + " 2 1001,1002,1003", m[1] + " " + m[3] + " " + m[6]);
		await("groupListNotify", e -> e[1] != null && group(e, g[1]) != null && group(e, g[1])[6].equals(m[6]));
		sdk.removeTmpGroup(g[1]);
		await("tmpGroupRemoveResponse", e -> (Integer) e[1] == 0 && e[2].equals(g[1]));
		await("groupListNotify", e -> e[1] != null && group(e, g[1]) == null);
		sdk.removeTmpGroup(g[1]);
		await("tmpGroupRemoveResponse", e -> (Integer) e[1] == -1 && e[3].equals("tmpRemoveFailed_notExist"));
	}

	@Test
	public void f_doubleHeading() throws Exception {
		sdk.joinDoubleHeadingGroup("1001", "8100");
		await("joinDoubleHeadingGroupResponse", e -> e[1].equals("1001") && e[2].equals("8100")
				&& e[3].equals("5010001800") && (Integer) e[4] == 0);
		server.command("push 1001 double-heading-last-call-time-push 1001 8100 10001800 10001 20250101120000");
		until(() -> e1.getDoubleHead() != null && "20250101120000".equals(e1.getDoubleHead()[3]));
		server.command("push 1001 double-heading-Unbind-Notify 1001 8100 10001800");
		await("preemptUnjoinDoubleHeadingGroupNotify", e -> e[1].equals("1001") && e[2].equals("8100")
				&& e[3].equals("5010001800"));
		until(() -> e1.getDoubleHead() == null);
		sdk.unjoinDoubleHeadingGroup("1001", "8100", "");
		await("unjoinDoubleHeadingGroupResponse", e -> e[1].equals("1001") && e[2].equals("8100") && (Integer) e[4] == 0);
	}

	@Test
	public void g_callForwardAndWaiting() throws Exception {
		// CALL_FORWARD_ENABLE is 0
		assertEquals(0, sdk.callForwardSet(1, 0, "1002", 20));
		await("callForwardSetResponse", e -> (Integer) e[1] == 1 && (Integer) e[2] == 0);
		sdk.callForwardSetQuery(1);
		await("callForwardSetQueryResponse", e -> (Integer) e[1] == 1 && (Integer) e[2] == 0 && e[3].equals("1002")
				&& (Integer) e[4] == 20 && (Integer) e[5] == 0);
		sdk.callForwardSetQuery(2);
		await("callForwardSetQueryResponse", e -> (Integer) e[1] == 2 && (Integer) e[2] == 1 && e[3].equals("")
				&& (Integer) e[5] == 0);
		assertEquals(0, sdk.callWaitingSet(1) + sdk.callWaitingSetQuery());
	}

	@Test
	public void h_publishLocation() throws Exception {
		assertEquals(0, sdk.publishLocation("46001"));
		await("publishLocationResult", e -> e[1].equals("46001") && (Integer) e[2] == 0);
	}

	@Test
	public void i_versionQuery() throws Exception {
		server.command("push 1001@" + CENTRE1 + " Version-Query-Request");
		assertTrue(server.awaitReceived("Event: Version-Operator Version-Query-Response", 10000));
	}

	@Test
	public void y_fnListSync() throws Exception {
		// the server holds 8002 for 1001 (b_), the standby has 8999: the list response syncs the standby
		e1.clearFn();
		e2.clearFn();
		e2.addFn("8999");
		server.clearReceived();
		sdk.fnQueryList();
		await("fnQueryListResponse", e -> ((List<?>) e[1]).contains("8002"));
		assertTrue(sent(CENTRE2, "fn-operate", "FN-Unregister-Request"));
		assertTrue(sent(CENTRE2, "fn-operate", "FN_Register_Request"));
	}

	static List<String[]> tmpItems(String... numberAndLevel) {
		List<String[]> l = new ArrayList<String[]>();
		for (String s : numberAndLevel) {
			String[] p = s.split(",");
			l.add(new String[] {"add", "TMP", p[0], "10001", p[1], "1001", "", "1001", "3600", "1001,1002", "0", ""});
		}
		return l;
	}

	@Test
	public void z_switchHome() throws Exception {
		String[] id = new String[1];
		sdk.makeCall(1, "", "1002", 4, c -> id[0] = c);
		await("callStatusNotify", e -> e[1].equals(id[0]) && (Integer) e[3] == 3);
		// temporary groups: 951 on the master only, 953 on the other only, 952 with other levels
		e1.clearGroupList();
		e2.clearGroupList();
		e1.changeGroupList(tmpItems("951,3", "952,3"));
		e2.changeGroupList(tmpItems("953,3", "952,2"));
		e1.setDoubleHead(new String[] {"1001", "8100", "10001", ""});
		e2.setDoubleHead(null);
		server.clearReceived();
		server.command("push 1001@" + CENTRE1 + " Switch_Home_Notify " + CENTRE2);
		await("callStatusNotify", e -> e[1].equals(id[0]) && (Integer) e[3] == 0);
		await("doubleCenterSwitchNotify");
		assertSame(e2, DoubleCenterEngine.getInstance().getActiveEngine());
		assertTrue(server.awaitReceived(CENTRE1 + " 1001 BYE", 10000));
		assertTrue(sent(CENTRE2, "location-operate", "CellID-Report"));
		assertTrue(sent(CENTRE2, "Tmp_Group", "Tmp_Group_Delete_Request"));
		assertTrue(sent(CENTRE2, "Tmp_Group", "Tmp_Group_Create_Request"));
		assertTrue(sent(CENTRE2, "Tmp_Group", "Tmp_Group_Modify_Request"));
		assertTrue(sent(CENTRE2, "Double-heading", "double-heading-Join"));
	}

	static void clearEvents() {
		synchronized (PocFixture.events) {
			PocFixture.events.clear();
		}
	}

	/** Waits for a group list that has the group, and returns the group. */
	static String[] listed(String number) throws InterruptedException {
		return group(await("groupListNotify", e -> e[1] != null && group(e, number) != null), number);
	}
}
