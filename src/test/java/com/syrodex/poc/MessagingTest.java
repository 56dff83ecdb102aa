package com.syrodex.poc;

import static com.syrodex.poc.PocFixture.CENTRE1;
import static com.syrodex.poc.PocFixture.CENTRE2;
import static com.syrodex.poc.PocFixture.await;
import static com.syrodex.poc.PocFixture.server;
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
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.zoolu.sip.provider.SipStack;

/** XML requests, responses and server pushes over one started SDK. */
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

	/**
	 * Waits up to 10 s for the server to record a request to poc-server at that centre carrying
	 * that Event and message type.
	 */
	static boolean sent(String centre, String event, String type) throws InterruptedException {
		return server.awaitReceived("poc-server@" + centre + " SIP/2.0 Event: " + event + " " + type, 10000);
	}

	/** Whether the event's arguments are these values (null: any). */
	static boolean is(Object[] event, Object... values) {
		// event[0] is the listener method name, so values[i] is compared with event[i + 1], and
		// arguments past the given values are not checked; for example is(e, "8001", 0) holds for
		// {"fnRegisterResponse", "8001", 0}.
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null && !values[i].equals(event[i + 1])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Polls every 10 ms for up to about 10 s, then asserts once more, so a late result still
	 * passes and a timeout fails.
	 */
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@SuppressWarnings("unchecked")
	static String[] group(Object[] event, String number) {
		return ((List<String[]>) event[1]).stream().filter(g -> g[1].equals(number)).findFirst().orElse(null);
	}

	/** Another user takes an FN at centre 1 (the server reads that socket in order). */
	static void fnTakenBy(String user, String fn) throws Exception {
		// Builds a raw SIP MESSAGE from that user at centre 1 with an FN registration body and
		// sends it by UDP to port 5060; no reply is read.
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
		// Each await consumes its event, so the fnQueryResponse awaited after the unregister is a
		// fresh one.
		await("fnRegisterResponse", e -> is(e, "8001", 0));
		sdk.fnQuery("8001");
		await("fnQueryResponse", e -> is(e, "8001", "1001", 0));
		sdk.fnQueryList();
		await("fnQueryListResponse", e -> ((List<?>) e[1]).contains("8001") && (Integer) e[2] == 0);
		sdk.fnUnregister("8001");
		await("fnUnregisterResponse", e -> is(e, "8001", 0));
		// The unregister response can come before the engine's FN cache drops 8001, hence the poll
		// before querying again.
		until(() -> !e1.getFnCache().contains("8001"));
		sdk.fnQuery("8001");
		await("fnQueryResponse", e -> is(e, "8001", "", 5062, "FN_QUERY_FAILED_FN_UNREGISTER"));
	}

	@Test
	public void b_fnHeldByAnother() throws Exception {
		// With 1002 holding 8002, 1001's register meets a conflict and its unregister is refused
		// as not owner, until the forced unregister frees the FN.
		fnTakenBy("1002", "8002");
		sdk.fnRegister("8002");
		await("fnRegisterResponse", e -> is(e, "8002", -1, "fnRegFailed_conflict"));
		sdk.fnUnregister("8002");
		await("fnUnregisterResponse", e -> is(e, "8002", -1, "fnDeregFailed_not_owner"));
		sdk.fnForceUnregister("8002", "1002");
		await("fnForceUnregisterResponse", e -> is(e, "8002", "1002", 0));
		sdk.fnRegister("8002");
		await("fnRegisterResponse", e -> is(e, "8002", 0));
		until(() -> e1.getFnCache().contains("8002"));
		// another user forces it off: the notice, and the FN leaves the SDK's list
		server.command("push 1001 FN-Force-Unregister-Notify 8002 1002");
		await("fnForceUnregisteredNotify", e -> is(e, "8002", "", "1002"));
		until(() -> !e1.getFnCache().contains("8002"));
	}

	@Test
	public void c_groupLists() throws Exception {
		// Drops earlier events so that the group list awaited below answers this request.
		synchronized (PocFixture.events) {
			PocFixture.events.clear();
		}
		assertEquals(0, sdk.queryGroupList());
		String[] g = listed("5010001200");
		// Fields 0, 2 and 3 of group 5010001200's record must read 2, Group 200 and 3.
		assertEquals("2 Group 200 3", g[0] + " " + g[2] + " " + g[3]);
		// The pushed add entry for 201 named Extra must appear in the list as 5010001201, and the
		// SDK must answer the push.
		server.command("push 1001 GroupCallList_Push_Request add,VGCS,201,10001,3,,Extra");
		assertEquals("Extra", listed("5010001201")[2]);
		assertTrue(sent(CENTRE1, "CurrentGroupCallList", "GroupCallList_Push_Response"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void d_currentGroupListPush() throws Exception {
		String[] id = new String[1];
		// The callback stores the id the SDK gives the call, which the status filter then matches.
		sdk.joinActiveGroup(2, "5010001200", "", 3, c -> id[0] = c);
		await("callStatusNotify", e -> is(e, id[0], null, 3));
		// After leaving, the group stays in the active list until the server's delete push empties
		// it.
		sdk.exitCall(id[0], "1");
		await("activeGroupListNotify", e -> ((List<String[]>) e[1]).stream().anyMatch(g -> g[1].equals("5010001200")));
		server.command("push 1001 CurrentGroupCallList_Push_Request delete,VGCS,200,10001");
		await("activeGroupListNotify", e -> ((List<?>) e[1]).isEmpty());
		assertTrue(sent(CENTRE1, "CurrentGroupCallList", "CurrentGroupCallList_Push_Response"));
	}

	@Test
	public void e_tmpGroups() throws Exception {
		sdk.createTmpGroup("Tmp", 3, 0, 3600, new ArrayList<>(List.of("1001", "1002")));
		// Element 2 of the response is the new group's record; its number is generated, so only
		// its first 7 characters, 5010001, are compared.
		String[] g = (String[]) await("tmpGroupCreateResponse", e -> is(e, 0))[2];
		assertEquals("4 5010001 Tmp 3 1001 3600 1001,1002 0 10001", String.join(" ", g[0], g[1].substring(0, 7), g[2], g[3],
				g[4], g[5], g[6], g[7], g[9]));
		listed(g[1]);
		// once, though both centres were asked to create it
		sdk.queryGroupList();
		Object[] list = await("groupListNotify", e -> e[1] != null && group(e, g[1]) != null);
		assertEquals(1, ((List<String[]>) list[1]).stream().filter(x -> x[2].equals("Tmp")).count());
		sdk.modifyTmpGroup(g[1], 2, new ArrayList<>(List.of("1001", "1002", "1003")));
		String[] m = (String[]) await("tmpGroupModifyResponse", e -> is(e, 0))[2];
		assertEquals(g[1] + " 2 1001,1002,1003", m[1] + " " + m[3] + " " + m[6]);
		sdk.removeTmpGroup(g[1]);
		await("tmpGroupRemoveResponse", e -> is(e, 0, g[1], ""));
		await("groupListNotify", e -> e[1] != null && group(e, g[1]) == null);
		// Removing the same group a second time must be refused as not existing.
		sdk.removeTmpGroup(g[1]);
		await("tmpGroupRemoveResponse", e -> is(e, -1, g[1], "tmpRemoveFailed_notExist"));
	}

	@Test
	public void f_doubleHeading() throws Exception {
		sdk.joinDoubleHeadingGroup("1001", "8100");
		await("joinDoubleHeadingGroupResponse", e -> is(e, "1001", "8100", "5010001800", 0));
		server.command("push 1001 double-heading-last-call-time-push 1001 8100 10001800 10001 20250101120000");
		// The push sets element 3 of the double heading record to the last call time it carries.
		until(() -> e1.getDoubleHead() != null && "20250101120000".equals(e1.getDoubleHead()[3]));
		server.command("push 1001 double-heading-Unbind-Notify 1001 8100 10001800");
		await("preemptUnjoinDoubleHeadingGroupNotify", e -> is(e, "1001", "8100", "5010001800"));
		until(() -> e1.getDoubleHead() == null);
		sdk.unjoinDoubleHeadingGroup("1001", "8100", "");
		await("unjoinDoubleHeadingGroupResponse", e -> is(e, "1001", "8100", "", 0));
	}

	@Test
	public void g_callForwardAndWaiting() throws Exception {
		// CALL_FORWARD_ENABLE is 0
		assertEquals(0, sdk.callForwardSet(1, 0, "1002", 20));
		await("callForwardSetResponse", e -> is(e, 1, 0));
		sdk.callForwardSetQuery(1);
		await("callForwardSetQueryResponse", e -> is(e, 1, 0, "1002", 20, 0));
		sdk.callForwardSetQuery(2);
		// Type 2 was never set: state 1 and an empty number are expected, and null skips the
		// fourth argument.
		await("callForwardSetQueryResponse", e -> is(e, 2, 1, "", null, 0));
		assertEquals(0, sdk.callWaitingSet(1) + sdk.callWaitingSetQuery());
	}

	@Test
	public void h_publishLocation() throws Exception {
		assertEquals(0, sdk.publishLocation("46001"));
		await("publishLocationResult", e -> is(e, "46001", 0));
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

	/**
	 * A 12-field TMP add record for changeGroupList, with the level in field 4.
	 */
	static String[] tmp(String number, String level) {
		return new String[] {"add", "TMP", number, "10001", level, "1001", "", "1001", "3600", "1001,1002", "0", ""};
	}

	@Test
	public void z_switchHome() throws Exception {
		String[] id = new String[1];
		sdk.makeCall(1, "", "1002", 4, c -> id[0] = c);
		await("callStatusNotify", e -> is(e, id[0], null, 3));
		// temporary groups: 951 on the master only, 953 on the other only, 952 with other levels
		e1.clearGroupList();
		e2.clearGroupList();
		e1.changeGroupList(List.of(tmp("951", "3"), tmp("952", "3")));
		e2.changeGroupList(List.of(tmp("953", "3"), tmp("952", "2")));
		e1.setDoubleHead(new String[] {"1001", "8100", "10001", ""});
		e2.setDoubleHead(null);
		server.clearReceived();
		// The server tells 1001 at centre 1 to move home to centre 2: the call ends with status 0,
		// a BYE goes to centre 1, and engine 2 becomes the active one.
		server.command("push 1001@" + CENTRE1 + " Switch_Home_Notify " + CENTRE2);
		await("callStatusNotify", e -> is(e, id[0], null, 0));
		await("doubleCenterSwitchNotify");
		assertSame(e2, DoubleCenterEngine.getInstance().getActiveEngine());
		assertTrue(server.awaitReceived(CENTRE1 + " 1001 BYE", 10000));
		assertTrue(sent(CENTRE2, "location-operate", "CellID-Report"));
		assertTrue(sent(CENTRE2, "Tmp_Group", "Tmp_Group_Delete_Request"));
		assertTrue(sent(CENTRE2, "Tmp_Group", "Tmp_Group_Create_Request"));
		assertTrue(sent(CENTRE2, "Tmp_Group", "Tmp_Group_Modify_Request"));
		assertTrue(sent(CENTRE2, "Double-heading", "double-heading-Join"));
	}

	/** Last, with the server gone: a temporary group request that gets no answer reports its timeout. */
	@Test
	public void zz_tmpGroupTimeout() throws Exception {
		// Stops the server and cuts the SIP transaction timeout to 500 ms; createTmpGroup still
		// returns 0, and the failure comes later as an event.
		server.stop();
		SipStack.transaction_timeout = 500;
		assertEquals(0, sdk.createTmpGroup("Tmp", 3, 0, 3600, new ArrayList<>(List.of("1001", "1002"))));
		await("tmpGroupCreateResponse", e -> is(e, -1, null, "tmpCreateFailed_timeout"));
	}

	/**
	 * Waits for a group list event that contains the number and returns that group's record.
	 */
	static String[] listed(String number) throws InterruptedException {
		return group(await("groupListNotify", e -> e[1] != null && group(e, number) != null), number);
	}
}
