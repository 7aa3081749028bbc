/*
 * Holds one named device parameter: its raw bytes, its string value and its update time, tagged
 * with the master uid, device type and number it belongs to.
 */
package com.dorlebex.smarthome.bean;

public class DeviceParamInfo {
	
	/**
	 * Only the master uid has a default. The name, raw bytes, value and time start null.
	 */
	private String mParamName;
	private byte[] mParamObject;	
	private String mParamValue;
	private String mUpdateTime;
	
	private String mMasterUid= "";
	/**
	 * The type defaults to SLAVE_TRANSMIT (1), not MASTER.
	 */
	private byte mDeviceType = DeviceType.SLAVE_TRANSMIT;
	private byte mDeviceNum = 0;
	
	public String getMasterUid(){
		return mMasterUid;
	}

	public void setMasterUid(String masterUid){
		this.mMasterUid = masterUid;
	}
	
	public byte getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(byte deviceType) {
		this.mDeviceType = deviceType;
	} 
	
	public byte getDeviceNum() {
		return mDeviceNum;
	}

	public void setDeviceNum(byte deviceNum) {
		this.mDeviceNum = deviceNum;
	} 
	
		
	/**
	 * Returns the stored array reference, so changes to its contents are visible here.
	 */
	public byte[] getParamObjec() {
		return mParamObject;
	}

	/**
	 * Keeps the array reference it is given.
	 */
	public void setParamObjec(byte[] paramObject) {
		this.mParamObject = paramObject;
	}
	
	public String getParamName() {
		return mParamName;
	}

	public void setParamName(String paramName) {
		this.mParamName = paramName;
	}
	
	public String getParamValue() {
		return mParamValue;
	}

	public void setParamValue(String paramValue) {
		this.mParamValue = paramValue;
	}
	
	public String getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(String nowTime) {
		this.mUpdateTime = nowTime;
	}

}
