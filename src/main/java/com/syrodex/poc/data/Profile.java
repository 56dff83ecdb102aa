/*
 * Groups a user's login and server settings as public fields that start as empty strings, not
 * null.
 */
package com.syrodex.poc.data;

public class Profile {

	public String ISDNNumber = "";
	public String username = "";
	public String password = "";
	public String localIp = "";
	public String serverIPAddress = "";
	public String serverDomain = "";
	
}
