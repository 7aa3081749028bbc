/*
 * Lets the user control a whole LED group behind one master: the on/off switch, the lock switch
 * and the brightness and colour-temperature seek bars. Each control builds a group "set" packet
 * with GetGroupSetPkgInfo and hands it to StartConfigThread, whose LedConfigThread sends it over
 * LAN UDP through the UDP client's handler, or through the cloud. Replies reach ExHandler as
 * message 291 and go to RecUdpData, which accepts only the comm flag held in mCommFlagSet, sets
 * mIsConfigSuccess, stores the values and posts 1003 or 1004 to close the progress dialog with a
 * toast. On LAN the worker resends every 3 s until a matching reply arrives or about 9 s pass, and
 * mIsCodeSetChecked keeps code-driven switch changes from sending packets.
 */
package com.dorlebex.smarthome.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.CloudRes;
import com.dorlebex.smarthome.bean.DeviceGroupInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.UdpClientThread;
import com.dorlebex.smarthome.view.SwitchButton;
import com.dorlebex.smarthome.view.TitleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupDeviceLedActivity extends FragmentActivity {
    /**
     * Runnable that owns the UDP socket work; outgoing packets reach it through its revHandler,
     * and it is built with mHandler so it can post back to this activity.
     */
    private UdpClientThread mUdpClient;
    private Thread mUdpClientThread = null;
    private final ExHandler mHandler = new ExHandler(this);
    /**
     * IP of the first group member; LedConfigThread refuses to send unless it is longer than 5
     * characters.
     */
    private String mDeviceIpAddr = "";

    private Thread mConfigThread;
    private Context mActivity = this;
    private ProgressDialog mProgressLoading;
    private TitleView mTitle;
    private AppConfig mAppConfig;
    /**
     * Volatile because RecUdpData writes it on the UI thread while LedConfigThread polls it from
     * its own thread to end the retry loop.
     */
    private volatile boolean mIsConfigSuccess = false;
    /**
     * Raised around setChecked calls made from code so the LED switch listener does not send a
     * packet for them.
     */
    private boolean mIsCodeSetChecked = false;
    private DataBaseHelper mSqldata;
    /**
     * Re-read from the database on every send, so a change made elsewhere applies to the next
     * request.
     */
    private boolean mCloudControlSwitch = false;

    private DeviceGroupInfo mGroupDeviceInfo;
    private SwitchButton mLedSwitch;
    private SwitchButton mLedLock;
    private SeekBar mAdjustLightBar;
    private SeekBar mAdjustColorTemp;
    /**
     * Holds only the comm flag of the most recently built packet; replies carrying any other flag
     * are ignored.
     */
    private Set<Integer> mCommFlagSet = new HashSet<Integer>();

    /**
     * Keyed by the group's master UID with device number 0xFF; used only to look up the stored
     * group values in InitControlValue.
     */
    private DeviceInfo mDeviceInfo = new DeviceInfo();

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_group_led_device);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        mTitle = (TitleView) findViewById(R.id.titleViewGroupLedDevice);
        mTitle.setLeftButton(R.string.back,
                new TitleView.OnLeftButtonClickListener() {
                    @Override
                    public void onClick(View button) {
                        GroupDeviceLedActivity.this.finish();
                    }
                });
        // Must run before any listener can fire, because every listener calls
        // mProgressLoading.isShowing().
        StartProgressDialog();
        mSqldata = new DataBaseHelper(this);
        mAppConfig = AppConfig.getAppConfig(this);

        // The launching intent must carry a DeviceGroupInfo under "GroupDeviceInfo"; without it
        // the next line throws.
        mGroupDeviceInfo = (DeviceGroupInfo) getIntent().getSerializableExtra("GroupDeviceInfo");

        mDeviceInfo.setMasterUid(mGroupDeviceInfo.getMasterUid());
        mDeviceInfo.setDeviceNum((byte) 0xFF);
        mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mGroupDeviceInfo.getMasterUid());

        mTitle.setTitle(mGroupDeviceInfo.getGroupName());
        // Computed once and captured by all four listeners; it becomes the content of the
        // SlaveGroupNum object in every packet.
        String slaveDeviceNumPkgInfo = Common.GetSlaveDeviceNumPkgInfo(mGroupDeviceInfo.getDeviceInfoList());

        final TextView seekValue = (TextView) findViewById(R.id.textViewLightValue);
        mAdjustLightBar = (SeekBar) findViewById(R.id.seekBarAdjustLight);

        mAdjustLightBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only the label follows the drag; the packet goes out on release, so one
                        // drag produces one request.
                        seekValue.setText(String.valueOf(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        if (!mProgressLoading.isShowing()) {
                            mProgressLoading.show();
                        }
                        // Progress as two uppercase hex digits, e.g. 100 becomes "64";
                        // InitControlValue parses it back with radix 16.
                        String valueStr = String.format("%02X", seekBar.getProgress());
                        String fixData = GetGroupSetPkgInfo(slaveDeviceNumPkgInfo, ParamObject.LedFix, valueStr);
                        StartConfigThread(fixData);
                    }
                }
        );


        final TextView colorTempSeekValue = (TextView) findViewById(R.id.textViewColorTempValue);
        mAdjustColorTemp = (SeekBar) findViewById(R.id.seekBarAdjustColorTemp);
        mAdjustColorTemp.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        colorTempSeekValue.setText(String.valueOf(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        if (!mProgressLoading.isShowing()) {
                            mProgressLoading.show();
                        }
                        String valueStr = String.format("%02X", seekBar.getProgress());
                        // Same flow as the brightness bar, but with the LedColorTemp object.
                        String fixData = GetGroupSetPkgInfo(slaveDeviceNumPkgInfo, ParamObject.LedColorTemp, valueStr);
                        StartConfigThread(fixData);
                    }
                }
        );


        // An empty member list gives "", which triggers the warning toast; the screen still opens,
        // but LedConfigThread later reports the missing IP.
        mDeviceIpAddr = GetCommIpAddress();
        if (mDeviceIpAddr.length() < 3) {
            Common.showToast("不存在可用主机设备", this);
        }

        mUdpClient = new UdpClientThread(mHandler);

        //启动UDP后台监听线程
        if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
            mUdpClientThread.interrupt();
        }
        // Started before any user action so replies to the first request can be received.
        mUdpClientThread = new Thread(mUdpClient);
        mUdpClientThread.start();

        mLedLock = (SwitchButton) findViewById(R.id.lock_led);
        // This listener has no mIsCodeSetChecked guard, so every checked change sends a lock
        // packet: "01" locks, "00" unlocks.
        mLedLock.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String configData;
                if (!mProgressLoading.isShowing()) {
                    mProgressLoading.show();
                }
                if (isChecked) {
                    configData = GetGroupSetPkgInfo(slaveDeviceNumPkgInfo, ParamObject.LockStatus, "01");
                } else {
                    configData = GetGroupSetPkgInfo(slaveDeviceNumPkgInfo, ParamObject.LockStatus, "00");
                }
                StartConfigThread(configData);
            }
        });


        mLedSwitch = (SwitchButton) findViewById(R.id.switch_led);
        mLedSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change made from code only clears the flag here; a user change shows the
                // dialog and sends "01" for on or "00" for off.
                if (!mIsCodeSetChecked) {
                    if (!mProgressLoading.isShowing()) {
                        mProgressLoading.show();
                    }
                    String configData;
                    if (isChecked) {
                        configData = GetGroupSetPkgInfo(slaveDeviceNumPkgInfo, ParamObject.LedSwitch, "01");
                    } else {
                        configData = GetGroupSetPkgInfo(slaveDeviceNumPkgInfo, ParamObject.LedSwitch, "00");
                    }
                    StartConfigThread(configData);
                } else {
                    mIsCodeSetChecked = false;
                }
            }
        });
        // Runs after the listeners are attached: setProgress does not reach onStopTrackingTouch,
        // and the switch is guarded by mIsCodeSetChecked, so restoring values sends nothing.
        InitControlValue();
    }

    /**
     * Returns the first member's IP, or "" when the group has no devices.
     */
    private String GetCommIpAddress() {
        String ipAddr = "";
        List<DeviceInfo> deviceInfoList = mGroupDeviceInfo.getDeviceInfoList();
        if (deviceInfoList.size() > 0) {
            DeviceInfo deviceInfo = deviceInfoList.get(0);
            ipAddr = deviceInfo.getIpAddress();
        }
        return ipAddr;
    }

    /**
     * Restores the controls from stored group values, where "" means nothing stored; also called
     * by DealConfigNG to roll the UI back after a failed or timed-out request.
     */
    private void InitControlValue() {
        String ledSwitchStatus = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedSwitch);
        if (!ledSwitchStatus.equals("")) {
            // Raised before setChecked and cleared after, so the listener skips sending whether or
            // not the state actually changes.
            mIsCodeSetChecked = true;
            if (ledSwitchStatus.equals("01")) {
                mLedSwitch.setChecked(true);
            } else {
                mLedSwitch.setChecked(false);
            }
            mIsCodeSetChecked = false;
        }

        String lightAdjustValue = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedFix);
        if (!lightAdjustValue.equals("")) {
            // Stored values are hex strings, e.g. "64" sets the bar to 100.
            mAdjustLightBar.setProgress(Integer.valueOf(lightAdjustValue, 16));
        }

        String tempAdjustValue = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedColorTemp);
        if (!tempAdjustValue.equals("")) {
            mAdjustColorTemp.setProgress(Integer.valueOf(tempAdjustValue, 16));
        }
    }

    private void StartConfigThread(String sendUdpData) {
        // The dialog title shows which path this send takes, cloud or LAN.
        mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mGroupDeviceInfo.getMasterUid());
        if (mCloudControlSwitch) {
            mProgressLoading.setTitle("云服务控制");
        } else {
            mProgressLoading.setTitle("局域网控制");
        }

        // Interrupting the previous worker makes its sleep throw, which ends its resends of the
        // older packet; only the newest request keeps retrying.
        if (mConfigThread != null && mConfigThread.isAlive()) {
            mConfigThread.interrupt();
        }
        mConfigThread = new Thread(new LedConfigThread(sendUdpData));
        mConfigThread.start();
        // Prints the message of any exception that escapes the worker's run.
        mConfigThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                System.out.println(ex.getLocalizedMessage());
            }
        });
    }


    /**
     * Handles one reply, from UDP or reinjected from the cloud; senderIp is not used.
     */
    private void RecUdpData(String senderIp, String recData) {


        try {
            // Malformed data is dropped silently, so the retry loop keeps running and can still
            // time out.
            if (Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData)) == false) {
                return;
            }

            ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
            int commFlag = dataParse.getCommFlag();


            // Only a reply to the latest request counts; a late answer to an older packet is
            // ignored.
            if (mCommFlagSet.contains(commFlag) == false) {
                return;
            }
            // Set before the reply flag is checked, so fault and busy replies also stop the retry
            // loop.
            mIsConfigSuccess = true;
            int replyFlag = dataParse.getReplyFlag();
            // Reply flag 4 posts the device_fault string and 5 the device_busy string, both as
            // 1004, which rolls the controls back.
            if (replyFlag == 4) {
                SendUIMsg(1004, mActivity.getResources().getString(R.string.device_fault));
                return;
            }
            if (replyFlag == 5) {
                SendUIMsg(1004, mActivity.getResources().getString(R.string.device_busy));
                return;
            }


            ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);
            // Widgets are moved only when the command flag is 2; otherwise the value is just
            // stored for the group.
            int commandFlag = dataParse.getCommandFlag();


            // Each recognised object posts its own 1003 toast and stores its content for the whole
            // group.
            for (int i = 0; i < ojbectList.size(); i++) {
                ProtocolBodyInfo bodyInfo = ojbectList.get(i);
                //灯的控制
                if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedSwitch)) {
                    if (bodyInfo.getObjectContent().equals("01")) {
                        SendUIMsg(1003, "LED打开");
                        DataCommon.SetGroupParamObjectValue(mSqldata, mGroupDeviceInfo, ParamObject.LedSwitch, "01");
                        if (mLedSwitch != null && commandFlag == 2) {
                            mIsCodeSetChecked = true;
                            mLedSwitch.setChecked(true);
                            mIsCodeSetChecked = false;
                        }
                    } else {
                        SendUIMsg(1003, "LED关闭");
                        DataCommon.SetGroupParamObjectValue(mSqldata, mGroupDeviceInfo, ParamObject.LedSwitch, "00");
                        if (mLedSwitch != null && commandFlag == 2) {
                            mIsCodeSetChecked = true;
                            mLedSwitch.setChecked(false);
                            mIsCodeSetChecked = false;
                        }
                    }
                } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedFix)) {
                    SendUIMsg(1003, "调光成功");
                    // Content is hex, e.g. "64" stores "64" and moves the bar to 100.
                    int lightAdjustValue = Integer.valueOf(bodyInfo.getObjectContent(), 16);
                    DataCommon.SetGroupParamObjectValue(mSqldata, mGroupDeviceInfo, ParamObject.LedFix, bodyInfo.getObjectContent());
                    if (mAdjustLightBar != null && commandFlag == 2) {
                        mAdjustLightBar.setProgress(lightAdjustValue);
                    }
                } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedColorTemp)) {
                    SendUIMsg(1003, "调色温成功");
                    int lightAdjustValue = Integer.valueOf(bodyInfo.getObjectContent(), 16);
                    DataCommon.SetGroupParamObjectValue(mSqldata, mGroupDeviceInfo, ParamObject.LedColorTemp, bodyInfo.getObjectContent());
                    if (mAdjustColorTemp != null && commandFlag == 2) {
                        mAdjustColorTemp.setProgress(lightAdjustValue);
                    }
                } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LockStatus)) {
                    if (bodyInfo.getObjectContent().equals("01")) {
                        SendUIMsg(1003, "设备锁定成功");
                    } else {
                        SendUIMsg(1003, "设备解锁成功");
                    }
                    DataCommon.SetGroupParamObjectValue(mSqldata, mGroupDeviceInfo, ParamObject.LockStatus, bodyInfo.getObjectContent());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Public so the worker thread can call it; mHandler is created with the activity, so 1003
     * reaches DealConfigOK and 1004 reaches DealConfigNG on that thread.
     */
    public void SendUIMsg(int flag, String content) {
        Message myMessage = new Message();
        myMessage.what = flag;
        myMessage.obj = content;
        mHandler.sendMessage(myMessage);
    }


    /**
     * Passes target IP and packet text in a Bundle under "IpAddress" and "Content" to the UDP
     * client's own handler, which performs the send.
     */
    private void SendUdpMsg(String ipAddr, String sendContent) {
        Message sendMsg = new Message();
        sendMsg.what = 262144;
        Bundle bundle = new Bundle();
        bundle.putString("IpAddress", ipAddr);
        bundle.putString("Content", sendContent);
        sendMsg.setData(bundle);
        mUdpClient.revHandler.sendMessage(sendMsg);
    }


    /**
     * Reposts a cloud reply as message 291 with an empty sender IP, so cloud and LAN replies share
     * RecUdpData.
     */
    private void SendUIUdpData(String cloudRecData) {
        Message msg = new Message();
        msg.what = 291;
        Bundle bundle = new Bundle();
        bundle.putString("SenderIp", "");
        bundle.putString("RecData", cloudRecData);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }


    /**
     * Builds a packet addressed to device number 0xFF under the master UID, carrying a
     * SlaveGroupNum object followed by one parameter object with setValue.
     */
    private String GetGroupSetPkgInfo(String slaveGroupNum, byte[] paramObject, String setValue) {
        // Cleared first so that only the flag of the packet being built is accepted by RecUdpData.
        mCommFlagSet.clear();

        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        String masterUid = mGroupDeviceInfo.getMasterUid();
        // The master UID is passed through ByteDeal.byteStringInvert before it goes into the
        // header.
        String uidPackStr = ByteDeal.byteStringInvert(masterUid);
        headInfo.setMasterUid(uidPackStr);
        headInfo.setDeviceNum((byte) 0xFF);
        headInfo.setCommandNum((byte) 3);
        int commFlag = mAppConfig.getProtocolCommFlag();
        mCommFlagSet.add(commFlag);
        headInfo.setCommFlag((short) commFlag);
        headInfo.setReplyFlag((byte) 0xFF);
        // 39 equals the two object lengths set below, 35 plus 4.
        headInfo.setbodyLength((short) 39);
        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();


        ProtocolBodyInfo slaveGroupNumBodyInfo = new ProtocolBodyInfo();
        slaveGroupNumBodyInfo.setObjectLength(35);
        slaveGroupNumBodyInfo.setObjectId(ParamObject.SlaveGroupNum);
        slaveGroupNumBodyInfo.setObjectContent(slaveGroupNum);
        ojbectList.add(slaveGroupNumBodyInfo);


        ProtocolBodyInfo operBodyInfo = new ProtocolBodyInfo();
        operBodyInfo.setObjectLength(4);

        operBodyInfo.setObjectId(paramObject);
        operBodyInfo.setObjectContent(setValue);

        ojbectList.add(operBodyInfo);


        ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
        return packageInfo.getPackageInfo();

    }

    /**
     * Toast and close the dialog; the controls keep what the user set.
     */
    private void DealConfigOK(String message) {
        Common.showToast(message, this);
        //设置成功
        if (mProgressLoading != null)
            mProgressLoading.dismiss();
    }

    private void DealConfigNG(String message) {
        Common.showToast(message, this);
        if (mProgressLoading != null)
            mProgressLoading.dismiss();
        // After a failure, the controls snap back to the last stored group values.
        InitControlValue();
    }

    /**
     * Not cancelable with Back; the Cancel button only hides the dialog, and the worker keeps
     * running and may still post a result.
     */
    private void StartProgressDialog() {
        mProgressLoading = new ProgressDialog(this);
        mProgressLoading.setMessage("正在设置,请稍候!");
        mProgressLoading.setIcon(R.drawable.rc_study);
        mProgressLoading.setIndeterminate(true);
        mProgressLoading.setCancelable(false);
        mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Static, holding the activity weakly, so queued messages do not keep a finished activity
     * alive; messages that arrive after it is collected are dropped.
     */
    private static class ExHandler extends Handler {
        private final WeakReference<GroupDeviceLedActivity> mActivity;

        public ExHandler(GroupDeviceLedActivity activity) {
            mActivity = new WeakReference<GroupDeviceLedActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupDeviceLedActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 291:   //Receive UDP data
                        String recData = msg.getData().getString("RecData");
                        String senderIp = msg.getData().getString("SenderIp");
                        // Called on the handler's thread, so the widget updates in RecUdpData
                        // happen there.
                        activity.RecUdpData(senderIp, recData);
                        break;
                    case 1003:
                        activity.DealConfigOK(msg.obj.toString());
                        break;
                    case 1004:
                        activity.DealConfigNG(msg.obj.toString());
                        break;
                    default:
                        break;
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Both threads are interrupted; for the config worker this breaks its sleep and ends the
        // retry loop.
        if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
            mUdpClientThread.interrupt();
        }
        //如果配置线程正在运行则杀死线程
        if (mConfigThread != null && mConfigThread.isAlive()) {
            mConfigThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * One send-and-wait cycle for a single packet; a new cycle for a newer packet interrupts this
     * one.
     */
    private class LedConfigThread implements Runnable {
        private String mSendUdpData = "";

        public LedConfigThread(String sendUdpData) {
            mSendUdpData = sendUdpData;
        }

        @Override
        public void run() {
            try {
                // Reset before sending so that a success flag left from an earlier request cannot
                // end this wait at once.
                mIsConfigSuccess = false;
                if (mDeviceIpAddr.length() > 5) {
                    if (!mCloudControlSwitch) {
                        SendUdpMsg(mDeviceIpAddr, mSendUdpData);
                    } else {
                        // A blocking cloud call; status 200 reposts the reply for parsing, 0
                        // reports the cloud as unavailable and stops, any other status shows a
                        // toast but still waits.
                        CloudRes res = Common.CloudSendControlData(mSendUdpData);
                        if (mProgressLoading != null)
                            mProgressLoading.dismiss();
                        if (res.getStatusCode() == 200) {
                            SendUIUdpData(res.getReciveData());// 发送数据到ui界面处理
                        } else if (res.getStatusCode() == 0) {
                            SendUIMsg(1004, mActivity.getResources().getString(R.string.cloud_unavailable));
                            return;
                        } else {
                            Common.showToast(res.getStatusReason() + " " + String.valueOf(res.getStatusCode()), mActivity);
                        }
                    }


                    long initTimeTickCount = Calendar.getInstance().getTimeInMillis();

                    // On LAN the packet goes out at 0 and is resent at about 3 s and 6 s; at the
                    // third check about 9 s have passed, usually just over 9000 ms, so the timeout
                    // is posted as 1004.
                    while (true) {
                        Thread.sleep(3000L);
                        long nowTimeTickCount = Calendar.getInstance().getTimeInMillis();
                        if (mIsConfigSuccess) {
                            return;
                        }
                        if ((nowTimeTickCount - initTimeTickCount) > 9000L) {
                            if (mIsConfigSuccess == false) {
                                SendUIMsg(1004, "设置超时");
                            }
                            return;
                        } else {
                            // The cloud path is never resent; it only waits for the reposted reply
                            // to set mIsConfigSuccess.
                            if (!mCloudControlSwitch) {
                                SendUdpMsg(mDeviceIpAddr, mSendUdpData);
                            }
                        }
                    }
                }
                // Every path inside the IP check ends in return, so this runs only when the IP is
                // 5 characters or shorter.
                SendUIMsg(1004, "主机设备IP不存在");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }

}
