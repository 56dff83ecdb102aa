package org.zoolu.sip.transaction;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;

public class TransactionClient {
    public TransactionClient(SipProvider sip_provider, Message req, TransactionClientListener listener) {
    }
    public void request() {
    }
}
