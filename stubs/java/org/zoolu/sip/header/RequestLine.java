/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.header;

/** The first line of a request: method and request URI. */
public class RequestLine {
	private final String method;
	private final String uri;

	public RequestLine(String method, String uri) {
		this.method = method;
		this.uri = uri;
	}

	public String getMethod() {
		return method;
	}

	public String getAddress() {
		return uri;
	}

	@Override
	public String toString() {
		return method + " " + uri + " SIP/2.0\r\n";
	}
}
