package org.zoolu.sip.message;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.provider.SipProvider;

public class MessageFactory {
    public static Message createResponse(Message req, int code, String reason, NameAddress contact) { return null;
    }
    public static Message createMessageRequest(SipProvider sip_provider, NameAddress recipient, NameAddress from, NameAddress contact, String event, String subject, String type, String body) { return null;
    }
    public static Message createInfoRequest(SipProvider sip_provider, NameAddress recipient, NameAddress to, NameAddress from, NameAddress contact, String type, String body) { return null;
    }
}
