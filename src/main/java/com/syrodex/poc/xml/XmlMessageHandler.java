package com.syrodex.poc.xml;

import com.syrodex.poc.event.SubscribeEventListener;
import org.zoolu.sip.provider.SipProvider;

public abstract class XmlMessageHandler implements SubscribeEventListener {
    public XmlMessageHandler(SipProvider sip_provider, String target_url, String contact_url) {
    }
    public void send(String event, XmlMessage msg) {
    }
    public boolean isSubscribed(String topic) { return false;
    }
    public void handle(String eventType, XmlMessage msg) {
    }
    protected abstract void onXmlMessageResponse(String event, XmlMessage msg);
    protected abstract void onXmlMessageNotAcceptable(String event, int code);
}
