/*
 * Sends XML messages through the base handler to the given target and contact addresses, but
 * leaves every callback empty, so any response, refusal or timeout for it has no effect.
 */
package com.syrodex.poc.groupcall;

import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageHandler;

import org.zoolu.sip.provider.SipProvider;

public class RspNotifyEventHandler extends XmlMessageHandler {
    public static final String EVENT_TYPE_PUSH_GROUP_CALL_LIST = "GroupCallList_Push_Response";
    public static final String EVENT_TYPE_PUSH_CURRENT_GROUP_CALL_LIST = "CurrentGroupCallList_Push_Response";

    public RspNotifyEventHandler(SipProvider sip_provider, String target_url, String contact_url) {
        super(sip_provider, target_url, contact_url);
    }

    /**
     * Responses are dropped unread; nothing in this class reads the two push event names either.
     */
    @Override
    protected void onXmlMessageResponse(String event, XmlMessage msg) {
    }

    @Override
    protected void onXmlMessageNotAcceptable(String event, int code) {
    }

    @Override
    public void onTimeout(String event) {
    }
}
