/*
 * Drives one smart-socket device screen: the switch and the refresh button each build a protocol
 * package and hand it to a background SocketConfigThread. That thread sends it by UDP or through
 * the cloud service, depending on the stored cloud-control setting, and retries over UDP until a
 * reply sets the shared success flag. Replies reach the UI thread as ExHandler messages: code 291
 * goes to RecUdpData, 1003 to DealConfigOK and 1004 to DealConfigNG. RecUdpData accepts only
 * packets whose communication flag this screen issued, writes confirmed values to the database and
 * re-syncs the switch. The switch state is always reloaded from the database, so it shows the last
 * confirmed value rather than the last tap.
 */
package com.dorlebex.smarthome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.adapter.DeviceParamInfoAdapter;
import com.dorlebex.smarthome.bean.CloudRes;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.DeviceParamInfo;
import com.dorlebex.smarthome.bean.Macro;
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

/**
 * 智能插座设备界面
 * 
 */
public class DeviceSocketActivity extends FragmentActivity 
 {

    protected static final String Send_TAG = "DataSend";
    protected static final String Receive_TAG = "DataReceive";
    /**
     * Shared between the UI thread, where RecUdpData sets it true, and the config thread, which
     * resets it before sending and polls it while waiting; volatile makes each side see the
     * other's write.
     */
    static private volatile boolean mIsConfigSuccess = false;

    private Thread mUdpClientThread = null;
    private final ExHandler mHandler = new ExHandler(this);
    private ProgressDialog mProgressLoading;
    private Context mActivity;
    private DataBaseHelper mSqldata;
    private DeviceInfo mDeviceInfo;
    private UdpClientThread mUdpClient;
    private Thread mConfigThread;
    /**
     * Reported as missing when shorter than 3 characters; SocketConfigThread sends only when it is
     * longer than 5.
     */
    private String mDeviceIpAddr = "";
    private SwitchButton mSocketSwitch;
    private AppConfig mAppConfig;
    /**
     * Set true around programmatic setChecked calls, so the switch listener skips sending a
     * control package for changes that did not come from the user.
     */
    private boolean mIsCodeSetChecked = false;
    private TitleView mTitle;
    /**
     * Communication flag of the latest query package; RecUdpData compares a reply's flag with it
     * to route the reply to DealQueryRecData instead of the control branch.
     */
    private int mQueryParamCommFlag = -1;
    /**
     * Read from the device at start, then re-read from the database in StartConfigThread before
     * every send; it chooses between the cloud and UDP paths.
     */
    private boolean mCloudControlSwitch = false;
    /**
     * Flags issued since the last user action; it is cleared on each refresh or toggle, so late
     * replies to older requests are ignored by RecUdpData.
     */
    private Set<Integer> mCommFlagSet = new HashSet<Integer>();// 需要更新状态的通讯标志

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
        setContentView(R.layout.activity_socket_device);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // 初始化布局
        mTitle = (TitleView) findViewById(R.id.titleViewSocketDevice);
        mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
            @Override
            public void onClick(View button) {
                finish();
            }
        });
        
        mTitle.setRightButton(R.string.refresh_status, new TitleView.OnRightButtonClickListener() {
            @Override
            public void onClick(View button) {
                // Clearing before building the new package leaves only this query's flag accepted.
                mCommFlagSet.clear();
                if (!mProgressLoading.isShowing()) {
                    mProgressLoading.show();
                }
                // GetQueryDeviceParamPkgInfo also records the query flag, so it must run before
                // the reply can be recognised.
                String configData = GetQueryDeviceParamPkgInfo(); // 查询设备所有参数
                StartConfigThread(configData); // 启动通信线程
            }
        });
        

        // 定时任务列表
        TextView timerListText = (TextView) findViewById(R.id.textViewTimerList);
        timerListText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, DeviceTimerTaskActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("DeviceInfo", mDeviceInfo);
                intent.putExtras(mBundle);
                startActivity(intent);
            }
        });

        // 进度对话框
        InitProgressDialog();
        mActivity = this;
        mSqldata = new DataBaseHelper(this);
        mAppConfig = AppConfig.getAppConfig(this);

        // 获取设备信息
        mDeviceInfo = (DeviceInfo) getIntent().getSerializableExtra("DeviceInfo");
        // The device's own flag only seeds the value; StartConfigThread replaces it from the
        // database before each send.
        mCloudControlSwitch = mDeviceInfo.getIsCloudControl();

        // 设置标题
        mTitle.setTitle(mDeviceInfo.getDeviceName());

        // 设备IP地址
        mDeviceIpAddr = mDeviceInfo.getIpAddress();
        if (mDeviceIpAddr.length() < 3) {
            Common.showToast("\u4e3b\u673a\u8bbe\u5907STA IP\u5730\u5740\u4e0d\u5b58\u5728!", this);
        }

        // 启动UDP
        mUdpClient = new UdpClientThread(mHandler);
        // mUdpClientThread is always null at this point in onCreate, so this check has no effect
        // here.
        if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
            mUdpClientThread.interrupt();
        }
        // The UDP client gets this activity's handler at construction; outgoing packets reach it
        // through its revHandler in SendUdpMsg.
        mUdpClientThread = new Thread(mUdpClient);
        mUdpClientThread.start();

        mSocketSwitch = (SwitchButton) findViewById(R.id.switch_socket);
        mSocketSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A user toggle sends "01" for on and "00" for off. A change made by code takes
                // the else branch, which only resets the guard.
                if (!mIsCodeSetChecked) {
                    mCommFlagSet.clear();
                    if (!mProgressLoading.isShowing()) {
                        mProgressLoading.show();
                    }
                    String configData = "";
                    if (isChecked) {
                        configData = GetSocketSwitchPkgInfo(ParamObject.SocketSwitch, "01");
                    } else {
                        configData = GetSocketSwitchPkgInfo(ParamObject.SocketSwitch, "00");
                    }
                    StartConfigThread(configData);
                } else {
                    // InitControlValue and RecUdpData also reset the guard after setChecked, so it
                    // is cleared either way.
                    mIsCodeSetChecked = false;
                }
            }
        });

        // 显示设备参数信息
        TextView deviceInfoListText = (TextView) findViewById(R.id.textViewParamList);
        deviceInfoListText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowDeviceInfoPanel();
            }
        });

        // 初始化参数值
        InitControlValue();
    }

    /**
     * Syncs the switch with the stored SocketSwitch value. An empty string means nothing is stored
     * and leaves the switch as it is; "01" checks it and any other non-empty value unchecks it.
     * The guard flag is set around setChecked so no package is sent.
     */
    private void InitControlValue() {
        // 加载开关状态
        String socketSwitchStatus = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.SocketSwitch);
        if (!socketSwitchStatus.equals("")) {
            mIsCodeSetChecked = true;
            if (socketSwitchStatus.equals("01")) {
                mSocketSwitch.setChecked(true);
            } else {
                mSocketSwitch.setChecked(false);
            }
            mIsCodeSetChecked = false;
        }
    }

    // 显示设备参数信息
    private void ShowDeviceInfoPanel() {
        LayoutInflater factory = LayoutInflater.from(this);
        View taskEditView = factory.inflate(R.layout.device_info, null);

        // 得到设备参数信息
        List<DeviceParamInfo> socketParamInfoiList = GetSocketDeviceParamInfo();
        // Built fresh each time from the intent data and the DeviceParameter table, so the panel
        // shows whatever the last query stored.
        DeviceParamInfoAdapter paramInfoAdapter = new DeviceParamInfoAdapter(this, socketParamInfoiList);
        ListView deviceInfoList = (ListView) taskEditView.findViewById(R.id.listViewDeviceInfo);
        deviceInfoList.setAdapter(paramInfoAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.rc_study);
        builder.setTitle("\u8bbe\u5907\u53c2\u6570\u4fe1\u606f");
        builder.setView(taskEditView);
        builder.create();

        // The positive button is added to the builder after create(), and show() builds a new
        // dialog that includes it.
        builder.setPositiveButton(" \u786e \u5b9a ", null);
        builder.show();
    }

    // 生成查询参数包
    private String GetQueryDeviceParamPkgInfo() {
        // Builds a command-2 package asking the device for four objects, each filled with a
        // placeholder value of its expected size.
        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        // The master UID is passed through byteStringInvert before it goes in the header; the set
        // package does the same.
        String uidPackStr = ByteDeal.byteStringInvert(mDeviceInfo.getMasterUid());
        headInfo.setMasterUid(uidPackStr);
        headInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
        headInfo.setCommandNum((byte) 2);

        // 通讯通道标志
        mQueryParamCommFlag = mAppConfig.getProtocolCommFlag();
        // Recorded both as the query flag and in the accepted set, so the reply passes
        // RecUdpData's filter and then takes the query branch.
        mCommFlagSet.add(mQueryParamCommFlag);
        headInfo.setCommFlag((short) mQueryParamCommFlag);// 通讯标志
        headInfo.setReplyFlag((byte) -1);// -1代表未知状态
        // The body length is the sum of the four object lengths: 4 + 15 + 23 + 5 = 47. Adding or
        // resizing an object means changing this value.
        headInfo.setbodyLength((short) 47);// 数据实体长度

        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();

        ProtocolBodyInfo ledSwitchBodyInfo = new ProtocolBodyInfo();
        ledSwitchBodyInfo.setObjectLength(4);
        ledSwitchBodyInfo.setObjectId(ParamObject.SocketSwitch);
        ledSwitchBodyInfo.setObjectContent("00");
        ojbectList.add(ledSwitchBodyInfo);

        ProtocolBodyInfo masterUidBodyInfo = new ProtocolBodyInfo();
        masterUidBodyInfo.setObjectLength(15);
        masterUidBodyInfo.setObjectId(ParamObject.SlaveUID);
        // The zero-filled placeholders are 12, 20 and 2 bytes long; each declared object length is
        // its size plus 3 (15, 23, 5).
        masterUidBodyInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[12], false));
        ojbectList.add(masterUidBodyInfo);

        ProtocolBodyInfo softVerInfo = new ProtocolBodyInfo();
        softVerInfo.setObjectLength(23);
        softVerInfo.setObjectId(ParamObject.SoftVER);
        softVerInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[20], false));
        ojbectList.add(softVerInfo);

        ProtocolBodyInfo moduleVerInfo = new ProtocolBodyInfo();
        moduleVerInfo.setObjectLength(5);
        moduleVerInfo.setObjectId(ParamObject.CollectTemp);
        moduleVerInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[2], false));
        ojbectList.add(moduleVerInfo);

        ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
        return packageInfo.getPackageInfo();
    }

    // 得到设备的参数列表
    private List<DeviceParamInfo> GetSocketDeviceParamInfo() {
        // Three fixed rows come from the intent's DeviceInfo; more rows come only from stored
        // query results.
        List<DeviceParamInfo> paramInfoiList = new ArrayList<DeviceParamInfo>();

        // No
        DeviceParamInfo deviceNoParamInfo = new DeviceParamInfo();
        deviceNoParamInfo.setParamName("\u8bbe\u5907\u7f16\u53f7");
        deviceNoParamInfo.setParamValue(String.format("%02d", mDeviceInfo.getDeviceNum()));
        deviceNoParamInfo.setParamObjec(ParamObject.DeviceNo);
        paramInfoiList.add(deviceNoParamInfo);

        // 主机UID
        DeviceParamInfo masterUidParamInfo = new DeviceParamInfo();
        masterUidParamInfo.setParamName("\u4e3b\u673aUID");
        masterUidParamInfo.setParamValue(mDeviceInfo.getMasterUid());
        masterUidParamInfo.setParamObjec(ParamObject.MasterUID);
        paramInfoiList.add(masterUidParamInfo);

        // 设备类型
        DeviceParamInfo deviceTypeParamInfo = new DeviceParamInfo();
        deviceTypeParamInfo.setParamName("\u8bbe\u5907\u7c7b\u578b");
        // Only device type 6 gets a value; any other type shows the row with no value set.
        if (mDeviceInfo.getDeviceType() == 6) {
            deviceTypeParamInfo.setParamValue("\u667a\u80fd\u63d2\u5ea7");
        }
        deviceTypeParamInfo.setParamObjec(ParamObject.DeviceType);
        paramInfoiList.add(deviceTypeParamInfo);

        // The database is closed in finally on every path, including the early return.
        SQLiteDatabase db = mSqldata.getReadableDatabase();
        try {
            String masterUid = mDeviceInfo.getMasterUid();
            String deviceNumStr = String.valueOf(mDeviceInfo.getDeviceNum());
            Cursor deviceParamCursor = db.query("DeviceParameter", new String[] { "paramObject", "paramValue",
                    "UpdateTime" }, "masterUid=? and deviceNum=?", new String[] { masterUid, deviceNumStr }, null,
                    null, null);
            // With fewer than three stored rows, the database values are skipped and only the
            // three fixed rows are returned.
            if (deviceParamCursor == null || deviceParamCursor.getCount() < 3) {
                if (deviceParamCursor != null) {
                    deviceParamCursor.close();
                }
                return paramInfoiList;
            }
            String ParamValue = "";
            String updateTime = "";
            while (deviceParamCursor.moveToNext()) {
                String paramObject = deviceParamCursor.getString(0);
                ParamValue = deviceParamCursor.getString(1);
                updateTime = deviceParamCursor.getString(2);

                // Stored object keys are the byte-string form of the ParamObject id, so each id is
                // converted the same way before comparing. SocketSwitch rows match but add no row
                // to the panel.
                if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.SlaveUID, false))) {
                    DeviceParamInfo uidParamInfo = new DeviceParamInfo();
                    uidParamInfo.setParamName("\u4ece\u673aUID");
                    uidParamInfo.setParamValue(ParamValue);
                    uidParamInfo.setParamObjec(ParamObject.SlaveUID);
                    uidParamInfo.setUpdateTime(updateTime);
                    paramInfoiList.add(uidParamInfo);
                } else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.SoftVER, false))) {
                    DeviceParamInfo softVerParamInfo = new DeviceParamInfo();
                    softVerParamInfo.setParamName("\u8f6f\u4ef6\u7248\u672c");
                    softVerParamInfo.setParamValue(ParamValue);
                    softVerParamInfo.setParamObjec(ParamObject.SoftVER);
                    softVerParamInfo.setUpdateTime(updateTime);
                    paramInfoiList.add(softVerParamInfo);
                } else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.SocketSwitch, false))) {
                }
            }
            deviceParamCursor.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }

        return paramInfoiList;
    }

    // 接收UDP数据
    private void RecUdpData(String senderIp, String recData) {
        // Runs on the UI thread through the handler. The data is checked with IsLegalProtocolData
        // before parsing, and marking the master device available happens before the flag filter,
        // so any legal packet updates that status.
        try {
            ProtocolParse dataParse;
            if (Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData))) {
                dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
                DataCommon.UpdateMasterDeviceAvailableStatus(mSqldata, true, dataParse.getMasterUid());// 更新主机状态
            } else {
                return;
            }

            int commandFlag = dataParse.getCommandFlag();
            int commFlag = dataParse.getCommFlag(); // 反馈回来的通讯标志

            // A reply is handled only if its communication flag is one issued since the last user
            // action; a packet with command flag 1 passes even without a matching flag.
            if (!(mCommFlagSet.contains(commFlag) || commandFlag == 1)) {
                return; // 非本界面发出的通讯，不予以理睬数据
            }

            String sendParamValue = "";
            // Setting this flag before looking at the reply flag means a fault or busy reply also
            // stops the config thread's retries.
            mIsConfigSuccess = true; // 接收到数据，表示通信成功

            int replyFlag = dataParse.getReplyFlag();
            // Reply flag 4 shows the device_fault string and 5 shows device_busy, both as
            // failures, so the switch is reloaded from the database.
            if (replyFlag == 4) {
                SendUIMsg(1004, mActivity.getResources().getString(R.string.device_fault));
            } else if (replyFlag == 5) {
                SendUIMsg(1004, mActivity.getResources().getString(R.string.device_busy));
            } else if (commFlag == mQueryParamCommFlag) { // 如果是查询类型
                DealQueryRecData(recData);
                SendUIMsg(1003, "\u67e5\u8be2\u6210\u529f");
            } else { // 处理控制相关的数据
                // Control replies are scanned object by object; only SocketSwitch is acted on, and
                // any content except "01" counts as off.
                ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);
                for (int i = 0; i < ojbectList.size(); i++) {
                    ProtocolBodyInfo bodyInfo = ojbectList.get(i);
                    if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SocketSwitch)) {
                        Log.i(Receive_TAG, recData);
                        if (bodyInfo.getObjectContent().equals("01")) { // 开关闭合
                            sendParamValue = "01";
                            SendUIMsg(1003, "\u667a\u80fd\u63d2\u5ea7\u6253\u5f00");

                            // 更新数据库的值
                            DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.SocketSwitch, sendParamValue);
                            if (mSocketSwitch != null) {
                                // The switch is moved only for command flags 2 or 1; other command
                                // flags update the database and the message but leave the switch.
                                if (commandFlag == 2 || commandFlag == 1) {
                                    mIsCodeSetChecked = true;
                                    mSocketSwitch.setChecked(true);
                                    mIsCodeSetChecked = false;
                                }
                            }
                        } else {
                            sendParamValue = "00";
                            SendUIMsg(1003, "\u667a\u80fd\u63d2\u5ea7\u5173\u95ed");

                            // 更新数据库的值
                            DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.SocketSwitch, sendParamValue);
                            if (mSocketSwitch != null) {
                                if (commandFlag == 2 || commandFlag == 1) {
                                    mIsCodeSetChecked = true;
                                    mSocketSwitch.setChecked(false);
                                    mIsCodeSetChecked = false;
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
     * Parses the packet a second time and turns the SlaveUID, SoftVER and SocketSwitch objects
     * into parameter rows stamped with the current time. Other objects are ignored.
     */
    private void DealQueryRecData(String recData) {
        ArrayList<ProtocolBodyInfo> ojbectList = (new ProtocolParse(ByteDeal.byteStringTobyte(recData)))
                .getObjectList(true);
        List<DeviceParamInfo> paramInfoiList = new ArrayList<DeviceParamInfo>();
        for (int i = 0; i < ojbectList.size(); i++) {
            final ProtocolBodyInfo bodyInfo = ojbectList.get(i);
            if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SlaveUID)) {
                DeviceParamInfo paramInfo = new DeviceParamInfo();
                paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
                // The slave UID is reversed with byteStringInvert, the same step applied to the
                // master UID before sending.
                String slaveUid = ByteDeal.byteStringInvert(bodyInfo.getObjectContent());
                paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
                paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
                paramInfo.setParamName("\u4ece\u673aUID");
                paramInfo.setParamValue(slaveUid);
                paramInfo.setParamObjec(ParamObject.SlaveUID);
                paramInfo.setUpdateTime(Common.GetNowDateTime());
                paramInfoiList.add(paramInfo);
            } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SoftVER)) {
                DeviceParamInfo paramInfo = new DeviceParamInfo();
                paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
                paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
                paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
                paramInfo.setParamName("\u8f6f\u4ef6\u7248\u672c");
                // The software version is turned from a byte string into text, while the switch
                // value is stored as its raw byte string.
                String softVer = ByteDeal.byteStringToString(bodyInfo.getObjectContent());
                paramInfo.setParamValue(softVer);
                paramInfo.setParamObjec(ParamObject.SoftVER);
                paramInfo.setUpdateTime(Common.GetNowDateTime());
                paramInfoiList.add(paramInfo);
            } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SocketSwitch)) {
                DeviceParamInfo paramInfo = new DeviceParamInfo();
                paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
                paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
                paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
                paramInfo.setParamName("\u667a\u80fd\u63d2\u5ea7\u5f00\u5173");
                String paramValue = bodyInfo.getObjectContent();
                paramInfo.setParamValue(paramValue);
                paramInfo.setParamObjec(ParamObject.SocketSwitch);
                paramInfo.setUpdateTime(Common.GetNowDateTime());
                paramInfoiList.add(paramInfo);
            } 
        }

        // Rows are written before InitControlValue reads them back, so the switch reflects the
        // value just queried.
        DataCommon.UpdateDeviceParamInfo(mSqldata, paramInfoiList);
        InitControlValue(); // 重新加载参数
    }

    // 发送到UI线程
    public void SendUIMsg(int flag, String content) {
        // Callable from any thread; the handler delivers the message on the UI thread, where
        // DealConfigOK or DealConfigNG run.
        Message myMessage = new Message();
        myMessage.what = flag;
        myMessage.obj = content;
        mHandler.sendMessage(myMessage);
    }

    // 发送UDP消息
    private void SendUdpMsg(String ipAddr, String sendContent) {
        // Hands the address and packet to the UDP client thread's own handler, so the config
        // thread never touches the socket directly.
        Message sendMsg = new Message();
        sendMsg.what = 262144;

        Bundle bundle = new Bundle();
        bundle.putString("IpAddress", ipAddr);
        bundle.putString("Content", sendContent);
        sendMsg.setData(bundle);

        mUdpClient.revHandler.sendMessage(sendMsg);
    }

    // 模拟UDP数据
    private void SendUIUdpData(String cloudRecData) {
        // Wraps a cloud reply in the same what and bundle keys that the handler's 291 case reads,
        // so cloud and UDP replies share RecUdpData. The sender IP is left empty because
        // RecUdpData does not use it.
        Message msg = new Message();
        msg.what = 291;
        Bundle bundle = new Bundle();
        bundle.putString("SenderIp", "");
        bundle.putString("RecData", cloudRecData);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    // 得到设置参数信息
    private String GetSocketSwitchPkgInfo(byte[] paramObject, String setValue) {
        // Builds a command-3 package with one object carrying the given id and value, for example
        // SocketSwitch with "01".
        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        String masterUid = mDeviceInfo.getMasterUid();
        String uidPackStr = ByteDeal.byteStringInvert(masterUid);
        headInfo.setMasterUid(uidPackStr);
        headInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
        headInfo.setCommandNum((byte) 0x03);

        // 通讯通道标志
        int commFlag = mAppConfig.getProtocolCommFlag();
        // Each set package gets its own flag in the accepted set; it is not stored as the query
        // flag, so its reply goes down the control branch.
        mCommFlagSet.add(commFlag);
        headInfo.setCommFlag((short) commFlag);// 通讯标志
        headInfo.setReplyFlag((byte) -1);// -1代表未知状态
        // Equals the single object's declared length of 4.
        headInfo.setbodyLength((short) 4);// 数据实体长度

        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();

        ProtocolBodyInfo masterUidBodyInfo = new ProtocolBodyInfo();
        masterUidBodyInfo.setObjectLength(4);
        masterUidBodyInfo.setObjectId(paramObject);
        masterUidBodyInfo.setObjectContent(setValue);
        ojbectList.add(masterUidBodyInfo);

        ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
        return packageInfo.getPackageInfo();
    }

    // 开启发送线程
    private void StartConfigThread(String configData) {
        // Re-reading the cloud flag here makes a change to the stored setting apply to the next
        // send without reopening the screen.
        mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mDeviceInfo.getMasterUid());
        if (mCloudControlSwitch) {
            mProgressLoading.setTitle("\u4e91\u670d\u52a1\u63a7\u5236");
        } else {
            mProgressLoading.setTitle("\u5c40\u57df\u7f51\u63a7\u5236");
        }

        // An earlier send still waiting for a reply is interrupted before the new one starts; both
        // threads share the static success flag.
        if (mConfigThread != null && mConfigThread.isAlive()) {
            mConfigThread.interrupt();
        }
        // The uncaught-exception handler is attached after start(), and run() catches every
        // Exception itself.
        mConfigThread = new Thread(new SocketConfigThread(configData));
        mConfigThread.start();

        mConfigThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Common.showToast(ex.getLocalizedMessage(), mActivity);
            }
        });
    }

    /**
     * 插座控制通讯线程
     */
    private class SocketConfigThread implements Runnable {
        /**
         * Holds one package for the whole send-and-retry cycle, so every resend repeats the same
         * bytes.
         */
        private String mConfigData = "";

        public SocketConfigThread(String configData) {
            mConfigData = configData;
        }

        public void run() {
            try {
                // Cleared before sending, so only a reply that arrives after this point ends the
                // wait.
                mIsConfigSuccess = false; // 成功与否标志

                // Addresses of 5 characters or fewer end the attempt at once with an error
                // message.
                if (mDeviceIpAddr.length() > 5) {
                    if (!mCloudControlSwitch) {
                        Log.i(Send_TAG, mConfigData);
                        SendUdpMsg(mDeviceIpAddr, mConfigData);
                    } else {
                        // The cloud call is blocking and runs on this thread. Its result is turned
                        // straight into either a simulated reply or an error, and there is no
                        // retry.
                        CloudRes res = Common.CloudSendControlData(mConfigData);
                        if(mProgressLoading !=null){mProgressLoading.dismiss();}
                        // A 200 reply feeds RecUdpData through the handler; a status of 0 shows
                        // cloud_unavailable; any other status shows its reason followed by the
                        // code.
                        if (res.getStatusCode() == 200) {
                            SendUIUdpData(res.getReciveData());
                        } else if (res.getStatusCode() == 0) {
                            SendUIMsg(1004, mActivity.getResources().getString(R.string.cloud_unavailable));
                        } else {
                            SendUIMsg(1004, res.getStatusReason() + String.valueOf(res.getStatusCode()));
                        }
                    }

                    // 非云服务控制,等待应答并超时重发
                    if (!mCloudControlSwitch) {
                        // Three attempts in total. Starting from 3: timeout, 2, resend; timeout,
                        // 1, resend; timeout, 0, timeout message. So the package goes out at most
                        // three times.
                        int icount = 3; // 超时重发
                        while (icount > 0) {
                            long initTimeTickCount = Calendar.getInstance().getTimeInMillis();
                            long startTimeTickCount = Calendar.getInstance().getTimeInMillis();

                            // 毫秒级延时查询机制
                            while (startTimeTickCount - initTimeTickCount < Macro.COMM_TIMEOUT) {
                                // The loop re-reads the clock until Macro.COMM_TIMEOUT
                                // milliseconds pass. Inside it, the flag is checked only when the
                                // elapsed time is a multiple of 100 ms; the check after the loop
                                // catches any reply that arrived in between.
                                startTimeTickCount = Calendar.getInstance().getTimeInMillis();
                                if (((startTimeTickCount - initTimeTickCount) % 100 == 0) && (mIsConfigSuccess)) {
                                    break;// 接收成功后跳出
                                }
                            }

                            // An interrupt from a newer send or from onDestroy is seen only here,
                            // after a full wait, and it ends the thread without a message.
                            if (mIsConfigSuccess || Thread.currentThread().isInterrupted()) {
                                return;
                            }

                            --icount;
                            // 通信失败处理
                            if (icount == 0) {
                                // After the last timeout a failure message is posted, which also
                                // reloads the switch from the database.
                                if (!mIsConfigSuccess) {
                                    SendUIMsg(1004, "\u901a\u4fe1\u8d85\u65f6");
                                }
                            } else { // 通信失败后再发一次
                                // This is always true here, because the retry loop is entered only
                                // when cloud control is off.
                                if (!mCloudControlSwitch) {
                                    SendUdpMsg(mDeviceIpAddr, mConfigData);
                                }
                            }
                        }
                    }
                } else {
                    // Posted as a failure, so DealConfigNG dismisses the dialog and reloads the
                    // switch.
                    SendUIMsg(1004, "\u4e3b\u673a\u8bbe\u5907IP\u4e0d\u5b58\u5728");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 初始化进度对话框
    private void InitProgressDialog() {
        // Made once and reused: refresh and toggle show it if it is hidden, and the ok, fail and
        // cloud paths dismiss it.
        mProgressLoading = new ProgressDialog(this);
        mProgressLoading.setTitle("\u63d0\u793a");
        mProgressLoading.setMessage("\u6b63\u5728\u901a\u4fe1,\u8bf7\u7a0d\u5019!");
        mProgressLoading.setIcon(R.drawable.wave_48);

        // 设置ProgressDialog 是否是一个不确定的模式
        mProgressLoading.setIndeterminate(true);
        // Back cannot dismiss it; only the negative button or a result message closes it.
        mProgressLoading.setCancelable(false);

        // 设置ProgressDialog 的一个Button
        mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "\u53d6\u6d88", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    // 信息处理
    private void DealConfigOK(String str) {
        // The database was already updated in RecUdpData, so only the toast and the dialog are
        // handled here.
        Common.showToast(str, this);
        if (mProgressLoading != null) {
            mProgressLoading.dismiss();
        }
    }

    // 信息处理
    private void DealConfigNG(String str) {
        Common.showToast(str, this);
        if (mProgressLoading != null) {
            mProgressLoading.dismiss();
        }
        // Since the database changes only when a reply confirms a value, reloading returns a
        // failed toggle to the last confirmed state.
        InitControlValue();// 重新加载
    }

    /**
     * Static and holding the activity only through a WeakReference, so queued messages do not keep
     * a finished activity in memory; if the activity has been collected, messages are dropped.
     */
    private static class ExHandler extends Handler {
        private final WeakReference<DeviceSocketActivity> mActivity;

        public ExHandler(DeviceSocketActivity activity) {
            mActivity = new WeakReference<DeviceSocketActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity is fetched once per message; null means it has been collected and the
            // message is skipped.
            DeviceSocketActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                // Both real and cloud-simulated replies arrive with this code.
                case 291: // 接收数据
                    String recData = msg.getData().getString("RecData");
                    String senderIp = msg.getData().getString("SenderIp");
                    activity.RecUdpData(senderIp, recData);
                    break;
                // The obj field must be non-null here, since toString is called on it; SendUIMsg
                // always passes its content string.
                case 1003:// OK处理
                    activity.DealConfigOK(msg.obj.toString());
                    break;
                case 1004:// 错误处理
                    activity.DealConfigNG(msg.obj.toString());
                    break;
                default:
                    break;
                }
            }
        }
    }

    // 退出时，中断所有的线程
    @Override
    protected void onDestroy() {
        // Interrupting asks the threads to stop; the config thread checks for this only after each
        // reply wait.
        if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
            mUdpClientThread.interrupt();
        }
        if (mConfigThread != null && mConfigThread.isAlive()) {
            mConfigThread.interrupt();
        }
        super.onDestroy();
    }
}
