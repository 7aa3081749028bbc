/*
 * Byte codes 1 to 10 for actions a slave runs when triggered: remote control, LED quick flash,
 * socket on or off, and LED on, off, brightness up or down, and colour temperature up or down.
 */
package com.dorlebex.smarthome.bean;

/**
 * 分机触发动作
 */
public class TriggerAction {
    public static final byte RemoteControl = 1; //遥控控制
    public static final byte LedQuickFlash = 2; //LED快闪
    public static final byte SocketOpen = 3; //打开插座
    public static final byte SocketClose = 4; //关闭插座
    public static final byte LedOpen = 5; //打开LED灯
    public static final byte LedClose = 6; //关闭LED灯
    public static final byte LedLightUp = 7; //LED灯亮度上调
    public static final byte LedLightDown = 8; //LED灯亮度下调
    public static final byte LedColorTempUp = 9; //LED灯色温上调
    public static final byte LedColorTempDown = 10; //LED灯色温下调

}
