/*
 * Describes a group of devices under one master as a serializable object: the member DeviceInfo
 * list, the master's uid and name, a device type, a group number and a group name.
 */
package com.dorlebex.smarthome.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceGroupInfo implements Serializable{

	private static final long serialVersionUID = -7060210555600564681L;
	/**
	 * Starts as an empty list, so callers can add members without a null check.
	 */
	private List<DeviceInfo> mDeviceInfoList = new ArrayList<DeviceInfo>();
	private String mMasterUid = "";
	private String mMasterDeviceName = "";
	/**
	 * The type and group number are ints here, while DeviceInfo stores its type and number as
	 * bytes.
	 */
	private int mDeviceType = 0;
	private int mGroupNum = 0;
	private String mGroupName = "";
	
	/**
	 * Returns the live list, so edits through it change this group.
	 */
	public List<DeviceInfo> getDeviceInfoList() {
		return mDeviceInfoList;
	}

	/**
	 * Keeps the caller's list reference.
	 */
	public void setDeviceInfoList(List<DeviceInfo> deviceInfoList) {
		this.mDeviceInfoList = deviceInfoList;
	}

	public String getMasterUid() {
		return mMasterUid;
	}

	public void setMasterUid(String uid) {
		this.mMasterUid = uid;
	}
	
	public String getMasterDeviceName() {
		return mMasterDeviceName;
	}

	public void setMasterDeviceName(String masterDeviceName) {
		this.mMasterDeviceName = masterDeviceName;
	}
	
	
	public int getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(int deviceType) {
		this.mDeviceType = deviceType;
	}
		
	public int getGroupNum() {
		return mGroupNum;
	}

	public void setGroupNum(int groupNum) {
		this.mGroupNum = groupNum;
	}
	
	public String getGroupName() {
		return mGroupName;
	}

	public void setGroupName(String groupName) {
		this.mGroupName = groupName;
	}

	

}
