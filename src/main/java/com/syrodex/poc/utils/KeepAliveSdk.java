package com.syrodex.poc.utils;

import org.zoolu.tools.Log;

/**
 * Tells the app that the SDK is alive: ServiceNotify.fireHeartbeatEvent() at once and then every
 * ConfigParam.HEARTBEAT_SERVER_TIME ms, until halt().
 */
public class KeepAliveSdk extends Thread {
	private volatile boolean running = true;

	public KeepAliveSdk() {
		setName("KeepAliveSdk");
		// Daemon, so it never keeps the JVM alive.
		setDaemon(true);
	}

	@Override
	public void run() {
		while (running) {
			// Fired before the first sleep, so the app hears at once.
			ServiceNotify.fireHeartbeatEvent();
			try {
				// Read each round, so a changed interval applies from the next sleep.
				Thread.sleep(ConfigParam.HEARTBEAT_SERVER_TIME);
			} catch (InterruptedException e) {
				Log.debug("KeepAliveSdk", "interrupted");
			}
		}
	}

	public void halt() {
		running = false;
		// The interrupt cuts the sleep short, so the loop ends without waiting out the interval.
		interrupt();
	}
}
