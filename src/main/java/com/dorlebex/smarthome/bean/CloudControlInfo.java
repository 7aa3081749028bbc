/*
 * Keeps the home network SSID and two flags: one for using cloud control and one for whether the
 * LAN is reachable. This class is not Serializable.
 */
package com.dorlebex.smarthome.bean;

public class CloudControlInfo {
	
	private String mHomeSSID ="";
	private boolean mIsCloudControl = false;
	/**
	 * Both flags start false, so the LAN counts as unavailable until it is set.
	 */
	private boolean mIsLanAvailable = false;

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
	
	public boolean getIsLanAvailable(){
		return mIsLanAvailable;
	}
	
	public void setIsLanAvailable(boolean isLanAvailable){
		mIsLanAvailable = isLanAvailable;
	}

}
