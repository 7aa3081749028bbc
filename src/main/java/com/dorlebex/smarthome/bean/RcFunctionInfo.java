/*
 * Holds a button record extended with a function id and a function name; every field is a plain
 * get/set pair with no checks.
 */
package com.dorlebex.smarthome.bean;

public class RcFunctionInfo {
	/**
	 * Starts at -1 rather than the 0 used by RcButtonInfo, so an object whose appliance id was
	 * never set can be told apart from one set to appliance 0.
	 */
	private int mApplianceId = -1;
	private int mButtonId = 0;
	private String mButtonName = "";
	private int mFunctionId = 0;
	private String mFunctionName = "";

	public int getApplianceId() {
		return mApplianceId;
	}
	public void setApplianceId(int mApplianceId) {
		this.mApplianceId = mApplianceId;
	}
	public int getButtonId() {
		return mButtonId;
	}
	public void setButtonId(int mButtonId) {
		this.mButtonId = mButtonId;
	}
	public String getButtonName() {
		return mButtonName;
	}
	public void setButtonName(String mButtonName) {
		this.mButtonName = mButtonName;
	}
	public int getFunctionId() {
		return mFunctionId;
	}
	public void setFunctionId(int mFunctionId) {
		this.mFunctionId = mFunctionId;
	}
	public String getFunctionName() {
		return mFunctionName;
	}
	public void setFunctionName(String mFunctionName) {
		this.mFunctionName = mFunctionName;
	}
}
