/*
 * Shared constants for field lengths, the master device's multicast and UDP addressing, its access
 * point SSID, and Wi-Fi state codes.
 */
package com.dorlebex.smarthome.bean;

public class CommonConstant {
	
	/**
	 * Fixed lengths for uid, MAC and version fields.
	 */
	public static final int UidLen = 12;
	public static final int MacLen = 6;
	public static final int VerLen = 20;

	public static final String MasterMulticastDestIp = "10.10.100.255";
	public static final int MasterMulticastDestPort = 48899;
	public static final int MasterMulticastLocalPort = 39800;
	/**
	 * The UDP destination and local ports are equal, so one port number is both sent to and bound
	 * locally.
	 */
	public static final int MasterUdpDestPort = 40000;
	public static final int MasterUdpLocalPort = 40000;
	public static final String MasterApSSID = "EQLINK_0001";
	
	/**
	 * The Wi-Fi state codes run 0 to 4 in declaration order.
	 */
	public static final int WIFI_STATE_DISABLING = 0;  
    public static final int WIFI_STATE_DISABLED = 1;  
    public static final int WIFI_STATE_ENABLING = 2;  
    public static final int WIFI_STATE_ENABLED = 3;  
    public static final int WIFI_STATE_UNKNOWN = 4; 
}
