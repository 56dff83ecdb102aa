package org.zoolu.sip.header;

public class StatusLine {
    public int getCode() { return 0;
    }
    public String getReason() { return null;
    }
}
