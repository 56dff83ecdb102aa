package org.zoolu.sip.header;

public class EventHeader {
    public String getEvent() { return null;
    }
}
