package org.zoolu.sdp;

public class SessionNameField {

}
