/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.sip.authentication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** RFC 2617 MD5 digest (without qop) for the answer to a 401 / 407 challenge. */
public class DigestAuthentication {
	/**
	 * The value of the Authorization (or Proxy-Authorization) header:
	 * Digest username="..", realm="..", nonce="..", uri="..", response="..", algorithm=MD5.
	 */
	public static String authorization(String method, String uri, String user, String realm, String password, String nonce) {
		String response = md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
		return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
				+ "\", response=\"" + response + "\", algorithm=MD5";
	}

	/** A parameter of a challenge or credentials, unquoted: getParameter(www_authenticate_value, "nonce"). */
	public static String getParameter(String header_value, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[\\s,]" + name + "\\s*=\\s*(\"([^\"]*)\"|([^\\s,]*))")
				.matcher(" " + header_value);
		return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
	}

	/** Lower-case hex MD5 of the UTF-8 text. */
	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
