/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.header;

import org.zoolu.sip.address.NameAddress;

/** A SIP header line: name and value. */
public class Header {
	protected final String name;
	protected final String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value.trim();
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/** The value without its header parameters (those after the ">" or, without one, after the first ";"). */
	protected String getMainValue() {
		int gt = value.lastIndexOf('>');
		int semi = value.indexOf(';', gt < 0 ? 0 : gt);
		return (semi < 0 ? value : value.substring(0, semi)).trim();
	}

	/** A header parameter, for example tag, branch, expires or rport; null when absent, "" when it has no value. */
	public String getParameter(String pname) {
		int gt = value.lastIndexOf('>');
		for (String p : value.substring(gt < 0 ? 0 : gt + 1).split(";")) {
			String[] nv = p.split("=", 2);
			if (nv[0].trim().equalsIgnoreCase(pname)) return nv.length > 1 ? nv[1].trim() : "";
		}
		return null;
	}

	/** The address of a From, To or Contact header. */
	public NameAddress getNameAddress() {
		return new NameAddress(getMainValue());
	}

	@Override
	public String toString() {
		return name + ": " + value + "\r\n";
	}
}
