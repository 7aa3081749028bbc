/*
 * A lightweight device entry with a number, type, name and master uid. Its toString returns the
 * name.
 */
package com.dorlebex.smarthome.bean;

public class DeviceItem {

	private int mDeviceNum = 0;
	private int mDeviceType = 0;
	private String mDeviceName = "";
	private String mMasterDeviceUid = "";
	
	/**
	 * Sets the same values the field initializers already gave. The type and master uid keep their
	 * defaults.
	 */
	public DeviceItem() {
		this.mDeviceNum = 0;
		this.mDeviceName = "";
	}

	public DeviceItem(int deviceNum, String deviceName) {
		this.mDeviceNum = deviceNum;
		this.mDeviceName = deviceName;
	}

	/**
	 * Returns only the name, so any string conversion shows the device name and returns null if
	 * the name was set to null.
	 */
	@Override
	public String toString() {
		return mDeviceName;
	}

	/**
	 * The accessors start with a capital letter, unlike the other bean classes.
	 */
	public int GetDeviceNum() {
		return mDeviceNum;
	}

	public void SetDeviceNum(int deviceNum) {
		this.mDeviceNum = deviceNum;
	}
	
	public int GetDeviceType() {
		return mDeviceType;
	}

	public void SetDeviceType(int deviceType) {
		this.mDeviceType = deviceType;
	}
	

	public String GetDeviceName() {
		return mDeviceName;
	}

	public void SetDeviceName(String deviceName) {
		this.mDeviceName = deviceName;
	}
	
	public String GetMasterUid() {
		return mMasterDeviceUid;
	}

	public void SetMasterUid(String masterUid) {
		this.mMasterDeviceUid = masterUid;
	}


}
