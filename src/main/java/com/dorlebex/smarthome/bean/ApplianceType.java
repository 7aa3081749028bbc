/*
 * Integer codes for appliance kinds, stored in ApplianceInfo's type field.
 */
package com.dorlebex.smarthome.bean;

public class ApplianceType {

	public static final int TV = 0x01;
	public static final int AC = 0x02;
	public static final int ALARM = 0x03;
	public static final int SOUND = 0x04;
	public static final int SOCKET = 0x05;
	public static final int SWITCH = 0x06;
	public static final int FAN = 0x07;
	public static final int LED = 0x08;
	public static final int CURTAIN = 0x09;
	public static final int STB = 0x0A;
	/**
	 * CUSTOM is 255. It fits in an int field, but would read as -1 if it were stored in a byte.
	 */
	public static final int CUSTOM = 0xff; 
}
