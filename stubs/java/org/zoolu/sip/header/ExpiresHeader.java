/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.header;

/** An Expires header. */
public class ExpiresHeader extends Header {
	public ExpiresHeader(int seconds) {
		super("Expires", String.valueOf(seconds));
	}
}
