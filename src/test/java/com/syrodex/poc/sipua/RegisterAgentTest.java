/*
 * Tests RegisterAgent against a local PocServer, and the master choice of DoubleCenterEngine. The
 * test class is itself the RegisterAgentListener: each callback adds a line "index outcome state
 * result" to a blocking queue, with the agent found by its position in agents, and the test polls
 * that queue. Three agents share one SipProvider, and each checks a state of 0 before register and
 * 2 right after it. The callbacks report state 3 on success and 1 on failure or after
 * deregistration.
 */
package com.syrodex.poc.sipua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syrodex.poc.data.Profile;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;

import pocserver.PocServer;

/** The rules registration rests on: RegisterAgent's states and failure codes, the choice of the master engine. */
public class RegisterAgentTest implements RegisterAgentListener {
	/**
	 * A blocking queue lets the test wait up to a timeout for each callback line.
	 */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
	private RegisterAgent[] agents;

	public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
		heard.add(Arrays.asList(agents).indexOf(ra) + " success " + ra.currentState + " " + result);
	}

	public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, String result) {
		// The failure line also carries the target's display name, which the expected strings give
		// as 1001.
		heard.add(Arrays.asList(agents).indexOf(ra) + " failure " + ra.currentState + " " + result + " " + target.getDisplayName());
	}

	public void onMWIUpdate(RegisterAgent ra, boolean voicemail, int number, String vmacc) {
	}

	@Test
	public void registerAgentStatesAndFailureCodes() throws Exception {
		// A one-second transaction timeout makes the case with no server fail with 408 well inside
		// the 5 s poll.
		SipStack.transaction_timeout = 1000;
		PocServer server = new PocServer("127.0.0.1", "1001:1001");
		SipProvider provider = new SipProvider("127.0.0.1", 6666);
		// realm, user, password: what the listener hears (no server on 127.0.0.3: timeout)
		String[][] cases = { { "127.0.0.1", "1001", "1001", "success 3 200" }, { "127.0.0.1", "1001", "bad", "failure 1 403 1001" },
				{ "127.0.0.3", "1001", "1001", "failure 1 408 1001" } };
		agents = new RegisterAgent[cases.length];
		for (int i = 0; i < cases.length; i++) {
			UserAgentProfile profile = new UserAgentProfile(null);
			profile.realm = cases[i][0];
			profile.username = cases[i][1];
			profile.passwd = cases[i][2];
			// The contact uses the same port, 6666, as the shared provider.
			profile.contact_url = cases[i][1] + "@127.0.0.1:6666";
			agents[i] = new RegisterAgent(provider, this, profile);
			assertEquals(0, agents[i].currentState);
			assertTrue(agents[i].register(null));
			assertEquals(2, agents[i].currentState);
		}
		for (int i = 0; i < cases.length; i++) {
			// The outcomes may arrive in any order, so the leading index chooses the expected case
			// and substring(2) drops "i ". For example, "2 failure 1 408 1001" is checked against
			// case 2.
			String outcome = heard.poll(5, TimeUnit.SECONDS);
			assertEquals(cases[outcome.charAt(0) - '0'][3], outcome.substring(2));
		}
		assertTrue(agents[0].isRegistered() && server.isRegistered("127.0.0.1", "1001"));
		assertTrue(agents[0].deregister());
		// Deregistration is reported through the success callback, with state 1 and 200.
		assertEquals("0 success 1 200", heard.poll(5, TimeUnit.SECONDS));
		assertFalse(server.isRegistered("127.0.0.1", "1001"));
		agents[0].halt();
		// Once halted, the agent refuses to register and returns false.
		assertFalse(agents[0].register(null));
		server.stop();
	}

	@Test
	public void masterChoice() {
		DoubleCenterEngine dce = DoubleCenterEngine.getInstance();
		SipPocEngine e1 = dce.getEngine1();
		SipPocEngine e2 = dce.getEngine2();
		for (SipPocEngine e : new SipPocEngine[] { e1, e2 }) {
			// Both engines get fresh profiles before their roles are queried.
			e.user_profile = new UserAgentProfile(null);
			e.serviceProfile = new Profile();
		}
		// before a master is chosen, both roles fall to engine 1
		assertSame(e1, dce.getActiveEngine());
		assertSame(e1, dce.getStandbyEngine());
		// The first address equals the second centre address, so engine 2 becomes active and
		// engine 1 standby.
		dce.setMasterEngine("10.0.0.2", "10.0.0.1", "10.0.0.2");
		assertSame(e2, dce.getActiveEngine());
		assertSame(e1, dce.getStandbyEngine());
		// An address matching neither centre leaves engine 2 active.
		dce.setMasterEngine("10.0.0.9", "10.0.0.1", "10.0.0.2");
		assertSame(e2, dce.getActiveEngine());
		// When all three addresses are equal, engine 1 is taken as active.
		dce.setMasterEngine("10.0.0.1", "10.0.0.1", "10.0.0.1");
		assertSame(e1, dce.getActiveEngine());
		assertSame(e2, dce.getStandbyEngine());
	}
}
