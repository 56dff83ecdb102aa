package org.zoolu.sip.provider;

public class SipStack {
    public static String[] default_transport_protocols;
    public static String ua_info;
    public static int default_expires;
    public static void init(String file) {
    }
}
