/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sdp;

/** The SDP origin line: o=<owner> <session id> <version> IN IP4 <address>. */
public class OriginField {
	final String[] t;

	OriginField(String text) {
		t = text.trim().split("\\s+");
	}

	@Override
	public String toString() {
		return "o=" + String.join(" ", t) + "\r\n";
	}
}
