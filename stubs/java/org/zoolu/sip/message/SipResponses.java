/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.message;

/** Reason phrases of SIP response codes. */
public class SipResponses {
	private static final String[] PHRASES = { "100 Trying", "180 Ringing", "181 Call Is Being Forwarded", "182 Queued",
			"183 Session Progress", "200 OK", "202 Accepted", "300 Multiple Choices", "301 Moved Permanently",
			"302 Moved Temporarily", "400 Bad Request", "401 Unauthorized", "403 Forbidden", "404 Not Found",
			"405 Method Not Allowed", "406 Not Acceptable", "407 Proxy Authentication Required", "408 Request Timeout",
			"415 Unsupported Media Type", "480 Temporarily Unavailable", "481 Call/Transaction Does Not Exist",
			"486 Busy Here", "487 Request Terminated", "488 Not Acceptable Here", "491 Request Pending",
			"500 Server Internal Error", "501 Not Implemented", "503 Service Unavailable", "504 Server Time-out",
			"600 Busy Everywhere", "603 Decline", "604 Does Not Exist Anywhere", "606 Not Acceptable" };

	public static String reasonOf(int code) {
		for (String p : PHRASES) {
			if (p.startsWith(code + " ")) return p.substring(4);
		}
		return code < 200 ? "Session Progress" : code < 300 ? "OK" : code < 400 ? "Redirection" : code < 500 ? "Client Error"
				: code < 600 ? "Server Error" : "Global Failure";
	}
}
