/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sdp;

import java.util.Vector;

/** One media of an SDP body: its m= line, an optional c= line and its a= lines. */
public class MediaDescriptor {
	private final MediaField media;
	private final ConnectionField connection;
	final Vector<AttributeField> attributes = new Vector<AttributeField>();

	public MediaDescriptor(MediaField media, ConnectionField connection) {
		this.media = media;
		this.connection = connection;
	}

	public MediaField getMedia() {
		return media;
	}

	/** The attributes of that name, for example every "rtpmap". */
	public Vector<AttributeField> getAttributes(String attribute_name) {
		Vector<AttributeField> v = new Vector<AttributeField>();
		for (AttributeField a : attributes) {
			if (a.getAttributeName().equals(attribute_name)) v.add(a);
		}
		return v;
	}

	public void removeAttribute(String attribute_name) {
		attributes.removeAll(getAttributes(attribute_name));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(media.toString());
		if (connection != null) sb.append(connection);
		for (AttributeField a : attributes) sb.append(a);
		return sb.toString();
	}
}
