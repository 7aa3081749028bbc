/*
 * Pairs a CustomBufferHead with raw payload bytes in public fields.
 */
package com.dorlebex.smarthome.util;

public class CustomBufferData {
	public CustomBufferHead head;
	public byte []data;
}
