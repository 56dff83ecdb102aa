/*
 * Tests the diagnosis switch, the log file and the system log capture of the ServiceManager
 * singleton under Robolectric, each test writing into a temporary folder of its own. The first
 * test moves the HTTP port to a free one and turns diagnosis on. It checks that the SDK asked
 * Android to start HttpServerService, then builds that service itself from the same intent,
 * because Robolectric only records start requests. It then fetches pages over a raw socket. The
 * other two tests point the log path at a fresh folder and read back poc.log or system.log.
 */
package com.syrodex.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.syrodex.android.lte_r.ServiceManager;
import com.syrodex.poc.httpserver.HttpServerService;
import com.syrodex.poc.utils.ConfigParam;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.zoolu.tools.Log;

/** The diagnosis HTTP service, the log file and the system log capture. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisTest {
	/**
	 * Gives each test a new folder, which JUnit deletes after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sends a bare HTTP/1.0 GET to the configured port on loopback; readAllBytes returns only when
	 * the server closes the connection, so the string is the whole reply, status line and headers
	 * included.
	 */
	private static String get(String path) throws IOException {
		try (Socket s = new Socket("127.0.0.1", ConfigParam.HTTP_SERVER_PORT)) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
			return new String(s.getInputStream().readAllBytes(), "UTF-8");
		}
	}

	private static String read(File dir, String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	@Test
	public void diagnosisServesTheLogFolder() throws Exception {
		// Binding port 0 lets the system choose a free port; the socket is closed again so the
		// HTTP server can bind that number.
		try (ServerSocket free = new ServerSocket(0)) {
			ConfigParam.HTTP_SERVER_PORT = free.getLocalPort();
		}
		Application app = RuntimeEnvironment.getApplication();
		ServiceManager sdk = ServiceManager.getInstance();
		sdk.setContext(app);
		// The wav file sits under the log folder, so the index page is expected to link it by its
		// path relative to that folder.
		File dir = tmp.newFolder("diag");
		new File(dir, "recordings").mkdirs();
		Files.write(new File(dir, "recordings/a.wav").toPath(), "RIFF-data".getBytes());
		sdk.setLogPath(dir.getPath(), 1024);

		// 0 means diagnosis was turned on; a second call while it is still on returns -1, as
		// checked below.
		assertEquals(0, sdk.diagnosis(true));
		// Robolectric records the start request without running the service, so the service is
		// created and started here from that very intent to make its server listen.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(HttpServerService.class.getName(), intent.getComponent().getClassName());
		ServiceController<HttpServerService> service = Robolectric.buildService(HttpServerService.class, intent)
				.create().startCommand(0, 1);
		assertTrue(get("/").contains("href=\"/recordings/a.wav\""));
		// The body follows the blank line that ends the headers, so the file's bytes end the
		// response.
		assertTrue(get("/recordings/a.wav").endsWith("\r\n\r\nRIFF-data"));
		assertEquals(-1, sdk.diagnosis(true));

		// Turning diagnosis off asks Android to stop the service; destroy runs that stop, and
		// binding the port afterwards fails if the server still holds it.
		assertEquals(0, sdk.diagnosis(false));
		assertEquals(HttpServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		new ServerSocket(ConfigParam.HTTP_SERVER_PORT).close();
	}

	@Test
	public void setLogPathWritesTheLogWithinItsSize() throws Exception {
		File dir = tmp.newFolder();
		// With size 1, thirty lines of over 100 characters each (about 3.6 k in all) must leave at
		// most 1224 characters in poc.log, with the newest line kept and the first dropped.
		assertEquals(0, ServiceManager.getInstance().setLogPath(dir.getPath(), 1));
		for (int i = 0; i < 30; i++) {
			Log.info("DiagnosisTest", "line " + i + " " + "x".repeat(100));
		}
		String log = read(dir, "poc.log");
		assertTrue(log.length() <= 1024 + 200);
		assertTrue(log.contains("line 29 ") && !log.contains("line 0 "));
	}

	@Test
	public void logSystemCopiesOutputWhileOn() throws Exception {
		File dir = tmp.newFolder();
		ServiceManager sdk = ServiceManager.getInstance();
		sdk.setLogPath(dir.getPath(), 1024);
		// While system logging is on, what goes to System.out and System.err is also copied to
		// system.log; after it is turned off, the line printed must not appear there.
		assertEquals(0, sdk.logSystem(true));
		System.out.println("out while on");
		System.err.println("err while on");
		assertEquals(0, sdk.logSystem(false));
		System.out.println("out while off");
		String log = read(dir, "system.log");
		assertTrue(log.contains("out while on") && log.contains("err while on"));
		assertFalse(log.contains("out while off"));
	}
}
