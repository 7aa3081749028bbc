/*
 * Wraps one cloud call result: a status code, a reason text and the received payload as a string.
 * All fields start at 0 or empty rather than null.
 */
package com.dorlebex.smarthome.bean;

public class CloudRes {
	private int mStatusCode = 0;
	private String mStatusReason =""; 
	private String mReciveData = "";

	public int getStatusCode() {
		return mStatusCode;
	}

	public void setStatusCode(int codeValue) {
		this.mStatusCode = codeValue;
	}

	public String getStatusReason() {
		return mStatusReason;
	}

	public void setStatusReason(String valueReason) {
		this.mStatusReason = valueReason;
	}

	public String getReciveData() {
		return mReciveData;
	}

	public void setReciveData(String dataValue) {
		this.mReciveData = dataValue;
	}

}
