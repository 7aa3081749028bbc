/*
 * Runs the set-top box remote screen: each button press becomes a function id, and the local
 * database is searched for a learned code under appliance type 1. A found code is framed as an A1
 * command and sent either to the UDP worker for the master device's LAN address or through a
 * background cloud request, chosen by a per-master flag re-read from the database on every press.
 * If no code is found, or learn mode is selected, a learn request is sent instead and a blocking
 * dialog waits. UDP replies come back via ExHandler and cloud replies from the request thread, and
 * both are filtered in RecUdpData against mCommFlagSet, which holds the flag of the latest
 * request.
 */
package com.dorlebex.smarthome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.ApplianceInfo;
import com.dorlebex.smarthome.bean.CloudRes;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.bean.RemoteControl;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.UdpClientThread;
import com.dorlebex.smarthome.view.TitleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Button ids are the only input; the function id sent for each id is fixed in ClickEvent, and the
 * learned codes live in the database keyed by appliance id.
 */
public class STBControlActivity extends FragmentActivity {
    // 通讯类变量
    private UdpClientThread mUdpClient;// 网络操作类
    /**
     * Runs mUdpClient so datagrams can be sent and received off the main thread; onDestroy
     * interrupts it.
     */
    private Thread mUdpClientThread = null;// 本地网络线程
    /**
     * The handler holds only a weak reference, so messages still queued after the screen closes do
     * not keep the activity reachable.
     */
    private final ExHandler mHandler = new ExHandler(this);// 消息操作类
    /**
     * Replaced in onCreate by the appliance's module; values 1, 2 and 3 pick the infrared, 315MHz
     * and 433MHz texts of the learn dialog.
     */
    private byte mCommModule = 1;// 遥控分类
    private Context mActivity = STBControlActivity.this;// 当前界面类
    /**
     * Overwritten in onCreate by the master device address read from the database, so this initial
     * value only stands until then.
     */
    private String mDestDeviceIpAddr = "192.168.0.101";// 设备IP地址
    private ApplianceInfo mApplianceInfo = new ApplianceInfo();// 电器信息

    // 云服务模块
    private boolean mCloudControlSwitch = false;
    /**
     * Holds the comm flag of the most recent outgoing request; GetRcProtocolData and the
     * cancel-learning button clear it and add one new flag, so replies to earlier requests are
     * dropped. It is empty until the first send, so any reply before that is ignored.
     */
    private Set<Integer> mCommFlagSet = new HashSet<Integer>();
    /**
     * The most recent cloud send; a new cloud send interrupts it if it is still alive.
     */
    private Thread mCloudThread = null;

    // 界面类变量
    private TitleView mTitle;// 界面标题
    private DataBaseHelper mSqldata;// 公共数据库变量
    /**
     * Set by ClickEvent before each send and copied into the RemoteControl built from a learn
     * reply; the four stb_* buttons leave it unchanged, so they reuse the previous name.
     */
    private String mFunctionName;
    /**
     * Shown while the device waits for a key to learn; it is dismissed by learn, fault or busy
     * replies or by its own cancel button.
     */
    private ProgressDialog mStudyLoading;// 学习等待事件
    /**
     * Shown only in cloud mode while a request is running.
     */
    private ProgressDialog mProgressLoading;// 遥控时等待事件
    private AppConfig mAppConfig; // 应用配置
    // 控件变量
    private ImageButton mSwitchButton;
    private ImageButton mTvAvButton;
    private ImageButton mProgrammAdd;
    private ImageButton mProgrammDecrease;
    private ImageButton mCenProgrammAdd;
    private ImageButton mCenProgrammDecrease;
    private ImageButton mOkButton;
    private ImageButton mSoundAdd;
    private ImageButton mSoundDecrease;
    private ImageButton mCenSoundAdd;
    private ImageButton mCenSoundDecrease;
    private ImageButton mHuikan;
    private ImageButton mReturn;
    private Button mOpenTvNumberButton;
    private ImageButton mMuteButton;
    private ImageButton mMenuOkButton;
    private ImageButton mMenuShowButton;
    private ImageButton mMenuQuitButton;
    private ImageButton mMenuOpenButton;
    private Button mCustomMoreButton;
    private ImageButton mChannelStore;
    private Button mChanBitButton;
    private Button mHuikanButton;
    private ImageButton mDigitSoundAdd;
    private ImageButton mDigitSoundDecrease;
    private ImageButton mDigitChannAdd;
    private ImageButton mDigitChannDecrease;
    private Button mChannOne;
    private Button mChannTwo;
    private Button mChannThree;
    private Button mChannFour;
    private Button mChannFive;
    private Button mChannSix;
    private Button mChannSeven;
    private Button mChannEight;
    private Button mChannNine;
    private Button mChannZero;

