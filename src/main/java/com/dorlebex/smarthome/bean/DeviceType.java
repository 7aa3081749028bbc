/*
 * Numeric codes for master and slave device kinds, stored in DeviceInfo and DeviceParamInfo type
 * fields.
 */
package com.dorlebex.smarthome.bean;

//device description
public class DeviceType {
	
	/**
	 * The codes are not listed in numeric order. Keep them unique when adding one.
	 */
	public static final byte  MASTER   		  = 0X00;
	public static final byte  SLAVE_DOORBELL  = 0X02;
	public static final byte  SLAVE_TRANSMIT  = 0X01;
	public static final byte  SLAVE_BABY      = 0X03;
	public static final byte  SLAVE_SOCKET    = 0X06;
	public static final byte  SLAVE_SENSOR    = 0X05;
	public static final byte  SLAVE_LED       = 0X07;
	public static final byte  SLAVE_DOOR = 0X04;
	public static final byte  URGENCY_CALL    = 0X08;
	public static final byte GAS_SENSOR = 0X0A;
	public static final byte SMOKE_SENSOR = 0X09;
	/**
	 * These two are ints because 0xFE and 0xFF exceed the byte range. A byte field holding these
	 * bits reads as -2 or -1, so compare it using value & 0xFF.
	 */
	public static final int UnKnown_Type = 0XFE;
	public static final int ALARM_SWITCH = 0XFF;
	
}
