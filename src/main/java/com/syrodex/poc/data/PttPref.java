package com.syrodex.poc.data;

/**
 * Record of one PTT press and release: the numbers and the time of each step. A time never set
 * stays 0.
 */
public class PttPref {
	private String callNumber;
	private String groupNumber;
	/**
	 * Times are what the caller passes; 0 marks a step that was not recorded.
	 */
	private long pttRequest;
	private long pttRelease;

	public void setCallNumber(String number) {
		this.callNumber = number;
	}

	public void setGroupNumber(String number) {
		this.groupNumber = number;
	}

	public void setPttRequest(long time) {
		this.pttRequest = time;
	}

	public void setPttRelease(long time) {
		this.pttRelease = time;
	}
}
