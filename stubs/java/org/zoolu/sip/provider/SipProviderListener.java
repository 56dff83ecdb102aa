package org.zoolu.sip.provider;

import org.zoolu.sip.message.Message;

public interface SipProviderListener {
    void onReceivedMessage(SipProvider sip_provider, Message message);
}
