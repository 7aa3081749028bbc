/*
 * Lists single-byte codes for the header's command field; codes above 0x7F are cast to byte, so
 * RC, LinkageSet, LinkageQuery, UpdateSet and UpdateQuery hold negative values in Java.
 */
package com.dorlebex.smarthome.bean;

public class ProtocolCommand {

	public static final byte REPORT = 0x01;
	public static final byte QUERY = 0x02;
	public static final byte SET = 0x03;
	public static final byte PAIR = 0x04;
	public static final byte RC = (byte)0xA1;
	public static final byte LinkageSet = (byte)0xF3;
	public static final byte LinkageQuery = (byte)0xF2;
	public static final byte UpdateSet = (byte)0xA3;
	public static final byte UpdateQuery = (byte)0xA2;
}
