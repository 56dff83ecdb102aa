/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.address;

/** A SIP address: an optional display name and a URI, for example "1001" <sip:1001@realm>. */
public class NameAddress {
	private String name;
	private String uri;

	/**
	 * Parses "name" <uri>, name <uri>, <uri> or a bare uri; a bare uri keeps everything after it
	 * (its parameters) and gets "sip:" when it has no scheme.
	 */
	public NameAddress(String url) {
		url = url.trim();
		int lt = url.indexOf('<');
		if (lt >= 0) {
			String n = url.substring(0, lt).trim();
			if (n.startsWith("\"")) n = n.substring(1, n.lastIndexOf('"') > 0 ? n.lastIndexOf('"') : n.length());
			name = n.length() > 0 ? n : null;
			int gt = url.indexOf('>', lt);
			url = url.substring(lt + 1, gt > 0 ? gt : url.length());
		}
		uri = url.startsWith("sip:") || url.startsWith("sips:") || url.startsWith("tel:") ? url : "sip:" + url;
	}

	public String getDisplayName() {
		return name;
	}

	/** The URI, for example sip:1001@realm:5060;transport=udp. */
	public String getUri() {
		return uri;
	}

	/** The user part of the URI: "1001" for sip:1001@realm. */
	public String getNumber() {
		String s = uri.substring(uri.indexOf(':') + 1);
		int at = s.indexOf('@');
		if (at >= 0) return s.substring(0, at);
		int end = s.indexOf(';');
		return end >= 0 ? s.substring(0, end) : s;
	}

	@Override
	public String toString() {
		return (name != null ? "\"" + name + "\" " : "") + "<" + uri + ">";
	}
}
