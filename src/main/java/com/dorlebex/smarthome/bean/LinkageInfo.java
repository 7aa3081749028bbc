/*
 * Describes one linkage rule as a serializable object. A detection device (number and OOK/FSK
 * type) with a trigger factor type, value and action drives a linked device, which gets a command
 * code over a communication module or acts for an appliance. The rule also records the master uid
 * and an enable flag. It carries a package total and index, so one rule's data can be tracked
 * across numbered packets.
 */
package com.dorlebex.smarthome.bean;

import java.io.Serializable;

public class LinkageInfo implements Serializable{

	private static final long serialVersionUID = -7260210544601564481L;
	/**
	 * -1 marks a rule with no id yet. The appliance id uses the same convention.
	 */
	private int mLinkdageId = -1;
	private String mLinkageName= "";
	private String mMaterUid = "";
	/**
	 * The total and index both start at 0 and are stored without a check that index is less than
	 * total.
	 */
	private int mPkgTotal = 0;
	private int mPkgIndex = 0;
	/**
	 * A new rule starts enabled.
	 */
	private boolean mIsEnable = true;
	 
	/**
	 * The device numbers are bytes, so values above 127 read back negative unless masked with
	 * 0xFF.
	 */
	private byte mLinkDeviceNum = 0;	
	private byte mDetectDeviceNum = 0;
	/**
	 * Detection defaults to OOK (0), and the command module defaults to infrared (1).
	 */
	private byte mDetectDeviceType = DetectDeviceType.OOK;
	  
	/**
	 * The trigger factor type and trigger action start at 1, and the factor value starts at 0.
	 */
	private int mTriggerFactorType = 1; 
	private int mTriggerFactorValue = 0;
	private int mTriggerAction = 1;
	
	private byte mCommModule = DeviceCommModule.infrared;
	/**
	 * The command code starts empty, not null.
	 */
	private String mCmdCode = "";
	private int mApplianceId = -1;

    /**
     * The accessor and field are spelled "Linkdage", while the setter parameter is "linkageId".
     */
    public int getLinkdageId() {
		return mLinkdageId;
	}

	public void setLinkdageId(int linkageId) {
		this.mLinkdageId = linkageId;
	}

	public String getLinkageName() {
		return mLinkageName;
	}

	public void setLinkageName(String linkageName){
		this.mLinkageName = linkageName;
	}

	public String getMasterUid() {
		return mMaterUid;
	}

	public void setMasterUid(String masterUid) {
		this.mMaterUid = masterUid;
	}
	
	public int getPkgTotal() {
		return mPkgTotal;
	}

	public void setPkgTotal(int pkgTotal) {
		this.mPkgTotal = pkgTotal;
	}
	
	public int getPkgIndex() {
		return mPkgIndex;
	}

	public void setPkgIndex(int pkgIndex) {
		this.mPkgIndex = pkgIndex;
	}
	
	public boolean getIsEnable() {
		return mIsEnable;
	}

	public void setIsEnable(boolean isEnable){
		this.mIsEnable = isEnable;
	}
	
	public byte getLinkDeviceNum() {
		return mLinkDeviceNum;
	}

	public void setLinkDeviceNum(byte linkDeviceNum) {
		this.mLinkDeviceNum = linkDeviceNum;
	}
	
	public byte getDetectDeviceNum() {
		return mDetectDeviceNum;
	}

	public void setDetectDeviceNum(byte detectDeviceNum) {
		this.mDetectDeviceNum = detectDeviceNum;
	}
		
	public byte getDetectDeviceType() {
		return mDetectDeviceType;
	}

	public void setDetectDeviceType(byte detectDeviceType) {
		this.mDetectDeviceType = detectDeviceType;
	}
	
	public int getTriggerFactorType() {
		return mTriggerFactorType;
	}

	public void setTriggerFactorType(int triggerFactorType) {
		this.mTriggerFactorType = triggerFactorType;
		
	}
	
	public int getTriggerFactorValue() {
		return mTriggerFactorValue;
	}

	public void setTriggerFactorValue(int triggerFactorValue) {
		this.mTriggerFactorValue = triggerFactorValue;
	}
	
	public int getTriggerAction() {
		return mTriggerAction;
	}

	public void setTriggerAction(int triggerAction) {
		this.mTriggerAction = triggerAction;
	}
	
	public byte getCommModule() {
		return mCommModule;
	}

	public void setCommModule(byte commModule) {
		this.mCommModule = commModule;
	}
	
	public String getCmdCode() {
		return mCmdCode;
	}

	public void setCmdCode(String cmdCode) {
		this.mCmdCode = cmdCode;
	}
	
	public int getApplianceId() {
		return mApplianceId;
	}

	public void setApplianceId(int applianceId) {
		this.mApplianceId = applianceId;
	}
	

}
