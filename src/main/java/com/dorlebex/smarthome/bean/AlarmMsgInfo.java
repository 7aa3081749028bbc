/*
 * Holds one alarm message as a serializable value object. It records the message id, name, time
 * and text, whether it was read or noticed, which external device raised it, and which master owns
 * it. Each accessor reads or writes one field with no checks, so any value given is stored as is,
 * including null strings.
 */
package com.dorlebex.smarthome.bean;

import java.io.Serializable;

public class AlarmMsgInfo implements Serializable{

	private static final long serialVersionUID = -7360215534611566482L;
	/**
	 * Starts at -1 until an id is set.
	 */
	private int mAlarmMsgId = -1;
	private String mAlarmName = "";
	private String mAlarmTime = "";
	private String mAlarmInfo = "";
	private boolean mIsAlarmMsgReaded = false;
	/**
	 * The external device type and number are bytes, so a stored value above 127 reads back
	 * negative unless it is masked with 0xFF.
	 */
	private byte mExtDeviceType = 0;
	private byte mExtDeviceNum = 0;
	private String mMaterUid = "";

	/**
	 * Unlike the other numeric fields, the report type starts at 1 and the comm flag starts at -1,
	 * so an unset object is not all zeros.
	 */
	private byte mReportType = 1;
	private boolean mIsMsgNoticed = false;
	private int mCommFlag = -1;
	private String mMasterDeviceName = "";
	
	public int getAlarmMsgId() {
		return mAlarmMsgId;
	}

	public void setAlarmMsgId(int msgId) {
		this.mAlarmMsgId = msgId;
	}

	public String getAlarmName() {
		return mAlarmName;
	}

	public void setAlarmName(String alarmName) {
		this.mAlarmName = alarmName;
	}
	public String getAlarmTime() {
		return mAlarmTime;
	}

	public void setAlarmTime(String alarmTime) {
		this.mAlarmTime = alarmTime;
	}
	
	public String getAlarmInfo() {
		return mAlarmInfo;
	}

	public void setAlarmInfo(String alarmInfo) {
		this.mAlarmInfo = alarmInfo;
	}

	/**
	 * Returns the read flag. The getter name leaves out "Is", while the field name keeps it.
	 */
	public boolean getAlarmMsgReaded() {
		return mIsAlarmMsgReaded;
	}

	public void setAlarmMsgReaded(boolean isReaded) {
		this.mIsAlarmMsgReaded = isReaded;
	}

	public byte getExtDeviceType() {
		return mExtDeviceType;
	}

	public void setExtDeviceType(byte extDeviceType) {
		this.mExtDeviceType = extDeviceType;
	}

	/**
	 * Reads the field behind the "No" accessors, which is named with "Num".
	 */
	public byte getExtDeviceNo() {
		return mExtDeviceNum;
	}

	public void setExtDeviceNo(byte extDeviceNo) {
		this.mExtDeviceNum = extDeviceNo;
	}

	public String getMasterUid() {
		return mMaterUid;
	}

	public void setMasterUid(String uid) {
		this.mMaterUid = uid;
	}
	
	public byte getReportType() {
		return mReportType;
	}

	public void setReportType(byte reportType) {
		this.mReportType = reportType;
	}
	
	public boolean getIsMsgNoticed() {
		return mIsMsgNoticed;
	}

	public void setIsMsgNoticed(boolean isNoticed) {
		this.mIsMsgNoticed = isNoticed;
	}

	public int getCommFlag() {
		return mCommFlag;
	}

	public void setCommFlag(int commFlag) {
		this.mCommFlag = commFlag;
	}

	public String getMasterDeviceName() {
		return mMasterDeviceName;
	}

	public void setMasterDeviceName(String deviceName) {
		this.mMasterDeviceName = deviceName;
	}
	
	

}
