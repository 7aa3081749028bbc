/*
 * Lets the user view, edit and push one gateway's linkage rules, keeping them in the local SQLite
 * LinkageInfo table and exchanging them with the device as protocol packages sent over UDP or
 * through the cloud service. Edits are saved to the database first. The set button turns the
 * current list into one package per rule, the query button pulls packages back from the device and
 * upserts them, and an enable-switch broadcast sends a single switch setting. Each worker thread
 * registers a sequence number in the static mReplyStatus map, sends, and then polls that map.
 * Replies, routed through ExHandler on the main thread into RecUdpData, mark the number as
 * answered. Results and errors come back as 1003 or 1004 handler messages, which show a toast and
 * close the progress dialog.
 */
package com.dorlebex.smarthome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.adapter.DeviceAdapter;
import com.dorlebex.smarthome.adapter.LinkageAdapter;
import com.dorlebex.smarthome.adapter.RemoteActionAdapter;
import com.dorlebex.smarthome.bean.ApplianceInfo;
import com.dorlebex.smarthome.bean.CloudRes;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.LinkageInfo;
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
import com.dorlebex.smarthome.view.TitleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Each database helper here opens and closes its own SQLiteDatabase per call. After editor saves,
 * deletes and query replies, mLinkageInfoList is reloaded from the database rather than patched.
 */
public class LinkageActivity extends FragmentActivity {
    private DataBaseHelper mSqldata;
    private UpdateLinkageCheckBoxReceiver mMessageReceiver;
    public static final String UPDATE_LINK_CHECKBOX_ACTION = "com.dorlebex.smarthome.UPDATE_LINK_CHECKBOX_ACTION";
    /**
     * Rows of the current gateway in database order. Positions match the adapter rows and become
     * package numbers (position + 1) when the set button builds packages. Reloads replace the
     * list, so the adapter is handed the new list each time.
     */
    private List<LinkageInfo> mLinkageInfoList = new ArrayList<LinkageInfo>();
    private ProgressDialog mProgressLoading;
    private TitleView mTitle;
    private LinkageAdapter mLinkageAdapter;
    private Thread mConfigSingleThread;
    private ListView mListViewLinkageInfo;
    /**
     * Maps a device number to its row in the two device spinners. Rebuilt by every GetDeviceList
     * call; a number missing from it reads as position 0.
     */
    private SparseIntArray mDeviceNumPosArray = new SparseIntArray();
    /**
     * Maps an applianceId to its row in the remote-action spinner; rebuilt by GetApplianceList.
     */
    private SparseIntArray mAppliancePosArray = new SparseIntArray();

    private AppConfig mAppConfig;// 软件配置对象
    private UdpClientThread mUdpClient;
    /**
     * Thread running mUdpClient; started in onCreate and interrupted in onDestroy.
     */
    private Thread mUdpClientThread = null;
    /**
     * Shared by the query and set buttons, so starting either one interrupts a run of the other
     * that is still alive.
     */
    private Thread mConfigThread;

    /**
     * Main-thread handler. It turns message 291 into RecUdpData calls and messages 1003/1004 into
     * toasts; mUdpClient is built with it as well.
     */
    private final ExHandler mHandler = new ExHandler(this);
    private DeviceInfo mDeviceInfo;// 设备基本信息
    // 接收数据应答状态标志位 <通讯流水号,是否已应答>
    private static SparseBooleanArray mReplyStatus = new SparseBooleanArray();

