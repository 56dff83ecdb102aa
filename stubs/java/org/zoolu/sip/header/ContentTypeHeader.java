/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.header;

/** A Content-Type header. */
public class ContentTypeHeader extends Header {
	public ContentTypeHeader(String value) {
		super("Content-Type", value);
	}

	/** The media type without parameters, for example application/sdp. */
	public String getContentType() {
		return getMainValue();
	}
}
