/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sdp;

import java.util.Arrays;
import java.util.Vector;

/**
 * The SDP media line: m=<media> <port>[/<num>] <transport> <formats>. Built from an attribute it
 * stands for that one attribute, which SessionDescriptor.addMediaDescriptor adds to the media before.
 */
public class MediaField {
	private String media;
	private int port;
	private int num;
	private String transport;
	private final Vector<String> formats = new Vector<String>();
	final AttributeField attr;

	public MediaField(String media, int port, int num, String transport, String formats) {
		this(media, port, num, transport, new Vector<String>(Arrays.asList(formats.trim().split("\\s+"))));
	}

	public MediaField(String media, int port, int num, String transport, Vector<String> formatlist) {
		this.media = media;
		this.port = port;
		this.num = num;
		this.transport = transport;
		formats.addAll(formatlist);
		attr = null;
	}

	public MediaField(AttributeField attr) {
		this.attr = attr;
	}

	/** Parses the text after "m=". */
	static MediaField parse(String text) {
		String[] t = text.trim().split("\\s+");
		String[] p = t[1].split("/");
		return new MediaField(t[0], Integer.parseInt(p[0]), p.length > 1 ? Integer.parseInt(p[1]) : 0, t[2],
				new Vector<String>(Arrays.asList(t).subList(3, t.length)));
	}

	public String getMedia() {
		return media;
	}

	public int getPort() {
		return port;
	}

	public Vector<String> getFormatList() {
		return formats;
	}

	@Override
	public String toString() {
		if (attr != null) return attr.toString();
		return "m=" + media + " " + port + (num > 0 ? "/" + num : "") + " " + transport + " " + String.join(" ", formats) + "\r\n";
	}
}
