/*
 * Byte codes for the two detection device kinds that a linkage can use.
 */
package com.dorlebex.smarthome.bean;

public class DetectDeviceType {
  public static final byte  OOK = 0;
  public static final byte  FSK = 1;
}
