/*
 * Groups one master device with its child devices in a serializable container. Both values are
 * DeviceInfo, so the whole tree serializes together.
 */
package com.dorlebex.smarthome.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceExpandInfo implements Serializable{

	private static final long serialVersionUID = -7263210555610564681L;
	private DeviceInfo mMasterDeviceInfo = new DeviceInfo();
	private List<DeviceInfo> mChildDeviceInfoList = new ArrayList<DeviceInfo>();
	
	public DeviceInfo getMasterDeviceInfo() {
		return mMasterDeviceInfo;
	}

	public void setMasterDeviceInfo(DeviceInfo deviceInfo) {
		this.mMasterDeviceInfo = deviceInfo;
	}

	/**
	 * Returns the list held by this object, so adding to or removing from it changes this object.
	 */
	public List<DeviceInfo> getChildDeviceInfoList() {
		return mChildDeviceInfoList;
	}

	/**
	 * Stores the reference it is given, so the list stays shared with the caller.
	 */
	public void setChildDeviceInfoList(List<DeviceInfo> childDeviceInfoList) {
		this.mChildDeviceInfoList = childDeviceInfoList;
	}

}
