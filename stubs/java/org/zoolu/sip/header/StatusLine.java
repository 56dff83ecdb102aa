/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.header;

/** The first line of a response: code and reason phrase. */
public class StatusLine {
	private final int code;
	private final String reason;

	public StatusLine(int code, String reason) {
		this.code = code;
		this.reason = reason;
	}

	public int getCode() {
		return code;
	}

	public String getReason() {
		return reason;
	}

	@Override
	public String toString() {
		return "SIP/2.0 " + code + " " + reason + "\r\n";
	}
}
