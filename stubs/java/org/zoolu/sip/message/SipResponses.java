package org.zoolu.sip.message;

public class SipResponses {
    public static String reasonOf(int code) { return null;
    }
}
