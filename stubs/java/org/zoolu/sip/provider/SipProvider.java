package org.zoolu.sip.provider;

import com.syrodex.poc.sipua.SipPocEngine;
import java.util.Hashtable;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

public class SipProvider {
    public SipProvider(String via_addr, int port) {
    }
    public void setSipPocEngine(SipPocEngine engine) {
    }
    public void halt() {
    }
    public String getViaAddress() { return null;
    }
    public void setViaAddress(String addr) {
    }
    public int getPort() { return 0;
    }
    public String getDefaultTransport() { return null;
    }
    public void addSipProviderListener(Identifier id, SipProviderListener listener) {
    }
    public void removeSipProviderListener(Identifier id) {
    }
    public Hashtable<Identifier, SipProviderListener> getListeners() { return null;
    }
    public void sendMessage(Message msg) {
    }
    public NameAddress completeNameAddress(String str) { return null;
    }
    public String pickCallId() { return null;
    }
}
