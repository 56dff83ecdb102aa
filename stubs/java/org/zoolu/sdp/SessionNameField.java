/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sdp;

/** The SDP session name line: s=<name>. */
public class SessionNameField {
	private final String name;

	SessionNameField(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "s=" + name + "\r\n";
	}
}
