package org.zoolu.net;

public class IpAddress {
    public static String localIpAddress;
    public static void setLocalIpAddress(String ip) {
    }
}
