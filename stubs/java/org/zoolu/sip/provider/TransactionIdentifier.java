package org.zoolu.sip.provider;

public class TransactionIdentifier extends Identifier {
    public TransactionIdentifier(String id) {
    }
}
