package com.syrodex.poc.codecs;

import java.util.Vector;

import org.zoolu.sdp.AttributeField;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.SessionDescriptor;

/**
 * The codecs of the SDK in order of preference: OPUS (121), then G729A (18).
 */
public class Codecs {
	/**
	 * getCodec walks the offer's formats first, so the offer's order decides which of these is
	 * taken.
	 */
	private static final Codec[] codecs = { new OPUS(), new G729A() };

	/** The numbers of the codecs, the preferred first. */
	public static int[] getCodecs() {
		int[] numbers = new int[codecs.length];
		for (int i = 0; i < codecs.length; i++) {
			numbers[i] = codecs[i].number();
		}
		return numbers;
	}

	/** The codec of that number, or null. */
	public static Codec get(int key) {
		for (Codec c : codecs) {
			if (c.number() == key) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The first payload type of the offer's audio line that names an enabled codec, by its number
	 * or by the name in its rtpmap ("121 opus/8000"); null if there is none.
	 */
	public static Map getCodec(SessionDescriptor offers) {
		MediaDescriptor m = offers.getMediaDescriptor("audio");
		if (m == null) {
			return null;
		}
		Vector<AttributeField> rtpmaps = m.getAttributes("rtpmap");
		for (String format : m.getMedia().getFormatList()) {
			int number;
			try {
				// Non-numeric formats are skipped.
				number = Integer.parseInt(format.trim());
			} catch (NumberFormatException e) {
				continue;
			}
			String name = null;
			for (AttributeField a : rtpmaps) {
				// "121 opus/8000" splits into [121, opus, 8000], so the name is v[1]; a later
				// rtpmap for the same format wins.
				String[] v = a.getAttributeValue().trim().split("[ /]+");
				if (v.length > 1 && v[0].equals(format.trim())) {
					name = v[1];
				}
			}
			for (Codec c : codecs) {
				// equalsIgnoreCase(null) is false, so a format without rtpmap matches only by
				// number. The Map keeps the offer's number, e.g. "96 opus/8000" gives 96 if the
				// user name is opus.
				if (c.isEnabled() && (c.number() == number || c.userName().equalsIgnoreCase(name))) {
					return new Map(number, c);
				}
			}
		}
		return null;
	}

	/** A codec and the payload type that the session gives it. */
	public static class Map {
		public int number;
		public Codec codec;

		/**
		 * Private, so a Map only comes from getCodec.
		 */
		private Map(int number, Codec codec) {
			this.number = number;
			this.codec = codec;
		}
	}
}
