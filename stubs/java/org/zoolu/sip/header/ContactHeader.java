package org.zoolu.sip.header;

import org.zoolu.sip.address.NameAddress;

public class ContactHeader {
    public NameAddress getNameAddress() { return null;
    }
}
