/*
 * Receives device reports as protocol strings, stores and announces them, and sends confirm and
 * scene-action packets back to master devices. onCreate fills the static fields (context,
 * notification template, database helper, UDP client running on its own thread), and every static
 * method here depends on them, so those methods assume the service has already been created.
 * DealRecUdpMsg and DealJPushMsg both turn a report into an AlarmMsgInfo through
 * Common.DealExtDeviceReport, update the stored alarm messages and call MessageNotice, which
 * branches on the report type. Outgoing packets are built from a ProtocolHeadInfo plus
 * ProtocolBodyInfo objects and sent by UDP or, for cloud-controlled masters, on a new thread
 * through the cloud API. mCommFlagSet drops incoming packets whose comm flag was already handled
 * and is emptied each time a confirm packet is built.
 */
package com.dorlebex.smarthome.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.activity.AlarmActivity;
import com.dorlebex.smarthome.activity.GeneralMsgActivity;
import com.dorlebex.smarthome.bean.AlarmMsgInfo;
import com.dorlebex.smarthome.bean.CloudApiUrl;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.bean.SceneDeviceActionInfo;
import com.dorlebex.smarthome.bean.SceneInfoItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MsgTimerService extends Service {
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    /**
     * Local broadcast carrying an AlarmMsgInfo under the extra "AlarmMsgInfo"; MessageReceiver
     * passes it to ConfirmAlarmMsg.
     */
    public static final String CONFIRM_MESSAGE_ACTION = "com.dorlebex.smarthome.CONFIRM_MESSAGE_ACTION";
    public static final String SET_JPUSH_ACTION = "com.dorlebex.smarthome.util.SET_JPUSH_ACTION";

    public static final String ACTION ="com.dorlebex.smarthome.util.MSG_SERVICE";
    private MessageReceiver mMessageReceiver;
    /**
     * Sent as a global broadcast by MessageNotice before any report-type handling.
     */
    public static final String UPDATE_ANFNAG_MESSAGE_ACTION = "com.dorlebex.smarthome.UPDATE_ANFNAG_MESSAGE_ACTION";

    /**
     * Static reference to the running service, used by the static methods for broadcasts,
     * notifications, config lookups and the database helper.
     */
    private static Context mContext;
    private static NotificationManager mManager;
    private static Notification mNotification;
    private static DataBaseHelper mSqldata;
    private static UdpClient mUdpClient;
    private static Thread mUdpThread = null;
    /**
     * Comm flags already processed by DealRecUdpMsg; a packet repeating a flag is ignored.
     */
    private static Set<Integer> mCommFlagSet=new HashSet<Integer>();
    /**
     * Comm flag of the last confirm packet built, or -1 before any; DealRecUdpMsg compares replies
     * against it to show the success toast.
     */
    private static int mConfirmCommFlag = -1;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        // Set before DataBaseHelper is created, since the helper receives it as its context.
        mContext = this;
        initNotifiManager();
        mSqldata = new DataBaseHelper(mContext);
        registerMessageReceiver();
        // The same UdpClient instance runs on the thread below and is used by SendUdpMsg for every
        // outgoing packet.
        mUdpClient = new UdpClient();
        mUdpThread = new Thread(mUdpClient);
        mUdpThread.start(); // 启动线程
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // content is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only the local receiver is released here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Registered through LocalBroadcastManager, so it only receives broadcasts sent through the
     * same local manager, not ones sent with Context.sendBroadcast.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CONFIRM_MESSAGE_ACTION);
        filter.addAction(SET_JPUSH_ACTION);

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the confirm action is acted on; the message to confirm comes from the
            // serializable extra "AlarmMsgInfo".
            if (CONFIRM_MESSAGE_ACTION.equals(intent.getAction())) {
                AlarmMsgInfo msgInfo=new AlarmMsgInfo();
                if(intent!=null){
                    msgInfo=(AlarmMsgInfo)intent.getSerializableExtra("AlarmMsgInfo");
                }
                ConfirmAlarmMsg(msgInfo);
            }
        }
    }

    /**
     * Handles the action "SceneAction" with a SceneInfoItem under "SceneItemInfo": each device
     * action with at least one parameter is packed by GetSceneActionPkgInfo and sent by UDP to the
     * master IP looked up in the database. It relies on mSqldata and mUdpClient, so the service
     * must already exist.
     */
    public static class SceneActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("SceneAction")) {
                SceneInfoItem sceneItem = (SceneInfoItem) intent.getExtras().getSerializable("SceneItemInfo");
                if(sceneItem==null||sceneItem.getSceneDeviceActionInfoList()==null){
                    return;
                }
                for (SceneDeviceActionInfo actionInfo : sceneItem.getSceneDeviceActionInfoList()) {
                    DeviceInfo devInfo = actionInfo.getDeviceInfo();
                    if (actionInfo.getDeviceActionMap().size() > 0) {
                        String sendPkgInfo = GetSceneActionPkgInfo(actionInfo);
                        String sendIp = DataCommon.GetMasterDeviceIpAddr(mSqldata, devInfo.getMasterUid());
                        Common.showToast("执行情景动作",context);
                        // An address of zero or one characters counts as not found and nothing is
                        // sent, although the toast above is already shown.
                        if (sendIp.length() > 1) {
                            SendUdpMsg(sendIp, sendPkgInfo);

                        }
                    }
                }
            }
        }
    }

    /**
     * Same flow as the stored-report branch of DealRecUdpMsg, but passes true to
     * DealExtDeviceReport and also forwards alarm types to the cloud; nothing happens until
     * onCreate has created the database helper.
     */
    public static void DealJPushMsg(String protocolData) {
        if (mSqldata != null) {
            AlarmMsgInfo recvAlarmMsgInfo = Common.DealExtDeviceReport(mSqldata, protocolData, true);
            if (recvAlarmMsgInfo != null) {
                // Checked before the store update, so the unread count reflects the database as it
                // was before this message; a count of zero or less means the message is new and
                // gets a notice.
                boolean isNewMsg = DataCommon.GetNoReadAlarmMsgInfoData(mSqldata, recvAlarmMsgInfo) <= 0;
                // Only messages whose trimmed alarm name is longer than one character are written
                // to the database.
                if (recvAlarmMsgInfo.getAlarmName().trim().length() > 1) {
                    DataCommon.UpdateAlarmMsgInfoData(mSqldata, recvAlarmMsgInfo);
                }
                if (isNewMsg) {
                    MessageNotice(mContext, recvAlarmMsgInfo);
                }
                CheckAlarmMsg(recvAlarmMsgInfo, protocolData);
            }
        }
    }

    /**
     * Report types 3 and 4 (those MessageNotice sends to the alarm screen) forward the raw
     * protocol string to the cloud message URL on a new thread, so the network call does not run
     * on the caller's thread.
     */
    private static void CheckAlarmMsg(AlarmMsgInfo msgInfo, String recData) {
        if (msgInfo.getReportType() == 4||msgInfo.getReportType() == 3) {
            final String recDataString = recData;
            new Thread() {
                public void run() {
                    Common.CloudSendAppData(recDataString, CloudApiUrl.MessageUrl);
                }
            }.start();
        }
    }
    /**
     * Sends a confirm packet only when the master UID is longer than one character and the built
     * packet passes IsLegalProtocolData; the route is cloud or UDP depending on the device's
     * cloud-control flag. The update broadcast for type 3 or 4 is sent in every case.
     */
    public static void ConfirmAlarmMsg(AlarmMsgInfo msgInfo){
        if (msgInfo.getMasterUid().length() > 1) {
            String senderIp = DataCommon.GetMasterDeviceIpAddr(mSqldata, msgInfo.getMasterUid());
            String pkgInfo = GetConfirmMessagePkgInfo(msgInfo);
            if (Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(pkgInfo))) {
                boolean isCloudControl = DataCommon.GetDeviceIsCloudControl(mSqldata, msgInfo.getMasterUid());
                if (isCloudControl) {
                    SendCloudData(pkgInfo);
                } else {
                    SendUdpMsg(senderIp, pkgInfo);
                }
            }
        }
        if (msgInfo.getReportType() == 3) {
            SendAlarmMsgUpdateBroadcast();
        } else if (msgInfo.getReportType() == 4) {
            SendBeixiMsgUpdateBroadcast();
        }
    }

    /**
     * Starts a new thread per call so the cloud request does not block the caller.
     */
    private static void SendCloudData(String sendData) {
        final String sendDataString = sendData;
        new Thread() {
            public void run() {
                Common.CloudSendControlData(sendDataString);
            }
        }.start();
    }


    /**
     * Builds the confirm packet: header with the byte-inverted master UID, device 0, command 1, a
     * fresh comm flag from AppConfig, reply flag 0xFF and body length 4, and one ReportType object
     * holding the report type as two decimal digits, e.g. type 3 becomes "03".
     */
    private static String GetConfirmMessagePkgInfo(AlarmMsgInfo msgInfo) {
        // Emptying the set and recording the flag below lets the reply to this confirm pass the
        // duplicate check in DealRecUdpMsg and be matched against mConfirmCommFlag.
        mCommFlagSet.clear();
        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        String uidPackStr = ByteDeal.byteStringInvert(msgInfo.getMasterUid());
        headInfo.setMasterUid(uidPackStr);//主控模块机身地址
        headInfo.setDeviceNum((byte) 0);
        headInfo.setCommandNum((byte) 1);//APP发出
        int commFlag = AppConfig.getAppConfig(mContext).getProtocolCommFlag();
        mConfirmCommFlag = commFlag;
        headInfo.setCommFlag((short) commFlag);
        headInfo.setReplyFlag((byte) 0xFF);//需要回复
        headInfo.setbodyLength((short) 4);

        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
        ProtocolBodyInfo reportTypeBodyInfo = new ProtocolBodyInfo();
        reportTypeBodyInfo.setObjectLength(4);
        reportTypeBodyInfo.setObjectId(ParamObject.ReportType);
        reportTypeBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", msgInfo.getReportType()));//告警报告
        ojbectList.add(reportTypeBodyInfo);

        ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
        return packageInfo.getPackageInfo();
    }

    private static void SendUdpMsg(String ipAddr, String sendContent) {
        mUdpClient.SendUdpMsg(ipAddr, sendContent);
    }


    /**
     * Entry point for a received UDP protocol string: illegal packets, command flags -95, -94 and
     * -93, and comm flags already seen are dropped. For an active report (command 1), a heartbeat
     * is only marked as seen, a confirm reply matching mConfirmCommFlag shows a toast, and a
     * report needing a reply is answered to the sender and then stored and announced as in
     * DealJPushMsg. Any exception is printed and the message is abandoned.
     */
    public static void DealRecUdpMsg(String senderIp, String recData) {
        try {
            if (Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData))) {
                ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
                // Cast to byte so flags above 127 compare as negative values, which is why the
                // checks below use negative numbers.
                byte commandFlag = (byte) dataParse.getCommandFlag();
                if (commandFlag == -95 ||
                        commandFlag == -94 ||
                        commandFlag == -93) {
                    // 这几类命令标志不做处理
                } else {
                    int commFlag = dataParse.getCommFlag();
                    // A flag stays in the set until GetConfirmMessagePkgInfo clears it, so later
                    // packets reusing it are ignored until then.
                    if (!mCommFlagSet.contains(commFlag)) { //未收到过
                        mCommFlagSet.add(commFlag);
                        int replyFlag = dataParse.getReplyFlag();
                        if (commandFlag == 1) { //主动上报

                            int reportType = -1;
                            ArrayList<ProtocolBodyInfo> list = new ArrayList<>();
                            boolean isHeartbeatMsg = false;
                            list = dataParse.getObjectList(true);
                            for (int i = 0; i < list.size(); i++) {
                                ProtocolBodyInfo bodyInfo = list.get(i);
                                if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ReportType)) {
                                    // Parsed as decimal; non-numeric content throws and ends
                                    // processing through the outer catch.
                                    reportType = Integer.parseInt(bodyInfo.getObjectContent());
                                    // 00 and 03 are octal literals in Java, equal to 0 and 3.
                                    // Report type 0 with reply flag 0xFF is treated as a heartbeat
                                    // and stops the scan.
                                    if (reportType == 00 && replyFlag == 0xFF) {
                                        isHeartbeatMsg = true;
                                        break;
                                    } else if (reportType == 03 && replyFlag == 0x00) {
                                        if (commFlag == mConfirmCommFlag) { //自己发出的确认的回复
                                            Common.showToast("确认成功", mContext);
                                        }
                                    }
                                }
                            }

                            // More than one body object is required, so a packet holding only the
                            // ReportType object is neither answered nor stored.
                            if (replyFlag == 0xFF && !isHeartbeatMsg && list.size() > 1) {
                                String replyData = Common.GetReplyReportInfo(recData);
                                // Reply strings of 12 characters or fewer are not sent.
                                if (replyData.length() > 12) {
                                    SendUdpMsg(senderIp, replyData);
                                }

                                // false here versus true in DealJPushMsg is the only difference in
                                // how the two paths call DealExtDeviceReport.
                                AlarmMsgInfo recvAlarmMsgInfo = Common.DealExtDeviceReport(mSqldata, recData, false);
                                if (recvAlarmMsgInfo != null) {
                                    boolean isNewMsg = DataCommon.GetNoReadAlarmMsgInfoData(mSqldata, recvAlarmMsgInfo) <= 0;
                                    if (recvAlarmMsgInfo.getAlarmName().trim().length() > 1) {
                                        DataCommon.UpdateAlarmMsgInfoData(mSqldata, recvAlarmMsgInfo);
                                    }
                                    if (isNewMsg) {
                                        MessageNotice(mContext, recvAlarmMsgInfo);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds a scene-action packet for one device: header with the inverted master UID, the
     * device's number, command 3, a fresh comm flag and reply flag 0xFF, then one 4-byte object
     * per action-map entry. Unlike the confirm packet, the comm flag is not recorded and
     * mCommFlagSet is left alone.
     */
    private static String GetSceneActionPkgInfo(SceneDeviceActionInfo actionInfo) {
        DeviceInfo devInfo = actionInfo.getDeviceInfo();
        Map<String, String> actionMap = actionInfo.getDeviceActionMap();
        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        String masterUid = devInfo.getMasterUid();
        String uidPackStr = ByteDeal.byteStringInvert(masterUid);
        headInfo.setMasterUid(uidPackStr);//主控模块机身地址
        headInfo.setDeviceNum(devInfo.getDeviceNum());
        headInfo.setCommandNum((byte) 3);//APP发出
        int commFlag = AppConfig.getAppConfig(mContext).getProtocolCommFlag();
        headInfo.setCommFlag((short) commFlag);
        headInfo.setReplyFlag((byte) 0xFF);//需要回复
        // Four bytes per parameter, e.g. three actions give a body length of 12.
        headInfo.setbodyLength((short) (actionMap.size() * 4));

        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
        for (String paramObj : actionMap.keySet()) {
            String paramValue = actionMap.get(paramObj);
            ProtocolBodyInfo masterUidBodyInfo = new ProtocolBodyInfo();
            masterUidBodyInfo.setObjectLength(4);
            // Each map key is a hex byte string used as the object ID; object order follows the
            // map's key iteration order.
            masterUidBodyInfo.setObjectId(ByteDeal.byteStringTobyte(paramObj));
            // The value is read as a decimal integer and written as uppercase hex, e.g. "26"
            // becomes "1A"; %02X only pads, so 300 gives "12C", and a non-numeric value throws.
            masterUidBodyInfo.setObjectContent(String.format("%02X", Integer.valueOf(paramValue)));
            ojbectList.add(masterUidBodyInfo);
        }

        ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
        return packageInfo.getPackageInfo();
    }


    /**
     * After the general update broadcast, acts on the report type: 2 notifies with trigger text
     * only when the device's notice flag is set, 3 and 4 open AlarmActivity and refresh the alarm
     * or beixi list, 5 and 6 notify with fixed text, and 2, 5 and 6 also send the general-message
     * update broadcast. Other types get only the first broadcast.
     */
    private static void MessageNotice(Context context, AlarmMsgInfo msgInfo) {
        Intent intent = new Intent();
        intent.setAction(UPDATE_ANFNAG_MESSAGE_ACTION);
        mContext.sendBroadcast(intent);
        switch (msgInfo.getReportType()) {
            case 2: {
                String triggerInfo = GetTriggerReportInfo(msgInfo);
                boolean isMsgNotice = DataCommon.GetDeviceIsMsgNotice(mSqldata, msgInfo.getMasterUid(), msgInfo.getExtDeviceNo());
                if (isMsgNotice) {
                    showNotification("综合消息", triggerInfo);
                }

                Intent genMsgIntent = new Intent();
                genMsgIntent.setAction("com.dorlebex.smarthome.UPDATE_GENERAL_ACTION");
                mContext.sendBroadcast(genMsgIntent);
            }
            break;

            case 3: {
                DealUrgencyMessage(context, msgInfo);
                SendAlarmMsgUpdateBroadcast();
            }
            break;

            case 4: {
                DealUrgencyMessage(context, msgInfo);
                SendBeixiMsgUpdateBroadcast();
            }
            break;

            case 5: {
                showNotification("综合消息", "固件升级");

                Intent genMsgIntent = new Intent();
                genMsgIntent.setAction("com.dorlebex.smarthome.UPDATE_GENERAL_ACTION");
                mContext.sendBroadcast(genMsgIntent);
            }
            break;
            case 6: {
                showNotification("综合消息", "安防切换");

                Intent genMsgIntent = new Intent();
                genMsgIntent.setAction("com.dorlebex.smarthome.UPDATE_GENERAL_ACTION");
                mContext.sendBroadcast(genMsgIntent);
            }
            break;
            case 7:
            case 8:
            default:
                break;
        }

    }

    /**
     * Maps the extension device type to a trigger description; any type not listed gets the
     * generic text.
     */
    private static String GetTriggerReportInfo(AlarmMsgInfo msgInfo) {
        String contentString = "";
        switch (msgInfo.getExtDeviceType()) {
            case 5:
                contentString = "红外感应报警触发";
                break;
            case 9:
                contentString = "烟感报警触发";
                break;
            case 10:
                contentString = "气感报警触发";
                break;
            case 4:
                contentString = "门磁报警触发";
                break;
            case 2:
                contentString = "门铃触发";
                break;
            case 8:
                contentString = "紧急呼救触发";
                break;
            default:
                contentString = "其它类型触发";
                break;
        }
        return contentString;
    }

    private static void SendAlarmMsgUpdateBroadcast() {
        Intent alarmMsgIntent = new Intent();
        alarmMsgIntent.setAction("com.dorlebex.smarthome.UPDATE_ALARM_MSG_ACTION");
        mContext.sendBroadcast(alarmMsgIntent);
    }

    private static void SendBeixiMsgUpdateBroadcast() {
        Intent beixiMsgIntent = new Intent();
        beixiMsgIntent.setAction("com.dorlebex.smarthome.UPDATE_BEIXI_MSG_ACTION");
        mContext.sendBroadcast(beixiMsgIntent);
    }

    /**
     * Prepares the notification template once with the app icon, default sound and auto-cancel;
     * showNotification rebuilds from it each time.
     */
    private void initNotifiManager() {
        mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        int icon = R.drawable.icon;
        mNotification = new Notification();
        mNotification.icon = icon;
        mNotification.defaults |= Notification.DEFAULT_SOUND;
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
    }

    /**
     * Every notice is posted with ID 0, so a new one replaces the previous one. Tapping opens
     * GeneralMsgActivity, and FLAG_CANCEL_CURRENT replaces any earlier pending intent. The rebuilt
     * notification is stored back into mNotification so the next call starts from it.
     */
    private static void showNotification(String title, String msg) {
        mNotification.tickerText = title;
        mNotification.when = System.currentTimeMillis();

        Intent i = new Intent(mContext, GeneralMsgActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

        mNotification = Notification.Builder.recoverBuilder(mContext, mNotification).setContentTitle(title).setContentText(msg).setContentIntent(pendingIntent).build();
        mManager.notify(0, mNotification);
    }

    /**
     * Opens AlarmActivity with msgInfo under "AlarmMsgInfo", the key MessageReceiver later reads
     * when a confirm is broadcast. FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a
     * service context rather than an activity; any failure is only printed.
     */
    private static void DealUrgencyMessage(Context context, AlarmMsgInfo msgInfo) {
        try {
            Intent alarmMsgIntent = new Intent(context, AlarmActivity.class);
            alarmMsgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Bundle mBundle = new Bundle();
            mBundle.putSerializable("AlarmMsgInfo", msgInfo);
            alarmMsgIntent.putExtras(mBundle);
            context.startActivity(alarmMsgIntent);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
