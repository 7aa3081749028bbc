/*
 * Byte codes for a device's reply status. The values skip some numbers (0, 1, 3, 4, 5, 10), and
 * SEND is -1, so they cannot serve as array indexes.
 */
package com.dorlebex.smarthome.bean;

/**
 * 设备应答状态标志信息
 */
public class ReplyFlag {
    public static final byte SUCCESS = 0; //执行成功
    public static final byte CHECKOUT_ERROR = 1; //校验错误
    public static final byte NUM_ERROR = 10; //设备编号错误
    public static final byte OP_ERROR = 4; //不支持的操作
    public static final byte DATA_ERROR = 3; //数据错误
    public static final byte DEV_BUSY = 5; //设备忙
    public static final byte SEND = -1; //开始发送
}
