/*
 * Holds integer codes that label messages, grouped by the comments into UDP packet, Wi-Fi
 * connection and user, network request and service update messages. The class has no behavior, and
 * each of its 43 values is distinct, so all of them can serve as case labels in one switch without
 * clashing.
 */
package com.dorlebex.smarthome.bean;

//此处可根据自己需要修改
public class MsgWhat {

    /*
     * udp包消息下标定义
     */
    public static final int MSG_SET_ALIAS = 1001;
    public static final int MSG_SET_TAGS = 1002;
    public final static int Slave_Config_Ok = 1003;//匹配UI刷新
    public final static int Slave_Config_Ng = 1004;//匹配UI刷新
    public final static int Slave_Cofig_Switch_Ng = 1005;//匹配开关UDP异常广播
    public final static int SceneInfoItem = 1006;
    public final static int SearchCamerRes = 1007;
    public final static int StartCamerPlay = 1008;
    public final static int CamerInfo = 1009;
    public final static int UpgradeReply = 1010;
    public final static int OnlineStatus = 1011;
    public final static int ScanMasterDeviceEnd = 1012;
    public final static int ScanBarInfo = 1013;
    public final static int DeviceInfo = 1014;
    /**
     * SendUdpMsg sits far outside the 1001 to 1014 block around it, and the next three UDP codes
     * have their own scattered values, so a group is not a contiguous range and can't be tested
     * with a range check.
     */
    public final static int SendUdpMsg = 262144;
    public static final int RecUdpMsg = 291;
    public static final int RecMulticast = 838;
    public static final int SendMulticast = 837;

    //conn wi-fi
    public final static int ConnWiFiOk = 2048;
    public final static int ConnWiFiNg = 2049;
    public final static int WIFIPARAMS = 2050;
    public final static int SCANPARAMS = 2051;
    public final static int OVER = 2052;
    public final static int ApplianceInfo = 2304;
    public final static int SmartLink = 2305;
    public final static int SmartLink_Req = 2306;
    public static final int UserRegister_Req = 2307;
    public static final int UserLogin_Req = 2308;
    public static final int UserRegister_Res = 2309;
    public static final int UserLogin_Res = 2310;
    /*
     *网络请求消息下标定义：1 - 1000
     */
    public static final int UserValidateOk = 512;
    public static final int UserValidateNg = 513;
    public static final int InvalidUrl = 514;
    public static final int UpdateMessageCount = 515;
    public static final int PushMessage = 516;

    /*
     *服务更新消息下标定义
     */
    public static final int LoadingPromptInfo = 273;
    public static final int LoadingPromptFail = 274;
    public static final int WeatherInfo = 275;
    public static final int DeviceOffLine = 276;
    public static final int UpdateGeneralNew = 277;
    public static final int UpdateProtectNew = 278;
    public static final int UpdateBeiXiNew = 279;

    public static final int SlavePairResult = 265;//slave匹配返回结果

}