    private Button mStbTvButton;
    private Button mStbBroadcastButton;
    private Button mStbNewsButton;
    private Button mStbVodButton;

    /**
     * Order matters here: the appliance info must be read before the title shows its command type,
     * and the database helper before the cloud flag and address are read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is the next call.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_stb);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // 获取电器信息
        Intent intent = this.getIntent();
        // The starting intent must carry a serializable "ApplianceInfo" extra; everything below
        // reads master uid, appliance id and command type from it.
        if (intent != null) {
            mApplianceInfo = (ApplianceInfo) intent.getExtras().getSerializable("ApplianceInfo");
            // The comm module is narrowed to a byte and later copied into every learn request.
            mCommModule = (byte) mApplianceInfo.getCommModule();
        }

        // 初始化控件
        InitProgressDialog();

        // The title view must exist before ShowCommandType writes the right button text.
        mTitle = (TitleView) findViewById(R.id.titleViewTv);
        mTitle.setTitle(R.string.stb);
        mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
            @Override
            public void onClick(View button) {
                STBControlActivity.this.finish();
            }
        });

        // The right button switches between remote mode (0) and learn mode (1) for this appliance.
        mTitle.setRightButton(R.string.cmd_type, new TitleView.OnRightButtonClickListener() {
            @Override
            public void onClick(View button) {
                ShowSelectCommandTypeDialog();
            }
        });

        ShowCommandType();
        // 初始化参数
        mSqldata = new DataBaseHelper(this);
        mAppConfig = AppConfig.getAppConfig(this);
        // Both values are looked up by the master uid; the cloud flag is read again before each
        // send, but the address only here.
        mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata,
                mApplianceInfo.getMasterUid());
        mDestDeviceIpAddr = DataCommon.GetMasterDeviceIpAddr(mSqldata,
                mApplianceInfo.getMasterUid());
        if (mCloudControlSwitch) {
            Common.showToast("云服务控制模式", this);
        } else {
            Common.showToast("局域网控制模式", this);
        }

        mStudyLoading = new ProgressDialog(this);
        mStudyLoading.setTitle("遥控学习");
        mStudyLoading.setMessage("正在学习按键,请稍候!");
        mStudyLoading.setIcon(R.drawable.rc_study);
        mStudyLoading.setIndeterminate(true);
        mStudyLoading.setCancelable(false);
        // Cancelling sends a CancelStudy packet under a fresh comm flag; because the set is
        // cleared first, a late learn reply to the cancelled request no longer passes the filter
        // in RecUdpData.
        mStudyLoading.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消学习",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mCommFlagSet.clear();
                        int commFlag = mAppConfig.getProtocolCommFlag();
                        mCommFlagSet.add(commFlag);
                        String pkgStr = Common.GetApplianceSetPkgInfo(mApplianceInfo, commFlag,
                                ParamObject.CancelStudy, "00");
                        SendProtocolData(pkgStr);
                    }
                });

        // The UDP worker reports received data through mHandler, which was created on the main
        // thread, so RecUdpData runs there for LAN replies.
        mUdpClient = new UdpClientThread(mHandler);// 实时接收数据
        if ((mUdpClientThread != null) && mUdpClientThread.isAlive()) {
            mUdpClientThread.interrupt();
        }
        mUdpClientThread = new Thread(mUdpClient);
        mUdpClientThread.start();

        // 初始化控件信息
        mOpenTvNumberButton = (Button) findViewById(R.id.channel_num);
        // Every button gets its own ClickEvent, and all of them dispatch on the view id alone.
        mOpenTvNumberButton.setOnClickListener(new ClickEvent());
        mSwitchButton = (ImageButton) findViewById(R.id.tv_switch);
        mSwitchButton.setOnClickListener(new ClickEvent());
        mTvAvButton = (ImageButton) findViewById(R.id.tv_av);
        mTvAvButton.setOnClickListener(new ClickEvent());
        mProgrammAdd = (ImageButton) findViewById(R.id.tv_pindaojia);
        mProgrammAdd.setOnClickListener(new ClickEvent());
        mProgrammDecrease = (ImageButton) findViewById(R.id.tv_pindaojian);
        mProgrammDecrease.setOnClickListener(new ClickEvent());
        mCenProgrammAdd = (ImageButton) findViewById(R.id.stb_shang);
        mCenProgrammAdd.setOnClickListener(new ClickEvent());
        mCenProgrammDecrease = (ImageButton) findViewById(R.id.stb_xia);
        mCenProgrammDecrease.setOnClickListener(new ClickEvent());
        mSoundAdd = (ImageButton) findViewById(R.id.tv_yinliangjia);
        mSoundAdd.setOnClickListener(new ClickEvent());
        mSoundDecrease = (ImageButton) findViewById(R.id.tv_yinliangjian);
        mSoundDecrease.setOnClickListener(new ClickEvent());
        mCenSoundAdd = (ImageButton) findViewById(R.id.stb_you);
        mCenSoundAdd.setOnClickListener(new ClickEvent());
        mCenSoundDecrease = (ImageButton) findViewById(R.id.stb_zuo);
        mCenSoundDecrease.setOnClickListener(new ClickEvent());
        mOkButton = (ImageButton) findViewById(R.id.stb_ok);
        mOkButton.setOnClickListener(new ClickEvent());
        mMenuShowButton = (ImageButton) findViewById(R.id.dcam_menu_button);
        mMenuShowButton.setOnClickListener(new ClickEvent());
        mMenuQuitButton = (ImageButton) findViewById(R.id.ext_menu_button);
        mMenuQuitButton.setOnClickListener(new ClickEvent());
        mMuteButton = (ImageButton) findViewById(R.id.tv_jingyin);
        mMuteButton.setOnClickListener(new ClickEvent());
        mReturn = (ImageButton) findViewById(R.id.stb_fanhui);
        mReturn.setOnClickListener(new ClickEvent());
        mHuikan = (ImageButton) findViewById(R.id.tv_huikan);
        mHuikan.setOnClickListener(new ClickEvent());
        mMenuOkButton = (ImageButton) findViewById(R.id.tv_menu_ok);
        mMenuOkButton.setOnClickListener(new ClickEvent());
        mMenuOpenButton = (ImageButton) findViewById(R.id.open_channel);
        mMenuOpenButton.setOnClickListener(new ClickEvent());
        mCustomMoreButton = (Button) findViewById(R.id.custom_more);
        mCustomMoreButton.setOnClickListener(new ClickEvent());
        mChannelStore = (ImageButton) findViewById(R.id.channel_store);
        mChannelStore.setOnClickListener(new ClickEvent());
        mStbTvButton = (Button) findViewById(R.id.stb_tv);
        mStbTvButton.setOnClickListener(new ClickEvent());
        mStbBroadcastButton = (Button) findViewById(R.id.stb_broadcast);
        mStbBroadcastButton.setOnClickListener(new ClickEvent());
        mStbNewsButton = (Button) findViewById(R.id.stb_news);
        mStbNewsButton.setOnClickListener(new ClickEvent());
        mStbVodButton = (Button) findViewById(R.id.stb_vod);
        mStbVodButton.setOnClickListener(new ClickEvent());
    }

    /**
     * The cancel button only closes the dialog; the cloud thread keeps running and still dismisses
     * the dialog in its finally block.
     */
    private void InitProgressDialog() {
        mProgressLoading = new ProgressDialog(this);
        mProgressLoading.setMessage("正在遥控,请稍候!");
        mProgressLoading.setIcon(R.drawable.rc_study);
        mProgressLoading.setIndeterminate(true);
        mProgressLoading.setCancelable(false);
        mProgressLoading.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    // 初始化点播频道控件
    private void InitDigitChannel(View digitView) {
        // Called each time the channel panel opens, so these fields always point at the buttons of
        // the newest panel.
        mChannOne = (Button) digitView.findViewById(R.id.Button1);
        mChannOne.setOnClickListener(new ClickEvent());
        mChannTwo = (Button) digitView.findViewById(R.id.Button2);
        mChannTwo.setOnClickListener(new ClickEvent());
        mChannThree = (Button) digitView.findViewById(R.id.Button3);
        mChannThree.setOnClickListener(new ClickEvent());
        mChannFour = (Button) digitView.findViewById(R.id.Button4);
        mChannFour.setOnClickListener(new ClickEvent());
        mChannFive = (Button) digitView.findViewById(R.id.Button5);
        mChannFive.setOnClickListener(new ClickEvent());
        mChannSix = (Button) digitView.findViewById(R.id.Button6);
        mChannSix.setOnClickListener(new ClickEvent());
        mChannSeven = (Button) digitView.findViewById(R.id.Button7);
        mChannSeven.setOnClickListener(new ClickEvent());
        mChannEight = (Button) digitView.findViewById(R.id.Button8);
        mChannEight.setOnClickListener(new ClickEvent());
        mChannNine = (Button) digitView.findViewById(R.id.Button9);
        mChannNine.setOnClickListener(new ClickEvent());
        mChannZero = (Button) digitView.findViewById(R.id.Button0);
        mChannZero.setOnClickListener(new ClickEvent());

        // Look-back and the channel-digit key on the panel share function ids 11 and 22 with other
        // entry points in ClickEvent.
        mHuikanButton = (Button) digitView.findViewById(R.id.ButtonLookBack);
        mHuikanButton.setOnClickListener(new ClickEvent());
        mChanBitButton = (Button) digitView.findViewById(R.id.ButtonChanBit);
        mChanBitButton.setOnClickListener(new ClickEvent());

        mDigitSoundAdd = (ImageButton) digitView.findViewById(R.id.volumeup);
        mDigitSoundAdd.setOnClickListener(new ClickEvent());
        mDigitSoundDecrease = (ImageButton) digitView.findViewById(R.id.volumedown);
        mDigitSoundDecrease.setOnClickListener(new ClickEvent());
        mDigitChannAdd = (ImageButton) digitView.findViewById(R.id.channelup);
        mDigitChannAdd.setOnClickListener(new ClickEvent());
        mDigitChannDecrease = (ImageButton) digitView.findViewById(R.id.channeldown);
        mDigitChannDecrease.setOnClickListener(new ClickEvent());
    }

    // 控件点击事件类
    class ClickEvent implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // All buttons use appliance type 1; only the function id differs, and the same id is
            // sent from several views, e.g. tv_pindaojia, channelup and stb_shang all send 2.
            int applianceType = 1; // 机顶盒
            switch (v.getId()) {
                case R.id.tv_switch:
                    mFunctionName = "Open TV";
                    SendProtocolData(applianceType, 0);
                    break;

                case R.id.tv_av:
                    mFunctionName = "Change AV";
                    SendProtocolData(applianceType, 1);
                    break;

                case R.id.tv_pindaojia:
                case R.id.channelup:
                case R.id.stb_shang:
                    mFunctionName = "Channel Up";
                    SendProtocolData(applianceType, 2);
                    break;

                case R.id.tv_pindaojian:
                case R.id.channeldown:
                case R.id.stb_xia:
                    mFunctionName = "Channel Down";
                    SendProtocolData(applianceType, 3);
                    break;

                case R.id.stb_ok:
                    mFunctionName = "TV OK";
                    SendProtocolData(applianceType, 6);
                    break;

                case R.id.volumeup:
                case R.id.tv_yinliangjia:
                case R.id.stb_you:
                    mFunctionName = "Volume Up";
                    SendProtocolData(applianceType, 4);
                    break;

                case R.id.volumedown:
                case R.id.tv_yinliangjian:
                case R.id.stb_zuo:
                    mFunctionName = "Volume Down";
                    SendProtocolData(applianceType, 5);
                    break;

                case R.id.dcam_menu_button:
                    mFunctionName = "TV Menu";
                    SendProtocolData(applianceType, 7);
                    break;

                case R.id.ext_menu_button:
                    mFunctionName = "TV Menu Quit";
                    SendProtocolData(applianceType, 8);
                    break;

                // Opens the digit panel and sends nothing itself; the panel's buttons come back
                // through this same listener.
                case R.id.channel_num:
                    ShowTvChannelPanel();
                    break;

                case R.id.tv_jingyin:
                    mFunctionName = "TV Mute";
                    SendProtocolData(applianceType, 9);
                    break;

                case R.id.stb_fanhui:
                    mFunctionName = "TV Return";
                    SendProtocolData(applianceType, 10);
                    break;

                case R.id.tv_huikan:
                case R.id.ButtonLookBack:
                    mFunctionName = "TV Huikan";
                    SendProtocolData(applianceType, 11);
                    break;

                case R.id.tv_menu_ok:
                    mFunctionName = "OK Button";
                    SendProtocolData(applianceType, 23);
                    break;

                case R.id.open_channel:
                    mFunctionName = "Open Button";
                    SendProtocolData(applianceType, 24);
                    break;

                case R.id.custom_more:
                    mFunctionName = "Custom More";
                    SendProtocolData(applianceType, 25);
                    break;

                // Sets the name and shows a toast only, without sending any frame.
                case R.id.channel_store:
                    mFunctionName = "Channel Store";
                    Common.showToast("频道收藏", mActivity);
                    break;

                // These four send function ids 27 to 30 without setting mFunctionName.
                case R.id.stb_tv:
                    SendProtocolData(applianceType, 27);
                    break;

                case R.id.stb_broadcast:
                    SendProtocolData(applianceType, 28);
                    break;

                case R.id.stb_news:
                    SendProtocolData(applianceType, 29);
                    break;

                case R.id.stb_vod:
                    SendProtocolData(applianceType, 30);
                    break;

                // Digits 1 to 9 map to function ids 12 to 20, and 0 maps to 21.
                case R.id.Button1:
                    mFunctionName = "One";
                    SendProtocolData(applianceType, 12);
                    break;

                case R.id.Button2:
                    mFunctionName = "Two";
                    SendProtocolData(applianceType, 13);
                    break;

                case R.id.Button3:
                    mFunctionName = "Three";
                    SendProtocolData(applianceType, 14);
                    break;

                case R.id.Button4:
                    mFunctionName = "Four";
                    SendProtocolData(applianceType, 15);
                    break;

                case R.id.Button5:
                    mFunctionName = "Five";
                    SendProtocolData(applianceType, 16);
                    break;

                case R.id.Button6:
                    mFunctionName = "Six";
                    SendProtocolData(applianceType, 17);
                    break;

                case R.id.Button7:
                    mFunctionName = "Seven";
                    SendProtocolData(applianceType, 18);
                    break;

                case R.id.Button8:
                    mFunctionName = "Eight";
                    SendProtocolData(applianceType, 19);
                    break;

                case R.id.Button9:
                    mFunctionName = "Nine";
                    SendProtocolData(applianceType, 20);
                    break;

                case R.id.Button0:
                    mFunctionName = "Zero";
                    SendProtocolData(applianceType, 21);
                    break;

                case R.id.ButtonChanBit:
                    mFunctionName = "Chan Bit";
                    SendProtocolData(applianceType, 22);
                    break;

                default:
                    break;
            }
        }
    }

    // 选择命令类型
    private void ShowSelectCommandTypeDialog() {
        // Item index equals the command type (0 remote, 1 learn) and the current type is
        // preselected, so the checked index exists when that type is 0 or 1.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.rc_study);
        builder.setTitle("遥控命令方式");
        String[] showArray = new String[] {
                "遥控", "学习"
        };
        builder.setSingleChoiceItems(showArray, mApplianceInfo.getCommandType(), null);
        builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ListView lw = ((AlertDialog) dialog).getListView();
                // The index is stored both in memory and in the database for this appliance, then
                // reflected in the title.
                int selectIndex = lw.getCheckedItemPosition();
                mApplianceInfo.setCommandType(selectIndex);
                DataCommon.UpdateCommandType(mSqldata, selectIndex,
                        mApplianceInfo.getApplianceId());
                ShowCommandType();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create();
        builder.show();
    }

    // 显示当前控制模式
    private void ShowCommandType() {
        // Any command type other than 0 or 1 leaves the button text as it was.
        if (mApplianceInfo.getCommandType() == 0) {
            mTitle.setRightButtonText("遥控");
        } else if (mApplianceInfo.getCommandType() == 1) {
            mTitle.setRightButtonText("学习");
        }
    }

    /**
     * Inflates a new panel on every call and rebinds the digit button fields to it.
     */
    private void ShowTvChannelPanel() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View DialogView = factory.inflate(R.layout.panel_tv_number, null);
        InitDigitChannel(DialogView);

        AlertDialog.Builder digitChannalbuilder = new AlertDialog.Builder(this);
        digitChannalbuilder.setCancelable(true);
        digitChannalbuilder.setIcon(R.drawable.rc_study);
        digitChannalbuilder.setTitle("请选择电视频道!");
        digitChannalbuilder.setView(DialogView);
        digitChannalbuilder.create();
        digitChannalbuilder.show();
    }

    /** 接收UDP传来的数据 */
    private void RecUdpData(String senderIp, String recData) {
        // Frames failing the protocol check are dropped before parsing; the hex string is decoded
        // again for the parser.
        if (!Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData)))
            return;

        ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
        // The flag is turned into hex without leading zeros, e.g. 0xA1 gives "a1", which the
        // case-insensitive compare accepts.
        String commandFlag = Integer.toHexString(dataParse.getCommandFlag());
        int commFlag = dataParse.getCommFlag();
        // Accepts only command A1 replies with reply flag 0x00, 0x04 or 0x05 whose comm flag
        // belongs to the latest request.
        if (!mCommFlagSet.contains(commFlag) || !commandFlag.equalsIgnoreCase("A1")
                || (dataParse.getReplyFlag() != 0x00 && dataParse.getReplyFlag() != 0x04
                        && dataParse.getReplyFlag() != 0x05))
            return;

        boolean isStudyData = false;
        int replyFlag = dataParse.getReplyFlag();
        // Fault (0x04) and busy (0x05) replies close the learn dialog and show the reason; nothing
        // is stored.
        if (replyFlag == 0x04) {
            mStudyLoading.dismiss();
            Common.showToast(mActivity.getResources().getString(R.string.device_fault), mActivity);
        } else if (replyFlag == 0x05) {
            mStudyLoading.dismiss();
            Common.showToast(mActivity.getResources().getString(R.string.device_busy), mActivity);
        } else {
            ArrayList<ProtocolBodyInfo> ojbectList;
            // A success reply (0x00) is read object by object into a fresh RemoteControl named
            // after the last pressed button.
            ojbectList = dataParse.getObjectList(false);
            isStudyData = true;

            RemoteControl remoteControl = new RemoteControl();
            remoteControl.setFunctionName(mFunctionName);

            // 根据返回的body内容更新信息
            for (int i = 0; i < ojbectList.size(); i++) {
                byte[] readByte;
                // Stays 0 unless the content decodes to exactly one byte, so a two-byte object
                // such as a brand "001a" is stored as 0.
                byte contentByte = 0;
                ProtocolBodyInfo bodyInfo = ojbectList.get(i);
                // The command code is kept as the raw hex string, not decoded.
                if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CmdCode)) {
                    String cmdCode = bodyInfo.getObjectContent();
                    remoteControl.setCmdCode(cmdCode);
                } else {
                    readByte = ByteDeal.byteStringTobyte(bodyInfo.getObjectContent());
                    if (readByte.length == 1)
                        contentByte = readByte[0];

                    if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CommandType)) {
                        remoteControl.setCommandType(contentByte);
                    } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CommModule)) {
                        remoteControl.setCommModule(contentByte);
                    } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ApplianceType)) {
                        remoteControl.setApplianceType(contentByte);
                    } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ApplianceBrand)) {
                        remoteControl.setApplianceBrand(contentByte);
                    } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.FunctionButton)) {
                        remoteControl.setFunctionId(contentByte);
                    }
                }
            }

            if (isStudyData) {
                // The command type comes from the reply body, not from the activity, so a reply
                // echoing type 1 is treated as a learn result.
                if (remoteControl.getCommandType() == 1) { // 保存学习得到的数据内容
                    // An empty code means the device learned nothing, and nothing is written to
                    // the database.
                    if (!remoteControl.getCmdCode().equals("")) {
                        DataCommon.UpdateRemoteControlInfo(mSqldata, remoteControl,
                                mApplianceInfo.getApplianceId());
                        mStudyLoading.dismiss();
                        Common.showToast("学习成功!", this);
                    } else {
                        mStudyLoading.dismiss();
                        Common.showToast("学习失败,学习遥控码为空!", this);
                    }
                } else { // 显示遥控成功内容
                    // Replies with any other command type only confirm the send.
                    Common.showToast("遥控成功", this);
                }
            }
        }
    }

    // 发送控制命令
    private boolean SendProtocolData(int applianceType, int functionId) {
        // Re-reading the flag here lets a change to the master's cloud setting apply on the next
        // press; SendProtocolData(String) uses the refreshed value.
        mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata,
                mApplianceInfo.getMasterUid());
        // In remote mode the stored code is looked up by appliance id, type, function and command
        // type; with no stored code the press falls back to learning that key.
        if ((byte) mApplianceInfo.getCommandType() == 0) { // 遥控
            RemoteControl remoteCtrl = new RemoteControl();
            remoteCtrl = DataCommon.QueryRemoteControlInfo(mSqldata, mApplianceInfo.getApplianceId(),
                    applianceType, functionId, (byte) mApplianceInfo.getCommandType());
            if (remoteCtrl != null) {
                String sendContent;
                sendContent = GetRcProtocolData(remoteCtrl);
                SendProtocolData(sendContent);
            } else {
                ShowRcStudyDialog(applianceType, functionId);
            }
        } else { // 学习
            ShowRcStudyDialog(applianceType, functionId);
        }
        // The result is true on every path.
        return true;
    }

    // 发送数据
    private void SendProtocolData(String sendContent) {
        // LAN mode hands the frame to the UDP worker; cloud mode shows the progress dialog once
        // and runs the request on a new thread.
        if (!mCloudControlSwitch) { // 局域网控制模式
            SendUdpMsg(mDestDeviceIpAddr, sendContent);
        } else { // 云服务控制模式
            if (!mProgressLoading.isShowing()) {
                mProgressLoading.show();
            }
            // Only the newest cloud request is kept; an older one still running is interrupted.
            if ((mCloudThread != null) && mCloudThread.isAlive()) {
                mCloudThread.interrupt();
            }
            mCloudThread = new Thread(new CloudSendProtocolDataThread(sendContent));
            mCloudThread.start();
        }
    }

    /**
     * The message asks the UDP worker to send; its numeric what and the keys IpAddress and Content
     * must match what UdpClientThread reads.
     */
    private void SendUdpMsg(String ipAddr, String sendContent) {
        Message sendMsg = new Message();
        sendMsg.what = 262144; // 发送UDP数据
        Bundle bundle = new Bundle();
        bundle.putString("IpAddress", ipAddr);
        bundle.putString("Content", sendContent);
        sendMsg.setData(bundle);
        mUdpClient.revHandler.sendMessage(sendMsg);
    }

    // 生成遥控协议包
    private String GetRcProtocolData(RemoteControl remoteCtrl) {
        // Clearing before adding the new flag means only the reply to this frame will be accepted.
        mCommFlagSet.clear();
        String uidPackStr;
        // The master uid byte string is inverted before it goes into the header.
        uidPackStr = ByteDeal.byteStringInvert(mApplianceInfo.getMasterUid());// 控制中心地址

        ProtocolHeadInfo headInfo = new ProtocolHeadInfo(); // 帧头信息
        headInfo.setMasterUid(uidPackStr);
        // The check reads the activity's command type, not remoteCtrl's, so a learn frame sent as
        // a fallback in remote mode still carries the device number.
        byte deviceNum = 0;
        if ((byte) mApplianceInfo.getCommandType() == 0) {
            deviceNum = (byte) mApplianceInfo.getDeviceNum();
        }
        headInfo.setDeviceNum(deviceNum);
        headInfo.setCommandNum((byte) 0xA1);
        int commFlag = mAppConfig.getProtocolCommFlag();
        mCommFlagSet.add(commFlag);
        headInfo.setCommFlag((short) commFlag);
        // Outgoing frames carry reply flag 0xFF. The device's success reply carries 0x00; fault
        // and busy replies carry 0x04 and 0x05.
        headInfo.setReplyFlag((byte) 0xFF);

        // 帧体信息
        ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();

        // 模块类型
        ProtocolBodyInfo commModuleBodyInfo = new ProtocolBodyInfo();
        // Each object length is its content bytes plus 4, e.g. a one-byte module gives 5; module
        // and appliance type are written as two decimal digits, e.g. 3 gives "03".
        commModuleBodyInfo.setObjectLength(5);
        commModuleBodyInfo.setObjectId(ParamObject.CommModule);
        commModuleBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", remoteCtrl.getCommModule()));

        // 控制电器类型
        ProtocolBodyInfo aTypeBodyInfo = new ProtocolBodyInfo();
        aTypeBodyInfo.setObjectLength(5);
        aTypeBodyInfo.setObjectId(ParamObject.ApplianceType);
        aTypeBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", remoteCtrl.getApplianceType()));

        // 电器品牌
        ProtocolBodyInfo aBrandBodyInfo = new ProtocolBodyInfo();
        aBrandBodyInfo.setObjectLength(6);
        aBrandBodyInfo.setObjectId(ParamObject.ApplianceBrand);
        // The brand is written as four hex digits, e.g. 26 gives "001a", which is why its length
        // is 6.
        aBrandBodyInfo.setObjectContent(String.format("%04x", remoteCtrl.getApplianceBrand()));

        // 功能按钮
        ProtocolBodyInfo functionBtnBodyInfo = new ProtocolBodyInfo();
        functionBtnBodyInfo.setObjectLength(5);
        functionBtnBodyInfo.setObjectId(ParamObject.FunctionButton);
        // The function id is written as two hex digits, e.g. 23 gives "17".
        functionBtnBodyInfo.setObjectContent(String.format("%02x", remoteCtrl.getFunctionId()));

        // 遥控码值
        ProtocolBodyInfo cmdCodeBodyInfo = new ProtocolBodyInfo();
        // In remote mode the length follows the decoded code, e.g. a 12-byte code gives 16, and a
        // fallback learn frame with code "00" gives 5; if decoding returns null the length keeps
        // its default.
        if ((byte) mApplianceInfo.getCommandType() == 0) {
            String cmdCode = remoteCtrl.getCmdCode();
            byte[] cmdCodeByte = ByteDeal.byteStringTobyte(cmdCode);// 遥控码
            if (cmdCodeByte != null) {
                int cmdCodeCount = cmdCodeByte.length;
                cmdCodeBodyInfo.setObjectLength((short) (cmdCodeCount + 4));
            }
        } else {
            cmdCodeBodyInfo.setObjectLength(5);
        }
        cmdCodeBodyInfo.setObjectId(ParamObject.CmdCode);
        cmdCodeBodyInfo.setObjectContent(remoteCtrl.getCmdCode());

        // 遥控方式
        ProtocolBodyInfo commandTypeBodyInfo = new ProtocolBodyInfo();
        commandTypeBodyInfo.setObjectLength(5);
        commandTypeBodyInfo.setObjectId(ParamObject.CommandType);
        String cmdType = String.format(Locale.ENGLISH, "%02d", remoteCtrl.getCommandType());

        // 帧体长度
        if ((byte) mApplianceInfo.getCommandType() == 0) {
            // The other five objects add up to 5+5+5+6+5 = 26, so the body is 26 plus the code
            // object; in learn mode the code object is 5, giving 31.
            headInfo.setbodyLength((short) (cmdCodeBodyInfo.getObjectLength() + 26));
        } else {
            headInfo.setbodyLength((short) 31);
        }
        commandTypeBodyInfo.setObjectContent(cmdType);

        // The body order is fixed: command type first, command code last.
        ojbectList.add(commandTypeBodyInfo);
        ojbectList.add(commModuleBodyInfo);
        ojbectList.add(aTypeBodyInfo);
        ojbectList.add(aBrandBodyInfo);
        ojbectList.add(functionBtnBodyInfo);
        ojbectList.add(cmdCodeBodyInfo);

        ProtocolPackage dataPkg = new ProtocolPackage(headInfo, ojbectList, false);// 获得数据包
        return dataPkg.getPackageInfo();
    }

    // 发送学习命令并显示学习等待对话框
    private void ShowRcStudyDialog(int applianceType, int functionId) {
        // A learn request carries command type 1, the appliance's comm module, the pressed
        // function and the code "00".
        RemoteControl remoteCtrl = new RemoteControl();
        remoteCtrl.setCommandType((byte) 1);
        remoteCtrl.setCommModule(mCommModule);
        remoteCtrl.setApplianceType(applianceType);
        remoteCtrl.setFunctionId(functionId);
        remoteCtrl.setCmdCode("00");

        String studyProtocolData = GetRcProtocolData(remoteCtrl);
        // The frame goes out before the dialog appears; in cloud mode the progress dialog is shown
        // as well.
        SendProtocolData(studyProtocolData);

        // A module other than 1, 2 or 3 keeps whatever message the dialog had before.
        if (mCommModule == 1) {
            mStudyLoading.setMessage("正在学习红外按键,请稍候!");
        } else if (mCommModule == 2) {
            mStudyLoading.setMessage("正在学习315MHz按键,请稍候!");
        } else if (mCommModule == 3) {
            mStudyLoading.setMessage("正在学习433MHz按键,请稍候!");
        }

        mStudyLoading.show();
    }

    @Override
    protected void onDestroy() {
        // Both worker threads are interrupted when the screen closes.
        if ((mUdpClientThread != null) && mUdpClientThread.isAlive()) {
            mUdpClientThread.interrupt();
        }
        if ((mCloudThread != null) && mCloudThread.isAlive()) {
            mCloudThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Static, so it holds no implicit reference to the activity; it reaches the activity only
     * through the weak reference.
     */
    private static class ExHandler extends Handler {
        private final WeakReference<STBControlActivity> mActivity;

        public ExHandler(STBControlActivity activity) {
            mActivity = new WeakReference<STBControlActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            String recData;
            String senderIp;
            // A message arriving after the activity has been collected is dropped.
            STBControlActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    // This is the only message handled; the data is read from the RecData and
                    // SenderIp keys, and any other what value is ignored.
                    case 291: // 收到UDP数据
                        recData = msg.getData().getString("RecData");
                        senderIp = msg.getData().getString("SenderIp");
                        activity.RecUdpData(senderIp, recData);
                        break;
                }
            }
        }
    }

    /**
     * Sends one frame to the cloud service and feeds the response into the same reply path as UDP
     * data.
     */
    private class CloudSendProtocolDataThread implements Runnable {
        private String mSendData = "";

        public CloudSendProtocolDataThread(String sendData) {
            mSendData = sendData;
        }

        public void run() {
            try {
                // Status 200 passes the returned frame to RecUdpData with an empty sender; 0 means
                // the service is unreachable, and any other status shows its reason and code.
                CloudRes res = Common.CloudSendControlData(mSendData);
                if (res.getStatusCode() == 200) {
                    RecUdpData("", res.getReciveData());
                } else if (res.getStatusCode() == 0) {
                    Common.showToast(mActivity.getResources()
                            .getString(R.string.cloud_unavailable), mActivity);
                } else {
                    Common.showToast(res.getStatusReason() + " " + res.getStatusCode(), mActivity);
                }
            } catch (Exception e) {
                // Any exception during the request ends in a generic failure toast.
                e.printStackTrace();
                Common.showToast("云服务控制失败", mActivity);
            } finally {
                // The finally block closes the progress dialog on every path, including failures.
                if (mProgressLoading != null) {
                    mProgressLoading.dismiss();
                }
            }
        }
    }
}
