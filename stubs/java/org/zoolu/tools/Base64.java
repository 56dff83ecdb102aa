package org.zoolu.tools;

public class Base64 {
    public static String encode(byte[] data) { return null;
    }
    public static byte[] decode(String data) { return null;
    }
}
