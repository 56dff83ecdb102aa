package org.zoolu.sip.call;

import java.util.Vector;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.SessionDescriptor;

public class SdpTools {
    public static SessionDescriptor sdpMediaProduct(SessionDescriptor sdp, Vector<MediaDescriptor> m_descs) { return null;
    }
}
