package org.zoolu.sip.header;

public class ReasonHeader {
    public int getReason() { return 0;
    }
}
