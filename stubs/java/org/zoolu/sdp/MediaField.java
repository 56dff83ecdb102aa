package org.zoolu.sdp;

import java.util.Vector;

public class MediaField {
    public MediaField(String media, int port, int num, String transport, String formats) {
    }
    public MediaField(String media, int port, int num, String transport, Vector<String> formatlist) {
    }
    public MediaField(AttributeField attr) {
    }
    public String getMedia() { return null;
    }
    public int getPort() { return 0;
    }
    public Vector<String> getFormatList() { return null;
    }
}
