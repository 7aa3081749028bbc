/*
 * Holds one scanned network as plain fields, each with one getter and one setter.
 * WifiScanListAdapter reads ssid, security and dbm0 to draw a row.
 */
package com.dorlebex.smarthome.bean;

/**
 * 摄像机扫描到的一个WiFi热点 (one network from a camera's Wi-Fi scan)
 */
public class WifiScanBean {
	private String did = ""; //摄像机ID
	private String ssid = "";
	private String mac = "";
	private int security; //0:不加密;1:WEP;其他:WPA
	/**
	 * WifiScanListAdapter prints this value with a percent sign; dbm1 is not shown there.
	 */
	private int dbm0; //信号强度,0~100
	private int dbm1;
	private int mode;
	private int channel;

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getSecurity() {
		return security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	public int getDbm0() {
		return dbm0;
	}

	public void setDbm0(int dbm0) {
		this.dbm0 = dbm0;
	}

	public int getDbm1() {
		return dbm1;
	}

	public void setDbm1(int dbm1) {
		this.dbm1 = dbm1;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}
}
