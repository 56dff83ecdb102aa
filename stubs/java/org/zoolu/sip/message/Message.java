/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.message;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.header.ContactHeader;
import org.zoolu.sip.header.ContentTypeHeader;
import org.zoolu.sip.header.EventHeader;
import org.zoolu.sip.header.ExpiresHeader;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.header.MultipleHeader;
import org.zoolu.sip.header.ReasonHeader;
import org.zoolu.sip.header.RequestLine;
import org.zoolu.sip.header.StatusLine;
import org.zoolu.sip.header.UserToUserHeader;
import org.zoolu.sip.provider.TransactionIdentifier;

/** A SIP request or response: first line, headers in order, body. Content-Length is written on output. */
public class Message {
	private static final String[] COMPACT = { "i", "Call-ID", "f", "From", "t", "To", "v", "Via", "m", "Contact",
			"c", "Content-Type", "l", "Content-Length", "o", "Event", "s", "Subject", "k", "Supported", "r", "Refer-To", "b", "Referred-By" };

	private RequestLine request_line;
	private StatusLine status_line;
	private final Vector<Header> headers = new Vector<Header>();
	private String body = "";

	Message() {
	}

	/** Parses the text of a message. */
	public Message(String text) {
		int end = text.indexOf("\r\n\r\n");
		int skip = 4;
		if (end < 0) {
			end = text.indexOf("\n\n");
			skip = 2;
		}
		String head = end < 0 ? text : text.substring(0, end);
		String[] lines = head.split("\r?\n");
		String[] first = lines[0].trim().split(" ", 3);
		if (first[0].startsWith("SIP/")) status_line = new StatusLine(Integer.parseInt(first[1]), first.length > 2 ? first[2] : "");
		else request_line = new RequestLine(first[0], first[1]);
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if ((line.startsWith(" ") || line.startsWith("\t")) && !headers.isEmpty()) {
				Header last = headers.remove(headers.size() - 1);
				headers.add(new Header(last.getName(), last.getValue() + " " + line.trim()));
				continue;
			}
			int colon = line.indexOf(':');
			if (colon <= 0) continue;
			String name = line.substring(0, colon).trim();
			for (int c = 0; c < COMPACT.length; c += 2) {
				if (COMPACT[c].equalsIgnoreCase(name)) name = COMPACT[c + 1];
			}
			headers.add(new Header(name, line.substring(colon + 1)));
		}
		if (end >= 0) {
			body = text.substring(end + skip);
			Header cl = getHeader("Content-Length");
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			if (cl != null && Integer.parseInt(cl.getValue()) < bytes.length) {
				body = new String(Arrays.copyOf(bytes, Integer.parseInt(cl.getValue())), StandardCharsets.UTF_8);
			}
		}
		removeHeader("Content-Length");
	}

	public boolean isRequest() {
		return request_line != null;
	}

	public boolean isResponse() {
		return status_line != null;
	}

	public boolean isMessage() {
		return isRequest("MESSAGE");
	}

	public boolean isInfo() {
		return isRequest("INFO");
	}

	/** Whether this is a request of that method. */
	public boolean isRequest(String method) {
		return request_line != null && request_line.getMethod().equalsIgnoreCase(method);
	}

	public RequestLine getRequestLine() {
		return request_line;
	}

	public StatusLine getStatusLine() {
		return status_line;
	}

	void setRequestLine(RequestLine rl) {
		request_line = rl;
	}

	void setStatusLine(StatusLine sl) {
		status_line = sl;
	}

	/** The body; "" when there is none. */
	public String getBody() {
		return body;
	}

	/** Sets the body and its Content-Type; a null or empty body removes both. */
	public void setBody(String content_type, String body) {
		removeHeader("Content-Type");
		if (body == null || body.length() == 0) {
			this.body = "";
		} else {
			this.body = body;
			addHeader(new Header("Content-Type", content_type));
		}
	}

	/** The first header of that name (case-insensitive), or null. */
	public Header getHeader(String hname) {
		for (Header h : headers) {
			if (h.getName().equalsIgnoreCase(hname)) return h;
		}
		return null;
	}

	/** Adds a header after the others. */
	public void addHeader(Header h) {
		headers.add(h);
	}

	/** Replaces the first header of that name in place, or adds it. */
	public void setHeader(Header h) {
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).getName().equalsIgnoreCase(h.getName())) {
				headers.set(i, h);
				return;
			}
		}
		headers.add(h);
	}

	/** Removes every header of that name. */
	private void removeHeader(String hname) {
		headers.removeIf(h -> h.getName().equalsIgnoreCase(hname));
	}

	/** Every header of that name, in order. */
	Vector<Header> getHeaders(String hname) {
		Vector<Header> v = new Vector<Header>();
		for (Header h : headers) {
			if (h.getName().equalsIgnoreCase(hname)) v.add(h);
		}
		return v;
	}

	public String getCallId() {
		Header h = getHeader("Call-ID");
		return h != null ? h.getValue() : null;
	}

	/** The number of the CSeq header. */
	public long getCSeqNumber() {
		return Long.parseLong(getHeader("CSeq").getValue().split("\\s+")[0]);
	}

	/** The method of the CSeq header (for a response, the method of its request). */
	public String getCSeqMethod() {
		return getHeader("CSeq").getValue().split("\\s+")[1];
	}

	/** The key of the client transaction: the branch of the top Via and the CSeq method. */
	public TransactionIdentifier getTransactionId() {
		return new TransactionIdentifier(getHeader("Via").getParameter("branch") + " " + getCSeqMethod());
	}

	public ContentTypeHeader getContentTypeHeader() {
		Header h = getHeader("Content-Type");
		return h != null ? new ContentTypeHeader(h.getValue()) : null;
	}

	public EventHeader getEventHeader() {
		Header h = getHeader("Event");
		return h != null ? new EventHeader(h.getValue()) : null;
	}

	public void setExpiresHeader(ExpiresHeader h) {
		setHeader(h);
	}

	public UserToUserHeader getUserToUserHeader() {
		Header h = getHeader("User-to-User");
		return h != null ? new UserToUserHeader(h.getValue()) : null;
	}

	public ContactHeader getContactHeader() {
		Vector<String> v = getContacts().getValues();
		return v.isEmpty() ? null : new ContactHeader(v.get(0));
	}

	public Header getUserAgentHeader() {
		return getHeader("User-Agent");
	}

	/**
	 * Every Contact (also those listed in one header, separated by commas), each as its URI followed
	 * by its parameters, without display name and angle brackets: sip:5001@host;creater=1001;expires=60.
	 */
	public MultipleHeader getContacts() {
		Vector<String> v = new Vector<String>();
		for (Header h : getHeaders("Contact")) {
			String s = h.getValue() + ",";
			boolean quote = false;
			int angle = 0, begin = 0;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"') quote = !quote;
				else if (!quote && c == '<') angle++;
				else if (!quote && c == '>') angle--;
				else if (!quote && angle == 0 && c == ',') {
					String one = s.substring(begin, i).trim();
					if (one.length() > 0) v.add(new NameAddress(one).getUri() + (one.indexOf('<') >= 0 ? one.substring(one.lastIndexOf('>') + 1).trim() : ""));
					begin = i + 1;
				}
			}
		}
		return new MultipleHeader(v);
	}

	public ReasonHeader getReasonHeader() {
		Header h = getHeader("Reason");
		return h != null ? new ReasonHeader(h.getValue()) : null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(request_line != null ? request_line.toString() : status_line.toString());
		for (Header h : headers) sb.append(h);
		sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n").append(body);
		return sb.toString();
	}
}
