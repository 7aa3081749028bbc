/*
 * Carries one camera's connection details as a serializable value object: id, name, login user and
 * password, MAC, type, IP address, port, status, and whether it has been added. The accessors are
 * plain field reads and writes.
 */
package com.dorlebex.smarthome.bean;

import java.io.Serializable;

public class CamerInfo implements Serializable{

	private static final long serialVersionUID = -7060210534611565482L;
	private String mCamerId;
	private String mCamerName;
	/**
	 * Only the user name has a preset default. The other strings start null, the ints start at 0
	 * and the flag starts false, so callers must null-check strings that were never set.
	 */
	private String mCamerUser = "admin";
	private String mCamerPass;
	private String mCamerMac;
	private int mCamerType;
	private String mCamerIpAddr;
	private int mCamerPort;
	private int mStatus;
	private boolean mIsAdded;
	
	public String getCamerId() {
		return mCamerId;
	}

	public void setCamerId(String camerId) {
		this.mCamerId = camerId;
	}

	public String getCamerName() {
		return mCamerName;
	}

	public void setCamerName(String camerName) {
		this.mCamerName = camerName;
	}
	
	public String getCamerUser() {
		return mCamerUser;
	}

	public void setCamerUser(String camerUser) {
		this.mCamerUser = camerUser;
	}
	
	public String getCamerPass() {
		return mCamerPass;
	}

	public void setCamerPass(String camerPass) {
		this.mCamerPass = camerPass;
	}

	public String getCamerMac() {
		return mCamerMac;
	}

	public void setCamerMac(String camerMac) {
		this.mCamerMac = camerMac;
	}
	
	public int getCamerType() {
		return mCamerType;
	}

	public void setCamerType(int camerType) {
		this.mCamerType = camerType;
	}
	
	public String getCamerIpAddr() {
		return mCamerIpAddr;
	}

	public void setCamerIpAddr(String camerIpAddr) {
		this.mCamerIpAddr = camerIpAddr;
	}
	
	public int getCamerPort() {
		return mCamerPort;
	}

	public void setCamerPort(int camerPort) {
		this.mCamerPort = camerPort;
	}
	
	/**
	 * Reports whether this camera has been added; it starts false.
	 */
	public boolean getIsAdded() {
		return mIsAdded;
	}

	public void setIsAdded(boolean isAdded) {
		this.mIsAdded = isAdded;
	}
	
	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}
	
	
	
	
}
