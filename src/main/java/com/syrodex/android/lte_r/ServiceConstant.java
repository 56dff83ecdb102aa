package com.syrodex.android.lte_r;

/**
 * Constants of the service interface.
 */
public class ServiceConstant {
	/** address type of setServerAddress: the default domain */
	public static final int ADDRESS_TYPE_DEFAULTDOMAIN = 0;
}
