/*
 * Shows the stored smart-home gateways and their attached devices as an expandable list, and runs
 * the LAN discovery and pairing exchanges that fill that list. Background threads (scan, gateway
 * pairing, single-device re-pairing, the heartbeat watchdog and the cloud online-status query)
 * report back mainly by posting numbered messages to the static ExHandler, which runs
 * DealRecMulticast, DealRecUdpMsg and the dialog updates on the main thread. Received replies fill
 * the shared maps mScanDeviceIpMap, mSlaveDeviceNumMap, mTickCountMap and mCommFlagSet, and the
 * waiting threads poll those maps to tell when a step has finished. Changes are written to the
 * SQLite database and the list is then rebuilt from it by GetDeviceInfoList. onActivityCreated has
 * to run first, because it creates the handler, database helper and UDP workers that everything
 * else uses.
 */
package com.dorlebex.smarthome.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.activity.BeiXiActivity;
import com.dorlebex.smarthome.activity.DeviceInfraredActivity;
import com.dorlebex.smarthome.activity.DeviceLedActivity;
import com.dorlebex.smarthome.activity.DeviceSocketActivity;
import com.dorlebex.smarthome.activity.MasterDeviceActivity;
import com.dorlebex.smarthome.activity.NetworkConfigActivity;
import com.dorlebex.smarthome.activity.SmartLinkConfigActivity;
import com.dorlebex.smarthome.adapter.DeviceExpandableListAdapter;
import com.dorlebex.smarthome.bean.CloudApiUrl;
import com.dorlebex.smarthome.bean.CloudControlInfo;
import com.dorlebex.smarthome.bean.CloudRes;
import com.dorlebex.smarthome.bean.DeviceExpandInfo;
import com.dorlebex.smarthome.bean.DeviceInfo;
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
import com.dorlebex.smarthome.util.UdpMulticast;
import com.dorlebex.smarthome.util.WifiAdmin;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields are static (handler, activity, database helper, UDP client, app config) so that
 * the static push-tag code and SendUdpMsg can reach them; each onActivityCreated overwrites them
 * with the newest instance's objects.
 */
public class DeviceFragment extends Fragment {
    /**
     * Log tag used only by the push-tag callback.
     */
    private static final String TAG = "JPush_Msg";
    /**
     * Matched in NetChangeReceiver and registered with the same string in onActivityCreated's
     * filter.
     */
    private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Discovery thread from StartScanDevice; a new scan interrupts the previous one if it is still
     * alive.
     */
    private Thread mScanThread;
    /**
     * Single-device re-pair thread started from the long-press menu; static, so all instances of
     * the fragment share it.
     */
    private static Thread mPairThread;
    /**
     * Gateway pairing thread (PairDeviceThread) managed by StartPairDeviceThread.
     */
    private Thread mPairDeviceThread;
    /**
     * Cloud online-status query thread, replaced on each onResume.
     */
    private Thread mMasterDevStatusThread;
    private static AppConfig mAppConfig;
    private View mParent;
    /**
     * Public and static, and replaced in each onActivityCreated; TimerTaskThread and the push
     * callback also post through it.
     */
    public static ExHandler mHandler;
    /**
     * Starts false; DealRecMulticast records discovery replies only while it is false.
     */
    private boolean mIsMasterApMode = false;
    private UdpMulticast mUdpMulticast;
    /**
     * Runs TimerTaskThread; onDestroy interrupts it, and the InterruptedException thrown by its
     * sleep ends the loop through the catch block.
     */
    private Thread mTimerThread;
    /**
     * Static so the static SendUdpMsg can queue packets on it.
     */
    private static UdpClientThread mUdpClient;
    private static DataBaseHelper mSqldata;
    private WifiAdmin mWiFiAdmin;
    private static FragmentActivity mActivity;
    private ExpandableListView mExpandListViewDevice;
    /**
     * One entry per gateway row (deviceNum 0), whose children are every stored device sharing its
     * UID, the gateway included. GetDeviceInfoList clears and refills this object in place instead
     * of replacing it, and callers follow with notifyDataSetChanged.
     */
    public static List<DeviceExpandInfo> mDeviceInfoExpandList;
    private DeviceExpandableListAdapter mDeviceExpandListAdapter;
    /**
     * Shared progress dialog: scan progress normally, but the re-pair menu item replaces it with a
     * pairing dialog that the field then keeps.
     */
    private ProgressDialog mScanDeviceLoading;
    private ProgressDialog mConfigDeviceLoading;
    /**
     * Gateway UID to the time in ms of its last heartbeat or seeding; a ConcurrentHashMap because
     * the main thread writes it while TimerTaskThread iterates it every second.
     */
    private Map<String, Long> mTickCountMap = new ConcurrentHashMap<String, Long>();
    /**
     * Flags of the packets sent since the last clear; DealRecUdpMsg drops a reply whose flag is
     * not here unless its command is 1, which ties replies to this fragment's own requests.
     */
    private Set<Integer> mCommFlagSet = Collections.synchronizedSet(new HashSet<Integer>());
    private NetChangeReceiver mNetChangeReceiver = new NetChangeReceiver();

    // 扫描设备返回IP地址信息
    private Map<String, String> mScanDeviceIpMap = new ConcurrentHashMap<String, String>();
    /**
     * Gateway UID to the slave numbers it reported; each number starts false and becomes true when
     * that slave's pairing reply arrives, which PairSlaveDevice and PairExtDeviceThread poll for.
     * mScanDeviceIpMap beside it maps a responding IP to its gateway UID, or to an empty string
     * until the master-info reply names the UID.
     */
    private Map<String, SparseBooleanArray> mSlaveDeviceNumMap = new ConcurrentHashMap<String, SparseBooleanArray>();

    /**
     * Responding IP to the phone's "SSID|BSSID" when the discovery reply came in; DealRecUdpMsg
     * copies it onto the devices found at that IP.
     */
    private Map<String, String> mWiFiInfoMap = new HashMap<String, String>();

    /**
     * Only inflates the layout; all wiring happens in onActivityCreated, once getView() returns
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 填充布局
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        return view;
    }

    /**
     * Order matters: the handler, database helper and config must exist before GetDeviceInfoList,
     * the adapter and StartThread use them, and the list must be filled before StartThread so
     * InitTimerTask can seed heartbeat times for the stored gateways.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mHandler = new ExHandler(this);
        mParent = getView();
        mActivity = getActivity();
        mWiFiAdmin = WifiAdmin.getInstance(mActivity);
        mSqldata = new DataBaseHelper(mActivity);
        mAppConfig = AppConfig.getAppConfig(mActivity);
        // 注册网络监听
        IntentFilter filter = new IntentFilter();
        filter.addAction(CONNECTIVITY_CHANGE_ACTION);
        // Unregistered in onDestroy; while registered, every connectivity change rewrites each
        // gateway's cloud-control flag.
        mActivity.registerReceiver(mNetChangeReceiver, filter);

        TextView deviceConfigTxt = (TextView) mParent.findViewById(R.id.textViewDeviceConfig);
        deviceConfigTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigMasterDevice();
            }
        });

        TextView deviceScanTxt = (TextView) mParent.findViewById(R.id.textViewDeviceScan);
        deviceScanTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Scanning needs WiFi enabled because discovery and all later packets go over the
                // LAN; otherwise only a toast appears.
                if (mWiFiAdmin.checkState() != WifiManager.WIFI_STATE_ENABLED) {
                    Common.showToast("WIFI不可用,请检查!", mActivity);
                } else {
                    StartScanDevice();
                }
            }
        });

        mDeviceInfoExpandList = new ArrayList<DeviceExpandInfo>();
        // The list is filled from the database before the adapter is created, so the first draw
        // already shows the stored devices.
        GetDeviceInfoList();

        mExpandListViewDevice = (ExpandableListView) mActivity.findViewById(R.id.expandableListViewDevice);
        mDeviceExpandListAdapter = new DeviceExpandableListAdapter(mActivity, mDeviceInfoExpandList);
        mExpandListViewDevice.setAdapter(mDeviceExpandListAdapter);

        mExpandListViewDevice.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView exView, View view, int groupPosition, long id) {
                // Collapsing the other groups first keeps at most one gateway expanded at a time.
                if (groupPosition >= 0) {
                    // 收起其他组展开列表
                    CollapseDeviceOtherGroupList(groupPosition);
                    if (mExpandListViewDevice.isGroupExpanded(groupPosition)) {
                        mExpandListViewDevice.collapseGroup(groupPosition);
                    } else {
                        mExpandListViewDevice.expandGroup(groupPosition);
                    }
                }
                // Returning true marks the click as handled, so ExpandableListView does not toggle
                // the group a second time on top of the manual toggle above.
                return true;
            }
        });

        mExpandListViewDevice.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (groupPosition >= 0) {
                    // childPosition indexes the group's child list, which includes the gateway
                    // itself, so the gateway's own child row opens MasterDeviceActivity through
                    // type 0.
                    DeviceInfo slaveDeviceInfo = mDeviceInfoExpandList.get(groupPosition).getChildDeviceInfoList().get(childPosition);
                    DealSelectChildDevice(slaveDeviceInfo);
                }
                return true;
            }
        });

        mExpandListViewDevice.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Relies on each row view carrying its group and child positions as tags under
                // these two ids; a child position of -1 marks a group row, which stands for the
                // gateway itself.
                int groupPos = (Integer) arg1.getTag(R.id.expandableListViewDeviceGroup);
                int childPos = (Integer) arg1.getTag(R.id.textViewAddDeviceGroup);
                DeviceInfo longClickDeviceInfo = new DeviceInfo();
                if (childPos == -1) {
                    longClickDeviceInfo = mDeviceInfoExpandList.get(groupPos).getMasterDeviceInfo();
                } else {
                    longClickDeviceInfo = mDeviceInfoExpandList.get(groupPos).getChildDeviceInfoList().get(childPos);
                }
                showItemEditAlertDialog(longClickDeviceInfo);
                return true;
            }
        });

        //设置推送平台的别名和标签
        SetPushServiceAliasAndTags();

        StartThread();
        // 初始化进度条对话框
        InitScanDeviceProgressDialog();
    }

    /**
     * With WiFi off the user is sent to the network settings screen; with it on,
     * SmartLinkConfigActivity starts for a result under request code 2306.
     */
    private void ConfigMasterDevice() {
        if (mWiFiAdmin.checkState() != WifiManager.WIFI_STATE_ENABLED) {
            Common.showToast("请先连接到家庭路由器WiFi,后重试!", mActivity);
            // 网络配置
            Intent configIntent = new Intent(mActivity, NetworkConfigActivity.class);
            startActivity(configIntent);
        } else {
            // SmartLink配置
            Intent configIntent = new Intent(mActivity, SmartLinkConfigActivity.class);
            startActivityForResult(configIntent, 2306);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Stops the connectivity receiver, closes both UDP workers and interrupts the heartbeat timer;
     * scan and pairing threads are left to finish their own retry loops.
     */
    @Override
    public void onDestroy() {
        mActivity.unregisterReceiver(mNetChangeReceiver);
        mUdpMulticast.close();
        mUdpClient.close();
        mTimerThread.interrupt();
        super.onDestroy();
    }

    /**
     * Switches on resultCode, not requestCode: any child activity that finishes with result 2305
     * starts a LAN scan for gateways.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 扫描主机
        switch (resultCode) {
            case 2305:
                StartScanDevice();
                break;
        }
    }

    /**
     * Both UDP workers are built around mHandler to report through it; InitTimerTask runs before
     * the watchdog thread starts, so its first pass already sees every stored gateway.
     */
    private void StartThread() {
        mUdpMulticast = new UdpMulticast(mHandler);
        mUdpClient = new UdpClientThread(mHandler);
        InitTimerTask();
        Thread udpMultiThread = new Thread(mUdpMulticast);
        udpMultiThread.start();
        udpMultiThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread arg0, Throwable ex) {
                System.out.println(ex.getLocalizedMessage());
            }
        });

