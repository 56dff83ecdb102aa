/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.provider;

/** Settings of the stack. */
public class SipStack {
	public static String[] default_transport_protocols = { "udp" };
	/** Sent in the User-Agent header when set. */
	public static String ua_info = null;
	/** Seconds. */
	public static int default_expires = 3600;
	/** Milliseconds without a final response after which a transaction times out; tests may shorten it. */
	public static int transaction_timeout = 32000;

	/** Nothing to load: every setting keeps its value. */
	public static void init(String file) {
	}
}
