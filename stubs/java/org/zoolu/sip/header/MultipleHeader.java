/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.header;

import java.util.Vector;

/** The values of every header of one name, in order. */
public class MultipleHeader {
	private final Vector<String> values;

	public MultipleHeader(Vector<String> values) {
		this.values = values;
	}

	public Vector<String> getValues() {
		return values;
	}
}
