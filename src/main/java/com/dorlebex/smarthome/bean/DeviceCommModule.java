/*
 * Byte codes for the communication module used to send commands, numbered from 1.
 */
package com.dorlebex.smarthome.bean;

public class DeviceCommModule {
   public static final byte  infrared = 1;
   public static final byte  rf315MHz = 2;
   public static final byte  rf433MHz = 3;
}
