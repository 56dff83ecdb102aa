/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.header;

/** An Event header. */
public class EventHeader extends Header {
	public EventHeader(String value) {
		super("Event", value);
	}

	/** The event package without parameters. */
	public String getEvent() {
		return getMainValue();
	}
}
