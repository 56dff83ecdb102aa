/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sdp;

/** The SDP time line; always t=0 0 (a session without bounds). */
public class TimeField {
	public TimeField() {
	}

	@Override
	public String toString() {
		return "t=0 0\r\n";
	}
}
