package org.zoolu.sdp;

public class AttributeField {
    public AttributeField(String attribute) {
    }
    public AttributeField(String attribute, String value) {
    }
}
