package org.zoolu.sip.header;

public class UserToUserHeader {
    public String getCode() { return null;
    }
}
