package com.syrodex.poc.sipua;

import java.net.DatagramSocket;
import java.net.SocketException;

import org.zoolu.sip.provider.SipProvider;

/**
 * The account, addresses and media settings that the user agent and the register agent use.
 */
public class UserAgentProfile {
	public String username;
	public String passwd;
	/** the server domain or address that registrations and requests go to */
	public String realm;
	/** the realm as first set, for the "poc-server@" targets */
	public String realm_orig;
	public String from_url;
	public String contact_url;
	public boolean audio = true;
	public boolean video = false;
	/** accept calls without an SDP offer */
	public boolean no_offer;
	public boolean recv_only;
	public boolean send_only;
	public boolean send_tone;
	public boolean mmtel;
	/** seconds before an incoming call is answered by itself; 0 off */
	public int accept_time;
	/** seconds before a call is hung up by itself; 0 off */
	public int hangup_time;
	public String redirect_to;
	public String send_file;
	public String recv_file;
	public static int video_port;
	public int video_avp;
	/** payload type of RFC 4733 DTMF events */
	public int dtmf_avp = 101;
	public int audio_sample_rate = 8000;
	private int audio_port = 21000;
	/** the next of the 100 even ports from audio_port that getAudio_port tries, for every engine */
	private static int next_port;

	/**
	 * The file is not read (the SDK always passes null); the defaults above apply.
	 */
	public UserAgentProfile(String file) {
	}

	/**
	 * A port of its own for each call's media: the next even port from audio_port that is free now.
	 */
	public int getAudio_port() {
		// The class lock guards the static next_port.
		synchronized (UserAgentProfile.class) {
			for (int i = 0; i < 100; i++) {
				// audio_port 21000 and next_port 3 give 21006. The range is 21000..21198, then it
				// wraps. Even ports leave the odd one above free for RTCP.
				int port = audio_port + 2 * (next_port++ % 100);
				// The probe socket closes at once. The port is only known to be free at this
				// moment.
				try (DatagramSocket socket = new DatagramSocket(port)) {
					return port;
				} catch (SocketException e) {
					// in use: try the next
				}
			}
		}
		// When all 100 ports were taken, audio_port itself is returned.
		return audio_port;
	}

	/**
	 * Sets contact_url to username@via-address:port of the provider when it is not set yet.
	 */
	public void initContactAddress(SipProvider sip_provider) {
		if (contact_url == null || contact_url.equals("")) {
			String user = username;
			// "100@host" as username keeps only "100" for the contact.
			if (user != null && user.indexOf("@") != -1) {
				user = user.substring(0, user.indexOf("@"));
			}
			contact_url = user + "@" + sip_provider.getViaAddress() + ":" + sip_provider.getPort();
		}
	}
}
