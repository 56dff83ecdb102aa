package org.zoolu.sdp;

public class ConnectionField {
    public ConnectionField(String address_type, String address) {
    }
}
