/*
 * Tests group and broadcast calls on one SDK that the fixture brings online once, with the test
 * methods run in name order. The first @Before call stores the SDK, the server and the group and
 * broadcast numbers in static fields, and every later test reuses them. Each call test joins
 * through join, which waits for the connected callStatusNotify, then presses or releases through
 * ptt. sending checks whether audio flows by counting the RTP packets the server echoes. Server
 * commands inject floor holders, floor notices and pushes, and each test awaits the listener event
 * that follows. The last test calls the private active group cache key lookup by reflection.
 */
package com.syrodex.poc.sipua;

import static com.syrodex.poc.PocFixture.await;
import static com.syrodex.poc.PocFixture.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrodex.android.lte_r.ServiceManager;
import com.syrodex.poc.PocFixture;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import pocserver.PocServer;

/** Group and broadcast calls, push-to-talk and the group call pushes, on one started SDK. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupCallTest {
	private static ServiceManager sdk;
	private static PocServer server;
	private static String group, broadcast;

	@Before
	public void online() throws Exception {
		// The fields are static and outlive each test instance, so the fixture is brought online
		// and the group list read only on the first test; the later tests depend on group and
		// broadcast set here.
		if (sdk != null)
			return;
		sdk = PocFixture.online();
		server = PocFixture.server;
		// Entry 1 of groupListNotify is a list of String[] whose element 0 is the kind, "2" for a
		// group and "3" for a broadcast; when a kind repeats, the last number of that kind wins.
		for (Object o : (List<?>) await("groupListNotify")[1]) {
			String[] g = (String[]) o;
			if (g[0].equals("2"))
				group = g[1];
			else if (g[0].equals("3"))
				broadcast = g[1];
		}
	}

	/** Joins the group; connected (status 3) with the call type and role 2, that Extra-Methord: join gives. */
	private String join(String number, int type) throws Exception {
		// A one-element array lets the callback lambda store the call id it is handed, since a
		// lambda cannot assign a local.
		String[] id = new String[1];
		assertEquals(0, sdk.joinActiveGroup(type, number, "fn9", 3, c -> id[0] = c));
		// Only the event for this call id with status 3 ends the wait; earlier status events for
		// the same call are passed over.
		Object[] e = await("callStatusNotify", x -> x[1].equals(id[0]) && (Integer) x[3] == 3);
		assertEquals(type, e[2]);
		assertEquals(2, e[5]);
		return id[0];
	}

	/**
	 * Code 0 presses and code 1 releases: in test a, a press is answered with status 3 and audio
	 * then flows, and a release is answered with status 4 and audio stops. The call returns at
	 * once with 0, and the answer is awaited separately.
	 */
	private void ptt(String id, int code, int status, int result, String reason) throws Exception {
		assertEquals(0, sdk.pttOperate(id, code, "fn9"));
		await("pttOperateResponse", e -> e[1].equals(id) && (Integer) e[2] == status && (Integer) e[3] == result
				&& e[4].equals(reason));
	}

	/** Whether the server echoes more RTP within ms (after 100 ms for packets under way): the sender is unmuted. */
	private static boolean sending(long ms) throws InterruptedException {
		Thread.sleep(100);
		// The 100 ms sleep lets packets already under way arrive first; after that, three more
		// echoes within ms, polled every 20 ms, count as sending.
		int n = server.rtpEchoed() + 3;
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			if (server.rtpEchoed() >= n)
				return true;
		return false;
	}

	@Test
	public void a_groupCallPressReleaseAndExitHoldingTheFloor() throws Exception {
		String id = join(group, 2);
		assertEquals("fn9", sdk.getCurrentCallList().get(0)[3]);
		// Just after joining, before any press, the client must not be sending audio.
		assertFalse(sending(300));
		ptt(id, 0, 3, 1, "");
		assertTrue(sending(5000));
		ptt(id, 1, 4, 1, "");
		assertFalse(sending(300));
		// It presses again so that the exit below happens while this client holds the floor.
		ptt(id, 0, 3, 1, "");
		// Clearing the received log first means the awaits below can only match messages sent by
		// this exit.
		server.clearReceived();
		assertEquals(0, sdk.exitCall(id, "exit"));
		assertTrue(server.awaitReceived("MB-Release-Request", 5000));
		assertTrue(server.awaitReceived("Reason: Q.850;cause=112", 5000));
		// After the exit, the group is still listed as an active group with status 3 and the flag
		// true.
		List<?> groups = (List<?>) await("activeGroupListNotify")[1];
		String[] g = (String[]) groups.get(0);
		assertEquals("[2, " + group + ", fn9, 3, true]", Arrays.toString(g));
	}

	@Test
	public void b_floorRefusedNoticesAndPushes() throws Exception {
		String id = join(group, 2);
		// The server marks 1002 as floor holder, so the press is refused with status 0, result 3
		// and the conflict reason; "-" clears the holder for the later steps.
		server.command("floor " + group + " 1002");
		ptt(id, 0, 0, 3, "PTT_REQUEST_FAILED_CONFLICT");
		server.command("floor " + group + " -");
		// An unknown call id is rejected with -1 and no request is sent.
		assertEquals(-1, sdk.pttOperate("no-such-call", 0, "fn9"));

		// Two floor notices, status 5 from 1003 and status 9 from 1002; only the second is awaited
		// as a preemptPTTNotify too.
		server.command("notify " + id + " 1003 5");
		server.command("notify " + id + " 1002 9");
		await("pttStatusNotify", e -> e[1].equals(id) && (Integer) e[2] == 5 && e[3].equals("1003"));
		await("pttStatusNotify", e -> e[1].equals(id) && (Integer) e[2] == 9 && e[3].equals("1002"));
		await("preemptPTTNotify", e -> e[1].equals(id) && e[2].equals("1002"));
		// The check runs under the events lock; after the await above, no other preemptPTTNotify
		// may be left, so the two notices yielded a single preempt notice.
		synchronized (events) {
			assertTrue(events.stream().noneMatch(e -> e[0].equals("preemptPTTNotify")));
		}

		// A group number push carrying 7 must reach the joined call as field 4 of
		// groupNumberNotify.
		server.command("push 1001@" + PocFixture.CENTRE1 + " GroupCallNumber_Push_Notify " + group + " 7");
		await("groupNumberNotify", e -> e[1].equals(id) && (Integer) e[4] == 7);
		// An "outside" SA push puts 10002 in field 3 with kind 2; the "inside" push below puts
		// 10001 in field 2 with kind 1.
		server.command("push 1001@" + PocFixture.CENTRE1 + " GroupCall_SA_Push_Notify " + group + " outside 10002");
		await("groupSANotify", e -> e[1].equals(id) && e[3].equals("10002") && (Integer) e[4] == 2);
		server.command("push 1001@" + PocFixture.CENTRE1 + " GroupCall_SA_Push_Notify " + group + " inside 10001");
		await("groupSANotify", e -> e[1].equals(id) && e[2].equals("10001") && (Integer) e[4] == 1);
		assertEquals(0, sdk.exitCall(id, "exit"));
		// Status 0 on the same call id confirms the exit went through.
		await("callStatusNotify", e -> e[1].equals(id) && (Integer) e[3] == 0);
	}

	@Test
	public void c_broadcastCall() throws Exception {
		// Type 3 joins the broadcast number; join checks that the connected event carries type 3.
		String id = join(broadcast, 3);
		assertEquals(0, sdk.exitCall(id, "exit"));
		// After the exit, the broadcast must still appear in some active group list.
		await("activeGroupListNotify", e -> ((List<?>) e[1]).stream().anyMatch(g -> ((String[]) g)[1].equals(broadcast)));
	}

	/** A short group number (prefix + number) is folded onto the cached full one (prefix + SA + number). */
	@Test
	@SuppressWarnings("unchecked")
	public void d_activeGroupCacheKey() throws Exception {
		// activeGroupCache is static, so it is read with a null receiver.
		Field f = UserAgent.class.getDeclaredField("activeGroupCache");
		f.setAccessible(true);
		Map<String, String[]> cache = (Map<String, String[]>) f.get(null);
		// Clearing leaves one full entry, 50 + 10001 + 200, as the only candidate.
		cache.clear();
		cache.put("5010001200", new String[0]);
		Method m = UserAgent.class.getDeclaredMethod("getActiveGroupCacheKey", String.class);
		m.setAccessible(true);
		Object ua = DoubleCenterEngine.getInstance().getActiveEngine().userAgent;
		// "50200" splits into prefix 50 and number 200, which match the cached "5010001200", so
		// the full key is returned.
		assertEquals("5010001200", m.invoke(ua, "50200"));
		// Number 300 has no cached entry, so the short key comes back unchanged.
		assertEquals("50300", m.invoke(ua, "50300"));
		// Prefix 51 differs from the cached prefix 50, so there is no fold.
		assertEquals("51200", m.invoke(ua, "51200"));
		// A key already in full form is returned as given, even though it is not cached.
		assertEquals("5010002200", m.invoke(ua, "5010002200"));
	}
}
