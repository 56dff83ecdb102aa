package org.zoolu.sip.header;

public class RequestLine {
    public String getMethod() { return null;
    }
}
