/*
 * Byte codes 1 to 7 for trigger conditions: inclusive thresholds (at least or at most) on
 * temperature, humidity and brightness, plus alarm protection.
 */
package com.dorlebex.smarthome.bean;

/**
 * 触发主因
 */
public class TriggerFactorType {
    public static final byte TempEqualOrMore = 1; //温度大于等于
    public static final byte TempEqualOrLess = 2; //温度小于等于
    public static final byte HumidityEqualOrMore = 3; //湿度大于等于
    public static final byte HumidityEqualOrLess = 4; //湿度小于等于
    public static final byte BrightEqualOrMore = 5; //亮度大于等于
    public static final byte BrightEqualOrLess = 6; //亮度小于等于
    public static final byte AlarmProtect = 7; //报警防护
}
