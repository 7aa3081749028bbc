/*
 * Int codes a block reply carries: 0 accepted, 1 resend last block.
 */
package com.dorlebex.smarthome.bean;

/**
 * 数据块回复状态
 */
public class UpgradeReplyStatus {
    public static final int Reply_Ok = 0; //成功
    public static final int Reply_Repeat = 1; //重发最后一个数据块
}
