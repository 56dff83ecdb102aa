package com.syrodex.poc.sipua;

import org.zoolu.sip.address.NameAddress;

public interface RegisterAgentListener {
    void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result);
    void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, String result);
    void onMWIUpdate(RegisterAgent ra, boolean voicemail, int number, String vmacc);
}
