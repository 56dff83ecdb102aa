package com.syrodex.poc.sipua;

import org.zoolu.sip.provider.SipProvider;

public class RegisterAgent {
    public int currentState;
    public long lastRegisterTime;
    public RegisterAgent(SipProvider sip_provider, RegisterAgentListener listener, UserAgentProfile user_profile) {
    }
    public boolean register(String lastLocalIp) { return false;
    }
    public boolean deregister() { return false;
    }
    public boolean isRegistered() { return false;
    }
    public void halt() {
    }
}
