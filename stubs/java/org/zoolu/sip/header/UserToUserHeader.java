/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.header;

/** A User-to-User header; the SDK puts the caller's function number in it. */
public class UserToUserHeader extends Header {
	public UserToUserHeader(String value) {
		super("User-to-User", value);
	}

	/** The value without parameters. */
	public String getCode() {
		return getMainValue();
	}
}
