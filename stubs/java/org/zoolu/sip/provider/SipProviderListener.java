/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.provider;

import org.zoolu.sip.message.Message;

/** Receives the messages that a SipProvider dispatches to it. */
public interface SipProviderListener {
	void onReceivedMessage(SipProvider sip_provider, Message message);
}
