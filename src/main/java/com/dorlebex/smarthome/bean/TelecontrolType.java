/*
 * Byte codes for a remote-control module: 0 control, 1 learning. This is the reverse of the
 * 0-learn, 1-send order noted for RemoteControl's command type.
 */
package com.dorlebex.smarthome.bean;

/**
 * 遥控中的模块类型
 */
public class TelecontrolType {
    public static final byte control = 0; //控制
    public static final byte study = 1; //学习
}
