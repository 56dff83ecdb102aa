/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sdp;

/** An SDP attribute line: a=name or a=name:value. */
public class AttributeField {
	private final String name;
	private final String value;

	public AttributeField(String attribute) {
		this(attribute, null);
	}

	public AttributeField(String attribute, String value) {
		this.name = attribute;
		this.value = value;
	}

	/** Parses the text after "a=". */
	static AttributeField parse(String text) {
		int i = text.indexOf(':');
		return i < 0 ? new AttributeField(text) : new AttributeField(text.substring(0, i), text.substring(i + 1));
	}

	public String getAttributeName() {
		return name;
	}

	/** The text after the colon, for "a=rtpmap:121 opus/8000" "121 opus/8000"; null when there is none. */
	public String getAttributeValue() {
		return value;
	}

	@Override
	public String toString() {
		return "a=" + name + (value != null ? ":" + value : "") + "\r\n";
	}
}
