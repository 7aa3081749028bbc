/*
 * Holds a start code and a length as plain public ints.
 */
package com.dorlebex.smarthome.util;

public class CustomBufferHead {
	public int startcode;
	public int length;
}
