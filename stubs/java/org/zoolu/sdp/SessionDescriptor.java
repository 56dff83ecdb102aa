package org.zoolu.sdp;

import java.util.Vector;

public class SessionDescriptor {
    public SessionDescriptor(String sdp) {
    }
    public SessionDescriptor(String owner, String address) {
    }
    public SessionDescriptor(OriginField origin, SessionNameField session, ConnectionField connection, TimeField time) {
    }
    public OriginField getOrigin() { return null;
    }
    public SessionNameField getSessionName() { return null;
    }
    public ConnectionField getConnection() { return null;
    }
    public TimeField getTime() { return null;
    }
    public void addMedia(MediaField media, AttributeField attribute) {
    }
    public void addMedia(MediaField media, Vector<AttributeField> attributes) {
    }
    public MediaDescriptor getMediaDescriptor(String media_type) { return null;
    }
    public Vector<MediaDescriptor> getMediaDescriptors() { return null;
    }
    public void addMediaDescriptor(MediaDescriptor media_desc) {
    }
    public void addMediaDescriptors(Vector<MediaDescriptor> media_descs) {
    }
    public void IncrementOLine() {
    }
}
