/* Part of a small stand-in SIP stack written for this SDK (stubs/): it replaces the SIP stack the SDK was built on. */
package org.zoolu.net;

/** The local IP address that the SDK announces. */
public class IpAddress {
	public static String localIpAddress = "127.0.0.1";

	public static void setLocalIpAddress(String ip) {
		localIpAddress = ip;
	}
}
