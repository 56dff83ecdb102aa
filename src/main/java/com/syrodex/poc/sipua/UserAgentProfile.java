package com.syrodex.poc.sipua;

import org.zoolu.sip.provider.SipProvider;

public class UserAgentProfile {
    public String username;
    public String passwd;
    public String realm;
    public String realm_orig;
    public String from_url;
    public String contact_url;
    public boolean audio;
    public boolean video;
    public boolean no_offer;
    public boolean recv_only;
    public boolean send_only;
    public boolean send_tone;
    public boolean mmtel;
    public int accept_time;
    public int hangup_time;
    public String redirect_to;
    public String send_file;
    public String recv_file;
    public static int video_port;
    public int video_avp;
    public int dtmf_avp;
    public int audio_sample_rate;
    public UserAgentProfile(String file) {
    }
    public int getAudio_port() { return 0;
    }
    public void initContactAddress(SipProvider sip_provider) {
    }
}
