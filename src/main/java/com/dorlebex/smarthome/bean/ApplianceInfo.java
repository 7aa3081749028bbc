/*
 * Describes one controllable appliance as a serializable value object: its id, name, type, brand,
 * communication module, command type, and the master uid and device number it hangs off. Accessors
 * only read or write single fields.
 */
package com.dorlebex.smarthome.bean;

import java.io.Serializable;

public class ApplianceInfo implements Serializable{

	private static final long serialVersionUID = -7060210544610565482L;
	/**
	 * -1 means no id has been assigned yet.
	 */
	private int mApplianceId = -1;
	private String mApplianceName = "";
	/**
	 * Defaults to the TV type from ApplianceType and to the infrared module from DeviceCommModule.
	 * The module constant is a byte and widens to this int field.
	 */
	private int mApplianceType = ApplianceType.TV;
	private int mApplianceBrand = 0;
	private int mCommModule= DeviceCommModule.infrared;
	/**
	 * The command type starts at 1, not 0.
	 */
	private int mCommandType = 1;
	private String mMasterUid = "";
	private int mDeviceNum = 0;
	
	public int getApplianceId() {
		return mApplianceId;
	}

	public void setApplianceId(int applianceId) {
		this.mApplianceId = applianceId;
	}

	public String getApplianceName() {
		return mApplianceName;
	}

	public void setApplianceName(String applianceName) {
		this.mApplianceName = applianceName;
	}

	
	public int getApplianceType() {
		return mApplianceType;
	}

	public void setApplianceType(int applianceType) {
		this.mApplianceType = applianceType;
	}

	public int getApplianceBrand() {
		return mApplianceBrand;
	}

	public void setApplianceBrand(int applianceBrand) {
		this.mApplianceBrand = applianceBrand;
	}
	
	public int getCommModule() {
		return mCommModule;
	}

	public void setCommModule(int commModule) {
		this.mCommModule = commModule;
	}
	
	public int getCommandType() {
		return mCommandType;
	}

	public void setCommandType(int commandType) {
		this.mCommandType = commandType;
	}
	
	public String getMasterUid() {
		return mMasterUid;
	}

	public void setMasterUid(String uid) {
		this.mMasterUid = uid;
	}
	
	public int getDeviceNum() {
		return mDeviceNum;
	}

	public void setDeviceNum(int deviceNum) {
		this.mDeviceNum = deviceNum;
	}
	

}
