package com.syrodex.poc.data;

/**
 * Record of one PTT press and release: the numbers and the time of each step. A time never set
 * reads 0.
 */
public class PttPref {
	private String callNumber;
	private String groupNumber;
	private long pttRequest;
	private long pttRelease;

	public String getCallNumber() {
		return callNumber;
	}

	public void setCallNumber(String number) {
		this.callNumber = number;
	}

	public String getGroupNumber() {
		return groupNumber;
	}

	public void setGroupNumber(String number) {
		this.groupNumber = number;
	}

	public long getPttRequest() {
		return pttRequest;
	}

	public void setPttRequest(long time) {
		this.pttRequest = time;
	}

	public long getPttRelease() {
		return pttRelease;
	}

	public void setPttRelease(long time) {
		this.pttRelease = time;
	}
}
