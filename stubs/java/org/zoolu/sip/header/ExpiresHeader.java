package org.zoolu.sip.header;

public class ExpiresHeader {
    public ExpiresHeader(int seconds) {
    }
}
