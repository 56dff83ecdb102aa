/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sdp;

/** The SDP connection line: c=IN <address type> <address>. */
public class ConnectionField {
	private final String type;
	private final String address;

	public ConnectionField(String address_type, String address) {
		this.type = address_type;
		this.address = address;
	}

	/** Parses the text after "c=". */
	static ConnectionField parse(String text) {
		String[] t = text.trim().split("\\s+");
		return new ConnectionField(t.length > 1 ? t[1] : "IP4", t.length > 2 ? t[2] : "");
	}

	@Override
	public String toString() {
		return "c=IN " + type + " " + address + "\r\n";
	}
}
