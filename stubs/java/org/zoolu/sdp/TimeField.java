package org.zoolu.sdp;

public class TimeField {
    public TimeField() {
    }
}
