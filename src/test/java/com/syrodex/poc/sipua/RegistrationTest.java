/*
 * Tests the SDK life cycle in name order, with the state carried across methods: set-up call
 * return codes, initialize and reset, start with renewal alarms, heartbeats and link loss, an
 * address change, stop, and a refused password. Set-up and initialize calls answer 0 when accepted
 * and -2 when rejected. Most checks read the fixture's recorded listener events or the server's
 * received-message log and "list" output. until polls a condition for up to about 5 s and then
 * asserts it.
 */
package com.syrodex.poc.sipua;

import static com.syrodex.poc.PocFixture.CENTRE1;
import static com.syrodex.poc.PocFixture.CENTRE2;
import static com.syrodex.poc.PocFixture.await;
import static com.syrodex.poc.PocFixture.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.syrodex.android.lte_r.ServiceManager;
import com.syrodex.poc.PocFixture;
import com.syrodex.poc.utils.ConfigParam;
import com.syrodex.poc.utils.Context_Android;
import com.syrodex.poc.utils.RenewRegister_Android;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import pocserver.PocServer;

/**
 * Set-up, initialize, start, renewal, heartbeats, IP change and stop on one SDK, in order. Start
 * and renewal share a method: Robolectric gives each test method a new Application, and
 * RenewRegister_Android registers its alarm receivers once, on the first startService.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest {
	/**
	 * Opening a socket on the port fails when the port is already held, so a failure means bound;
	 * try-with-resources closes the probe so it never keeps the port.
	 */
	private static boolean bound(int port) {
		try (DatagramSocket s = new DatagramSocket(port)) {
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	private static void until(BooleanSupplier condition) throws InterruptedException {
		// At most 250 tries of 20 ms, about 5 s; the final assert evaluates the condition once
		// more, so a timeout fails the test.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until the server's "list" shows the text. */
	private static void awaitList(String text) throws InterruptedException {
		until(() -> PocFixture.server.command("list").contains(text));
	}

	private static int count(String name, Object arg) {
		int n = 0;
		synchronized (events) {
			for (Object[] e : events) {
				// An event counts when its name matches and, unless arg is null, its element 1
				// equals arg.
				n += e[0].equals(name) && (arg == null || arg.equals(e[1])) ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void a_setUpCalls() {
		ServiceManager sdk = ServiceManager.getInstance();
		// Type 0 with both addresses null is accepted, and so is type 2 with an empty first
		// address and a second one given.
		assertEquals(0, sdk.setServerAddress(0, null, null));
		assertEquals(0, sdk.setServerAddress(2, "", "poc.example"));
		// Types 1 to 3 are each rejected with -2 when the first address is empty and the second
		// null.
		for (int type = 1; type <= 3; type++) {
			assertEquals(-2, sdk.setServerAddress(type, "", null));
		}
		assertEquals(-2, sdk.setUserAccount("1001", ""));
		assertEquals(-2, sdk.setUserAccount(null, "1001"));
		assertEquals(-2, sdk.setUserNum(""));
		assertEquals(-2, sdk.setClientType(3));
		assertEquals(0, sdk.setClientType(2));
		assertEquals(2, ConfigParam.CLIENT_TYPE);
		sdk.setDebugLogEnabled(true);
		assertTrue(ConfigParam.LOG_DEBUG);
		assertTrue(sdk.getPocSdkVersion().startsWith("MDS6800_POC_SDK_V"));
		sdk.registerServiceEventListener(PocFixture.listener);
		// Registering null is ignored, and the earlier listener stays in place.
		sdk.registerServiceEventListener(null);
		assertSame(PocFixture.listener, sdk.getServiceEventListener());
		sdk.unRegisterServiceEventListener();
		assertNull(sdk.getServiceEventListener());
	}

	@Test
	public void b_initializeUnInitializeReset() {
		// The heartbeat interval is set before initialize; d_heartbeats relies on heartbeats
		// coming within its waits.
		ConfigParam.HEARTBEAT_SERVER_TIME = 500;
		ServiceManager sdk = ServiceManager.getInstance();
		assertEquals(-2, sdk.initialize(3));
		assertEquals(0, sdk.initialize(2));
		// initialize binds ports 6666 and 6667, unInitialize frees both, and reset binds them
		// again.
		assertTrue(bound(6666) && bound(6667));
		assertEquals(0, sdk.unInitialize());
		assertFalse(bound(6666) || bound(6667));
		assertEquals(0, sdk.reset());
		assertTrue(bound(6666) && bound(6667));
	}

	@Test
	public void c_startRegistersAndAlarmsRenew() throws Exception {
		// With auto schedule on, alarms fire when the main looper is idled past their time.
		ShadowAlarmManager.setAutoSchedule(true);
		// a monitor started before the app has set its context sets up on the start that follows
		new RenewRegister_Android(DoubleCenterEngine.getInstance()).monitorRegister();
		PocFixture.online();
		// The FN query answer carries 0 in element 2, and the group list holds two groups.
		assertEquals(0, (int) (Integer) await("fnQueryListResponse")[2]);
		assertEquals(2, ((List<?>) await("groupListNotify")[1]).size());
		for (String centre : new String[] { CENTRE1, CENTRE2 }) {
			// Each line of the server log reads centre, user, method and request URI, then the
			// Event header.
			String message = centre + " 1001 MESSAGE sip:poc-server@" + centre + " SIP/2.0 Event: ";
			assertTrue(PocFixture.server.awaitReceived(message + "fn-operate FN-Query-Request", 5000));
			assertTrue(PocFixture.server.awaitReceived(message + "GroupCallList GroupCallList_Request", 5000));
			// Both centres register the same contact, at the CENTRE1 address.
			awaitList("registered " + centre + " 1001 <sip:1001@" + CENTRE1);
		}
		// renewal: the alarms set from the 200s (at half the granted 3600 s) register again
		assertEquals(1800000, ConfigParam.REG1_TIMES);
		PocFixture.server.clearReceived();
		// Advancing the main looper by the renewal time fires both alarms, and each sends a new
		// REGISTER.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConfigParam.REG1_TIMES));
		assertTrue(PocFixture.server.awaitReceived(CENTRE1 + " 1001 REGISTER", 5000));
		assertTrue(PocFixture.server.awaitReceived(CENTRE2 + " 1001 REGISTER", 5000));
		AlarmManager alarms = (AlarmManager) Context_Android.context.getSystemService(Context.ALARM_SERVICE);
		// The renewals set one alarm again for each centre, so two are scheduled.
		until(() -> shadowOf(alarms).getScheduledAlarms().size() == 2);
	}

	@Test
	public void d_heartbeats() throws Exception {
		synchronized (events) {
			// Older heartbeat events are removed so that the three awaited below are new.
			events.removeIf(e -> e[0].equals("heartbeatEvent"));
		}
		for (int i = 0; i < 3; i++) {
			await("heartbeatEvent");
		}
		for (int i = 0; i < 4; i++) {
			// Clearing before each wait makes each of the four OPTIONS a fresh one, each within 2
			// s.
			PocFixture.server.clearReceived();
			assertTrue(PocFixture.server.awaitReceived(CENTRE1 + " 1001 OPTIONS sip:poc-server@" + CENTRE1, 2000));
		}
		assertEquals(0, count("linkStatusNotify", null));
		// Stopping the server must raise linkStatusNotify 4; a new server with both accounts is
		// then started for the tests that follow.
		PocFixture.server.stop();
		await("linkStatusNotify", e -> (Integer) e[1] == 4);
		PocFixture.server = new PocServer(CENTRE1 + "," + CENTRE2, "1001:1001", "1002:1002");
	}

	@Test
	public void e_ipChangeRegistersFromTheNewAddress() throws Exception {
		assertEquals(0, ServiceManager.getInstance().startService(3, CENTRE1, "127.0.0.5"));
		awaitList("registered " + CENTRE1 + " 1001 <sip:1001@127.0.0.5:6666");
		awaitList("registered " + CENTRE2 + " 1001 <sip:1001@127.0.0.5:6667");
	}

	@Test
	public void f_stopDeregistersBoth() throws Exception {
		assertEquals(0, ServiceManager.getInstance().stopService(1));
		// Status -1 confirms the stop, after which neither centre keeps the registration.
		await("serviceStatusNotify", e -> (Integer) e[1] == -1);
		assertFalse(PocFixture.server.isRegistered(CENTRE1, "1001") || PocFixture.server.isRegistered(CENTRE2, "1001"));
	}

	@Test
	public void g_wrongPasswordIsForbidden() throws Exception {
		ServiceManager sdk = ServiceManager.getInstance();
		synchronized (events) {
			// Emptying the events makes the count below cover only this start.
			events.clear();
		}
		assertEquals(0, sdk.setUserAccount("1001", "wrong"));
		assertEquals(0, sdk.startService(1, "", CENTRE1));
		for (int i = 0; i < 2; i++) {
			// Two -1 forbidUpline notices are required, and no status 0 notice may appear, so the
			// start with the wrong password never succeeded.
			await("serviceStatusNotify", e -> (Integer) e[1] == -1 && "forbidUpline".equals(e[2]));
		}
		assertEquals(0, count("serviceStatusNotify", 0));
	}
}
