/*
 * Holds one remote-control button record: an appliance id, a button id and a button name,
 * defaulting to 0, 0 and an empty string.
 */
package com.dorlebex.smarthome.bean;

public class RcButtonInfo {
	private int mApplianceId = 0;
	private int mButtonId = 0;
	private String mButtonName = "";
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
}
