package com.syrodex.poc.callforward;

import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageHandler;
import org.zoolu.sip.provider.SipProvider;

public class CallForwardSettingHandler extends XmlMessageHandler {
    public CallForwardSettingHandler(SipProvider sip_provider, String target_url, String contact_url) {
        super(sip_provider, target_url, contact_url);
    }
    public void setCallForwardType(int type) {
    }
    public void setEnabled(int enabled) {
    }
    public void setForwardee(String number) {
    }
    public void setTime(int time) {
    }
    protected void onXmlMessageResponse(String event, XmlMessage msg) {
    }
    protected void onXmlMessageNotAcceptable(String event, int code) {
    }
    public void onTimeout(String event) {
    }
}