        // 设置优先级 UDP服务收发线程
        Thread udpThread = new Thread(mUdpClient);
        // The send/receive worker runs at maximum priority and is not a daemon; SendUdpMsg queues
        // every outgoing protocol packet on it.
        udpThread.setPriority(Thread.MAX_PRIORITY);
        udpThread.setDaemon(false);
        udpThread.start();
        udpThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread arg0, Throwable ex) {
                Common.showToast("UDP Thread" + ex.getLocalizedMessage(), mActivity);
            }
        });

        // 心跳超时检测线程
        mTimerThread = new Thread(new TimerTaskThread());
        mTimerThread.start();
        mTimerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread arg0, Throwable ex) {
                System.out.println(ex.getLocalizedMessage());
            }
        });
    }

    /**
     * Seeds each stored gateway with the current time, giving it the full 360000 ms before
     * TimerTaskThread reports it offline; a gateway already in the map keeps its last heartbeat
     * time.
     */
    private void InitTimerTask() {
        for (DeviceExpandInfo deviceInfo : mDeviceInfoExpandList) {
            String masterUid = deviceInfo.getMasterDeviceInfo().getMasterUid();
            long initTimeTickCount = Calendar.getInstance().getTimeInMillis();//毫秒

            if (!mTickCountMap.containsKey(masterUid)) {
                mTickCountMap.put(masterUid, initTimeTickCount);
            }
        }
    }

    /*
     处理所选子设备
    */
    private void DealSelectChildDevice(DeviceInfo deviceInfoItem) {
        // Types 2, 4 and 5 only show a toast and open no screen; any type outside 0 to 7,
        // including the byte value -2, gets the unknown-device toast.
        byte deviceType = deviceInfoItem.getDeviceType();
        switch (deviceType) {
            case 0:
                ShowDeviceActivity(deviceInfoItem, MasterDeviceActivity.class);
                break;
            case 1:
                Common.showToast("无线转发", mActivity);
                ShowDeviceActivity(deviceInfoItem, DeviceInfraredActivity.class);
                break;
            case 2:
                Common.showToast("智能门铃", mActivity);
                break;
            case 3:
                Common.showToast("智能看护", mActivity);
                ShowDeviceActivity(deviceInfoItem, BeiXiActivity.class);
                break;
            case 4:
                Common.showToast("安防门磁探测器", mActivity);
                break;
            case 5:
                Common.showToast("安防红外感应探测器", mActivity);
                break;
            case 6:
                Common.showToast("智能插座", mActivity);
                ShowDeviceActivity(deviceInfoItem, DeviceSocketActivity.class);
                break;
            case 7:
                Common.showToast("智能LED灯", mActivity);
                ShowDeviceActivity(deviceInfoItem, DeviceLedActivity.class);
                break;
            default:
                Common.showToast("未知设备", mActivity);
                break;
        }
    }

    /*
    处理接收到的组播信息
   */
    private void DealRecMulticast(String objStr) {
        // Only texts containing "HF-LPB" with at least three comma-separated fields count, and the
        // first field is taken as the gateway's IP. A new IP is entered with an empty UID, which
        // ScanDeviceThread reads as answered but not yet queried; an existing entry is left alone
        // so a UID already learned is not reset.
        int findIndex = objStr.indexOf("HF-LPB");
        if (findIndex >= 0) {
            String[] strs = objStr.split(",");
            if (strs != null && strs.length >= 3) {
                if (!mIsMasterApMode) {
                    String staIPAddr = strs[0];
                    if (!mScanDeviceIpMap.containsKey(staIPAddr)) {
                        mScanDeviceIpMap.put(staIPAddr, "");
                    }
                    //记录IP和对应的WiFi
                    if (mWiFiAdmin.isWiFiEnabled()) {
                        // Stored as "SSID|BSSID"; NetChangeReceiver later splits the saved value
                        // on "|" and compares the part after it with the current BSSID.
                        String wifiInfo = mWiFiAdmin.getSSID() + "|" + mWiFiAdmin.getBSSID();
                        mWiFiInfoMap.put(staIPAddr, wifiInfo);
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread for message 276 from TimerTaskThread: marks the gateway unavailable
     * in the database and rebuilds the list so its row shows the change.
     */
    private void DealMasterDeviceOffline(String masterUid) {
        DataCommon.UpdateMasterDeviceAvailableStatus(mSqldata, false, masterUid);
        GetDeviceInfoList();
        mDeviceExpandListAdapter.notifyDataSetChanged();
    }


    /**
     * 显示某个设备的Activity
     *
     * @param deviceInfo
     */
    private void ShowDeviceActivity(DeviceInfo deviceInfo, Class<?> cls) {
        // The DeviceInfo travels as a Serializable extra under the key "DeviceInfo".
        Intent intent = new Intent(mActivity, cls);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("DeviceInfo", deviceInfo);
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    /**
     * Worker threads use this to reach the main thread: 273 updates the progress text, 265 and 274
     * close the dialogs with a toast, 1002 resends push tags, 1011 carries the cloud status JSON
     * and 1012 opens the gateway chooser.
     */
    public void SendUIMsg(int flag, String content) {
        Message myMessage = new Message();
        myMessage.what = flag;
        myMessage.obj = content;
        mHandler.sendMessage(myMessage);
    }

    /**
     * Queues a discovery request on UdpMulticast with what code 837 and the fixed content
     * "HF-A11ASSISTHREAD"; the bundle keys are the same as SendUdpMsg's.
     */
    private void SendMulticastMsg(String ipAddr) {
        Message multicastMsg = new Message();
        multicastMsg.what = 837;
        Bundle bundle = new Bundle();
        bundle.putString("IpAddress", ipAddr);
        bundle.putString("Content", "HF-A11ASSISTHREAD");
        multicastMsg.setData(bundle);
        mUdpMulticast.revHandler.sendMessage(multicastMsg);
    }

    /**
     * Static so worker threads and static code can send; every protocol packet goes to
     * UdpClientThread's revHandler with what code 262144 and the packet text under "Content".
     */
    private static void SendUdpMsg(String ipAddr, String sendContent) {
        Message sendMsg = new Message();
        sendMsg.what = 262144;
        Bundle bundle = new Bundle();
        bundle.putString("IpAddress", ipAddr);
        bundle.putString("Content", sendContent);
        sendMsg.setData(bundle);
        mUdpClient.revHandler.sendMessage(sendMsg);
    }

    /**
     * Rebuilds mDeviceInfoExpandList from DeviceBaseInfo: rows are read in deviceType order, then
     * every row with deviceNum 0 becomes a group whose children are all rows with its UID.
     * Example: rows (U, 0, type 0) and (U, 3, type 6) give one group U with children [gateway,
     * socket 3]; a slave whose gateway row is absent appears in no group.
     */
    private void GetDeviceInfoList() {
        mDeviceInfoExpandList.clear();
        List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
        SQLiteDatabase db = mSqldata.getReadableDatabase();
        try {
            //查询获得设备游标
            Cursor cursor = db.query("DeviceBaseInfo", null,
                    "deviceType!= 2 and deviceType!=4 and deviceType!=5 and deviceType!=8 and deviceType!=9 and deviceType!=10 and deviceType!=255",
                    null, null, null, "deviceType asc");
            // Columns are read by position 0 to 10, so this depends on DeviceBaseInfo's column
            // order; the filter above leaves out types 2, 4, 5, 8, 9, 10 and 255, which therefore
            // never reach the list.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    String masterUid = cursor.getString(0);
                    // deviceNum and deviceType are narrowed to byte, so a stored 254 becomes -2,
                    // one of the values the long-press menu switches on.
                    byte deviceNum = (byte) cursor.getInt(1);
                    byte deviceType = (byte) cursor.getInt(2);
                    String deviceName = cursor.getString(3);
                    int isAvailable = cursor.getInt(4);
                    int lockStatus = cursor.getInt(5);
                    String updateTime = cursor.getString(6);
                    String ipAddress = cursor.getString(7);
                    String homeSSID = cursor.getString(8);
                    int isCloudControl = cursor.getInt(9);
                    int isMsgNotice = cursor.getInt(10);
                    deviceInfo.setMasterUid(masterUid);
                    deviceInfo.setDeviceNum(deviceNum);
                    deviceInfo.setDeviceType(deviceType);
                    deviceInfo.setDeviceName(deviceName);
                    // The flags are stored as integers and only 1 counts as true.
                    deviceInfo.setIsAvailable(isAvailable == 1);
                    deviceInfo.setIsLocked(lockStatus == 1);
                    deviceInfo.setUpdateTime(updateTime);
                    deviceInfo.setIpAddress(ipAddress);
                    deviceInfo.setHomeSSID(homeSSID);
                    deviceInfo.setIsCloudControl(isCloudControl == 1);
                    deviceInfo.setIsMsgNotice(isMsgNotice == 1);
                    deviceInfoList.add(deviceInfo);
                }
                cursor.close();
            }

            //按照主机归组从机
            for (DeviceInfo deviceInfo : deviceInfoList) {
                if (deviceInfo.getDeviceNum() == 0) {
                    DeviceExpandInfo expandDevInfo = new DeviceExpandInfo();
                    expandDevInfo.setMasterDeviceInfo(deviceInfo);
                    List<DeviceInfo> childDeviceInfoList = new ArrayList<DeviceInfo>();
                    // The inner scan also matches the gateway row itself, so each group's child
                    // list includes the gateway.
                    for (DeviceInfo devInfo : deviceInfoList) {
                        if (deviceInfo.getMasterUid().equals(devInfo.getMasterUid())) {
                            childDeviceInfoList.add(devInfo);
                        }
                    }
                    expandDevInfo.setChildDeviceInfoList(childDeviceInfoList);
                    mDeviceInfoExpandList.add(expandDevInfo);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The database is closed even after an SQLException; since groups are built only after
            // the cursor loop, a failure while reading leaves the list empty.
            db.close();
        }
    }

    // 扫描设备进度条对话框
    private void InitScanDeviceProgressDialog() {
        // Built once here; back cannot cancel it, and its negative button only closes the dialog
        // while the scan thread keeps running.
        mScanDeviceLoading = new ProgressDialog(mActivity);
        mScanDeviceLoading.setTitle("设备扫描");
        mScanDeviceLoading.setMessage("正在扫描设备,请稍候!");
        mScanDeviceLoading.setIcon(R.drawable.search);
        mScanDeviceLoading.setCancelable(false);
        mScanDeviceLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消扫描", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Previous state is cleared first because ScanDeviceThread judges success by mScanDeviceIpMap
     * becoming non-empty; stale entries would end its first wait at once.
     */
    public void StartScanDevice() {
        ClearInitData();
        if (mScanThread != null && mScanThread.isAlive()) {
            mScanThread.interrupt();
        }
        // 显示扫描进度条
        if (mScanDeviceLoading != null) {
            mScanDeviceLoading.show();
        }
        mScanThread = new Thread(new ScanDeviceThread());
        mScanThread.start();
        mScanThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread arg0, Throwable ex) {
                System.out.println(ex.getLocalizedMessage());
            }
        });
    }

    // 清除初始化数据
    private void ClearInitData() {
        // Resets all per-scan state; after this DealRecUdpMsg drops replies to earlier packets,
        // because their flags are gone from mCommFlagSet.
        mCommFlagSet.clear();
        mScanDeviceIpMap.clear();
        mSlaveDeviceNumMap.clear();
        mWiFiInfoMap.clear();
    }

    // 获取主机信息数据包
    private String GetMasterDevicePkgInfo(String masterUid) {
        // 初始化
        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        //数据包协议拷贝赋值,排除异或校验值之后的
        //主机UID
        String uidPackStr = ByteDeal.byteStringInvert(masterUid);
        // Builds the command 2 query addressed to device number 0 of a gateway; DealRecUdpMsg
        // reads the MasterUID object in the reply and maps the sender IP to that UID. The UID goes
        // through ByteDeal.byteStringInvert before it enters the header.
        headInfo.setMasterUid(uidPackStr);
        //设备号
        headInfo.setDeviceNum((byte) 0x00);
        //命令标志
        headInfo.setCommandNum((byte) 2);
        //数据包验证标志
        int commFlag = mAppConfig.getProtocolCommFlag();
        // Each packet's flag from AppConfig is registered before sending so the reply can be
        // matched; the header field is a short, so only the low 16 bits are sent.
        mCommFlagSet.add(commFlag);
        headInfo.setCommFlag((short) commFlag);
        //应答标志
        headInfo.setReplyFlag((byte) 0xFF);
        //数据包内容长度
        headInfo.setbodyLength((short) 0x0F);
        //填充数据包
        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
        //主机第一个数据包对象
        ProtocolBodyInfo masterUidBodyInfo = new ProtocolBodyInfo();
        // Header body length 0x0F equals this single object's length.
        masterUidBodyInfo.setObjectLength(0x0F);
        masterUidBodyInfo.setObjectId(ParamObject.MasterUID);
        // The object content is 6 * 2 zero bytes rendered as text by ByteDeal.byteTobyteString.
        masterUidBodyInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[6 * 2], false));
        ojbectList.add(masterUidBodyInfo);
        //打包成数据包
        ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
        return packageInfo.getPackageInfo();
    }

    //查询从机节点编号
    private String QuerySlaveDevicePkgInfo(String masterUid) {
        // 初始化
        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        //数据包协议拷贝赋值,排除异或校验值之后的
        //主机UID
        String uidPackStr = ByteDeal.byteStringInvert(masterUid);
        // Same header as the master query (command 2, device 0) but asks for the MasterSlaveNo
        // object; DealRecUdpMsg turns the reply into the slave-number array in mSlaveDeviceNumMap.
        // Header body length 0x43 again equals the one object's length, and its content is 32 * 2
        // zero bytes.
        headInfo.setMasterUid(uidPackStr);
        //设备号
        headInfo.setDeviceNum((byte) 0x00);
        //命令标志
        headInfo.setCommandNum((byte) 2);
        //数据包验证标志
        int commFlag = mAppConfig.getProtocolCommFlag();
        mCommFlagSet.add(commFlag);
        headInfo.setCommFlag((short) commFlag);
        //应答标志
        headInfo.setReplyFlag((byte) 0xFF);
        //数据包内容长度
        headInfo.setbodyLength((short) 0x43);
        //填充数据包
        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
        //主机第一个数据包对象
        ProtocolBodyInfo masterSlaveNoBodyInfo = new ProtocolBodyInfo();
        masterSlaveNoBodyInfo.setObjectLength(0x43);
        masterSlaveNoBodyInfo.setObjectId(ParamObject.MasterSlaveNo);
        masterSlaveNoBodyInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[32 * 2], false));
        ojbectList.add(masterSlaveNoBodyInfo);
        //打包成数据包
        ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
        return packageInfo.getPackageInfo();
    }

    /**
     * The item index is handled as in the four-item menus: 0 rescan or re-pair, 1 view, 2 rename,
     * 3 delete; the two items of other types (delete, rename) are mapped onto 3 and 2.
     */
    private void showItemEditAlertDialog(final DeviceInfo selectedDevice) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(R.string.device_menu);
        String[] dataArray;
        // Types 0, -2, 1, 3, 6 and 7 get the four-item menu; every other type gets delete and
        // rename only.
        switch (selectedDevice.getDeviceType()) {
            case 0:
                dataArray = new String[]{"重新扫描", "查看设备", "修改名称", "删除设备"};
                break;
            case -2:
            case 1:
            case 3:
            case 6:
            case 7:
                dataArray = new String[]{"重新配对", "查看设备", "修改名称", "删除设备"};
                break;
            default:
                dataArray = new String[]{"删除设备", "修改名称"};
                break;
        }
        dialog.setItems(dataArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (dataArray.length == 2) {
                    // Example: in the two-item menu, tapping item 0 (delete) becomes 3 and item 1
                    // (rename) becomes 2, so the one switch below serves both menus.
                    which = (which == 0) ? 3 : 2;
                }
                switch (which) {
                    case 0:
                        // 重新扫描或配对
                        if (selectedDevice.getDeviceType() == 0) {
                            // Rescanning a known gateway skips discovery: its stored IP and UID go
                            // straight into mScanDeviceIpMap, which ScanSlaveDeviceList and
                            // PairSlaveDevice read to address their packets.
                            mScanDeviceIpMap.put(selectedDevice.getIpAddress(), selectedDevice.getMasterUid());
                            StartPairDeviceThread(selectedDevice.getIpAddress());
                        } else {
                            // The shared mScanDeviceLoading field now holds this pairing dialog
                            // and keeps it; StartScanDevice and StartPairDeviceThread show
                            // whatever the field holds. The 265 message from PairExtDeviceThread
                            // closes it through DealLoadingPromptResult.
                            mScanDeviceLoading = new ProgressDialog(mActivity);
                            mScanDeviceLoading.setTitle("设备配对");
                            mScanDeviceLoading.setMessage("正在配对设备,请稍候!");
                            mScanDeviceLoading.setIcon(R.drawable.search);
                            mScanDeviceLoading.setIndeterminate(false);
                            mScanDeviceLoading.setCancelable(true);
                            mScanDeviceLoading.show();
                            // The static mPairThread lets a new re-pair interrupt an earlier one
                            // that is still running.
                            if (mPairThread != null && mPairThread.isAlive()) {
                                mPairThread.interrupt();
                            }
                            // 重新配对设备
                            mPairThread = new Thread(new PairExtDeviceThread(selectedDevice));
                            mPairThread.start();
                        }
                        break;
                    case 1:
                        // 查看设备
                        switch (selectedDevice.getDeviceType()) {
                            case 0:
                                ShowDeviceActivity(selectedDevice, MasterDeviceActivity.class);
                                break;
                            case 1:
                                ShowDeviceActivity(selectedDevice, DeviceInfraredActivity.class);
                                break;
                            case 3:
                                ShowDeviceActivity(selectedDevice, BeiXiActivity.class);
                                break;
                            case 6:
                                ShowDeviceActivity(selectedDevice, DeviceSocketActivity.class);
                                break;
                            case 7:
                                ShowDeviceActivity(selectedDevice, DeviceLedActivity.class);
                                break;
                            default:
                                Common.showToast("未知设备类型", mActivity);
                                break;
                        }
                        break;
                    case 2:
                        // 修改名称
                        final EditText nameEditText = new EditText(mActivity);
                        String preName = selectedDevice.getDeviceName();
                        nameEditText.setText(preName);
                        // Places the cursor after the old name so typing appends to it.
                        nameEditText.setSelection(preName.length());
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setIcon(R.drawable.rc_study);
                        builder.setTitle("请输入设备名称");
                        builder.setView(nameEditText);
                        builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // 获取输入的文本信息
                                String deviceName = nameEditText.getText().toString();
                                selectedDevice.setDeviceName(deviceName);
                                // Written to the database first, then the list is rebuilt, so the
                                // displayed name comes from the stored row.
                                DataCommon.UpdateDeviceName(mSqldata, selectedDevice);
                                //重新解析数据
                                GetDeviceInfoList();
                                mDeviceExpandListAdapter.notifyDataSetChanged();
                            }
                        });
                        builder.setNegativeButton(" 取消 ", null);
                        builder.create();
                        builder.show();
                        break;
                    case 3:
                        // 删除设备
                        new AlertDialog.Builder(mActivity).setTitle("确认删除此设备吗？").setIcon(R.drawable.confirm_48)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (selectedDevice.getDeviceType() == 0) {
                                            // Removing the heartbeat entry stops TimerTaskThread
                                            // from reporting the deleted gateway offline; its
                                            // group data is deleted with it.
                                            mTickCountMap.remove(selectedDevice.getMasterUid());
                                            DataCommon.DeleteMasterDeviceData(mSqldata, selectedDevice);
                                            DataCommon.DeleteGroupInfo(mSqldata, selectedDevice.getMasterUid());
                                        } else {
                                            DataCommon.DeleteSlaveDeviceData(mSqldata, selectedDevice);
                                        }
                                        GetDeviceInfoList();
                                        mDeviceExpandListAdapter.notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton("返回", null)
                                .show();
                        break;
                }
            }
        }).show();
    }

    //收起其他组展开列表
    private void CollapseDeviceOtherGroupList(int groupPos) {
        for (int i = 0; i < mDeviceExpandListAdapter.getGroupCount(); i++) {
            if (groupPos != i) {
                mExpandListViewDevice.collapseGroup(i);
            }
        }
    }

    //配对从机节点编号
    private String PairSlaveDevicePkgInfo(byte slaveDeviceNum, String masterUid) {
        // 初始化
        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        //数据包协议拷贝赋值,排除异或校验值之后的
        //主机UID
        String uidPackStr = ByteDeal.byteStringInvert(masterUid);
        // Builds the command 4 pairing packet addressed to one slave number. Header body length
        // 0x1A is the sum of the three objects below: 0x10 + 0x05 + 0x05 = 16 + 5 + 5 = 26.
        headInfo.setMasterUid(uidPackStr);
        //设备号
        headInfo.setDeviceNum(slaveDeviceNum);
        //命令标志
        headInfo.setCommandNum((byte) 4);
        //数据包验证标志
        int commFlag = mAppConfig.getProtocolCommFlag();
        mCommFlagSet.add(commFlag);
        headInfo.setCommFlag((short) commFlag);
        //应答标志
        headInfo.setReplyFlag((byte) 0xFF);
        //数据包内容长度
        headInfo.setbodyLength((short) 0x1A);
        //填充数据包
        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
        //第一个数据包对象
        ProtocolBodyInfo slaveUidBodyInfo = new ProtocolBodyInfo();
        slaveUidBodyInfo.setObjectLength(0x10);
        slaveUidBodyInfo.setObjectId(ParamObject.SlaveUID);
        slaveUidBodyInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[6 * 2], false));
        ojbectList.add(slaveUidBodyInfo);
        //第二个数据包对象
        ProtocolBodyInfo deviceTypeBodyInfo = new ProtocolBodyInfo();
        deviceTypeBodyInfo.setObjectLength(0x05);
        deviceTypeBodyInfo.setObjectId(ParamObject.DeviceType);
        // Formatting (byte) 1 with "%02d" gives "01"; the device type object carries this fixed
        // value whatever the slave's stored type is.
        String deviceType = String.format(Locale.ENGLISH, "%02d", (byte) 0x01);
        deviceTypeBodyInfo.setObjectContent(deviceType);
        ojbectList.add(deviceTypeBodyInfo);
        //第三个数据包对象
        ProtocolBodyInfo deviceLockStatusBodyInfo = new ProtocolBodyInfo();
        deviceLockStatusBodyInfo.setObjectLength(0x05);
        deviceLockStatusBodyInfo.setObjectId(ParamObject.LockStatus);
        // "01" is also the exact text DealRecUdpMsg reads back as locked.
        deviceLockStatusBodyInfo.setObjectContent("01");
        ojbectList.add(deviceLockStatusBodyInfo);
        //打包成数据包
        ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, false);
        return packageInfo.getPackageInfo();
    }

    //处理加载信息提示
    private void DealLoadingPromptInfo(String objStr) {
        // Handles message 273: updates every progress dialog that exists, so progress text from
        // any worker shows on whichever one is open.
        if (mConfigDeviceLoading != null) {
            mConfigDeviceLoading.setMessage(objStr);
        }
        if (mScanDeviceLoading != null) {
            mScanDeviceLoading.setMessage(objStr);
        }
    }

    //处理加载结果信息显示
    private void DealLoadingPromptResult(String objStr) {
        // Handles 265 and 274: closes the progress dialogs and shows the text as a toast.
        if (mConfigDeviceLoading != null) {
            mConfigDeviceLoading.dismiss();
        }
        if (mScanDeviceLoading != null) {
            mScanDeviceLoading.dismiss();
        }
        Common.showToast(objStr, mActivity);
    }

    //扫查从机设备
    private void ScanSlaveDeviceList(String queryIp) {
        // Runs on the pairing thread. Sends the slave-number query up to three times, each
        // followed by a wait of Macro.TIMEOUT_3000 ms, and returns as soon as DealRecUdpMsg has
        // stored a slave-number array for this UID.
        SendUIMsg(273, "正在扫描主机侧从机编号\r\n网关IP：" + queryIp);
        String masterUid = mScanDeviceIpMap.get(queryIp);
        // Leading zeros are stripped, so a UID made only of zeros counts as missing and nothing is
        // sent.
        if (masterUid.replaceAll("^(0+)", "").isEmpty()) {
            SendUIMsg(273, queryIp + "不存在可用主机UID");
            return;
        }
        String querySlaveDevicePkg = QuerySlaveDevicePkgInfo(masterUid);
        int tryCount = 3;
        long timeTickCount, nowTimeTickCount;
        while (tryCount > 0 && !Thread.currentThread().isInterrupted()) {
            SendUdpMsg(queryIp, querySlaveDevicePkg);

            timeTickCount = Calendar.getInstance().getTimeInMillis();//毫秒
            nowTimeTickCount = Calendar.getInstance().getTimeInMillis();
            while ((nowTimeTickCount - timeTickCount) < Macro.TIMEOUT_3000 && !Thread.currentThread().isInterrupted()) {
                nowTimeTickCount = Calendar.getInstance().getTimeInMillis();
                // The wait is a busy loop reading the clock; the map is checked only when the
                // elapsed time is an exact multiple of 100 ms, and once more after each window
                // ends.
                if ((nowTimeTickCount - timeTickCount) % 100 == 0) {
                    if (mSlaveDeviceNumMap.containsKey(masterUid)) {
                        return;
                    }
                }
            }
            //判断是否接收到数据
            if (mSlaveDeviceNumMap.containsKey(masterUid)) {
                break;
            } else {
                tryCount--;
                if (tryCount == 0) {
                    // After three silent tries only a progress message (273) is posted; the caller
                    // still runs PairSlaveDevice, which then reports the missing numbers with 274.
                    if (mSlaveDeviceNumMap.get(masterUid) == null || mSlaveDeviceNumMap.get(masterUid).size() <= 0) {
                        SendUIMsg(273, queryIp + "未查询到主机侧从机编号信息!");
                    }
                }
            }
        }
    }

    //配对从机设备
    private void PairSlaveDevice(String queryIp) {
        // Pairs each slave number reported for this gateway in ascending key order
        // (SparseBooleanArray keeps keys sorted), with up to three sends per slave.
        String masterUid = mScanDeviceIpMap.get(queryIp);
        if (masterUid.replaceAll("^(0+)", "").isEmpty()) {
            SendUIMsg(273, queryIp + "不存在可用主机UID");
            return;
        }
        // Any entry at all passes this first check; the per-UID lookup below catches a map that
        // holds only other gateways.
        if (mSlaveDeviceNumMap.size() <= 0) {
            SendUIMsg(274, "未查询到主机侧从机编号信息!");
            return;
        }
        SparseBooleanArray slaveDeviceNumArray = mSlaveDeviceNumMap.get(masterUid);
        if (slaveDeviceNumArray == null || slaveDeviceNumArray.size() == 0) {
            SendUIMsg(274, queryIp + "不存在从机设备编号");
            return;
        }

        // Example: reported numbers {3, 5} give two rounds; when the reply for 3 arrives
        // DealRecUdpMsg calls put(3, true) on this same array, valueAt(0) becomes true and the
        // loop moves on to 5.
        for (int i = 0; i < slaveDeviceNumArray.size() && !Thread.currentThread().isInterrupted(); i++) {
            //获得设备标识,对应位置
            byte slaveDeviceNum = (byte) slaveDeviceNumArray.keyAt(i);
            SendUIMsg(273, "正在配对智能网关\r\n网关IP：" + queryIp + "\r\n编号：" + String.valueOf(slaveDeviceNum) + " 从机设备");
            String pairPkg = PairSlaveDevicePkgInfo(slaveDeviceNum, masterUid);
            int tryCount = 3;
            long timeTickCount, nowTimeTickCount;
            while (tryCount > 0 && !Thread.currentThread().isInterrupted()) {
                SendUdpMsg(queryIp, pairPkg);

                timeTickCount = Calendar.getInstance().getTimeInMillis();//毫秒
                nowTimeTickCount = Calendar.getInstance().getTimeInMillis();
                while ((nowTimeTickCount - timeTickCount) < Macro.TIMEOUT_3000 && !Thread.currentThread().isInterrupted()) {
                    nowTimeTickCount = Calendar.getInstance().getTimeInMillis();
                    if ((nowTimeTickCount - timeTickCount) % 100 == 0) {
                        if (slaveDeviceNumArray.valueAt(i)) {
                            break;
                        }
                    }
                }

                // tryCount drops even after a hit, but the check below ends the retries first; a
                // slave that never answers costs three full waits before the next one starts.
                tryCount--;
                if (slaveDeviceNumArray.valueAt(i)) {
                    break;
                }
            }
        }
    }

    //获取主机连接状态,主机列表JSON信息
    private String GetMasterDeviceListJsonList() {
        // Builds the body of the cloud online-status query: one {"DevUID": uid, "IsOnline": 0}
        // object per gateway in the list. Returns null when there are no gateways, which makes
        // onResume skip the query.
        String jsonStr = null;
        try {
            if (mDeviceInfoExpandList.size() > 0) {
                JSONArray array = new JSONArray();
                for (DeviceExpandInfo deviceInfo : mDeviceInfoExpandList) {
                    String masterUid = deviceInfo.getMasterDeviceInfo().getMasterUid();
                    JSONObject deviceObject = new JSONObject();
                    deviceObject.put("DevUID", masterUid);
                    deviceObject.put("IsOnline", 0);
                    array.put(deviceObject);
                }
                return array.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStr;
    }

    /**
     * Main-thread handler for each unicast reply (message 291). It validates and parses the
     * packet, accepts it only when its flag belongs to one of this fragment's requests or its
     * command is 1, then walks the body objects: a heartbeat refreshes liveness and returns early,
     * other objects collect gateway UID, slave numbers, slave type, lock state and device number.
     * A pairing answer then stores the slave, a named gateway UID stores the gateway with the
     * sender IP, and any exception drops the packet.
     */
    private void DealRecUdpMsg(String senderIp, String recData) {
        try {
            boolean isHeartbeatMsg = false;
            // The received text is converted to bytes twice, once for the legality check and once
            // for parsing.
            boolean isLegalData = Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData));
            if (isLegalData) {
                ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
                if (dataParse.getParseRes()) {
                    int commFlag = dataParse.getCommFlag();
                    int replyFlag = dataParse.getReplyFlag();
                    byte commandFlag = (byte) dataParse.getCommandFlag();
                    // Command 0xA1 packets are ignored before any flag check or database write.
                    if (commandFlag == (byte) 0xA1) {
                        return;
                    }
                    // Command 1 packets pass without a matching flag; accepting a packet
                    // immediately marks its gateway available in the database.
                    if (mCommFlagSet.contains(commFlag) || commandFlag == 1) {
                        DataCommon.UpdateMasterDeviceAvailableStatus(mSqldata, true, dataParse.getMasterUid());

                        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
                        // Pairing replies (command 4) are parsed with getObjectList(false), all
                        // others with true.
                        if (commandFlag == 4) {
                            ojbectList = dataParse.getObjectList(false);
                        } else {
                            ojbectList = dataParse.getObjectList(true);
                        }

                        String masterUid = dataParse.getMasterUid();
                        StringBuilder resBuilder = new StringBuilder("");
                        DeviceInfo masterDeviceInfo = new DeviceInfo();
                        masterDeviceInfo.setIpAddress(senderIp);
                        DeviceInfo slaveDeviceInfo = new DeviceInfo();
                        slaveDeviceInfo.setMasterUid(masterUid);
                        slaveDeviceInfo.setIpAddress(senderIp);
                        //记录设备所在的WiFi
                        if (mWiFiAdmin.isWiFiEnabled() && mWiFiInfoMap.containsKey(senderIp)) {
                            // The WiFi recorded at discovery is attached to both records only when
                            // this IP answered the current scan, and such devices are marked as
                            // not cloud-controlled.
                            String wifiInfo = mWiFiInfoMap.get(senderIp);
                            if (wifiInfo.length() > 1) {
                                slaveDeviceInfo.setHomeSSID(wifiInfo);
                                slaveDeviceInfo.setIsCloudControl(false);
                                masterDeviceInfo.setHomeSSID(wifiInfo);
                                masterDeviceInfo.setIsCloudControl(false);
                            }
                        }

                        // Set from a DeviceNo object; it is read only in the device-number-0
                        // branch below.
                        int extDeviceNo = 0;
                        for (int i = 0; i < ojbectList.size(); i++) {
                            ProtocolBodyInfo bodyInfo = ojbectList.get(i);
                            if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ReportType)) {
                                // ReportType objects are accepted only with reply flag 0xFF; any
                                // other flag drops the whole packet.
                                if (replyFlag != 0xFF) {
                                    return;
                                }
                                //更新UI界面
                                int reportType = Integer.parseInt(bodyInfo.getObjectContent());
                                // Report type 0 is a heartbeat: it refreshes the gateway's tick so
                                // TimerTaskThread keeps it online, stores the sender IP, saves the
                                // current WiFi when its "SSID|BSSID" text is longer than 10
                                // characters, rebuilds the list and returns without reading
                                // further objects. Other report types move on to the next object.
                                if (reportType == 0) {
                                    isHeartbeatMsg = true;
                                    long timeTick = Calendar.getInstance().getTimeInMillis();
                                    mTickCountMap.put(dataParse.getMasterUid(), timeTick);
                                    DataCommon.UpdateDeviceInfo(mSqldata, dataParse.getMasterUid(), senderIp, true);
                                    if (mWiFiAdmin.isWiFiEnabled()) {
                                        String wifiInfo = mWiFiAdmin.getSSID() + "|" + mWiFiAdmin.getBSSID();
                                        if (wifiInfo.length() > 10) {
                                            DataCommon.UpdateCloudControlInfo(mSqldata, dataParse.getMasterUid(), wifiInfo, false);
                                        }
                                    }
                                    GetDeviceInfoList();
                                    mDeviceExpandListAdapter.notifyDataSetChanged();
                                    return;
                                }
                            } else {
                                // Every other object needs reply flag 0 unless the command is 1;
                                // otherwise the packet is dropped at the first such object.
                                if (replyFlag != 0 && commandFlag != 1) {
                                    return;
                                }
                                if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.MasterUID)) {
                                    resBuilder.append("主机UID:" + bodyInfo.getObjectContent() + "\r\n");
                                    masterDeviceInfo.setMasterUid(bodyInfo.getObjectContent());
                                } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.MasterSlaveNo)) {
                                    String slaveNoStr = bodyInfo.getObjectContent();
                                    // Common.GetSlaveDeviceNoList turns the content into the
                                    // slave-number array that PairSlaveDevice later walks.
                                    SparseBooleanArray slaveNumArray = Common.GetSlaveDeviceNoList(slaveNoStr);
                                    if (masterUid.length() > 1) {
                                        resBuilder.append("主机侧从机编号:" + slaveNoStr);
                                        if (!masterUid.replaceAll("^(0+)", "").isEmpty()) {
                                            // Numbers are stored only for replies (flag not 0xFF)
                                            // from a gateway with a non-zero UID; the new map
                                            // entry is what ScanSlaveDeviceList waits for, and the
                                            // slaves are also written to the database.
                                            if (replyFlag != 0xFF) {
                                                mSlaveDeviceNumMap.put(masterUid, slaveNumArray);
                                                DataCommon.UpdateSlaveDeviceInfo(mSqldata, slaveDeviceInfo, slaveNumArray);
                                            }
                                        }
                                    }
                                } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.DeviceType)) {
                                    resBuilder.append("设备类型:" + bodyInfo.getObjectContent() + "\r\n");
                                    // The content is parsed as base 16 and narrowed to byte: "07"
                                    // gives 7, while "FE" gives 254 and then -2.
                                    slaveDeviceInfo.setDeviceType((byte) (int) Integer.valueOf(bodyInfo.getObjectContent(), 16));
                                } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LockStatus)) {
                                    String statusContent = bodyInfo.getObjectContent();
                                    // Only the exact text "01" means locked; any other content
                                    // counts as unlocked.
                                    if (statusContent.equals("01")) {
                                        resBuilder.append("锁定");
                                        slaveDeviceInfo.setIsLocked(true);
                                    } else {
                                        resBuilder.append("未锁定");
                                        slaveDeviceInfo.setIsLocked(false);
                                    }
                                } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.DeviceNo)) {
                                    String deviceNo = bodyInfo.getObjectContent();
                                    // Also base 16, so "0A" gives 10.
                                    extDeviceNo = (int) Integer.valueOf(deviceNo, 16);
                                }
                            }
                        }

                        // Only a non-heartbeat pairing answer (command 4, reply flag 0) whose
                        // objects produced some text adds a slave.
                        if (!isHeartbeatMsg && replyFlag == 0) {
                            if (resBuilder.toString().length() > 1 && commandFlag == 4) {
                                byte deviceNum = (byte) dataParse.getDeviceFlag();
                                // Header device number 0 is the gateway's own number elsewhere in
                                // this class; here it ends processing after closing the config
                                // dialog, storing nothing.
                                if (deviceNum == 0) {
                                    byte oldDeviceNum = (byte) extDeviceNo;
                                    slaveDeviceInfo.setIsLocked(true);
                                    if (mConfigDeviceLoading != null) {
                                        mConfigDeviceLoading.dismiss();
                                    }
                                    return;
                                }
                                slaveDeviceInfo.setDeviceNum(deviceNum);
                                slaveDeviceInfo.setIsAvailable(true);
                                slaveDeviceInfo.setMasterUid(masterUid);

                                if (!masterUid.replaceAll("^(0+)", "").isEmpty()) {
                                    //标记从机已配对
                                    if (deviceNum != 0) {
                                        // Marks this slave paired in the array that
                                        // PairSlaveDevice or PairExtDeviceThread is polling; put
                                        // sets the key to true, adding it if the report had not
                                        // listed it.
                                        if (mSlaveDeviceNumMap != null && mSlaveDeviceNumMap.containsKey(masterUid)) {
                                            SparseBooleanArray slaveArray = mSlaveDeviceNumMap.get(masterUid);
                                            slaveArray.put(deviceNum, true);
                                        }
                                    }

                                    //入库
                                    if (slaveDeviceInfo.getDeviceType() != 0) {
                                        // Only slaves with a non-zero type are written to the
                                        // database.
                                        DataCommon.UpdateDeviceInfo(mSqldata, slaveDeviceInfo);
                                    }
                                }
                            }
                        }

                        //更新主机信息
                        if (!masterDeviceInfo.getMasterUid().replaceAll("^(0+)", "").isEmpty()) {
                            // Runs when a MasterUID object named a non-zero UID and the sender IP
                            // is non-empty: the gateway is stored as available at device number 0.
                            if (!"".equals(masterDeviceInfo.getIpAddress())) {
                                masterDeviceInfo.setIsAvailable(true);
                                masterDeviceInfo.setDeviceNum((byte) 0);
                                // Putting the UID against the sender IP is what ends
                                // ScanDeviceThread's per-IP wait and lets the chooser list this
                                // gateway.
                                mScanDeviceIpMap.put(senderIp, masterDeviceInfo.getMasterUid());
                                DataCommon.UpdateDeviceInfo(mSqldata, masterDeviceInfo);
                            }
                        }
                        // Accepted packets that reach this point end with a full reload from the
                        // database.
                        GetDeviceInfoList();
                        mDeviceExpandListAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //更新极光推送标志
    private static void SetPushServiceAliasAndTags() {
        // Static so ExHandler can call it without a fragment reference; reads every gateway UID
        // (deviceType 0) and passes them as push tags with a null alias.
        Set<String> tagSet = new LinkedHashSet<String>();
        SQLiteDatabase db = mSqldata.getReadableDatabase();
        try {
            //查询获得主机游标
            Cursor cursor = db.query("DeviceBaseInfo", new String[]{"masterUid"}, "deviceType=0", null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String masterUid = cursor.getString(0);
                    tagSet.add(masterUid);
                }
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        // Called even if the query failed, in which case the tag set is empty or partial; the
        // outcome arrives in mTagsCallback.
        JPushInterface.setAliasAndTags(mActivity, null, tagSet, mTagsCallback);
    }

    /**
     * On failure, retries through message 1002: after 30 s for code 6002 and after 15 s for any
     * other non-zero code, and only while Common.isConnected reports a connection. The tags put in
     * the message are not used; the handler re-reads them from the database, so each retry
     * registers the current gateways and failures repeat at that interval until one succeeds.
     */
    private static final TagAliasCallback mTagsCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    Log.i(TAG, logs);
                    break;

                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 30s.";
                    Log.i(TAG, logs);
                    if (Common.isConnected(mActivity)) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(1002, tags), 1000 * 30);
                    } else {
                        Log.i(TAG, "No network");
                    }
                    break;

                default:
                    logs = "Failed with errorCode = " + code;
                    Log.e(TAG, logs);
                    // 延迟 15 秒来调用 Handler 设置标签
                    if (Common.isConnected(mActivity)) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(1002, tags), 1000 * 15);
                    } else {
                        Log.i(TAG, "No network");
                    }
            }
        }
    };

    /**
     * Holds the fragment through a WeakReference so queued or delayed messages, such as the push
     * retries, do not keep a destroyed fragment alive; once it is collected, messages are dropped.
     */
    private static class ExHandler extends Handler {
        private final WeakReference<DeviceFragment> mFragment;

        public ExHandler(DeviceFragment fragment) {
            mFragment = new WeakReference<DeviceFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            DeviceFragment fragment = mFragment.get();
            if (fragment != null) {
                // 276 comes from TimerTaskThread, 1002 from the push callback and
                // ScanDeviceThread, 1011 and 1012 from worker threads; 838 and 291 carry received
                // packets to DealRecMulticast and DealRecUdpMsg.
                switch (msg.what) {
                    //扫描提示信息
                    case 273: {
                        String objStr = msg.obj.toString();
                        fragment.DealLoadingPromptInfo(objStr);
                    }

                    break;
                    case 265:
                    case 274: {
                        String objStr = msg.obj.toString();
                        fragment.DealLoadingPromptResult(objStr);
                    }

                    break;
                    //处理接收到的组播信息
                    case 838: {
                        String objStr = msg.obj.toString();
                        fragment.DealRecMulticast(objStr);
                    }
                    break;
                    //处理接收到的UDP信息(如状态信息)
                    case 291: {
                        String recData = msg.getData().getString("RecData");
                        String senderIp = msg.getData().getString("SenderIp");
                        fragment.DealRecUdpMsg(senderIp, recData);
                    }
                    break;
                    case 276: {
                        String masterUid = msg.obj.toString();
                        fragment.DealMasterDeviceOffline(masterUid);
                    }
                    break;
                    case 1002: {
                        DeviceFragment.SetPushServiceAliasAndTags();
                    }
                    break;
                    case 1011: {
                        String jsonInfo = msg.obj.toString();
                        fragment.DealUpdateOnlineStatus(jsonInfo);
                    }
                    break;
                    case 1012: {
                        fragment.ShowSelectMasterDeviceDialog();
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Three phases: broadcast discovery until any gateway answers, a master-info query to each
     * answering IP until its UID is known, then message 1012 to open the chooser. The finally
     * block posts 1002, so push tags are refreshed after every scan, successful or not.
     */
    private class ScanDeviceThread implements Runnable {
        @Override
        public void run() {
            try {
                // The system property smarthome.discovery.ip can override the discovery target; by
                // default it is the limited broadcast address.
                String multicastIp = System.getProperty("smarthome.discovery.ip", "255.255.255.255");
                // Up to five discovery rounds; a round ends early once DealRecMulticast has
                // recorded any IP.
                int tryCount = 5;
                long timeTickCount, nowTimeTickCount;
                while (tryCount > 0) {
                    SendMulticastMsg(multicastIp);
                    timeTickCount = Calendar.getInstance().getTimeInMillis();//毫秒

                    nowTimeTickCount = Calendar.getInstance().getTimeInMillis();
                    // Waits up to Macro.TIMEOUT_3000 ms, checking at elapsed multiples of 100 ms;
                    // these loops do not check the interrupt flag, so interrupting this thread
                    // does not shorten them.
                    while ((nowTimeTickCount - timeTickCount) < Macro.TIMEOUT_3000) {
                        nowTimeTickCount = Calendar.getInstance().getTimeInMillis();
                        if ((nowTimeTickCount - timeTickCount) % 100 == 0) {
                            if (mScanDeviceIpMap.size() > 0) {
                                break;
                            }
                        }
                    }
                    //判断是否接收到数据
                    if (mScanDeviceIpMap.size() > 0) {
                        break;
                    } else {
                        tryCount--;
                    }
                }


                // No discovery reply after five rounds: 274 closes the dialog with a failure
                // toast, and the finally block still refreshes push tags.
                if (mScanDeviceIpMap.size() <= 0) {
                    SendUIMsg(274, "未接收到设备广播回应!");
                    return;
                }

                // IPs shorter than 4 characters are skipped; the ConcurrentHashMap lets
                // DealRecUdpMsg update values while this loop iterates.
                for (String queryIp : mScanDeviceIpMap.keySet()) {
                    if (queryIp.length() >= 4) {
                        SendUIMsg(273, queryIp + "正在查询设备信息!");
                        // The UID the database holds for this IP addresses the query.
                        String masterUid = DataCommon.GetMasterDeviceUid(mSqldata, queryIp);
                        String queryData = GetMasterDevicePkgInfo(masterUid);
                        tryCount = 3;
                        while (tryCount > 0) {
                            SendUdpMsg(queryIp, queryData);

                            timeTickCount = Calendar.getInstance().getTimeInMillis();//毫秒
                            nowTimeTickCount = Calendar.getInstance().getTimeInMillis();
                            while ((nowTimeTickCount - timeTickCount) < Macro.TIMEOUT_3000) {
                                nowTimeTickCount = Calendar.getInstance().getTimeInMillis();
                                if ((nowTimeTickCount - timeTickCount) % 100 == 0) {
                                    // An IP is finished once its value is non-empty, meaning
                                    // DealRecUdpMsg stored the UID from the reply.
                                    if (mScanDeviceIpMap.get(queryIp).length() > 0) {
                                        break;
                                    }
                                }
                            }

                            tryCount--;
                            //判断是否接收到数据
                            if (mScanDeviceIpMap.get(queryIp).length() > 0) {
                                break;
                            } else {
                                if (tryCount == 0) {
                                    if (mScanDeviceIpMap.get(queryIp).length() <= 0) {
                                        SendUIMsg(273, queryIp + "未查询到可用主机!");
                                    }
                                }
                            }
                        }
                    }
                }

                // At least one IP must have a known UID; otherwise 274 closes the dialog with a
                // failure toast.
                boolean isQueryOk = false;
                for (String ipAddr : mScanDeviceIpMap.keySet()) {
                    String masterUid = mScanDeviceIpMap.get(ipAddr);
                    if (masterUid.length() > 0) {
                        isQueryOk = true;
                    }
                }

                if (!isQueryOk) {
                    SendUIMsg(274, "未查询到可用主机!");
                    return;
                }
                //显示结果信息
                SendUIMsg(1012, "扫描主机结束");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posted even after an exception or an early return.
                SendUIMsg(1002, "MSG_SET_TAGS");
            }
        }
    }

    /**
     * Queries the gateway's slave numbers and then pairs each of them. Unless a newer pairing has
     * replaced this one, the finally block closes the dialog and clears the scan state whether or
     * not pairing worked, so the next scan starts empty.
     */
    private class PairDeviceThread implements Runnable {
        private String mDeviceIp;

        private PairDeviceThread(String deviceIp) {
            mDeviceIp = deviceIp;
        }

        @Override
        public void run() {
            try {
                //扫描从机列表
                ScanSlaveDeviceList(mDeviceIp);
                //配对从机设备
                if (!Thread.currentThread().isInterrupted()) {
                    // Skipped if a newer StartPairDeviceThread interrupted this thread while it
                    // was querying slave numbers.
                    PairSlaveDevice(mDeviceIp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (!Thread.currentThread().isInterrupted()) {
                    if (mScanDeviceLoading != null) {
                        mScanDeviceLoading.dismiss();
                    }
                    ClearInitData();
                }
            }
        }
    }

    /**
     * Re-pairs one known slave without a scan: it resets the flag set and slave map so only this
     * slave is tracked, seeds its number as unpaired, and sends the pairing packet up to three
     * times to the slave's stored IP. DealRecUdpMsg flips the entry to true on the pairing reply,
     * and message 265 then closes the dialog with a success or no-response toast.
     */
    private class PairExtDeviceThread implements Runnable {
        private DeviceInfo mDeviceInfo;

        public PairExtDeviceThread(DeviceInfo deviceInfo) {
            mDeviceInfo = deviceInfo;
        }

        @Override
        public void run() {
            try {
                // Clearing the flag set also makes DealRecUdpMsg drop late replies to any earlier
                // request.
                mCommFlagSet.clear();
                mSlaveDeviceNumMap.clear();
                //保存当前设备编号
                SparseBooleanArray slavePairArray = new SparseBooleanArray();
                // The slave's own number is the only key, starting false.
                slavePairArray.put(mDeviceInfo.getDeviceNum(), false);
                mSlaveDeviceNumMap.put(mDeviceInfo.getMasterUid(), slavePairArray);
                String pairPkg = PairSlaveDevicePkgInfo(mDeviceInfo.getDeviceNum(), mDeviceInfo.getMasterUid());
                int tryCount = 3;
                long timeTickCount, nowTimeTickCount;
                while (tryCount > 0) {
                    SendUdpMsg(mDeviceInfo.getIpAddress(), pairPkg);
                    timeTickCount = Calendar.getInstance().getTimeInMillis();//毫秒
                    nowTimeTickCount = Calendar.getInstance().getTimeInMillis();
                    while ((nowTimeTickCount - timeTickCount) < Macro.TIMEOUT_3000) {
                        nowTimeTickCount = Calendar.getInstance().getTimeInMillis();
                        if ((nowTimeTickCount - timeTickCount) % 100 == 0) {
                            // Success is detected only at these checks inside the wait loop.
                            if (mSlaveDeviceNumMap.get(mDeviceInfo.getMasterUid()).get(mDeviceInfo.getDeviceNum())) {
                                SendUIMsg(265, "配对成功");
                                return;
                            }
                        }
                    }
                    tryCount--;
                    if (tryCount == 0) {
                        SendUIMsg(265, "配对无响应");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 定时扫描服务
    private class TimerTaskThread implements Runnable {
        /**
         * Watchdog: once a second it looks for gateways whose last heartbeat is more than 360000
         * ms (6 minutes) old and posts 276 for each, which marks them offline. Runs until
         * interrupted; the InterruptedException from sleep ends the loop through the catch.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    long nowTimeTickCount;
                    long readCountValue;
                    Thread.sleep(1000);
                    //扫描服务,心跳检测
                    for (Map.Entry<String, Long> entry : mTickCountMap.entrySet()) {
                        String key = entry.getKey();
                        readCountValue = entry.getValue();
                        nowTimeTickCount = Calendar.getInstance().getTimeInMillis();//毫秒
                        if ((nowTimeTickCount - readCountValue) > 360000) {
                            // Resetting the tick means a silent gateway is reported offline again
                            // every 6 minutes, not every second. Example: last heartbeat at t = 0,
                            // a check at t = 361000 ms gives 361000 > 360000, so 276 is sent and
                            // the tick becomes 361000.
                            mTickCountMap.put(key, nowTimeTickCount);
                            Message message = new Message();
                            message.what = 276;
                            message.obj = key;
                            mHandler.sendMessage(message);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On each connectivity change with an active network, decides per gateway whether control goes
     * through the cloud: on WiFi it compares the current BSSID with the one saved for the gateway,
     * local on a match and cloud otherwise; on mobile data it sets cloud. Results are saved and
     * the list rebuilt; with no active network only a toast appears.
     */
    public class NetChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(CONNECTIVITY_CHANGE_ACTION)) {
                //获得网络连接服务
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // The WiFi branch below is tested first, so it wins when WiFi and mobile are both
                // connected.
                NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // 获取活动网络连接信息
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null) {
                    try {
                        Map<String, CloudControlInfo> deviceCloudInfoMap = DataCommon.GetDeviceCloudCtlInfo(mSqldata);
                        for (String masterUid : deviceCloudInfoMap.keySet()) {
                            CloudControlInfo ctrlInfo = deviceCloudInfoMap.get(masterUid);
                            if (wifiInfo.isConnected()) {
                                String nowWiFiMacAddr = mWiFiAdmin.getBSSID();
                                String devWiFiInfo = ctrlInfo.getHomeSSID();
                                //trim 删除空白符
                                devWiFiInfo = devWiFiInfo.trim();
                                // The saved value has the form "SSID|BSSID", so the part after the
                                // first "|" is the BSSID; a value without "|", or with "|" at
                                // index 0, yields an empty BSSID and therefore cloud control.
                                int macIndex = devWiFiInfo.indexOf("|");
                                String macStr = "";
                                if (macIndex > 0) {
                                    macStr = devWiFiInfo.substring(macIndex + 1, devWiFiInfo.length());
                                }
                                // A saved BSSID of 10 characters or fewer never matches, so such
                                // gateways are set to cloud control.
                                if (macStr.length() > 10 && nowWiFiMacAddr.equalsIgnoreCase(macStr)) {
                                    ctrlInfo.setIsCloudControl(false);
                                } else {
                                    ctrlInfo.setIsCloudControl(true);
                                }
                            } else if (mobileInfo.isConnected()) {
                                ctrlInfo.setIsCloudControl(true);
                            }
                        }
                        DataCommon.UpdateDeviceCloudControlInfo(mSqldata, deviceCloudInfoMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Rebuilt in finally so the list shows whatever was saved even if an
                        // exception stopped the loop.
                        GetDeviceInfoList();
                        mDeviceExpandListAdapter.notifyDataSetChanged();
                    }
                } else {
                    Common.showToast("无网络连接", context);
                }
            }
        }
    }

    //显示主机选择对话框
    private void ShowSelectMasterDeviceDialog() {
        // Handles 1012 after a scan. With exactly one responding IP pairing starts at once and the
        // scan dialog stays open to show pairing progress; with several, the scan dialog closes
        // and the user picks a gateway.
        if (mScanDeviceIpMap.size() == 1) {
            for (String deviceIp : mScanDeviceIpMap.keySet()) {
                StartPairDeviceThread(deviceIp);
            }
            return;
        }
        if (mScanDeviceLoading != null) {
            mScanDeviceLoading.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(R.drawable.rc_study);
        builder.setTitle("请选择智能网关");

        // Lists only IPs whose gateway is stored in the database, labelled with the stored name;
        // gateways first seen in this scan qualify because DealRecUdpMsg saved them and reloaded
        // the list.
        Map<String, String> deviceIpNameMap = GetScanMasterDeviceArray();
        String[] deviceNameArr = new String[deviceIpNameMap.size()];
        final List<String> deviceIpList = new ArrayList<String>();
        int i = 0;
        for (String deviceIp : deviceIpNameMap.keySet()) {
            String deviceName = deviceIpNameMap.get(deviceIp);
            deviceNameArr[i] = deviceName;
            deviceIpList.add(deviceIp);
            i++;
        }
        //设置对话框的单选列表项//第一个默认选项
        builder.setSingleChoiceItems(deviceNameArr, 0, null);
        //点击确定按钮之后的事件
        builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //获取AlertDialog里面的listview控件
                ListView lw = ((AlertDialog) dialog).getListView();
                //获取选中的项
                int selectIndex = lw.getCheckedItemPosition();
                // The checked row's index matches deviceIpList because the names and IPs were
                // filled in the same loop.
                String deviceIp = deviceIpList.get(selectIndex);
                StartPairDeviceThread(deviceIp);
            }
        });
        //设置取消按钮的事件
        builder.setNegativeButton("取消", null);
        //调用create创建这个对话框
        builder.create();
        builder.show();
    }

    /**
     * Keeps one PairDeviceThread at a time: an older one is interrupted, and since its loops check
     * the interrupt flag it stops sending and leaves dialog and map cleanup to the new thread.
     */
    private void StartPairDeviceThread(String deviceIp) {
        if (mPairDeviceThread != null && mPairDeviceThread.isAlive()) {
            mPairDeviceThread.interrupt();
        }
        // 显示扫描进度条
        if (mScanDeviceLoading != null) {
            mScanDeviceLoading.show();
        }
        mPairDeviceThread = new Thread(new PairDeviceThread(deviceIp));
        mPairDeviceThread.start();
        mPairDeviceThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread arg0, Throwable ex) {
                System.out.println(ex.getLocalizedMessage());
            }
        });
    }

    //获取局域网主机所有设备
    private Map<String, String> GetScanMasterDeviceArray() {
        // IP to stored gateway name for the gateways that answered this scan; two stored gateways
        // with the same IP collapse into one entry.
        Map<String, String> deviceInfoMap = new HashMap<String, String>();
        for (DeviceExpandInfo expandDevice : mDeviceInfoExpandList) {
            DeviceInfo masterDevice = expandDevice.getMasterDeviceInfo();
            String ipAddr = masterDevice.getIpAddress();
            if (mScanDeviceIpMap.containsKey(ipAddr)) {
                deviceInfoMap.put(ipAddr, masterDevice.getDeviceName());
            }
        }
        return deviceInfoMap;
    }

    /**
     * Handles 1011 with the cloud's JSON reply; only the database is updated here, so the list
     * shows the new status at its next reload.
     */
    private void DealUpdateOnlineStatus(String respDevOnlineJsonInfo) {
        Map<String, Integer> masterDevUidMap = GetMasterDeviceList(respDevOnlineJsonInfo);
        //更新网关在线状态
        DataCommon.BatchUpdateMasterDeviceAvailableStatus(mSqldata, masterDevUidMap);
    }

    //获取主机在线状态线程
    private class GetOnlineStatusThread extends Thread {

        private String mMasterDevJsonInfo = "";

        private GetOnlineStatusThread(String jsonInfo) {
            mMasterDevJsonInfo = jsonInfo;
        }

        /**
         * Posts the gateway list to CloudApiUrl.OnlineStatusUrl; only a status 200 response is
         * passed on, as message 1011, and any exception is just printed.
         */
        public void run() {
            try {
                //调用接口
                CloudRes controlRes = Common.CloudSendDeviceInfoData(CloudApiUrl.OnlineStatusUrl, "DevUID", mMasterDevJsonInfo);
                if (controlRes.getStatusCode() == 200) {
                    //从服务器接收返回值
                    String str = controlRes.getReciveData();
                    String respDevOnlineJsonInfo = Common.GetResponseMsg(str);
                    SendUIMsg(1011, respDevOnlineJsonInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On each resume, starts a cloud query for gateway online status and reloads the list in
     * finally, which also runs when there are no gateways and the method returns early.
     */
    @Override
    public void onResume() {
        super.onResume();
        //获取设备在线状态
        try {
            String masterDevJsonInfo = GetMasterDeviceListJsonList();

            if (masterDevJsonInfo == null) {
                return;
            }

            // A query still running from an earlier resume is interrupted before the new one
            // starts.
            if (mMasterDevStatusThread != null && mMasterDevStatusThread.isAlive()) {
                mMasterDevStatusThread.interrupt();
            }
            mMasterDevStatusThread = new GetOnlineStatusThread(masterDevJsonInfo);
            mMasterDevStatusThread.start();
            mMasterDevStatusThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable ex) {
                    System.out.println(ex.getLocalizedMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Common.showToast("onResume:" + e.getMessage(), mActivity);
        } finally {
            GetDeviceInfoList();
            mDeviceExpandListAdapter.notifyDataSetChanged();
        }
    }

    //解析主机在线状态JSON信息
    private Map<String, Integer> GetMasterDeviceList(String jsonInfo) {
        // Parses a JSON array of {"DevUID", "IsOnline"} objects into a map of UID to status, e.g.
        // [{"DevUID":"A1","IsOnline":1}] gives {A1=1}. On malformed JSON it returns whatever was
        // parsed before the error and shows the raw text as a toast.
        Map<String, Integer> masterUidMap = new HashMap<String, Integer>();
        try {
            JSONArray jsonArray = new JSONArray(jsonInfo);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String masterUid = jsonObject.getString("DevUID");
                int onlineStatus = jsonObject.getInt("IsOnline");
                masterUidMap.put(masterUid, onlineStatus);
            }
            return masterUidMap;
        } catch (JSONException e) {
            e.printStackTrace();
            Common.showToast(jsonInfo, mActivity);
        }
        return masterUidMap;
    }
}
