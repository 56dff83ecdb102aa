package org.zoolu.sdp;

public class OriginField {

}
