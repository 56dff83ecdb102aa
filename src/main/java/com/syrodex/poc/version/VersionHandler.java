/*
 * Subclass of XmlMessageHandler that forwards its SIP provider and two strings to the superclass
 * and overrides its response, not-acceptable and timeout callbacks; it also declares a server name
 * and two numeric result codes.
 */
package com.syrodex.poc.version;

import com.syrodex.poc.xml.XmlMessage;
import com.syrodex.poc.xml.XmlMessageHandler;

import org.zoolu.sip.provider.SipProvider;

public class VersionHandler extends XmlMessageHandler {
	public static final String VERSION_SERVER_NAME = "poc-server";
	public static final int RESULT_CODE_OK = 1;
	public static final int RESULT_CODE_ERROR = 0;

	public VersionHandler(SipProvider provider, String xm_url, String owner_en) {
		super(provider, xm_url, owner_en); 
	}
 
	@Override
	protected void onXmlMessageResponse(String eventType, XmlMessage xm) {
		if("Version-Operator".equals(eventType)){

		}
	}

	@Override
	protected void onXmlMessageNotAcceptable(String eventType, int code) {

	}

	@Override
	public void onTimeout(String eventType) {

	} 
}