    /**
     * True sends packages through the cloud service, false sends them over UDP to the device's IP.
     * Taken from the intent's DeviceInfo at start and refreshed from the database by
     * StartProgressDialog before each exchange.
     */
    private boolean mCloudControlSwitch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_linkage);

        // 初始化标题栏按钮
        mTitle = (TitleView) findViewById(R.id.titleViewLinkage);
        mTitle.setTitle(R.string.show_linkage);
        mTitle.setLeftButton(R.string.back,
                new TitleView.OnLeftButtonClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });

        InitProgressDialog();
        mSqldata = new DataBaseHelper(this);
        // 获取应用配置对象
        mAppConfig = AppConfig.getAppConfig(this);
        // mUdpClient is given mHandler, the handler that feeds message 291 into RecUdpData. Its
        // thread lives until onDestroy interrupts it.
        mUdpClient = new UdpClientThread(mHandler);
        if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
            mUdpClientThread.interrupt();
        }
        mUdpClientThread = new Thread(mUdpClient);
        mUdpClientThread.start();

        // The caller must pass the gateway's DeviceInfo as a serializable extra named DeviceInfo.
        // Every query, package header and database filter in this class uses its master UID.
        mDeviceInfo = (DeviceInfo) getIntent().getSerializableExtra("DeviceInfo");
        mCloudControlSwitch = mDeviceInfo.getIsCloudControl();
        // Loaded before the adapter is built, so the list opens showing the stored rules.
        mLinkageInfoList = GetLinkageInfoList();
        mLinkageAdapter = new LinkageAdapter(this, mLinkageInfoList);
        mListViewLinkageInfo = (ListView) findViewById(R.id.listViewLinkage);
        mListViewLinkageInfo.setAdapter(mLinkageAdapter);
        mListViewLinkageInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // A plain tap edits the tapped row's own LinkageInfo object. isNew false keeps its
                // pkgIndex and pkgTotal.
                LinkageInfo selectLinkInfo = mLinkageInfoList.get(position);
                ShowLinkageEditPanel(selectLinkInfo, false);
            }
        });
        mListViewLinkageInfo.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Returning true consumes the long press, so the plain click listener does not
                // also open the editor.
                showItemEditAlertDialog(position);
                return true;
            }
        });

        TextView addLinkageText = (TextView) findViewById(R.id.textViewAddLinkageInfo);
        addLinkageText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Because isNew is true, the blank LinkageInfo gets the gateway UID and the next
                // free pkgIndex inside ShowLinkageEditPanel.
                LinkageInfo linkInfo = new LinkageInfo();
                ShowLinkageEditPanel(linkInfo, true);
            }
        });

        TextView queryLinkageText = (TextView) findViewById(R.id.textViewQuery);
        queryLinkageText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shows the stored rules at once. Each query reply then upserts a row and reloads
                // the list again.
                mLinkageInfoList = GetLinkageInfoList();
                mLinkageAdapter.setLinkageInfoList(mLinkageInfoList);
                mLinkageAdapter.notifyDataSetChanged();
                // Called before the thread starts because it refreshes mCloudControlSwitch, which
                // SendProtocolData reads on the worker thread.
                StartProgressDialog();
                if (mConfigThread != null && mConfigThread.isAlive()) {
                    mConfigThread.interrupt();
                }
                mConfigThread = new Thread(new LinkageQueryThread());
                mConfigThread.start();
            }
        });

        TextView setLinkageText = (TextView) findViewById(R.id.textViewSet);
        setLinkageText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The upload sends what mLinkageInfoList and the adapter's enable switches hold at
                // thread start; it does not reread the database.
                StartProgressDialog();
                if (mConfigThread != null && mConfigThread.isAlive()) {
                    mConfigThread.interrupt();
                }
                mConfigThread = new Thread(new ConfigThread());
                mConfigThread.start();
            }
        });

        // onReceive needs mDeviceInfo and mAppConfig, and both are set by this point.
        registerMessageReceiver();
    }

    /**
     * Rereads this gateway's cloud-control flag from the database and titles the dialog with the
     * chosen transport. The dialog is shown only if hidden, so a second request keeps the single
     * dialog.
     */
    private void StartProgressDialog() {
        mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mDeviceInfo.getMasterUid());
        if (mCloudControlSwitch) {
            mProgressLoading.setTitle("云服务控制");
        } else {
            mProgressLoading.setTitle("局域网控制");
        }
        if (!mProgressLoading.isShowing()) {
            mProgressLoading.show();
        }
    }

    // 注册广播接收器
    public void registerMessageReceiver() {
        // Registers through LocalBroadcastManager, so only broadcasts sent through the app-local
        // manager reach the receiver, and they arrive on the main thread.
        mMessageReceiver = new UpdateLinkageCheckBoxReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATE_LINK_CHECKBOX_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    // 单条信息数据配置
    private class ConfigSingleThread implements Runnable {
        /**
         * Complete package as a hex string, kept so CheckReplyStatus can resend it.
         */
        private String mSendData;
        /**
         * Sequence number that the caller has already registered in mReplyStatus.
         */
        private int mCommFlag;

        private ConfigSingleThread(String sendData, int commFlag) {
            this.mSendData = sendData;
            this.mCommFlag = commFlag;
        }

        @Override
        public void run() {
            try {
                // Sent once here. CheckReplyStatus resends it up to twice more if no reply marks
                // mCommFlag.
                SendProtocolData(mSendData);
                // 检测应答数据
                if (!CheckReplyStatus(mCommFlag, mSendData)) {
                    SendUIMsg(1004, "设置超时");
                } else {
                    SendUIMsg(1003, "联动设置成功");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Removes only this thread's entry; ConfigThread instead clears the whole map.
                mReplyStatus.delete(mCommFlag);
                if (mProgressLoading != null) {
                    mProgressLoading.dismiss();
                }
            }
        }
    }

    /**
     * 构建设置封包数据
     *
     * @return 封包数据
     */
    private String GetSetPkgInfo(int commFlag, byte[] paramObject, String setValue,
                                 DeviceInfo deviceInfo) {
        // 组装协议头
        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        // Builds a command 3 package carrying one parameter object. paramObject is the object id
        // and setValue its hex content, for example LinkageSwitch with 0201 from the receiver.
        String masterUid = deviceInfo.getMasterUid();
        String uidPackStr = ByteDeal.byteStringInvert(masterUid);
        headInfo.setMasterUid(uidPackStr);
        headInfo.setDeviceNum(deviceInfo.getDeviceNum());
        // Command 3 is the command that RecUdpData handles as a single-setting reply.
        headInfo.setCommandNum((byte) 3);
        headInfo.setCommFlag((short) commFlag);
        headInfo.setReplyFlag((byte) -1);
        headInfo.setbodyLength((short) 5);

        // 组装协议包
        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
        ProtocolBodyInfo masterUidBodyInfo = new ProtocolBodyInfo();
        masterUidBodyInfo.setObjectLength(5);
        masterUidBodyInfo.setObjectId(paramObject);
        masterUidBodyInfo.setObjectContent(setValue);
        ojbectList.add(masterUidBodyInfo);

        // 封包并返回
        ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
        return packageInfo.getPackageInfo();
    }

    /**
     * Built once in onCreate and reused. setCancelable(false) blocks the back key. The cancel
     * button only dismisses the dialog, so any worker thread keeps running its retries.
     */
    private void InitProgressDialog() {
        mProgressLoading = new ProgressDialog(this);
        mProgressLoading.setTitle("配置");
        mProgressLoading.setMessage("正在设备交互,请稍候!");
        mProgressLoading.setIcon(R.drawable.rc_study);
        mProgressLoading.setIndeterminate(true);
        mProgressLoading.setCancelable(false);
        mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 构建查询联动明细包数据
     */
    private String GetQueryLinkagePkgInfo(int commFlag, int pkgTotal, int pkgIndex) {
        // 组装协议头
        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        // Builds a command -14 query for package pkgIndex of pkgTotal. The content is those two
        // numbers as two hex digits each; total 3 and index 2 give 0302.
        String masterUid = mDeviceInfo.getMasterUid();
        String uidPackStr = ByteDeal.byteStringInvert(masterUid);
        headInfo.setMasterUid(uidPackStr);
        headInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
        headInfo.setCommandNum((byte) -14);
        headInfo.setCommFlag((short) commFlag);
        headInfo.setReplyFlag((byte) -1);
        // Body length 6 follows the content-plus-four rule of GetSendPkgInfo, applied to the two
        // content bytes.
        headInfo.setbodyLength((short) 6);

        // 组装协议包
        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
        ProtocolBodyInfo linkageInfo = new ProtocolBodyInfo();
        linkageInfo.setObjectLength(6);
        linkageInfo.setObjectId(ParamObject.Linkage);
        linkageInfo.setObjectContent(String.format("%02x%02x", pkgTotal, pkgIndex));
        ojbectList.add(linkageInfo);

        // 封包并返回
        ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, false);
        return packageInfo.getPackageInfo();
    }

    /**
     * 构建设置封包数据
     *
     * @return 封包数据
     */
    private String GetSendPkgInfo(
            int commFlag, int totalPkg, int pkgIndex, String linkagePkgInfo) {

        // 组装联动信息
        ByteDeal content = new ByteDeal();
        // The content is the total, the index, then one rule's bytes. For the empty upload (0, 0,
        // "") it is just two zero bytes.
        content.writeByte((byte) totalPkg);
        content.writeByte((byte) pkgIndex);
        // An empty string means no rule, as in the zero-package upload.
        if (linkagePkgInfo.length() > 0) {
            content.writeByteString(linkagePkgInfo);
        }
        byte[] contentBytes = content.getByte();

        // 组装协议头
        ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
        String masterUid = mDeviceInfo.getMasterUid();
        String uidPackStr = ByteDeal.byteStringInvert(masterUid);
        headInfo.setMasterUid(uidPackStr);
        headInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
        // Command -13 is the full-setting command; RecUdpData accepts its reply without reading
        // the body.
        headInfo.setCommandNum((byte) -13);
        headInfo.setCommFlag((short) commFlag);
        headInfo.setReplyFlag((byte) -1);
        // Both lengths add 4 to the content bytes. A two-byte empty upload gives 6, and a 7-byte
        // rule gives content of 9 and length 13.
        headInfo.setbodyLength((short) (contentBytes.length + 4));

        // 组装协议包
        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();

        ProtocolBodyInfo linkageInfo = new ProtocolBodyInfo();
        linkageInfo.setObjectLength((short) contentBytes.length + 4);
        linkageInfo.setObjectId(ParamObject.Linkage);
        linkageInfo.setObjectContent(ByteDeal.byteTobyteString(contentBytes, false));
        ojbectList.add(linkageInfo);

        // 封包并返回
        ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, false);
        return packageInfo.getPackageInfo();
    }

    /**
     * 获取联动配置封包内容
     */
    private SparseArray<String> GetLinkagePkgInfoArray() {
        // 联动集合 <包序号,联动信息>
        SparseArray<String> linkagePkgInfoArray = new SparseArray<String>();
        // Enable states come from the adapter's switches, not from LinkageInfo.getIsEnable. Index
        // i of that array must therefore belong to row i of mLinkageInfoList.
        boolean[] enableStatusArray = mLinkageAdapter.mEnableStatusArray;
        for (int i = 0; i < mLinkageInfoList.size(); i++) {
            LinkageInfo linkageInfo = mLinkageInfoList.get(i);
            ByteDeal byteDeal = new ByteDeal();
            byte isEnableValue = (byte) (enableStatusArray[i] ? 1 : 0);
            byteDeal.writeByte(isEnableValue);
            byteDeal.writeByte(linkageInfo.getLinkDeviceNum());
            byteDeal.writeByte(linkageInfo.getDetectDeviceType());
            byteDeal.writeByte(linkageInfo.getDetectDeviceNum());
            byteDeal.writeByte((byte) linkageInfo.getTriggerFactorType());
            // Only the low byte of the trigger value is sent: 300 becomes 300 & 0xFF = 44, written
            // as 2c.
            byteDeal.writeByteString(String.format("%02x", linkageInfo.getTriggerFactorValue() & 0xFF));
            // Action 1 (remote command) is followed by the comm module as two hex digits and the
            // stored command code. Every other action is one byte, so a non-remote rule is 7 bytes
            // long.
            if (linkageInfo.getTriggerAction() == 1) {
                byteDeal.writeByte((byte) 1);
                byteDeal.writeByteString(String.format("%02x%s", linkageInfo.getCommModule(), linkageInfo.getCmdCode()));
            } else {
                byteDeal.writeByte((byte) linkageInfo.getTriggerAction());
            }
            String oneLinkageInfo = ByteDeal.byteTobyteString(byteDeal.getByte(), false);
            // Keys are list position + 1, so packages are numbered 1..n in list order. The stored
            // pkgIndex is not used here.
            linkagePkgInfoArray.put(i + 1, oneLinkageInfo);
        }
        return linkagePkgInfoArray;
    }

    /**
     * Long-press menu. Choice 0 opens the editor for the row; choice 1 asks for confirmation and
     * then deletes the row by its id.
     */
    private void showItemEditAlertDialog(final int itemPosition) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.linkage_edit);
        String[] dataArray = {"编辑联动", "删除联动"};
        dialog.setItems(dataArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Read when a menu choice is made, from whatever list mLinkageInfoList holds at
                // that moment.
                final LinkageInfo selectLinkInfo = mLinkageInfoList.get(itemPosition);
                switch (which) {
                    case 0:
                        ShowLinkageEditPanel(selectLinkInfo, false);
                        break;
                    case 1:
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                LinkageActivity.this);
                        alertDialog.setTitle("确认删除此联动吗？");
                        alertDialog.setIcon(R.drawable.confirm_48);
                        alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the local row is deleted. The device keeps the rule until
                                // the set button uploads the remaining list, which is then
                                // renumbered 1..n.
                                DeleteLinkageInfo(selectLinkInfo.getLinkdageId());
                                // 刷新联动列表
                                mLinkageInfoList = GetLinkageInfoList();
                                mLinkageAdapter.setLinkageInfoList(mLinkageInfoList);
                                mLinkageAdapter.notifyDataSetChanged();
                            }
                        });
                        alertDialog.setNegativeButton("返回", null);
                        alertDialog.show();
                        break;
                }
            }
        }).show();
    }

    /**
     * Builds the rule editor. Each spinner listener writes straight into linkInfo as the user
     * picks, and the OK button saves linkInfo to the database.
     */
    private void ShowLinkageEditPanel(final LinkageInfo linkInfo, boolean isNew) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View editView = inflater.inflate(R.layout.linkage_edit, null);
        // Must run before the setSelection calls below, because it rebuilds mDeviceNumPosArray.
        final List<DeviceInfo> deviceList = GetDeviceList();
        final DeviceAdapter deviceAdapter = new DeviceAdapter(
                editView.getContext(), deviceList);
        linkInfo.setMasterUid(mDeviceInfo.getMasterUid());
        // Example: stored pkgIndex values 1, 2 and 5 give the new rule index 6 and pkgTotal 4.
        if (isNew) {
            // One past the highest index stored for this gateway, so no stored rule is overwritten.
            int pkgIndex = 0;
            for (LinkageInfo stored : mLinkageInfoList) {
                pkgIndex = Math.max(pkgIndex, stored.getPkgIndex());
            }
            linkInfo.setPkgIndex(pkgIndex + 1);
            linkInfo.setPkgTotal(mLinkageInfoList.size() + 1);
        }

        final EditText linkageName = (EditText) editView.findViewById(R.id.linkageName);
        linkageName.setText(linkInfo.getLinkageName());
        linkageName.setSelection(linkInfo.getLinkageName().length());

        // 被联动设备选择
        Spinner linkageDeviceSpinner = (Spinner) editView.findViewById(R.id.linkage_device);
        linkageDeviceSpinner.setAdapter(deviceAdapter);
        // A device number that is not in the map returns 0, which selects the first device.
        linkageDeviceSpinner.setSelection(mDeviceNumPosArray.get(linkInfo.getLinkDeviceNum()));
        // Android also calls onItemSelected for the initial selection, so linkInfo receives the
        // shown device even if the user never touches the spinner.
        linkageDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                DeviceInfo devInfo = deviceList.get(position);
                linkInfo.setLinkDeviceNum(devInfo.getDeviceNum());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 检测设备选择
        Spinner detectDeviceSpinner = (Spinner) editView.findViewById(R.id.detect_device);
        detectDeviceSpinner.setAdapter(deviceAdapter);
        detectDeviceSpinner.setSelection(mDeviceNumPosArray.get(linkInfo.getDetectDeviceNum()));
        detectDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                DeviceInfo devInfo = deviceList.get(position);
                linkInfo.setDetectDeviceNum(devInfo.getDeviceNum());
                // Device types 0, 1, 3, 6 and 7 map to detect type 1 and all others to 0. This
                // byte goes into the rule package.
                switch (devInfo.getDeviceType()) {
                    case 0:
                    case 1:
                    case 3:
                    case 6:
                    case 7:
                        linkInfo.setDetectDeviceType((byte) 1);
                        break;
                    default:
                        linkInfo.setDetectDeviceType((byte) 0);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 触发因子选择
        Spinner triggerFactorSpinner = (Spinner) editView.findViewById(R.id.trigger_factor);
        String[] factorArray = {"温度大于", "温度小于", "湿度大于", "湿度小于", "亮度大于",
                "亮度小于", "安防报警"};
        ArrayAdapter<String> factorAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, factorArray);
        triggerFactorSpinner.setAdapter(factorAdapter);
        // Factor types are 1-based: spinner position p stands for type p + 1.
        triggerFactorSpinner.setSelection(linkInfo.getTriggerFactorType() - 1);
        triggerFactorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                linkInfo.setTriggerFactorType(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 触发值填写
        final EditText triggerValue = (EditText) editView.findViewById(R.id.editTextTriggerValue);
        triggerValue.setText(String.valueOf(linkInfo.getTriggerFactorValue()));

        // 触发动作选择
        final LinearLayout remoteLy = (LinearLayout) editView.findViewById(R.id.remote_action_layout);
        Spinner triggerActionSpinner = (Spinner) editView
                .findViewById(R.id.trigger_action);
        String[] actionArray = {"遥控命令", "LED 灯警示快闪", "插座打开", "插座关闭",
                "LED灯打开", "LED灯关闭", "LED灯调亮", "LED灯调暗", "LED灯色温++", "LED灯色温--"};
        ArrayAdapter<String> actionAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, actionArray);
        triggerActionSpinner.setAdapter(actionAdapter);
        // Actions are 1-based like the factors. Action 1 (position 0) is the remote command, and
        // it is the only action that shows the remote-action row.
        triggerActionSpinner.setSelection(linkInfo.getTriggerAction() - 1);
        triggerActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                linkInfo.setTriggerAction(position + 1);
                if (position == 0) {
                    remoteLy.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the row's space in the layout, unlike GONE.
                    remoteLy.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 遥控编码选择
        final List<ApplianceInfo> remoteActionList = GetApplianceList(mSqldata, mDeviceInfo.getMasterUid());
        // Loading remoteActionList above also rebuilt mAppliancePosArray, which the selection
        // below reads.
        RemoteActionAdapter remoteActionAdapter = new RemoteActionAdapter(this, remoteActionList);
        Spinner remoteActionSpinner = (Spinner) editView
                .findViewById(R.id.remote_action);
        remoteActionSpinner.setAdapter(remoteActionAdapter);
        // A stored applianceId of 0 or less means none was chosen, so the spinner stays on its
        // default row.
        if (linkInfo.getApplianceId() > 0) {
            remoteActionSpinner.setSelection(mAppliancePosArray.get(linkInfo.getApplianceId()));
        }
        remoteActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                ApplianceInfo applianceInfo = remoteActionList.get(position);
                // Copies the module and the functionId 0 command code of the picked appliance. An
                // appliance with no such row yields an empty code, which the OK button rejects for
                // action 1.
                linkInfo.setCommModule((byte) applianceInfo.getCommModule());
                linkInfo.setCmdCode(GetRemoteActionCmdCode(applianceInfo));
                linkInfo.setApplianceId(applianceInfo.getApplianceId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 设置提示框为可取消的和图标
        builder.setCancelable(true);
        builder.setIcon(R.drawable.rc_study);
        builder.setTitle("联动策略编辑");
        builder.setView(editView);
        builder.create();
        // 设置提示框的按钮
        builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When the remote action has no command code, nothing is saved and only a toast is
                // shown.
                if (linkInfo.getTriggerAction() == 1 && linkInfo.getCmdCode().length() < 1) {
                    Common.showToast("不存在可用遥控动作,请学习对应开关动作.", LinkageActivity.this);
                } else {
                    if (linkageName.getText().toString().length() <= 0) {
                        // The default name uses the current row count + 1; three stored rules give
                        // suffix 4.
                        linkageName.setText("联动信息" + (mLinkageInfoList.size() + 1));
                    }
                    linkInfo.setLinkageName(linkageName.getText().toString());
                    // Empty text keeps the trigger value already held in linkInfo.
                    if (triggerValue.getText().toString().length() > 0) {
                        linkInfo.setTriggerFactorValue(Integer.valueOf(triggerValue.getText().toString()));
                    }

                    // isEdit true writes the typed name on update as well as on insert.
                    UpdateLinkageInfo(linkInfo, true);
                    // 刷新联动列表
                    mLinkageInfoList = GetLinkageInfoList();
                    mLinkageAdapter.setLinkageInfoList(mLinkageInfoList);
                    mLinkageAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Returns the cmdCode of the appliance's functionId 0 row in RemoteControl, or an empty string
     * when there is no such row or the query throws SQLException.
     */
    private String GetRemoteActionCmdCode(ApplianceInfo applianceInfo) {
        String cmdCode = "";
        SQLiteDatabase db = mSqldata.getReadableDatabase();
        try {
            Cursor cursor = db.query("RemoteControl", new String[]{"cmdCode"},
                    "applianceId=? and functionId=0",
                    new String[]{String.valueOf(applianceInfo.getApplianceId())},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    cmdCode = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return cmdCode;
    }

    /**
     * Reads appliance rows by column position 0..7, so the table's column order must match these
     * indexes. Spinner positions follow cursor order, the same order as the returned list.
     */
    private List<ApplianceInfo> GetApplianceList(DataBaseHelper sqldata, String masterUid) {
        mAppliancePosArray.clear();
        List<ApplianceInfo> applianceList = new ArrayList<ApplianceInfo>();
        SQLiteDatabase db = sqldata.getReadableDatabase();
        try {
            Cursor applianceCursor = db.query("ApplianceInfo", null,
                    "masterUid=?", new String[]{masterUid},
                    null, null, null);
            if (applianceCursor != null) {
                int i = 0;
                while (applianceCursor.moveToNext()) {
                    ApplianceInfo applianceInfo = new ApplianceInfo();
                    applianceInfo.setApplianceId(applianceCursor.getInt(0));
                    applianceInfo.setApplianceName(applianceCursor.getString(1));
                    applianceInfo.setApplianceType(applianceCursor.getInt(2));
                    applianceInfo.setApplianceBrand(applianceCursor.getInt(3));
                    applianceInfo.setCommModule(applianceCursor.getInt(4));
                    applianceInfo.setDeviceNum(applianceCursor.getInt(5));
                    applianceInfo.setCommandType(applianceCursor.getInt(6));
                    applianceInfo.setMasterUid(applianceCursor.getString(7));
                    applianceList.add(applianceInfo);
                    mAppliancePosArray.put(applianceInfo.getApplianceId(), i);
                    i++;
                }
                applianceCursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return applianceList;
    }

    /**
     * Upserts one rule keyed by masterUid and pkgIndex, not by row id. An existing row with that
     * pair is updated; otherwise a new row is inserted.
     */
    private void UpdateLinkageInfo(final LinkageInfo linkInfo, boolean isEdit) {
        SQLiteDatabase db = mSqldata.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("masterUid", linkInfo.getMasterUid());
            values.put("pkgTotal", linkInfo.getPkgTotal());
            values.put("pkgIndex", linkInfo.getPkgIndex());
            values.put("isEnable", linkInfo.getIsEnable() ? 1 : 0);
            values.put("linkDeviceNum", linkInfo.getLinkDeviceNum());
            values.put("detectDeviceNum", linkInfo.getDetectDeviceNum());
            values.put("detectDeviceType", linkInfo.getDetectDeviceType());
            values.put("triggerFactorType", linkInfo.getTriggerFactorType());
            values.put("triggerFactorValue", linkInfo.getTriggerFactorValue());
            values.put("triggerAction", linkInfo.getTriggerAction());
            values.put("commModule", linkInfo.getCommModule());
            values.put("cmdCode", linkInfo.getCmdCode());
            values.put("applianceId", linkInfo.getApplianceId());
            Cursor cursor = db.query("LinkageInfo", null,
                    "masterUid=? and pkgIndex=?", new String[]{String.valueOf(linkInfo.getMasterUid()),
                            String.valueOf(linkInfo.getPkgIndex())},
                    null, null, null);
            // When the cursor is null, nothing is written.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Device replies pass isEdit false, so a user-given name survives later
                    // queries and switch updates. Inserts always take linkInfo's name.
                    if (isEdit) {
                        values.put("linkageName", linkInfo.getLinkageName());
                    }
                    db.update("LinkageInfo", values, "masterUid=? and pkgIndex=?",
                            new String[]{String.valueOf(linkInfo.getMasterUid()),
                                    String.valueOf(linkInfo.getPkgIndex())});
                } else {
                    values.put("linkageName", linkInfo.getLinkageName());
                    db.insert("LinkageInfo", null, values);
                }
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Deletes by the id column, the value GetLinkageInfoList reads into getLinkdageId.
     */
    private void DeleteLinkageInfo(int linkageInfoId) {
        SQLiteDatabase db = mSqldata.getWritableDatabase();
        try {
            db.delete("LinkageInfo", "id=?", new String[]{String.valueOf(linkageInfoId)});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Used when a query reply carries an empty rule table.
     */
    private void DeleteAllLinkageInfo(String masterUid) {
        SQLiteDatabase db = mSqldata.getWritableDatabase();
        try {
            db.delete("LinkageInfo", "masterUid=?", new String[]{masterUid});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Reads columns by index 0..14 in the table's order. commModule and cmdCode are copied only
     * for action 1, so other rows keep LinkageInfo's own values for them.
     */
    private List<LinkageInfo> GetLinkageInfoList() {
        List<LinkageInfo> linkageInfoList = new ArrayList<LinkageInfo>();
        SQLiteDatabase db = mSqldata.getReadableDatabase();
        try {
            Cursor cursor = db.query("LinkageInfo", null, "masterUid=?",
                    new String[]{mDeviceInfo.getMasterUid()},
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LinkageInfo linkInfo = new LinkageInfo();
                    int linkageId = cursor.getInt(0);
                    String linkageName = cursor.getString(1);
                    String masterUid = cursor.getString(2);
                    int pkgTotal = cursor.getInt(3);
                    int pkgIndex = cursor.getInt(4);
                    byte isAvailable = (byte) cursor.getInt(5);
                    byte linkDeviceNum = (byte) cursor.getInt(6);
                    byte detectDeviceNum = (byte) cursor.getInt(7);
                    byte detectDeviceType = (byte) cursor.getInt(8);
                    int triggerFactorType = cursor.getInt(9);
                    int triggerFactorValue = cursor.getInt(10);
                    int triggerAction = cursor.getInt(11);
                    byte commModule = (byte) cursor.getInt(12);
                    String cmdCode = cursor.getString(13);
                    int applianceId = cursor.getInt(14);
                    linkInfo.setLinkdageId(linkageId);
                    linkInfo.setLinkageName(linkageName);
                    linkInfo.setMasterUid(masterUid);
                    linkInfo.setPkgTotal(pkgTotal);
                    linkInfo.setPkgIndex(pkgIndex);
                    linkInfo.setIsEnable(isAvailable == 1);
                    linkInfo.setLinkDeviceNum(linkDeviceNum);
                    linkInfo.setDetectDeviceNum(detectDeviceNum);
                    linkInfo.setDetectDeviceType(detectDeviceType);
                    linkInfo.setTriggerFactorType(triggerFactorType);
                    linkInfo.setTriggerFactorValue(triggerFactorValue);
                    linkInfo.setTriggerAction(triggerAction);
                    if (triggerAction == 1) {
                        linkInfo.setCommModule(commModule);
                        linkInfo.setCmdCode(cmdCode);
                    }
                    linkInfo.setApplianceId(applianceId);
                    linkageInfoList.add(linkInfo);
                }
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return linkageInfoList;
    }

    /**
     * Lists this gateway's devices, leaving out type 254, sorted by type. It records each device
     * number's list position for the spinners, reading columns by position 0..7.
     */
    private List<DeviceInfo> GetDeviceList() {
        mDeviceNumPosArray.clear();
        List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
        SQLiteDatabase db = mSqldata.getReadableDatabase();
        try {
            Cursor cursor = db.query("DeviceBaseInfo", null, "masterUid=? and deviceType!=254",
                    new String[]{mDeviceInfo.getMasterUid()},
                    null, null, "deviceType asc");
            if (cursor != null) {
                int selectPos = 0;
                while (cursor.moveToNext()) {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    String masterUid = cursor.getString(0);
                    byte deviceNum = (byte) cursor.getInt(1);
                    byte deviceType = (byte) cursor.getInt(2);
                    String deviceName = cursor.getString(3);
                    byte isAvailable = (byte) cursor.getInt(4);
                    byte lockStatus = (byte) cursor.getInt(5);
                    String updateTime = cursor.getString(6);
                    String ipAddress = cursor.getString(7);
                    deviceInfo.setMasterUid(masterUid);
                    deviceInfo.setDeviceNum(deviceNum);
                    deviceInfo.setDeviceType(deviceType);
                    deviceInfo.setDeviceName(deviceName);
                    deviceInfo.setIsAvailable(isAvailable == 1);
                    deviceInfo.setIsLocked(lockStatus == 1);
                    deviceInfo.setUpdateTime(updateTime);
                    deviceInfo.setIpAddress(ipAddress);
                    deviceList.add(deviceInfo);
                    mDeviceNumPosArray.put(deviceNum, selectPos);
                    selectPos++;
                }
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return deviceList;
    }

    // 发送UI更新消息
    public void SendUIMsg(int flag, String content) {
        // Can be called from worker threads, since the message is handled on the main thread.
        // There, 1003 and 1004 both show content as a toast and close the progress dialog.
        Message myMessage = new Message();
        myMessage.what = flag;
        myMessage.obj = content;
        mHandler.sendMessage(myMessage);
    }

    /**
     * 发送UDP数据配置
     */
    private void SendUdpMsg(String ipAddr, String sendContent) {
        // Hands the package to the UDP client's handler as message 262144, with the target IP and
        // the hex content in the bundle.
        Message sendMsg = new Message();
        sendMsg.what = 262144;
        Bundle bundle = new Bundle();
        bundle.putString("IpAddress", ipAddr);
        bundle.putString("Content", sendContent);
        sendMsg.setData(bundle);
        this.mUdpClient.revHandler.sendMessage(sendMsg);
    }

    // 发送数据帧
    private void SendProtocolData(String protocolData) {
        // The transport is chosen per call from mCloudControlSwitch. In cloud mode the reply is
        // queued to the handler before this call returns.
        if (!mCloudControlSwitch) {
            //调用UDP发送
            SendUdpMsg(mDeviceInfo.getIpAddress(), protocolData);
        } else {// 调用云平台控制设备接口
            SendCloudData(protocolData);
        }
    }

    /**
     * 构建模拟UDP数据
     */
    private void SendUIUdpData(String cloudRecData) {
        // Wraps a cloud reply as message 291 with an empty SenderIp, using the same keys ExHandler
        // reads for UDP data. Both transports therefore reach RecUdpData.
        Message msg = new Message();
        msg.what = 291;
        Bundle bundle = new Bundle();
        bundle.putString("SenderIp", "");
        bundle.putString("RecData", cloudRecData);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * 云服务配置
     *
     * @param configData 发送字符串数据
     */
    private void SendCloudData(String configData) {
        // Status 200 feeds the reply data into RecUdpData. Status 0 reports the cloud as
        // unavailable; any other code shows its reason and number. A failure marks no reply, so
        // the waiting thread still runs through its retries.
        CloudRes res = Common.CloudSendControlData(configData);
        if (res.getStatusCode() == 200) {
            SendUIUdpData(res.getReciveData());
        } else {
            if (res.getStatusCode() == 0) {
                SendUIMsg(1004, getResources().getString(R.string.cloud_unavailable));
            } else {
                SendUIMsg(1004, res.getStatusReason() + " " + String.valueOf(res.getStatusCode()));
            }
        }
    }

    // 检查设备接收数据并作出相应
    private boolean CheckReplyStatus(int commFlag, String sendData) {
        // 最多尝试3次
        int tryCount = 3;
        // Up to three listening windows of Macro.COMM_TIMEOUT ms each, with a resend after the
        // first and the second. Counting the caller's send, one package goes out at most three
        // times.
        while (tryCount > 0) {
            // 获取对方回复数据开始时间
            long initTimeTickCount = Calendar.getInstance().getTimeInMillis();
            long startTimeTickCount = Calendar.getInstance().getTimeInMillis();
            // 在超时时间内每500毫秒检查一次应答状态
            while (startTimeTickCount - initTimeTickCount < Macro.COMM_TIMEOUT) {
                startTimeTickCount = Calendar.getInstance().getTimeInMillis();
                // The loop spins without sleeping and reads the flag only when the elapsed
                // milliseconds are a multiple of 500 (0, 500, 1000, ...). A reply is therefore
                // noticed at the next such mark.
                if ((startTimeTickCount - initTimeTickCount) % 500 == 0 && mReplyStatus.get(commFlag)) {
                    return true;
                }
            }
            tryCount--;
            if (tryCount > 0) {// 超时重发
                SendProtocolData(sendData);
            }
        }
        // After the last window, one final read of the flag decides the result.
        return mReplyStatus.get(commFlag);
    }

    // 判断接收UDP数据类型
    private void RecUdpData(String senderIp, String recData) {
        try {
            // 数据合法性判断
            if (!Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData))) {
                // Data that fails the legality check is dropped without any message.
                return;
            }
            ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
            int commandFlag = dataParse.getCommandFlag();
            int commFlag = dataParse.getCommFlag();
            // Below, a reply counts only if replyFlag is not 255 and its sequence number is still
            // registered in mReplyStatus. A thread must put its flag before sending, or the reply
            // is ignored.
            int replyFlag = dataParse.getReplyFlag();
            // 回复正常
            if (replyFlag != 255 && mReplyStatus.indexOfKey(commFlag) >= 0) {
                // 单项设置回复
                if ((byte) commandFlag == 3) {
                    // The byte cast makes 243 and -13 compare equal, and likewise 242 and -14. A
                    // single-setting reply is marked answered and applied, then continues into the
                    // chain below, where replyFlag 4 or 5 still raises a toast.
                    mReplyStatus.put(commFlag, true);
                    DealSingleSetLinkage(recData);
                }

                // 完全设置回复
                if ((byte) commandFlag == -13) {
                    // A full-setting reply is accepted without reading its objects.
                    mReplyStatus.put(commFlag, true);
                } else if (replyFlag == 4) {// 状态回复错误处理
                    // An error or busy reply leaves the flag false, so the sender resends and then
                    // reports a timeout.
                    SendUIMsg(1004, getResources().getString(R.string.device_fault));
                } else if (replyFlag == 5) {
                    SendUIMsg(1004, getResources().getString(R.string.device_busy));
                } else {// 状态回复正常
                    // 回复包数据
                    ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(false);
                    // Only a Linkage object in a command -14 reply counts as a query answer.
                    for (int i = 0; i < ojbectList.size(); i++) {
                        ProtocolBodyInfo bodyInfo = ojbectList.get(i);
                        // 查询数据包
                        if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.Linkage)
                                && (byte) commandFlag == -14) {
                            mReplyStatus.put(commFlag, true);
                            String linkageContentInfo = bodyInfo.getObjectContent();
                            DealQueryLinkageInfo(linkageContentInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 处理 单项设置返回
    private void DealSingleSetLinkage(String recData) {
        // Re-parses the reply with getObjectList(true) and applies each LinkageSwitch object.
        ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
        ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);
        for (int i = 0; i < ojbectList.size(); i++) {
            ProtocolBodyInfo bodyInfo = ojbectList.get(i);
            // 联动使能数据包
            if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LinkageSwitch)) {
                String contentInfo = bodyInfo.getObjectContent();
                // The content is four hex digits, index then state. For example, 0301 enables
                // pkgIndex 3, and any other length is ignored.
                if (contentInfo.length() == 4) {
                    int pkgIndex = Integer.valueOf(contentInfo.substring(0, 2), 16);
                    int enableValue = Integer.valueOf(contentInfo.substring(2, 4), 16);
                    // 循环联动列表更新联动使能状态
                    for (LinkageInfo linkageInfo : mLinkageInfoList) {
                        if (linkageInfo.getPkgIndex() == pkgIndex) {
                            // Updates both the in-memory row and its database row (isEdit false
                            // keeps the name). The adapter is not notified here.
                            linkageInfo.setIsEnable(enableValue == 1);
                            UpdateLinkageInfo(linkageInfo, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread from RecUdpData and stores one queried package.
     */
    private void DealQueryLinkageInfo(String contentInfo) {
        try {
            byte[] queryLinkageData = ByteDeal.byteStringTobyte(contentInfo);
            if (queryLinkageData == null) {
                SendUIMsg(1003, "联动策略空数据");
            } else {
                ByteDeal byteDeal = new ByteDeal(queryLinkageData);
                // Fewer than 9 bytes means the device holds no rules, so every stored rule of this
                // gateway is deleted.
                if (queryLinkageData.length < 9) {
                    DeleteAllLinkageInfo(mDeviceInfo.getMasterUid());
                    SendUIMsg(1003, "联动策略表为空");
                } else {
                    LinkageInfo linkInfo = new LinkageInfo();
                    // 联动信息总包数
                    int pkgTotal = byteDeal.readByte();
                    // 联动信息包序号
                    int pkgIndex = byteDeal.readByte();
                    // 联动信息使能状态
                    int isEnable = byteDeal.readByte();
                    // 被联动设备序号
                    int linkDeviceNum = byteDeal.readByte();
                    // 检测设备类型
                    int detectDeviceType = byteDeal.readByte();
                    // 检测设备序号
                    int detectDeviceNum = byteDeal.readByte();
                    // 触发因子类型
                    int triggerFactor = byteDeal.readByte();
                    // 触发因子值
                    int triggerValue = byteDeal.readByte();
                    // 触发动作
                    int triggerAction = byteDeal.readByte();
                    // The generated name is kept only on newly inserted rows, because
                    // UpdateLinkageInfo with isEdit false leaves existing names alone.
                    linkInfo.setLinkageName(pkgTotal + "联动策略" + pkgIndex);
                    linkInfo.setMasterUid(mDeviceInfo.getMasterUid());
                    linkInfo.setPkgTotal(pkgTotal);
                    linkInfo.setPkgIndex(pkgIndex);
                    linkInfo.setIsEnable(isEnable == 1);
                    linkInfo.setLinkDeviceNum((byte) linkDeviceNum);
                    linkInfo.setDetectDeviceType((byte) detectDeviceType);
                    linkInfo.setDetectDeviceNum((byte) detectDeviceNum);
                    linkInfo.setTriggerFactorType(triggerFactor);
                    linkInfo.setTriggerFactorValue(triggerValue);
                    linkInfo.setTriggerAction(triggerAction);
                    // Bytes beyond the first 9 carry the remote command: one module byte, then the
                    // rest as the code. A 12-byte payload gives 1 module byte and 12 - 10 = 2 code
                    // bytes.
                    if (queryLinkageData.length > 9) {
                        int commModule = byteDeal.readByte();
                        String cmdCode = byteDeal.readByteString(queryLinkageData.length - 10, false);
                        linkInfo.setCommModule((byte) commModule);
                        linkInfo.setCmdCode(cmdCode);
                    }
                    // The last package prunes stored rows whose pkgIndex is above the device's
                    // total. The pruning uses mLinkageInfoList as it was loaded before this
                    // package is saved.
                    if (pkgTotal == pkgIndex) {
                        UpdateLinkageInfoList(mLinkageInfoList, pkgTotal);
                        SendUIMsg(1003, "联动查询成功");
                    }
                    // Saved after the pruning. The list and adapter are then reloaded, so the UI
                    // and LinkageQueryThread see the new rows.
                    UpdateLinkageInfo(linkInfo, false);
                    mLinkageInfoList = GetLinkageInfoList();
                    mLinkageAdapter.setLinkageInfoList(mLinkageInfoList);
                    mLinkageAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            // Any parse failure shows the exception message as a toast.
            Common.showToast(e.getMessage(), this);
            e.printStackTrace();
        }
    }

    // 删除多余策略
    private void UpdateLinkageInfoList(List<LinkageInfo> linkageInfoList, int pkgTotal) {
        // Example: a total of 2 with stored indexes 1, 2 and 3 deletes the row with index 3 by its
        // id.
        SQLiteDatabase db = mSqldata.getWritableDatabase();
        try {
            for (LinkageInfo linkInfo : linkageInfoList) {
                int linkageId = linkInfo.getLinkdageId();
                int pkgIndex = linkInfo.getPkgIndex();
                if (pkgIndex > pkgTotal) {
                    db.delete("LinkageInfo", "id=?", new String[]{String.valueOf(linkageId)});
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    // UI信息处理
    private static class ExHandler extends Handler {
        /**
         * Held weakly so that queued messages do not keep a destroyed activity reachable. Messages
         * that arrive after it is collected are dropped.
         */
        private final WeakReference<LinkageActivity> mActivity;

        public ExHandler(LinkageActivity activity) {
            mActivity = new WeakReference<LinkageActivity>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            LinkageActivity activity = mActivity.get();
            if (activity != null) {
                // 291 carries received data from UDP or the cloud. 1003 and 1004 are handled
                // alike, so success and failure differ only in their text.
                if (msg.what == 291) {
                    String recData = msg.getData().getString("RecData");
                    String senderIp = msg.getData().getString("SenderIp");
                    activity.RecUdpData(senderIp, recData);
                } else if (msg.what == 1004 ||
                        msg.what == 1003) {
                    activity.DealConfigResult(msg.obj.toString());
                }
            }
        }
    }

    // 处理 联动配置返回
    private void DealConfigResult(final String message) {
        // Runs on the main thread. It closes the progress dialog even when the worker is still
        // retrying.
        Common.showToast(message, LinkageActivity.this);
        // 关闭配置等待窗口
        if (mProgressLoading != null) {
            mProgressLoading.dismiss();
        }
    }

    // 联动信息设置线程
    private class ConfigThread implements Runnable {

        @Override
        public void run() {
            try {
                // Packages are built from the list and the adapter switches as they are when the
                // thread starts.
                SparseArray<String> linkagePkgInfoArray = GetLinkagePkgInfoArray();
                // With no rules, one package with total 0, index 0 and no rule bytes is sent
                // instead.
                if (linkagePkgInfoArray.size() <= 0) {// 无联动数据发送空数据包
                    int commFlag = mAppConfig.getProtocolCommFlag();
                    mReplyStatus.put(commFlag, false);
                    String sendPkgInfo = GetSendPkgInfo(commFlag, 0, 0, "");
                    SendProtocolData(sendPkgInfo);
                    // 检测应答数据
                    if (!CheckReplyStatus(commFlag, sendPkgInfo)) {
                        SendUIMsg(1004, "设置超时");
                    } else {
                        SendUIMsg(1003, "联动设置成功");
                    }
                    return;
                }
                // Every package carries the same total n; three rules send 3/1, 3/2 and 3/3, each
                // with a new sequence number from mAppConfig.
                int totalPkg = linkagePkgInfoArray.size();
                // 循环数据包设置
                for (int i = 0; i < linkagePkgInfoArray.size(); i++) {
                    int pkgIndex = linkagePkgInfoArray.keyAt(i);
                    String linkPkgInfo = linkagePkgInfoArray.valueAt(i);
                    // 配置数据信息
                    int commFlag = mAppConfig.getProtocolCommFlag();
                    mReplyStatus.put(commFlag, false);
                    String sendPkgInfo = GetSendPkgInfo(commFlag, totalPkg, pkgIndex, linkPkgInfo);
                    SendProtocolData(sendPkgInfo);
                    // 检测应答数据
                    if (!CheckReplyStatus(commFlag, sendPkgInfo)) {
                        // The first unanswered package ends the upload. Packages already sent stay
                        // as they are on the device.
                        SendUIMsg(1004, "设置超时");
                        return;
                    }
                    if (i == linkagePkgInfoArray.size() - 1) {
                        SendUIMsg(1003, "联动设置成功");
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // clear removes every registered sequence number, not only this thread's, so
                // RecUdpData ignores later replies to any of them.
                mReplyStatus.clear();
                // 关闭配置等待窗口
                if (mProgressLoading != null) {
                    mProgressLoading.dismiss();
                }
            }
        }
    }

    /**
     * 联动查询线程
     */
    private class LinkageQueryThread implements Runnable {

        @Override
        public void run() {
            try {
                // Asks first for package 1 of 1, since the total is not known yet.
                int commFlag = mAppConfig.getProtocolCommFlag();
                mReplyStatus.put(commFlag, false);
                String queryPkgData = GetQueryLinkagePkgInfo(commFlag, 1, 1);
                SendProtocolData(queryPkgData);
                // 检测应答数据
                if (!CheckReplyStatus(commFlag, queryPkgData)) {
                    SendUIMsg(1004, "查询超时");
                    return;
                }
                // The pause gives the main thread time to store package 1 and reload
                // mLinkageInfoList, which is read next.
                Thread.sleep(2000);
                int linkageCount = mLinkageInfoList.size();
                if (linkageCount > 0) {
                    LinkageInfo linkageInfo = mLinkageInfoList.get(0);
                    // Takes the total from the first row of the reloaded list and requests
                    // packages 2 up to that total. A total of 3 sends two more queries; with no
                    // stored rows, nothing more is asked.
                    for (int queryIndex = 2; queryIndex <= linkageInfo.getPkgTotal(); queryIndex++) {
                        commFlag = mAppConfig.getProtocolCommFlag();
                        mReplyStatus.put(commFlag, false);
                        String configData = GetQueryLinkagePkgInfo(
                                commFlag, linkageInfo.getPkgTotal(), queryIndex);
                        SendProtocolData(configData);
                        // 检测应答数据
                        if (!CheckReplyStatus(commFlag, configData)) {
                            SendUIMsg(1004, "查询超时");
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // 关闭提示设置等待窗口
                if (mProgressLoading != null) {
                    mProgressLoading.dismiss();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Interrupts the UDP thread and unregisters the receiver. Config, query and single-setting
        // threads are not touched here.
        if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
            mUdpClientThread.interrupt();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    // 联动使能状态更新广播接收器
    public class UpdateLinkageCheckBoxReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UPDATE_LINK_CHECKBOX_ACTION.equals(intent.getAction()) && intent != null) {
                // The broadcast must carry a serializable LinkageInfo under the key LinkageInfo.
                LinkageInfo linkageInfo = (LinkageInfo) intent.getExtras().getSerializable("LinkageInfo");
                if (linkageInfo != null) {
                    int i = linkageInfo.getIsEnable() ? 1 : 0;
                    // Example: pkgIndex 2 enabled gives 0201, the index-then-state layout that
                    // DealSingleSetLinkage reads back.
                    String content = String.format("%02X%02X", linkageInfo.getPkgIndex(), i);
                    int commFlag = mAppConfig.getProtocolCommFlag();
                    // Registered before the thread starts, so RecUdpData already accepts an early
                    // reply.
                    mReplyStatus.put(commFlag, false);
                    String pkgInfo = GetSetPkgInfo(commFlag, ParamObject.LinkageSwitch, content, mDeviceInfo);
                    // Runs before the thread starts, so SendProtocolData sees the refreshed
                    // transport flag.
                    StartProgressDialog();
                    if (mConfigSingleThread != null && mConfigSingleThread.isAlive()) {
                        mConfigSingleThread.interrupt();
                    }
                    mConfigSingleThread = new Thread(new ConfigSingleThread(pkgInfo, commFlag));
                    mConfigSingleThread.start();
                }
            }
        }
    }
}
