package org.zoolu.sip.header;

public class ContentTypeHeader {
    public String getContentType() { return null;
    }
}
