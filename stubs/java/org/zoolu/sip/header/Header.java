package org.zoolu.sip.header;

public class Header {
    public String getValue() { return null;
    }
}
