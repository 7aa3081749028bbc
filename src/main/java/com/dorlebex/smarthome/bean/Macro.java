package com.dorlebex.smarthome.bean;

/** Waiting times in milliseconds. */
public class Macro {
    public static final long TIMEOUT_3000 = 3000;
    public static final long UPGRADE_10000 = 10000;
    /** One wait for a device's reply on the LAN; screens resend up to three times. */
    public static final long COMM_TIMEOUT = 3000;
}
