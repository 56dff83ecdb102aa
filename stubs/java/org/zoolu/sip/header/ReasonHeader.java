/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.header;

/** A Reason header, for example Reason: Q.850;cause=16. */
public class ReasonHeader extends Header {
	public ReasonHeader(String value) {
		super("Reason", value);
	}

	/** The Q.850 cause; 0 when there is none. */
	public int getReason() {
		try {
			return Integer.parseInt(getParameter("cause"));
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
