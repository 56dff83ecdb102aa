/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sdp;

import java.util.Vector;

/** An SDP body (v= o= s= c= t= and the media). Lines of other kinds are dropped. */
public class SessionDescriptor {
	private OriginField origin;
	private SessionNameField session;
	private ConnectionField connection;
	private TimeField time = new TimeField();
	private final Vector<MediaDescriptor> media = new Vector<MediaDescriptor>();

	/** Parses an SDP body. */
	public SessionDescriptor(String sdp) {
		MediaDescriptor md = null;
		for (String line : sdp.split("\\r?\\n")) {
			if (line.length() < 2 || line.charAt(1) != '=') continue;
			String v = line.substring(2).trim();
			switch (line.charAt(0)) {
			case 'o':
				origin = new OriginField(v);
				break;
			case 's':
				session = new SessionNameField(v);
				break;
			// This stub drops a c= line that comes after an m= line, while MjSip keeps it as the
			// connection of that media.
			case 'c':
				if (md == null) connection = ConnectionField.parse(v);
				break;
			case 'm':
				md = new MediaDescriptor(MediaField.parse(v), null);
				media.add(md);
				break;
			// This stub drops an a= line before the first m= line, while MjSip's SessionDescriptor
			// keeps it as a session attribute.
			case 'a':
				if (md != null) md.attributes.add(AttributeField.parse(v));
				break;
			default:
			}
		}
	}

	/** A body without media for the owner at that address. */
	public SessionDescriptor(String owner, String address) {
		long id = System.currentTimeMillis() / 1000;
		origin = new OriginField(owner + " " + id + " " + id + " IN IP4 " + address);
		session = new SessionNameField("-");
		connection = new ConnectionField("IP4", address);
	}

	public SessionDescriptor(OriginField origin, SessionNameField session, ConnectionField connection, TimeField time) {
		this.origin = origin;
		this.session = session;
		this.connection = connection;
		this.time = time;
	}

	public OriginField getOrigin() {
		return origin;
	}

	public SessionNameField getSessionName() {
		return session;
	}

	public ConnectionField getConnection() {
		return connection;
	}

	public TimeField getTime() {
		return time;
	}

	public void addMedia(MediaField media, AttributeField attribute) {
		MediaDescriptor md = new MediaDescriptor(media, null);
		md.attributes.add(attribute);
		addMediaDescriptor(md);
	}

	public void addMedia(MediaField media, Vector<AttributeField> attributes) {
		MediaDescriptor md = new MediaDescriptor(media, null);
		md.attributes.addAll(attributes);
		addMediaDescriptor(md);
	}

	/** The first media of that type ("audio", "video"), or null. */
	public MediaDescriptor getMediaDescriptor(String media_type) {
		for (MediaDescriptor md : media) {
			if (media_type.equals(md.getMedia().getMedia())) return md;
		}
		return null;
	}

	public Vector<MediaDescriptor> getMediaDescriptors() {
		return media;
	}

	/** A descriptor built on an attribute adds that attribute to the last media. */
	public void addMediaDescriptor(MediaDescriptor media_desc) {
		AttributeField attr = media_desc.getMedia().attr;
		if (attr != null && !media.isEmpty()) {
			media.lastElement().attributes.add(attr);
		} else if (attr == null) {
			media.add(media_desc);
		}
	}

	public void addMediaDescriptors(Vector<MediaDescriptor> media_descs) {
		for (MediaDescriptor md : media_descs) addMediaDescriptor(md);
	}

	/** Raises the version of the o= line by one. */
	public void IncrementOLine() {
		if (origin != null && origin.t.length > 2) origin.t[2] = String.valueOf(Long.parseLong(origin.t[2]) + 1);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("v=0\r\n");
		if (origin != null) sb.append(origin);
		if (session != null) sb.append(session);
		if (connection != null) sb.append(connection);
		if (time != null) sb.append(time);
		for (MediaDescriptor md : media) sb.append(md);
		return sb.toString();
	}
}
