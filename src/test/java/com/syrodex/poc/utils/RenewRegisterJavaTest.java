package com.syrodex.poc.utils;

import static com.syrodex.poc.PocFixture.CENTRE1;
import static com.syrodex.poc.PocFixture.CENTRE2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrodex.android.lte_r.ServiceManager;
import com.syrodex.poc.PocFixture;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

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
		for (String path : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
			if (!path.contains("android-all")) {
				urls.add(new File(path).toURI().toURL());
			}
		}
		try (URLClassLoader plain = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			plain.loadClass(getClass().getName()).getMethod("onPlainJvm").invoke(null);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public static void onPlainJvm() throws Exception {
		ConfigParam.MIN_RENEW_TIMES = 1;
		SipStack.default_expires = 2;
		ServiceManager sdk = PocFixture.online();
		assertEquals(2, ConfigParam.SYSTEM);
		PocServer server = PocFixture.server;
		while (!server.isRegistered(CENTRE2, "1001")) {
			Thread.sleep(10);
		}
		server.clearReceived();
		assertTrue(server.awaitReceived(CENTRE1 + " 1001 REGISTER", 3000));
		assertTrue(server.awaitReceived(CENTRE2 + " 1001 REGISTER", 3000));
		assertEquals(1000, ConfigParam.REG2_TIMES);
		assertEquals(0, sdk.stopService(1));
		PocFixture.await("serviceStatusNotify", e -> (Integer) e[1] == -1);
		server.clearReceived();
		assertFalse(server.awaitReceived("REGISTER", 2200));
	}
}
