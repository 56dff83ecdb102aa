package org.zoolu.sip.provider;

public class Identifier {

}
