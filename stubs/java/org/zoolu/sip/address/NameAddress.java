package org.zoolu.sip.address;

public class NameAddress {
    public NameAddress(String url) {
    }
    public String getDisplayName() { return null;
    }
    public String getNumber() { return null;
    }
}
