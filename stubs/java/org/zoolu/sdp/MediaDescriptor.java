package org.zoolu.sdp;

public class MediaDescriptor {
    public MediaDescriptor(MediaField media, ConnectionField connection) {
    }
    public MediaField getMedia() { return null;
    }
    public void removeAttribute(String attribute_name) {
    }
}
