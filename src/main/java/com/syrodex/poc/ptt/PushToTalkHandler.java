/*
 * Sends and receives push-to-talk commands as SIP INFO requests with an MBCP body of the form
 * "command=<code>". On the sending side, request and release both call send, which addresses an
 * INFO to groupId@realm and hands it straight to the provider. On the receiving side, the provider
 * calls onReceivedMessage as a listener. It answers every INFO with 200 OK, then parses the
 * integer after the prefix and passes it to firePushToTalkNotify, an empty hook that subclasses
 * override. The request field holds only the most recently sent INFO and is overwritten by each
 * send.
 */
package com.syrodex.poc.ptt;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.header.ExpiresHeader;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.message.SipResponses;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;
import org.zoolu.sip.provider.SipStack;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.tools.Log;

public class PushToTalkHandler implements SipProviderListener {
	////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////PTT 请求信息的定义//////////////////////////////////////////
	
	//////////////////////////////SIP INFO(ptt request) for POC//////////////////////////
	public static final String CONTENT_TYPE_MBCP = "application/msap+xml";
	
	public static final String CONTENT_TYPE_HANGUP = "Application/hangup";
	public static final String CONTENT_TYPE_GCNUM = "Application/gcnum";
	
	public static final String MBCP_PREFIX = "command=";
	
	public static final String GCNUM_PREFIX = "num=";
	
	public static final String MBCP_REQUEST_REQUEST = "MB-Acquire-Request";
	public static final String MBCP_REQUEST_RESPONSE = "MB-Acquire-Response";
	public static final String MBCP_RELEASE_REQUEST = "MB-Release-Request";
	public static final String MBCP_RELEASE_RESPONSE = "MB-Release-Response";
	public static final String MBCP_NOTIFY = "MB-Notify";
	//////////////////////////////SIP INFO(ptt request) for POC//////////////////////////
	
	SipProvider provider;
	
	NameAddress self;
	NameAddress contact;
	Message request;
	TransactionClient request_transaction;
	
	String event;
	
	String realm;		// POC的域名信息
	
	/**
	 * self and contact are two separate NameAddress objects built from the same URL, and both go
	 * into every outgoing INFO as the sender and contact addresses.
	 */
	public PushToTalkHandler(SipProvider sip_provider, String realm, String contact_url) {
		this.provider = sip_provider;
		this.realm = realm;
		this.self = new NameAddress(contact_url);
		this.contact = new NameAddress(contact_url);
		this.request_transaction = null;
		this.request = null;
		this.event = null;
	}
	
	protected String getEvent() {
		return event;
	}
	
	/** to send the MBCP request
	 * @param groupId
	 */
	public void request(String groupId) {
		// Acquiring the floor is sent as command code 0, giving the body "command=0".
		send(groupId, "0");
	}
	
	/** to send the MBCP release
	 * @param groupId
	 */
	public void release(String groupId) {
		// Releasing is sent as command code 4, giving the body "command=4".
		send(groupId, "4");
	}
	
	public void send(String groupId, String command) {
		// A group id G with realm R gives the URI G@R, which is used both as the request target
		// and as the To address.
		NameAddress group = new NameAddress(groupId+"@"+realm);
		String body = MBCP_PREFIX + command;
		request = 
			MessageFactory.createInfoRequest(provider, group, group, 
					self, contact, CONTENT_TYPE_MBCP, body);
		// The INFO goes out directly through the provider rather than through a client
		// transaction, so no response to it is tracked here.
		provider.sendMessage(request);
	}
	
	// ************************ Messages ************************
	
	/** To reply a 200 OK response to the sender
	 */
	protected void ack(Message msg) {
		Log.debug("PushToTalkHandler.ack", "method:" + msg.getRequestLine().getMethod());
		Message resp = MessageFactory.createResponse(msg, 200,
							SipResponses.reasonOf(200), null);
		// The reply carries an Expires header set to the stack-wide default expiry.
		resp.setExpiresHeader(new ExpiresHeader(SipStack.default_expires));
		provider.sendMessage(resp);
	}

	@Override
	public void onReceivedMessage(SipProvider sip_provider, Message message) {
		if (message.isInfo()) {
			// 处理整个INFO请求，请求中会携带有ptt请求信息
			Log.debug("PushToTalkHandler.onReceivedMessage", "method:" + message.getRequestLine().getMethod());
			// The 200 OK is sent before the content type and body are inspected, so INFO requests
			// with a missing, foreign or malformed body are still acknowledged.
			ack(message);
			// Without a Content-Type header, nothing further is done and nothing is logged.
			if (message.getContentTypeHeader() == null) {
				return;
			}
			String content_type = message.getContentTypeHeader().getContentType();
			// The content type is compared case-insensitively, and INFO requests of any other type
			// are silently dropped after the acknowledgement.
			if (CONTENT_TYPE_MBCP.equalsIgnoreCase(content_type)) {
				String body = message.getBody();
				if (body != null && !(body.equals(""))) {
					if (body.startsWith(MBCP_PREFIX)) {
						try {
							// A body of "command=4" yields code 4, while "command=" or "command=x"
							// throws NumberFormatException and is only logged, so the hook is not
							// fired.
							int code = Integer.parseInt(body.substring(MBCP_PREFIX.length()));
							// 触发PTT请求事件
							firePushToTalkNotify(code, "");
						} catch(NumberFormatException e) {
							Log.error("PushToTalkHandler.onReceivedMessage", "Invalid MBCP command: " + body);
						}
					} else {
						Log.error("PushToTalkHandler.onReceivedMessage", "Invalid MBCP body: " + body);
					}
				} else {
					Log.error("PushToTalkHandler.onReceivedMessage", "The message body is null.");
				}
			}
		}
	}
	
	/** fired when a SIP INFO message is received containing an MBCP command
	 * 	@param result is the command code parsed from the message body
	 */
	protected void firePushToTalkNotify(int result, String number) {
	}
	
}
