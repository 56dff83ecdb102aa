/*
 * Checks renewal on the plain Java path, where the SDK runs as SYSTEM 2. The test method rebuilds
 * the class path without the android-all jars, loads this class again in that loader with the
 * platform loader as parent, and runs onPlainJvm there. The SDK classes are therefore loaded
 * fresh, with their own static state and no android classes. onPlainJvm registers with a 2 s
 * expiry, sees each centre register again, then stops and checks that the REGISTERs cease.
 */
package com.syrodex.poc.utils;

import static com.syrodex.poc.PocFixture.CENTRE1;
import static com.syrodex.poc.PocFixture.CENTRE2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrodex.android.lte_r.ServiceManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.zoolu.sip.provider.SipStack;

import pocserver.PocServer;

/**
 * SYSTEM 2: RenewRegister_Java's thread registers each centre again once its renewal time has
 * passed, until stopService. It runs without the android classes of the test class path, as on a
 * plain JVM, where ServiceManager.loadSystem chooses SYSTEM 2.
 */
public class RenewRegisterJavaTest {
	@Test
	public void registersAgainUntilStopped() throws Throwable {
		List<URL> urls = new ArrayList<URL>();
		// The surefire class path is preferred, and java.class.path is the fallback when it is
		// absent.
		for (String path : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
			if (!path.contains("android-all")) {
				urls.add(new File(path).toURI().toURL());
			}
		}
		// The platform loader as parent keeps the classes already loaded for the test runner out
		// of reach, so onPlainJvm sees only its own copies.
		try (URLClassLoader plain = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			plain.loadClass(getClass().getName()).getMethod("onPlainJvm").invoke(null);
		} catch (InvocationTargetException e) {
			// Unwrapping the reflective wrapper makes an assertion failure inside onPlainJvm fail
			// the test as itself.
			throw e.getCause();
		}
	}

	private static void until(BooleanSupplier condition) throws InterruptedException {
		// At most 500 tries of 10 ms, about 5 s, then a final check.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Set up and started as an app does (PocFixture needs the android classes). */
	public static void onPlainJvm() throws Exception {
		ConfigParam.MIN_RENEW_TIMES = 1;
		// An expiry of 2 s with a minimum renewal of 1 gives the renewal time checked below: 1000
		// ms, half the expiry.
		SipStack.default_expires = 2;
		PocServer server = new PocServer(CENTRE1 + "," + CENTRE2, "1001:1001");
		ServiceManager sdk = ServiceManager.getInstance();
		sdk.setServerAddress(3, CENTRE1, CENTRE2);
		sdk.setUserAccount("1001", "1001");
		sdk.setUserNum("1001");
		assertEquals(0, sdk.initialize(1));
		assertEquals(0, sdk.startService(1, "", CENTRE1));
		assertEquals(2, ConfigParam.SYSTEM);
		until(() -> server.isRegistered(CENTRE1, "1001") && server.isRegistered(CENTRE2, "1001"));
		server.clearReceived();
		// With the log cleared, these REGISTERs can only be renewals.
		assertTrue(server.awaitReceived(CENTRE1 + " 1001 REGISTER", 3000));
		assertTrue(server.awaitReceived(CENTRE2 + " 1001 REGISTER", 3000));
		assertEquals(1000, ConfigParam.REG2_TIMES);
		assertEquals(0, sdk.stopService(1));
		until(() -> !server.isRegistered(CENTRE1, "1001") && !server.isRegistered(CENTRE2, "1001"));
		server.clearReceived();
		// 2200 ms is longer than the 2 s expiry, so a renewal still running after stopService
		// would show up here.
		assertFalse(server.awaitReceived("REGISTER", 2200));
	}
}
