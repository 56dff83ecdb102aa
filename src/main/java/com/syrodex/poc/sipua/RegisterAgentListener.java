package com.syrodex.poc.sipua;

import org.zoolu.sip.address.NameAddress;

/**
 * Receives the outcome of the RegisterAgent's requests.
 */
public interface RegisterAgentListener {
	/** A registration or deregistration was accepted; ra.currentState tells which (3 or 1). */
	void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result);

	/** A request failed; result is the response code as text, "408" for a timeout. */
	void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, String result);

	/** A message-waiting indication. */
	void onMWIUpdate(RegisterAgent ra, boolean voicemail, int number, String vmacc);
}
