package org.zoolu.sip.header;

import java.util.Vector;

public class MultipleHeader {
    public Vector<String> getValues() { return null;
    }
}
