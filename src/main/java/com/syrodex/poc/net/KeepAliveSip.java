package com.syrodex.poc.net;

import com.syrodex.poc.sipua.DoubleCenterEngine;
import com.syrodex.poc.sipua.SipPocEngine;
import com.syrodex.poc.sipua.UserAgentProfile;
import com.syrodex.poc.utils.ServiceNotify;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Log;

/**
 * SIP heartbeat of one engine: while the engine is registered, an OPTIONS goes to
 * poc-server@realm every delta_time ms. The provider hands the responses to the user agent, which
 * calls setLastHeartbeat. Three intervals without a response give linkStatusNotify(4) once, until
 * responses come back.
 */
public class KeepAliveSip {
	private static final String TAG = "KeepAliveSip";
	private final SipProvider sip_provider;
	private final long delta_time;
	/**
	 * Starts at construction, so no timeout can be reported within the first three intervals.
	 */
	private volatile long lastHeartbeat = System.currentTimeMillis();
	private volatile boolean reported = false;
	private volatile boolean running = true;
	private final Thread thread;

	/** Starts the heartbeat thread. */
	public KeepAliveSip(SipProvider sip_provider, long delta_time) {
		this.sip_provider = sip_provider;
		this.delta_time = delta_time;
		// A failed beat is logged and the loop goes on. An interrupt only ends the loop once
		// halt() has cleared running.
		thread = new Thread(TAG) {
			public void run() {
				while (running) {
					try {
						Thread.sleep(KeepAliveSip.this.delta_time);
						beat();
					} catch (InterruptedException e) {
						Log.debug(TAG, "interrupted");
					} catch (Exception e) {
						Log.exception(TAG, e);
					}
				}
			}
		};
		// Daemon, so it never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	public void halt() {
		running = false;
		thread.interrupt();
	}

	/** A response to a heartbeat came at time (ms). */
	public void setLastHeartbeat(long time) {
		lastHeartbeat = time;
		reported = false;
	}

	/** Sends one OPTIONS and reports a link without responses. */
	private void beat() {
		SipPocEngine engine = getEngine();
		long now = System.currentTimeMillis();
		if (!running || engine == null || !engine.isRegistered() || engine.user_profile == null) {
			// While the engine is not registered, the clock is moved up, so the timeout counts
			// from registration.
			lastHeartbeat = now;
			return;
		}
		UserAgentProfile profile = engine.user_profile;
		NameAddress server = new NameAddress("poc-server@" + profile.realm);
		sip_provider.sendMessage(MessageFactory.createRequest(sip_provider, "OPTIONS", server.getUri(), server,
				new NameAddress(profile.from_url), new NameAddress(profile.contact_url), null, null));
		// With delta_time 30000 this fires after 90000 ms without a response. reported keeps it to
		// one notification until setLastHeartbeat clears it.
		if (!reported && now - lastHeartbeat >= 3 * delta_time) {
			reported = true;
			Log.error(TAG, "no heartbeat response from " + profile.realm);
			ServiceNotify.fireLinkStatusNotify(4, "heartbeat timeout");
		}
	}

	/** The engine that owns the provider. */
	private SipPocEngine getEngine() {
		DoubleCenterEngine dce = DoubleCenterEngine.getInstance();
		for (SipPocEngine engine : new SipPocEngine[] { dce.getEngine1(), dce.getEngine2() }) {
			// Identity comparison: the engine owning this very provider.
			if (engine != null && engine.sip_provider == sip_provider) return engine;
		}
		return null;
	}
}
