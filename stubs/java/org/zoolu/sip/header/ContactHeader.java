/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.header;

/** A Contact header; getNameAddress() gives its address. */
public class ContactHeader extends Header {
	public ContactHeader(String value) {
		super("Contact", value);
	}
}
