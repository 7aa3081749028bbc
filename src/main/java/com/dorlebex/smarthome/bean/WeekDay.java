/*
 * Byte codes for weekdays, Monday 1 through Sunday 7. This order differs from TimerTaskInfo's
 * weekday bit mask, where bit 0 is Sunday.
 */
package com.dorlebex.smarthome.bean;

/**
 * 星期信息
 */
public class WeekDay {
    public static final byte Monday = 1;
    public static final byte Tuesday = 2;
    public static final byte Wednesday = 3;
    public static final byte Thursday = 4;
    public static final byte Friday = 5;
    public static final byte Saturday = 6;
    public static final byte sunday = 7;
}
