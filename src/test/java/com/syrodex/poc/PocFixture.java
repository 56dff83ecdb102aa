package com.syrodex.poc;

import static org.junit.Assert.fail;

import com.syrodex.android.lte_r.ServiceEventListener;
import com.syrodex.android.lte_r.ServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

import pocserver.PocServer;

/**
 * Shared by the SDK tests: the stand-in server on both centres and one SDK, set up and started
 * as an app does it. Each test class runs in a JVM of its own (see the pom), so the SDK's fixed
 * ports are free when a class begins.
 */
public final class PocFixture {
	public static final String CENTRE1 = "127.0.0.1";
	public static final String CENTRE2 = "127.0.0.2";
	public static PocServer server;
	public static final List<Object[]> events = new ArrayList<Object[]>();
	/**
	 * Every callback becomes one array: the method name, then the arguments. int methods answer 0,
	 * since a null returned for a primitive type throws NullPointerException. Any other type gets
	 * null.
	 */
	public static final ServiceEventListener listener = (ServiceEventListener) Proxy.newProxyInstance(
			ServiceEventListener.class.getClassLoader(), new Class<?>[] { ServiceEventListener.class },
			(proxy, method, args) -> {
				synchronized (events) {
					// args is null for a method without parameters.
					Object[] event = new Object[(args == null ? 0 : args.length) + 1];
					event[0] = method.getName();
					if (args != null) {
						System.arraycopy(args, 0, event, 1, args.length);
					}
					events.add(event);
					// Wakes every await() so it can rescan the list.
					events.notifyAll();
				}
				return method.getReturnType() == int.class ? 0 : null;
			});

	private PocFixture() {
	}

	/** Starts the server (users 1001, 1002 and 1003) and sets up, initializes and starts the SDK as 1001. */
	public static ServiceManager online() throws Exception {
		return online("1001");
	}

	public static ServiceManager online(String password) throws Exception {
		// One server for the whole JVM, however often online() is called.
		if (server == null) {
			server = new PocServer(CENTRE1 + "," + CENTRE2, "1001:1001", "1002:1002", "1003:1003");
		}
		ServiceManager sdk = ServiceManager.getInstance();
		try {
			sdk.setContext(RuntimeEnvironment.getApplication());
		} catch (RuntimeException | LinkageError e) {
			// plain JUnit: no Android context
		}
		sdk.registerServiceEventListener(listener);
		sdk.setServerAddress(3, CENTRE1, CENTRE2);
		sdk.setUserAccount("1001", password);
		sdk.setUserNum("1001");
		if (sdk.initialize(1) != 0 || sdk.startService(1, "", CENTRE1) != 0) {
			fail("SDK did not start");
		}
		// Only the matching password waits for a serviceStatusNotify with 0. For other passwords
		// the caller checks the outcome.
		if (password.equals("1001")) {
			await("serviceStatusNotify", e -> (Integer) e[1] == 0);
		}
		return sdk;
	}

	/** Waits up to 10 s for an event of that name that the filter accepts, and consumes it. */
	public static Object[] await(String name, Predicate<Object[]> filter) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (events) {
			while (true) {
				for (Object[] e : events) {
					if (e[0].equals(name) && filter.test(e)) {
						// Each event is consumed, so one event satisfies only one await(). The
						// return right after remove keeps the loop from touching the iterator
						// again.
						events.remove(e);
						return e;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("no " + name + " among " + dump());
				}
				// wait() releases the lock so the listener can add events. After any wake-up the
				// list is scanned again with the time that is left.
				events.wait(left);
			}
		}
	}

	public static Object[] await(String name) throws InterruptedException {
		return await(name, e -> true);
	}

	private static String dump() {
		StringBuilder sb = new StringBuilder();
		for (Object[] e : events) {
			sb.append(Arrays.deepToString(e)).append('\n');
		}
		return sb.toString();
	}
}
