/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.call;

import java.util.Vector;
import org.zoolu.sdp.AttributeField;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.MediaField;
import org.zoolu.sdp.SessionDescriptor;

/** SDP helpers for offer and answer. */
public class SdpTools {
	/**
	 * Keeps the media of sdp that m_descs also has, each with only the formats that both list (and
	 * the rtpmap / fmtp lines of those formats); a media without a common format is dropped.
	 */
	public static SessionDescriptor sdpMediaProduct(SessionDescriptor sdp, Vector<MediaDescriptor> m_descs) {
		SessionDescriptor product = new SessionDescriptor(sdp.getOrigin(), sdp.getSessionName(), sdp.getConnection(), sdp.getTime());
		for (MediaDescriptor md : sdp.getMediaDescriptors()) {
			MediaField m = md.getMedia();
			Vector<String> formats = new Vector<String>();
			for (MediaDescriptor other : m_descs) {
				if (!m.getMedia().equals(other.getMedia().getMedia())) continue;
				for (String f : m.getFormatList()) {
					if (other.getMedia().getFormatList().contains(f) && !formats.contains(f)) formats.add(f);
				}
			}
			if (formats.isEmpty()) continue;
			Vector<AttributeField> attributes = new Vector<AttributeField>();
			for (String name : new String[] { "rtpmap", "fmtp" }) {
				for (AttributeField a : md.getAttributes(name)) {
					if (formats.contains(a.getAttributeValue().split(" ")[0])) attributes.add(a);
				}
			}
			product.addMedia(new MediaField(m.getMedia(), m.getPort(), 0, "RTP/AVP", formats), attributes);
		}
		return product;
	}
}
