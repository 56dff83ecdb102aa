package com.syrodex.poc.sipua;

import static com.syrodex.poc.PocFixture.await;
import static com.syrodex.poc.PocFixture.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrodex.android.lte_r.ServiceManager;
import com.syrodex.poc.PocFixture;
import com.syrodex.poc.codecs.Codecs;

import java.io.File;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sip.call.ExtendedCall;

/** Person calls through ServiceManager against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CallTest {
	static ServiceManager sdk;
	/**
	 * Each id that makeCall reports, in order; call returns the latest one.
	 */
	static final List<String> ids = new ArrayList<String>();

	@Before
	public void online() throws Exception {
		if (sdk == null) {
			sdk = PocFixture.online();
		}
	}

	/** Ends what a failed test left, so that the next one starts without calls. */
	@After
	public void hangUp() {
		// getCurrentCallList gives null when there are no calls, hence the empty list in that
		// case.
		for (String[] c : sdk.getCurrentCallList() == null ? new ArrayList<String[]>() : sdk.getCurrentCallList()) {
			sdk.endCall(c[0], "");
		}
	}

	static String call(String number, int result) {
		assertEquals(result, sdk.makeCall(1, "", number, 4, ids::add));
		return ids.get(ids.size() - 1);
	}

	/** The next callStatusNotify of the call: its status, and its reason for a 0. */
	static Object status(String id) throws InterruptedException {
		Object[] e = await("callStatusNotify", x -> id.equals(x[1]));
		// For status 0 a non-empty reason in element 6 is returned instead, so a failed call
		// compares against its reason string and a plain end against 0.
		return (Integer) e[3] == 0 && !"".equals(e[6]) ? e[6] : e[3];
	}

	static String connect() throws Exception {
		// Statuses 1, 2 and 3 must come in this order; 3 is the connected state the other tests
		// start from.
		String id = call("1002", 0);
		assertEquals(1, status(id));
		assertEquals(2, status(id));
		assertEquals(3, status(id));
		return id;
	}

	/** Whether the server echoes 5 more packets of the call within 5 s. */
	static boolean flowing() throws InterruptedException {
		// Sets the target 5 past the current echo total and polls every 50 ms, at most 100 times.
		int n = server.rtpEchoed() + 5;
		for (int i = 0; i < 100 && server.rtpEchoed() < n; i++) {
			Thread.sleep(50);
		}
		return server.rtpEchoed() >= n;
	}

	/** Whether the server echoes nothing for 400 ms (after 300 ms for the packets on their way). */
	static boolean quiet() throws InterruptedException {
		Thread.sleep(300);
		int n = server.rtpEchoed();
		Thread.sleep(400);
		return server.rtpEchoed() == n;
	}

	/** The server calls 1001; the incomingCallNotify of that call. */
	static Object[] incoming(String args) throws Exception {
		assertTrue(server.command("call 1001 " + args).startsWith("ok"));
		return await("incomingCallNotify");
	}

	@Test
	public void a_callWithAudioDumpedAndEnded() throws Exception {
		File dir = Files.createTempDirectory("dump").toFile();
		assertEquals(0, sdk.diagnosis(true));
		assertEquals(0, sdk.dumpAudioData(dir + "/", true, true));
		String id = connect();
		assertTrue(flowing() && flowing());
		// A second call to 1002 while the first is up fails at once: makeCall returns -1 with the
		// id tmp_id, whose reason is callFailed_preemptFailed.
		assertEquals("tmp_id", call("1002", -1));
		assertEquals("callFailed_preemptFailed", status("tmp_id"));
		assertEquals(0, sdk.endCall(id, ""));
		assertEquals(0, status(id));
		assertTrue(server.awaitReceived("BYE sip:1002@", 5000));
		sdk.dumpAudioData(dir + "/", false, false);
		sdk.diagnosis(false);
		// The data size at byte 40 of each WAV header reads 0 until the recorder fills it in, so
		// it is polled for up to 5 s.
		for (String end : new String[] {"-record.wav", "-track.wav"}) {
			File[] f = dir.listFiles((d, n) -> n.endsWith(end));
			assertEquals(1, f.length);
			int data = 0;
			for (int i = 0; i < 50 && data == 0; i++) {
				Thread.sleep(100);
				data = ByteBuffer.wrap(Files.readAllBytes(f[0].toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(40);
			}
			assertTrue(end, data > 0);
		}
		synchronized (PocFixture.events) {
			// Every event of this call was consumed through status, so any event left over would
			// be a second end notice.
			assertTrue("one end of call", PocFixture.events.stream().noneMatch(e -> e.length > 1 && id.equals(e[1])));
		}
	}

	@Test
	public void b_cancelledAndUnknownNumber() throws Exception {
		// A 10 s ring keeps the call at status 2 long enough to cancel it; 500 ms is restored
		// afterwards.
		server.ringMs = 10000;
		String id = call("1002", 0);
		assertEquals(1, status(id));
		assertEquals(2, status(id));
		assertEquals(0, sdk.cancelCall(id, ""));
		assertEquals(0, status(id));
		assertTrue(server.awaitReceived("CANCEL sip:1002@", 5000));
		server.ringMs = 500;
		id = call("1999", 0);
		assertEquals(1, status(id));
		assertEquals("callFailed_noAccount", status(id));
		// cancelled while its 200 waits for the call's lock: BYE, and no status 3 or audio
		String late = call("1002", 0);
		ExtendedCall c = DoubleCenterEngine.getInstance().getActiveEngine().getAllCall().get(late);
		server.clearReceived();
		synchronized (c) {
			Thread.sleep(server.ringMs + 300);
			assertEquals(0, sdk.cancelCall(late, ""));
		}
		assertEquals(1, status(late));
		assertEquals(0, status(late));
		assertTrue(server.awaitReceived("BYE sip:1002@", 5000) && quiet());
		synchronized (PocFixture.events) {
			assertTrue(PocFixture.events.stream().noneMatch(e -> e.length > 1 && late.equals(e[1])));
		}
	}

	@Test
	public void c_incomingAnsweredAndEndedByServer() throws Exception {
		// For the command arguments 2 F7 1003, elements 2 to 7 of the event must be 1, 1003, F7,
		// 1001, 2 and 2.
		Object[] e = incoming("2 F7 1003");
		String id = (String) e[1];
		assertArrayEquals(new Object[] {1, "1003", "F7", "1001", 2, 2}, Arrays.copyOfRange(e, 2, 8));
		assertEquals(0, sdk.answerCall(id, "10"));
		assertEquals(3, status(id));
		assertTrue(flowing());
		assertTrue(server.command("bye " + id).startsWith("ok"));
		assertEquals(0, status(id));
	}

	@Test
	public void d_incomingRejectedAndCancelledByServer() throws Exception {
		String id = (String) incoming("")[1];
		// The reason hangupCall_seized must go out as 603 Decline with Q.850 cause 8.
		assertEquals(0, sdk.rejectCall(id, "hangupCall_seized"));
		assertEquals(0, status(id));
		assertTrue(server.awaitReceived("603 Decline INVITE Reason: Q.850;cause=8", 5000));
		id = (String) incoming("")[1];
		assertTrue(server.command("cancel " + id).startsWith("ok"));
		assertEquals(0, status(id));
	}

	@Test
	public void e_holdAndRecovery() throws Exception {
		// Status 6 follows a local hold, 3 a recovery, 7 a hold by the far end, and 6 again once
		// the local side holds too.
		String id = connect();
		assertEquals(0, sdk.holdCall(id));
		assertEquals(0, await("holdCallResponse", x -> id.equals(x[1]))[2]);
		assertEquals(6, status(id));
		assertEquals(0, sdk.recoveryCall(id));
		assertEquals(0, await("recoveryCallResponse", x -> id.equals(x[1]))[2]);
		assertEquals(3, status(id));
		assertTrue(server.command("hold " + id).startsWith("ok"));
		assertEquals(7, status(id));
		assertEquals(0, sdk.holdCall(id));
		assertEquals(0, await("holdCallResponse", x -> id.equals(x[1]))[2]);
		assertEquals(6, status(id));
		assertEquals(0, sdk.endCall(id, ""));
		assertEquals(0, status(id));
	}

	@Test
	public void f_muteAndCallList() throws Exception {
		assertNull(sdk.getCurrentCallList());
		String id = connect();
		// The one row of the outgoing call to 1002, compared field by field.
		assertArrayEquals(new String[] {id, "1", "1001", "", "1002", "4", "1", null}, sdk.getCurrentCallList().get(0));
		assertTrue(flowing());
		// setMute silences one call and setMuted all of them; either way the echo stops, and it
		// returns once cleared.
		assertEquals(0, sdk.setMute(id, true));
		assertTrue(quiet());
		sdk.setMute(id, false);
		assertTrue(flowing());
		assertEquals(0, sdk.setMuted(true));
		assertTrue(quiet());
		assertEquals(0, sdk.setMuted(false));
		assertTrue(flowing());
		assertEquals(0, sdk.endCall(id, ""));
		assertEquals(0, status(id));
		assertNull(sdk.getCurrentCallList());
	}

	/** The id of the call that the SDK started by itself, from its status 1. */
	static String newCall(String old) throws InterruptedException {
		// Skips the old call's events and takes the first status 1 of another id.
		return (String) await("callStatusNotify", x -> !old.equals(x[1]) && (Integer) x[3] == 1)[1];
	}

	@Test
	public void g_referCallsNewTargetThatReplacesTheOld() throws Exception {
		String id = connect();
		server.clearReceived();
		// Referring to 1999 starts a new call that fails with noAccount, while the old call stays
		// and a NOTIFY goes to the server; referring to 1003 then connects the new call and ends
		// the old one.
		assertTrue(server.command("refer " + id + " 1999").startsWith("ok"));
		assertEquals("callFailed_noAccount", status(newCall(id)));
		assertTrue(server.awaitReceived("NOTIFY sip:", 5000));
		assertEquals(id, sdk.getCurrentCallList().get(0)[0]);
		assertTrue(server.command("refer " + id + " 1003").startsWith("ok"));
		String next = newCall(id);
		assertEquals(2, status(next));
		assertArrayEquals(new Object[] {1, 3}, Arrays.copyOfRange(await("callStatusNotify", x -> next.equals(x[1])), 2, 4));
		assertEquals(0, status(id));
		assertTrue(flowing());
		assertEquals(1, sdk.getCurrentCallList().size());
		assertEquals(0, sdk.endCall(sdk.getCurrentCallList().get(0)[0], ""));
		assertEquals(0, status(next));
		assertTrue(server.awaitReceived("BYE sip:1003@", 5000));
		assertNull(sdk.getCurrentCallList());
	}

	@Test
	public void h_failureReasons() throws Exception {
		UserAgent ua = DoubleCenterEngine.getInstance().getActiveEngine().userAgent;
		// changeCallStatus is private and is called by reflection on a bare call with id rule,
		// each case giving the SIP code, the cause and the expected reason; for example 486 with
		// cause 0 yields callFailed_busy, 486 with cause 8 yields callFailed_preempted, and 404
		// with 99 yields an empty reason.
		Method change = UserAgent.class.getDeclaredMethod("changeCallStatus", ExtendedCall.class, int.class, int.class, int.class);
		change.setAccessible(true);
		ExtendedCall call = new ExtendedCall(null, null, null, ua);
		call.setCallId("rule");
		Object[][] cases = {{404, 0, "callFailed_noAccount"}, {486, 0, "callFailed_busy"}, {408, 0, "callFailed_timeout"},
				{406, 0, "callFailed_refuse"}, {480, 0, "callFailed_offLine"}, {403, 0, "callFailed_forbid"},
				{603, 0, "callFailed_unReachable"}, {487, 0, ""}, {302, 0, ""}, {486, 8, "callFailed_preempted"},
				{486, 46, "callFailed_preemptFailed"}, {0, 21, "callFailed_activeGroupFailed"}, {0, 440, "callFailed_cellidNotExist"},
				{0, 441, "callFailed_fnNotExist"}, {0, 442, "callFailed_fnForbid"}, {0, 443, "callFailed_groupNotExist"}, {404, 99, ""}};
		for (Object[] c : cases) {
			change.invoke(ua, call, 0, c[0], c[1]);
			assertEquals(c[0] + " " + c[1], c[2], await("callStatusNotify", x -> "rule".equals(x[1]))[6]);
		}
	}

	@Test
	public void i_incomingCallLimit() throws Exception {
		Hashtable<String, ExtendedCall> calls = DoubleCenterEngine.getInstance().getActiveEngine().getAllCall();
		// Ten placeholder calls fill the table, so the next incoming call is the eleventh; it is
		// still offered, a further one with 4 gets 486 Busy Here, and the one with 1 is still
		// offered.
		for (int i = 0; i < 10; i++) {
			calls.put("dummy" + i, new ExtendedCall(null, null, null, null));
		}
		try {
			String eleventh = (String) incoming("4 - 2001")[1];
			server.clearReceived();
			assertTrue(server.command("call 1001 4 - 2002").startsWith("ok"));
			assertTrue(server.awaitReceived("486 Busy Here INVITE", 5000));
			String emergency = (String) incoming("1 - 2003")[1];
			assertEquals(0, sdk.rejectCall(eleventh, ""));
			assertEquals(0, sdk.rejectCall(emergency, ""));
		} finally {
			// Removes the placeholders even when an assert fails, so later tests see only real
			// calls.
			calls.keySet().removeIf(k -> k.startsWith("dummy"));
		}
	}

	/** Codecs.getCodec, which picks the codec of a call from the offer: the offer's order, by number or rtpmap name; none refuses the call. */
	@Test
	public void j_codecOfAnOffer() throws Exception {
		String v = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP ";
		// The offer's order decides: 0 is passed over for 18, and dynamic 96 mapped to opus keeps
		// 96 as the number with codec 121; 8 with AMR, or a video line, gives null.
		assertEquals(18, Codecs.getCodec(new SessionDescriptor(v + "0 18 121\r\n")).number);
		Codecs.Map c = Codecs.getCodec(new SessionDescriptor(v + "0 96\r\na=rtpmap:96 opus/8000\r\n"));
		assertEquals(96, c.number);
		assertEquals(121, c.codec.number());
		assertNull(Codecs.getCodec(new SessionDescriptor(v + "8 97\r\na=rtpmap:97 AMR/8000\r\n")));
		assertNull(Codecs.getCodec(new SessionDescriptor("v=0\r\nm=video 4000 RTP/AVP 121\r\n")));
		// an INVITE of 1002 with none of them is refused, and leaves no call behind
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(PocFixture.CENTRE1))) {
			// A raw INVITE offering only payload 8 goes from centre 1's address to the SDK's port
			// 6666; provisional 1xx replies are skipped, and the final reply must be 603.
			String sdp = v + "8\r\n", from = "<sip:1002@127.0.0.1:" + s.getLocalPort() + ">";
			byte[] invite = ("INVITE sip:1001@127.0.0.1:6666 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort()
					+ ";branch=z9hG4bKpcma\r\nFrom: " + from + ";tag=pcma\r\nTo: <sip:1001@127.0.0.1>\r\nCall-ID: pcma\r\n"
					+ "CSeq: 1 INVITE\r\nContact: " + from + "\r\nContent-Type: application/sdp\r\nContent-Length: "
					+ sdp.length() + "\r\n\r\n" + sdp).getBytes();
			s.send(new DatagramPacket(invite, invite.length, InetAddress.getByName(PocFixture.CENTRE1), 6666));
			s.setSoTimeout(5000);
			String response;
			do {
				DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
				s.receive(p);
				response = new String(p.getData(), 0, p.getLength());
			} while (response.startsWith("SIP/2.0 1"));
			assertTrue(response, response.startsWith("SIP/2.0 603"));
		}
		// An ordinary incoming call from 1002 must still arrive afterwards.
		assertEquals(0, sdk.rejectCall((String) incoming("4 - 1002")[1], ""));
	}

	@Test
	public void k_callWaitingOffRefusesASecondCall() throws Exception {
		// With waiting off, a second incoming call during a connected one gets 486 Busy Here; with
		// it on, the call rings with 180 and can be rejected.
		assertEquals(0, sdk.callWaitingSet(0));
		assertArrayEquals(new Object[] {0, 0, ""}, Arrays.copyOfRange(await("callWaitingSetResponse"), 1, 4));
		sdk.callWaitingSetQuery();
		assertArrayEquals(new Object[] {0, 0, ""}, Arrays.copyOfRange(await("callWaitingSetQueryResponse"), 1, 4));
		String id = connect();
		server.clearReceived();
		assertTrue(server.command("call 1001").startsWith("ok"));
		assertTrue(server.awaitReceived("486 Busy Here INVITE", 5000));
		sdk.callWaitingSet(1);
		sdk.callWaitingSetQuery();
		assertEquals(1, await("callWaitingSetQueryResponse")[1]);
		String waiting = (String) incoming("")[1];
		assertTrue(server.awaitReceived("180 Ringing INVITE", 5000));
		assertEquals(0, sdk.rejectCall(waiting, ""));
		assertEquals(0, sdk.endCall(id, ""));
		assertEquals(0, status(id));
	}

	/** Last: a held call and a second one, each with audio of its own; unInitialize ends both. */
	@Test
	public void l_twoCallsEndedByUnInitialize() throws Exception {
		String first = connect();
		assertEquals(0, sdk.holdCall(first));
		assertEquals(6, status(first));
		String second = call("1003", 0);
		assertEquals(1, status(second));
		assertEquals(2, status(second));
		assertEquals(3, status(second));
		assertTrue(flowing());
		server.clearReceived();
		// unInitialize must end both the held and the active call, each with status 0 and a BYE to
		// its peer, after which the server lists no call.
		assertEquals(0, sdk.unInitialize());
		assertEquals(0, status(first));
		assertEquals(0, status(second));
		assertTrue(server.awaitReceived("BYE sip:1002@", 5000) && server.awaitReceived("BYE sip:1003@", 5000));
		assertTrue(server.command("list"), !server.command("list").contains("call "));
	}
}
