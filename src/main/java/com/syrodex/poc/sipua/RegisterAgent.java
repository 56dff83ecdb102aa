package com.syrodex.poc.sipua;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.authentication.DigestAuthentication;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;
import org.zoolu.tools.Log;

/**
 * Registers the profile's user with its realm: REGISTER from and to "username"
 * &lt;sip:username@realm&gt;, answered once with an MD5 digest on 401 / 407. After a 200 the
 * DoubleCenterEngine renews at half the granted time.
 */
public class RegisterAgent {
	private static final String TAG = "RegisterAgent";
	/**
	 * Matches e.g. ";expires=600" or "; Expires = 600" in a Contact value.
	 */
	private static final Pattern EXPIRES = Pattern.compile(";\\s*expires\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

	/** 0 idle, 1 unregistered, 2 registering, 3 registered */
	public int currentState = 0;
	/** System.currentTimeMillis() of the last successful registration */
	public long lastRegisterTime;

	private final SipProvider sip_provider;
	private final RegisterAgentListener listener;
	private final UserAgentProfile user_profile;
	/**
	 * One Call-ID for all of this agent's REGISTERs, with CSeq rising, so the registrar sees one
	 * sequence.
	 */
	private final String callId;
	private long cseq = 0;
	private NameAddress target;
	private NameAddress contact;
	private volatile TransactionClient transaction;
	private volatile boolean halted = false;

	public RegisterAgent(SipProvider sip_provider, RegisterAgentListener listener, UserAgentProfile user_profile) {
		this.sip_provider = sip_provider;
		this.listener = listener;
		this.user_profile = user_profile;
		this.callId = sip_provider.pickCallId();
	}

	/**
	 * Registers the current contact; with a lastLocalIp other than the current address the contact
	 * at that IP is removed in the same request. Returns whether the request went out.
	 */
	public boolean register(String lastLocalIp) {
		String oldContact = null;
		// No removal when the old IP is unknown or equals the current address.
		if (lastLocalIp != null && !lastLocalIp.equals("") && !lastLocalIp.equals(sip_provider.getViaAddress())) {
			oldContact = "<" + new NameAddress(user_profile.contact_url).getUri().replaceFirst("@[^:;]*", "@" + lastLocalIp)
					+ ">;expires=0";
		}
		return send(SipStack.default_expires, oldContact, null, null);
	}

	/** Removes the registration (Expires 0). Returns whether the request went out. */
	public boolean deregister() {
		return send(0, null, null, null);
	}

	public boolean isRegistered() {
		return currentState == 3;
	}

	/** Stops the agent: a pending request is dropped and no callback follows. */
	public void halt() {
		halted = true;
		currentState = 0;
		// Local copy: the field can change between the null check and the call.
		TransactionClient tc = transaction;
		if (tc != null) tc.terminate();
	}

	/** Sends a REGISTER, with credentials when authHeader is set; it replaces a pending one. */
	private synchronized boolean send(int expires, String oldContact, String authHeader, String authValue) {
		if (halted) return false;
		try {
			String user = user_profile.username;
			String realm = user_profile.realm;
			target = new NameAddress("\"" + user + "\" <sip:" + user + "@" + realm + ">");
			contact = new NameAddress(user_profile.contact_url);
			Message req = MessageFactory.createRequest(sip_provider, "REGISTER", "sip:" + realm, target, target, contact,
					null, null);
			req.setHeader(new Header("Call-ID", callId));
			// Every request counts up, the authenticated retry too.
			req.setHeader(new Header("CSeq", (++cseq) + " REGISTER"));
			req.setHeader(new Header("Expires", String.valueOf(expires)));
			if (oldContact != null) req.addHeader(new Header("Contact", oldContact));
			if (authHeader != null) req.setHeader(new Header(authHeader, authValue));
			// A renewal keeps state 3. A deregister leaves the state as it is until its response.
			if (expires > 0 && currentState != 3) currentState = 2;
			TransactionClient old = transaction;
			// Ending the old transaction, together with the current() check, drops its late
			// responses.
			if (old != null) old.terminate();
			// The listener keeps this request's expires and old contact, so a digest retry repeats
			// them.
			transaction = new TransactionClient(sip_provider, req, new Listener(expires, oldContact, authHeader != null));
			transaction.request();
			Log.info(TAG, "register::realm:" + realm + " expires:" + expires + " oldContact:" + oldContact);
			return true;
		} catch (Exception e) {
			Log.exception(TAG, e);
			return false;
		}
	}

	/** The granted time: our contact's expires, else the Expires header, else the time asked for. */
	private int grantedExpires(Message resp, int expires) {
		String uri = contact.getUri();
		for (String c : resp.getContacts().getValues()) {
			Matcher m = EXPIRES.matcher(c);
			// Only a contact starting with our own URI counts; the first one with an expires wins.
			if (c.startsWith(uri) && m.find()) return Integer.parseInt(m.group(1));
		}
		Header h = resp.getHeader("Expires");
		if (h != null) {
			try {
				return Integer.parseInt(h.getValue().trim());
			} catch (NumberFormatException e) {
				Log.exception(TAG, e);
			}
		}
		return expires;
	}

	private void failed(String code) {
		// State is set before the listener runs, so it reads 1.
		currentState = 1;
		Log.info(TAG, "registration failed:" + code);
		listener.onUaRegistrationFailure(this, target, contact, code);
	}

	/** The outcome of one REGISTER. */
	private class Listener implements TransactionClientListener {
		private final int expires;
		private final String oldContact;
		private final boolean authorized;

		Listener(int expires, String oldContact, boolean authorized) {
			this.expires = expires;
			this.oldContact = oldContact;
			this.authorized = authorized;
		}

		/** True when the agent still waits for this transaction. */
		private boolean current(TransactionClient tc) {
			// After halt or a newer send, callbacks of this transaction are ignored.
			return !halted && tc == transaction;
		}

		public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
		}

		public void onTransSuccessResponse(TransactionClient tc, Message resp) {
			if (!current(tc)) return;
			String result = String.valueOf(resp.getStatusLine().getCode());
			// Expires 0 was a deregister: state 1 and no renewal is scheduled.
			if (expires == 0) {
				currentState = 1;
				listener.onUaRegistrationSuccess(RegisterAgent.this, target, contact, result);
				return;
			}
			int granted = grantedExpires(resp, expires);
			currentState = 3;
			lastRegisterTime = System.currentTimeMillis();
			Log.info(TAG, "registered::realm:" + user_profile.realm + " expires:" + granted);
			listener.onUaRegistrationSuccess(RegisterAgent.this, target, contact, result);
			try {
				// Half the granted time in ms: 3600 s gives 1800000.
				DoubleCenterEngine.getInstance().setRenewRegisterTime(user_profile.realm, granted * 1000 / 2);
			} catch (Exception e) {
				Log.exception(TAG, e);
			}
		}

		public void onTransFailureResponse(TransactionClient tc, Message resp) {
			if (!current(tc)) return;
			int code = resp.getStatusLine().getCode();
			Header challenge = resp.getHeader(code == 407 ? "Proxy-Authenticate" : "WWW-Authenticate");
			// Only one answer per request: the retry is sent with authorized true, so a second
			// challenge ends in failed().
			if ((code == 401 || code == 407) && !authorized && challenge != null && user_profile.passwd != null) {
				String c = challenge.getValue();
				// The challenge's realm is preferred for the digest; the profile's realm is the
				// fallback.
				String realm = DigestAuthentication.getParameter(c, "realm");
				String auth = DigestAuthentication.authorization("REGISTER", "sip:" + user_profile.realm,
						user_profile.username, realm != null ? realm : user_profile.realm, user_profile.passwd,
						DigestAuthentication.getParameter(c, "nonce"));
				// send() takes the same lock, so no other request can go out between this check
				// and the retry.
				synchronized (RegisterAgent.this) {
					// a request sent since (a deregister) supersedes this one: its challenge gets no answer
					if (!current(tc)) return;
					// If the retry does not go out, this falls through to failed().
					if (send(expires, oldContact, code == 407 ? "Proxy-Authorization" : "Authorization", auth)) return;
				}
			}
			failed(String.valueOf(code));
		}

		public void onTransTimeout(TransactionClient tc) {
			if (!current(tc)) return;
			failed("408");
		}
	}
}
