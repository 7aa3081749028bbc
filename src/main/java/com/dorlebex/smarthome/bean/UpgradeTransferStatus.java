/*
 * Int codes 0 to 4 for an upgrade transfer's stages: request, start sending, sending finished,
 * cancelled with a notice to the client, and success.
 */
package com.dorlebex.smarthome.bean;

/**
 * 文件升级传送状态
 */
public class UpgradeTransferStatus {
    public static final int Upgrade_Req = 0; //请求升级
    public static final int Upgrade_Start = 1; //开始传送文件
    public static final int Upgrade_Finish = 2; //文件传送完成
    public static final int Upgrade_Cancel = 3; //放弃本次升级，发升级通知给客户端
    public static final int Upgrade_OK = 4; //升级成功
}
