/*
 * Represents one master or child device as a serializable record. It holds the master uid and
 * device number and type, the name, lock and availability flags, the last update time, the IP
 * address and home SSID, cloud control and message notice flags, and a comm type. Each accessor
 * touches one field with no validation.
 */
package com.dorlebex.smarthome.bean;

import java.io.Serializable;

public class DeviceInfo implements Serializable{
	
	private static final long serialVersionUID = -7060210544600564481L;
	private String mMaterUid = "";
	/**
	 * The device number and type are bytes, so values above 127 read back negative.
	 */
	private byte mDeviceNum = 0;
	/**
	 * Defaults to MASTER (0), so a new object counts as a master until its type is set.
	 */
	private byte mDeviceType = DeviceType.MASTER;	
	private String mDeviceName = "";
	private boolean mIsLocked = false;
	private boolean mIsAvailable = false;
	private String mUpdateTime = "";
	private String mIpAddress = "";
	private String mHomeSSID = "";
	/**
	 * Cloud control starts false.
	 */
	private boolean mIsCloudControl = false; 
	/**
	 * Message notice starts true, unlike the other flags.
	 */
	private boolean mIsMsgNotice = true;
	/**
	 * The comm type starts at 1.
	 */
	private int mCommType = 1;
	
	public String getMasterUid() {
		return mMaterUid;
	}

	public void setMasterUid(String uid) {
		this.mMaterUid = uid;
	}
	
	public byte getDeviceNum() {
		return mDeviceNum;
	}

	public void setDeviceNum(byte deviceNum) {
		this.mDeviceNum = deviceNum;
	}

	public byte getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(byte deviceType) {
		this.mDeviceType = deviceType;
	}

	public String getDeviceName() {
		return mDeviceName;
	}
	
	public void setDeviceName(String deviceName) {
		this.mDeviceName = deviceName;
	}

	public boolean getIsAvailable() {
		return mIsAvailable;
	}

	public void setIsAvailable(boolean isAvailable) {
		this.mIsAvailable = isAvailable;
	}
	
	public boolean getIsLocked() {
		return mIsLocked;
	}

	public void setIsLocked(boolean isLocked) {
		this.mIsLocked = isLocked;
	}
	
	
	public String getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.mUpdateTime = updateTime;
	}
	
	public String getIpAddress() {
		return mIpAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.mIpAddress = ipAddress;
	}
	
	public String getHomeSSID() {
		return mHomeSSID;
	}

	public void setHomeSSID(String homeSSID) {
		this.mHomeSSID = homeSSID;
	}
	
	public boolean getIsCloudControl() {
		return mIsCloudControl;
	}

	public void setIsCloudControl(boolean isCloudControl) {
		this.mIsCloudControl = isCloudControl;
	}
	
	public boolean getIsMsgNotice() {
		return mIsMsgNotice;
	}

	public void setIsMsgNotice(boolean isMsgNotice) {
		this.mIsMsgNotice = isMsgNotice;
	}
	
	public int getCommType() {
		return mCommType;
	}

	public void setCommType(int commType) {
		this.mCommType = commType;
	}
	
	
}
