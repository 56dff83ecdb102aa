/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.message;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.header.RequestLine;
import org.zoolu.sip.header.StatusLine;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipStack;

/** Builds requests and responses. */
public class MessageFactory {
	/**
	 * A request outside a dialog: Via with a new branch, Max-Forwards, To, From with a new tag, a new
	 * Call-ID, CSeq 1, Contact when given, User-Agent, and the body when given.
	 */
	public static Message createRequest(SipProvider sip_provider, String method, String request_uri, NameAddress to,
			NameAddress from, NameAddress contact, String type, String body) {
		Message m = new Message();
		m.setRequestLine(new RequestLine(method, request_uri));
		// The Via is always UDP with rport here, unlike MjSip, which takes the transport from the
		// request URI or the provider and adds rport only when the provider has it set.
		m.addHeader(new Header("Via", "SIP/2.0/UDP " + sip_provider.getViaAddress() + ":" + sip_provider.getPort()
				+ ";branch=" + SipProvider.pickBranch() + ";rport"));
		m.addHeader(new Header("Max-Forwards", "70"));
		m.addHeader(new Header("To", to.toString()));
		m.addHeader(new Header("From", from.toString() + ";tag=" + SipProvider.pickTag()));
		m.addHeader(new Header("Call-ID", sip_provider.pickCallId()));
		m.addHeader(new Header("CSeq", "1 " + method));
		if (contact != null) m.addHeader(new Header("Contact", contact.toString()));
		if (SipStack.ua_info != null) m.addHeader(new Header("User-Agent", SipStack.ua_info));
		m.setBody(type, body);
		return m;
	}

	/** A response that copies Via, From, To (adding a tag when it has none), Call-ID and CSeq. */
	public static Message createResponse(Message req, int code, String reason, NameAddress contact) {
		Message m = new Message();
		m.setStatusLine(new StatusLine(code, reason != null ? reason : SipResponses.reasonOf(code)));
		for (Header h : req.getHeaders("Via")) m.addHeader(h);
		m.addHeader(req.getHeader("From"));
		Header to = req.getHeader("To");
		if (code > 100 && to.getParameter("tag") == null) to = new Header("To", to.getValue() + ";tag=" + SipProvider.pickTag());
		m.addHeader(to);
		m.addHeader(req.getHeader("Call-ID"));
		m.addHeader(req.getHeader("CSeq"));
		if (contact != null) m.addHeader(new Header("Contact", contact.toString()));
		if (SipStack.ua_info != null) m.addHeader(new Header("User-Agent", SipStack.ua_info));
		return m;
	}

	/** A MESSAGE with an Event header (and a Subject when given). */
	public static Message createMessageRequest(SipProvider sip_provider, NameAddress recipient, NameAddress from,
			NameAddress contact, String event, String subject, String type, String body) {
		Message m = createRequest(sip_provider, "MESSAGE", recipient.getUri(), recipient, from, contact, type, body);
		if (event != null) m.addHeader(new Header("Event", event));
		if (subject != null) m.addHeader(new Header("Subject", subject));
		return m;
	}

	public static Message createInfoRequest(SipProvider sip_provider, NameAddress recipient, NameAddress to,
			NameAddress from, NameAddress contact, String type, String body) {
		return createRequest(sip_provider, "INFO", recipient.getUri(), to, from, contact, type, body);
	}
}
