package com.syrodex.poc.net;

import org.zoolu.sip.provider.SipProvider;

public class KeepAliveSip {
    public KeepAliveSip(SipProvider sip_provider, long delta_time) {
    }
    public void halt() {
    }
    public void setLastHeartbeat(long time) {
    }
}
