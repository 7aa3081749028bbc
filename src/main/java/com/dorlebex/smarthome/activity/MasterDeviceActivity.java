/*
 * Shows one master device's stored settings as switches and sliders, turns user changes into
 * protocol packets, and runs a firmware upgrade over the local network. Every command gets a fresh
 * command flag from AppConfig and is registered as false in mCommReplyStatus. A ConfigThread or
 * the UpgradeThread then sends it, either over UDP through UdpClientThread or through the cloud
 * call in Common. Replies reach ExHandler on the main thread as message 291 and pass through
 * RecUdpData, which stores values with DataCommon and sets the flag to true; the sending thread
 * polls that flag in CheckUpgradeReplyStatus and resends on timeout. InitControlValue pushes
 * stored values into the controls under the mIsCodeSetChecked guard, so filling the screen sends
 * nothing.
 */
package com.dorlebex.smarthome.activity;

import android.annotation.SuppressLint;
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
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.adapter.DeviceParamInfoAdapter;
import com.dorlebex.smarthome.bean.CloudApiUrl;
import com.dorlebex.smarthome.bean.CloudRes;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.DeviceParamInfo;
import com.dorlebex.smarthome.bean.Macro;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.bean.UpgradeBreakpointInfo;
import com.dorlebex.smarthome.bean.UpgradeCommPar;
import com.dorlebex.smarthome.bean.UpgradefileInfo;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.UdpClientThread;
import com.dorlebex.smarthome.view.SwitchButton;
import com.dorlebex.smarthome.view.TitleView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs up to three worker threads next to the main thread: the UDP client, one ConfigThread and
 * one UpgradeThread. Starting a new config or upgrade thread interrupts the previous one of the
 * same kind.
 */
public class MasterDeviceActivity extends FragmentActivity {
  private TitleView mTitle;
  private DeviceInfo mDeviceInfo;
  /**
   * Built with mHandler, whose case 291 handles received data; outgoing packets are posted to its
   * revHandler by SendUdpMsg.
   */
  private UdpClientThread mUdpClient;
  private Thread mUdpClientThread = null;
  /**
   * Main-thread handler that every worker reports to; it is created during field initialisation,
   * so it binds to the thread that constructs the activity.
   */
  private final ExHandler mHandler = new ExHandler(this);
  /**
   * STA IP taken from DeviceInfo in onCreate. ConfigThread rejects it at 5 characters or fewer and
   * UpgradeThread below 5; CheckUpgradeReplyStatus resends to it.
   */
  private String mDeviceIpAddr = "";
  private Context mActivity = this;
  private DataBaseHelper mSqldata;
  private ProgressDialog mProgressLoading;
  private ProgressDialog mUpgradeProgressDialog;
  private AppConfig mAppConfig;
  /**
   * True while code calls setChecked on a switch, so the listener skips sending a command. The
   * listener's else branch and InitControlValue both set it back to false.
   */
  private boolean mIsCodeSetChecked = false;
  private SwitchButton mLockSwitch;
  private SwitchButton mInteractiveSound;
  private SwitchButton mLinkageSwitch;
  private SwitchButton mAnfangSwitch;
  private SwitchButton mBabyLookafterSwitch;
  private SeekBar mAdjustSoundBar;
  private SeekBar mAdjustProtectDelayBar;
  /**
   * Chooses cloud instead of UDP for commands; StartConfigThread and the upgrade click re-read it
   * from the database, and ConfigThread reads it.
   */
  private boolean mCloudControlSwitch = false;
  private Thread mConfigThread;
  private Thread mUpgradeThread;
  private ProgressDialog mConfigDeviceLoading;
  /**
   * Pending commands keyed by command flag: false when sent, true once a matching reply is
   * handled. The reply handlers write it on the main thread while worker threads poll it, hence
   * the concurrent map. Most senders clear it first, so only the newest command is pending.
   */
  private Map<Integer, Boolean> mCommReplyStatus = new ConcurrentHashMap<Integer, Boolean>();
  /**
   * Filled from the 0xA2 reply by DealUpgradeRecData with max block length, repeat factor,
   * response timeout and send interval.
   */
  private UpgradeCommPar mUpgradeCommPar = new UpgradeCommPar();
  /**
   * Resume point the device reports: next block index and block length, read by UpgradeThread
   * before it splits the file.
   */
  private UpgradeBreakpointInfo mBreakpointInfo = new UpgradeBreakpointInfo();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to run before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_master_device);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    // Keeps the display awake while this screen is visible, including during a long upgrade.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    mTitle = (TitleView) findViewById(R.id.titleViewMasterDevice);
    mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
      @Override
      public void onClick(View button) {
        finish();
      }
    });
    mTitle.setRightButton(R.string.refresh_status, new TitleView.OnRightButtonClickListener() {
      @Override
      public void onClick(View button) {
        // Re-reads every parameter from the device; the reply refreshes the database and the
        // controls through DealQueryRecData.
        QueryDeviceParam();
      }
    });
    // Both dialogs are built before any listener can show them.
    InitProgressDialog();
    InitUpgradeProgressDialog();
    mSqldata = new DataBaseHelper(this);
    mAppConfig = AppConfig.getAppConfig(this);
    // 取得传递过来的deviceInfo
    mDeviceInfo = (DeviceInfo) getIntent().getSerializableExtra("DeviceInfo");
    mTitle.setTitle(mDeviceInfo.getDeviceName());
    // 是否是云端控制模式
    mCloudControlSwitch = mDeviceInfo.getIsCloudControl();
    mDeviceIpAddr = mDeviceInfo.getIpAddress();
    // Only warns; the worker threads check the address again before sending and fail with their
    // own message.
    if (mDeviceIpAddr.length() < 3) {
      Common.showToast("主机设备STA IP地址不存在!", this);
    }
    // UDP 投递
    mUdpClient = new UdpClientThread(mHandler);
    if ((mUdpClientThread != null) && mUdpClientThread.isAlive()) {
      mUdpClientThread.interrupt();
    }
    mUdpClientThread = new Thread(mUdpClient);
    mUdpClientThread.start();
    // 锁定开关
    mLockSwitch = (SwitchButton) findViewById(R.id.switch_lock);
    mLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Code-driven setChecked calls from InitControlValue or InitAnFangSwitch arrive with the
        // guard set and only clear it, so only a user toggle sends. The map is cleared so a late
        // reply to an older command is ignored. The new flag is registered before the packet is
        // sent, so a fast reply finds its key.
        if (!mIsCodeSetChecked) {
          if (!mProgressLoading.isShowing()) {
            mProgressLoading.show();
          }
          // 清空
          mCommReplyStatus.clear();
          int commFlag = mAppConfig.getProtocolCommFlag(); // 取得命令的唯一标志
          mCommReplyStatus.put(commFlag, false);
          String sendData;
          // On maps to the one-byte value "01" and off to "00"; the device echoes the value and
          // RecUdpData stores it.
          if (isChecked) {
            sendData = GetSetPkgInfo(commFlag, ParamObject.LockStatus, "01", mDeviceInfo);
          } else {
            sendData = GetSetPkgInfo(commFlag, ParamObject.LockStatus, "00", mDeviceInfo);
          }
          StartConfigThread(commFlag, sendData);
        } else {
          mIsCodeSetChecked = false;
        }
      }
    });
    // 交互声音
    mInteractiveSound = (SwitchButton) findViewById(R.id.switch_interactive_sound);
    mInteractiveSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Same flow as the lock switch, for the InteractiveSound object.
        if (!mIsCodeSetChecked) {
          if (!mProgressLoading.isShowing()) {
            mProgressLoading.show();
          }
          // 清空
          mCommReplyStatus.clear();
          // 取得命令的唯一标志
          int commFlag = mAppConfig.getProtocolCommFlag();
          mCommReplyStatus.put(commFlag, false);
          String sendData;
          if (isChecked) {
            sendData = GetSetPkgInfo(commFlag, ParamObject.InteractiveSound, "01", mDeviceInfo);
          } else {
            sendData = GetSetPkgInfo(commFlag, ParamObject.InteractiveSound, "00", mDeviceInfo);
          }
          StartConfigThread(commFlag, sendData);
        } else {
          mIsCodeSetChecked = false;
        }
      }
    });
    // 联动
    mLinkageSwitch = (SwitchButton) findViewById(R.id.switch_linkage);
    mLinkageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Same flow as the lock switch, for the ProtectAlarmEnable object.
        if (!mIsCodeSetChecked) {
          if (!mProgressLoading.isShowing()) {
            mProgressLoading.show();
          }
          // 清空
          mCommReplyStatus.clear();
          // 取得命令的唯一标志
          int commFlag = mAppConfig.getProtocolCommFlag();
          mCommReplyStatus.put(commFlag, false);
          String pkgInfoData;
          if (isChecked) {
            pkgInfoData = GetSetPkgInfo(commFlag, ParamObject.ProtectAlarmEnable, "01", mDeviceInfo);
          } else {
            pkgInfoData = GetSetPkgInfo(commFlag, ParamObject.ProtectAlarmEnable, "00", mDeviceInfo);
          }
          StartConfigThread(commFlag, pkgInfoData);
        } else {
          mIsCodeSetChecked = false;
        }
      }
    });
    // 布防
    mAnfangSwitch = (SwitchButton) findViewById(R.id.switch_protect);
    mAnfangSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Same flow as the lock switch, for the Protect object; RecUdpData can also refresh this
        // switch on its own through InitAnFangSwitch.
        if (!mIsCodeSetChecked) {
          if (!mProgressLoading.isShowing()) {
            mProgressLoading.show();
          }
          // 清空
          mCommReplyStatus.clear();
          // 取得命令的唯一标志
          int commFlag = mAppConfig.getProtocolCommFlag();
          mCommReplyStatus.put(commFlag, false);
          String sendData;
          if (isChecked) {
            sendData = GetSetPkgInfo(commFlag, ParamObject.Protect, "01", mDeviceInfo);
          } else {
            sendData = GetSetPkgInfo(commFlag, ParamObject.Protect, "00", mDeviceInfo);
          }
          StartConfigThread(commFlag, sendData);
        } else {
          mIsCodeSetChecked = false;
        }
      }
    });
    // 看护开关
    mBabyLookafterSwitch = (SwitchButton) findViewById(R.id.switch_beixi_look);
    mBabyLookafterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Same flow as the lock switch, for the BabyLook object.
        if (!mIsCodeSetChecked) {
          if (!mProgressLoading.isShowing()) {
            mProgressLoading.show();
          }
          // 清空
          mCommReplyStatus.clear();
          // 取得命令的唯一标志
          int commFlag = mAppConfig.getProtocolCommFlag();
          mCommReplyStatus.put(commFlag, false);
          String configData;
          if (isChecked) {
            configData = GetSetPkgInfo(commFlag, ParamObject.BabyLook, "01", mDeviceInfo);
          } else {
            configData = GetSetPkgInfo(commFlag, ParamObject.BabyLook, "00", mDeviceInfo);
          }
          StartConfigThread(commFlag, configData);
        } else {
          mIsCodeSetChecked = false;
        }
      }
    });
    // 声音调节
    final TextView seekValue = (TextView) findViewById(R.id.textViewSoundValue);
    mAdjustSoundBar = (SeekBar) findViewById(R.id.seekBarAdjustSound);
    mAdjustSoundBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends only when the user lets go of the bar, so a drag sends one command. setProgress
        // from code never fires this callback and sends nothing.
        if (!mProgressLoading.isShowing()) {
          mProgressLoading.show();
        }
        // 清空
        mCommReplyStatus.clear();
        // 取得命令的唯一标志
        int commFlag = mAppConfig.getProtocolCommFlag();
        mCommReplyStatus.put(commFlag, false);
        // Progress goes out as two upper-case hex digits: 30 becomes "1E" and 7 becomes "07".
        // InitControlValue and RecUdpData parse it back with radix 16.
        String valueStr = String.format("%02X", seekBar.getProgress());
        String fixData = GetSetPkgInfo(commFlag, ParamObject.SoundControl, valueStr, mDeviceInfo);
        StartConfigThread(commFlag, fixData);

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also fires for setProgress from code, so the label follows stored and echoed values.
        seekValue.setText(String.valueOf(progress));

      }
    });
    // 延时调节
    final TextView delayTimeValue = (TextView) findViewById(R.id.textViewTimeValue);
    mAdjustProtectDelayBar = (SeekBar) findViewById(R.id.seekBarAdjustProtectTime);
    mAdjustProtectDelayBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Same single-send-on-release flow as the sound bar, for ProtectDelayTime.
        if (!mProgressLoading.isShowing()) {
          mProgressLoading.show();
        }
        // 清空
        mCommReplyStatus.clear();
        // 取得命令的唯一标志
        int commFlag = mAppConfig.getProtocolCommFlag();
        mCommReplyStatus.put(commFlag, false);
        // Same hex encoding as the sound bar: 15 becomes "0F".
        String valueStr = String.format("%02X", seekBar.getProgress());
        String fixData = GetSetPkgInfo(commFlag, ParamObject.ProtectDelayTime, valueStr, mDeviceInfo);
        StartConfigThread(commFlag, fixData);

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        delayTimeValue.setText(String.valueOf(progress));

      }
    });
    // 联动信息
    TextView showLinkageText = (TextView) findViewById(R.id.textViewShowLinkageInfo);
    showLinkageText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Each sub-screen receives the same DeviceInfo under the "DeviceInfo" key that this
        // activity reads in onCreate.
        Intent intent = new Intent(mActivity, LinkageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("DeviceInfo", mDeviceInfo);
        intent.putExtras(bundle);
        startActivity(intent);
      }
    });
    // 定时任务信息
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
    // 校正时间
    TextView correctDateTimeText = (TextView) findViewById(R.id.textViewCorrectDateTime);
    correctDateTimeText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Sends the phone's current time and weekday. The device echoes a DeviceTime object, which
        // RecUdpData shows as a toast.
        if (!mProgressLoading.isShowing()) {
          mProgressLoading.show();
        }
        // 清空
        mCommReplyStatus.clear();
        // 取得命令的唯一标志
        int commFlag = mAppConfig.getProtocolCommFlag();
        mCommReplyStatus.put(commFlag, false);
        String configData;
        configData = GetCorrectDateTimePkgInfo(commFlag);
        StartConfigThread(commFlag, configData);
      }
    });
    // 安防设置页面
    TextView anFangText = (TextView) findViewById(R.id.textViewAnFang);
    anFangText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(mActivity, AnFangActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("DeviceInfo", mDeviceInfo);
        intent.putExtras(mBundle);
        startActivity(intent);
      }
    });
    // 参数信息
    TextView deviceInfoListText = (TextView) findViewById(R.id.textViewParamList);
    deviceInfoListText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ShowDeviceInfoPanel();
      }
    });
    // 固件升级
    TextView updateText = (TextView) findViewById(R.id.textViewUpdate);
    updateText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The mode is re-read from the database on each click; the upgrade runs only in LAN mode.
        mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mDeviceInfo.getMasterUid());
        if (mCloudControlSwitch) {
          Common.showToast("固件升级只支持局域网模式", mActivity);
        } else {
          if (!mUpgradeProgressDialog.isShowing()) {
            mUpgradeProgressDialog.show();
          }
          // A running upgrade is interrupted first; its CheckUpgradeReplyStatus sees the interrupt
          // and returns false.
          if ((mUpgradeThread != null) && mUpgradeThread.isAlive()) {
            mUpgradeThread.interrupt();
          }
          mUpgradeThread = new UpgradeThread();
          mUpgradeThread.start();
        }
      }
    });
    // Runs after every listener is attached, so the mIsCodeSetChecked guard is what stops these
    // first setChecked calls from sending commands.
    InitControlValue();
  }

  private void QueryDeviceParam() {
    // Registers a fresh flag and sends the 0x02 query from GetQueryDeviceParamPkgInfo;
    // DealQueryRecData marks it answered when the reply arrives.
    if (!mProgressLoading.isShowing()) {
      mProgressLoading.show();
    }
    // 取得命令的唯一标志
    int commFlag = mAppConfig.getProtocolCommFlag();
    mCommReplyStatus.put(commFlag, false);
    String configData;
    configData = GetQueryDeviceParamPkgInfo(commFlag);
    StartConfigThread(commFlag, configData);
  }

  @SuppressLint("InflateParams")
  private void ShowDeviceInfoPanel() {
    // Lists values already in the database without asking the device, so they are only as current
    // as the last query reply; the master UID row comes first.
    LayoutInflater inflater = LayoutInflater.from(this);
    View taskEditView = inflater.inflate(R.layout.device_info, null);
    List<DeviceParamInfo> masterParamInfoiList = GetMasterDeviceParamInfo();
    final DeviceParamInfoAdapter paramInfoAdapter = new DeviceParamInfoAdapter(this, masterParamInfoiList);
    final ListView deviceInfoList = (ListView) taskEditView.findViewById(R.id.listViewDeviceInfo);
    deviceInfoList.setAdapter(paramInfoAdapter);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(true); // true：可以用“返回键”取消
    builder.setIcon(R.drawable.rc_study);
    builder.setTitle("设备参数信息");
    builder.setView(taskEditView);
    builder.create();
    builder.setPositiveButton(" 确 定 ", null);
    builder.show();
  }

  private void InitControlValue() {
    // 锁定开关状态设置
    String lockSwitchStatus =
        DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LockStatus);
    // An empty string means nothing is stored, and the control is left as it is. Any stored value
    // other than "01" counts as off. Called from onCreate, after a query reply, and after an
    // error, so the controls always return to what the database holds.
    if (!lockSwitchStatus.equals("")) {
      // Guard on so the listener does not send this state back to the device.
      mIsCodeSetChecked = true;
      if (lockSwitchStatus.equals("01")) {
        mLockSwitch.setChecked(true);
      } else {
        mLockSwitch.setChecked(false);
      }
      mIsCodeSetChecked = false;
    }
    // 交互声音状态设置
    String soundStatus =
        DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.InteractiveSound);
    if (!soundStatus.equals("")) {
      mIsCodeSetChecked = true;
      if (soundStatus.equals("01")) {
        mInteractiveSound.setChecked(true);
      } else {
        mInteractiveSound.setChecked(false);
      }
      mIsCodeSetChecked = false;
    }
    // 联动状态设置
    String linkageStatus =
        DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.ProtectAlarmEnable);
    if (!linkageStatus.equals("")) {
      mIsCodeSetChecked = true;
      if (linkageStatus.equals("01")) {
        mLinkageSwitch.setChecked(true);
      } else {
        mLinkageSwitch.setChecked(false);
      }
      mIsCodeSetChecked = false;
    }
    // 布防状态设置
    InitAnFangSwitch();
    // 看护状态设置
    String beixiStatus = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.BabyLook);
    if (!beixiStatus.equals("")) {
      mIsCodeSetChecked = true;
      if (beixiStatus.equals("01")) {
        mBabyLookafterSwitch.setChecked(true);
      } else {
        mBabyLookafterSwitch.setChecked(false);
      }
      mIsCodeSetChecked = false;
    }
    // 控制报警声音
    String soundAdjustValue = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.SoundControl);
    if (!soundAdjustValue.equals("")) {
      // Stored as hex: "1E" sets progress 30. A value that is not hex throws
      // NumberFormatException.
      mAdjustSoundBar.setProgress(Integer.valueOf(soundAdjustValue, 16));
    }
    // 控制布防延时时间
    String delayTimeAdjustValue = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.ProtectDelayTime);
    if (!delayTimeAdjustValue.equals("")) {
      mAdjustProtectDelayBar.setProgress(Integer.valueOf(delayTimeAdjustValue, 16));
    }
  }

  private void InitAnFangSwitch() {
    // 布防状态设置
    String protectStatus = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.Protect);
    if (!protectStatus.equals("")) {
      mIsCodeSetChecked = true;
      if (protectStatus.equals("01")) {
        mAnfangSwitch.setChecked(true);
      } else {
        mAnfangSwitch.setChecked(false);
      }
      mIsCodeSetChecked = false;
    }

  }

  private String GetSetPkgInfo(int commFlag, byte[] paramObject, String setValue,
      DeviceInfo deviceInfo) {
    // Builds a set-control packet with one body object: the object id plus a one-byte value such
    // as "01". Object length 4 is that one value byte plus 3, and body length 0x04 equals the
    // single object's length. The header carries the master UID after ByteDeal.byteStringInvert
    // and the device number from deviceInfo.
    ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
    String masterUid = deviceInfo.getMasterUid();
    String uidPackStr = ByteDeal.byteStringInvert(masterUid);
    headInfo.setMasterUid(uidPackStr);
    headInfo.setDeviceNum(deviceInfo.getDeviceNum());
    headInfo.setCommandNum((byte) 0x03); // 设置控制命令
    headInfo.setCommFlag((short) commFlag);
    headInfo.setReplyFlag((byte) 0xFF); // 作为发送方，此处写0xFF
    headInfo.setbodyLength((short) 0x04);
    ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
    ProtocolBodyInfo masterUidBodyInfo = new ProtocolBodyInfo();
    masterUidBodyInfo.setObjectLength(4);
    masterUidBodyInfo.setObjectId(paramObject);
    masterUidBodyInfo.setObjectContent(setValue);
    ojbectList.add(masterUidBodyInfo);
    ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
    return packageInfo.getPackageInfo();
  }

  private String GetNowDateTimeStr() {
    /*
     * HH 表示24小时，12小时使用hh
     */
    SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    Date date = new Date();
    return bartDateFormat.format(date);
  }

  // 得到当天是星期几
  private int GetCurrentWeekDayValue() {
    // Converts Calendar's numbering, where Sunday is 1, to Monday 1 through Sunday 7. Wednesday is
    // 4 in Calendar and 3 here.
    Calendar cd = Calendar.getInstance();
    int weekDayValue = cd.get(Calendar.DAY_OF_WEEK);
    switch (weekDayValue) {
      case 1:
        weekDayValue = 7;
        break;
      case 2:
        weekDayValue = 1;
        break;
      case 3:
        weekDayValue = 2;
        break;
      case 4:
        weekDayValue = 3;
        break;
      case 5:
        weekDayValue = 4;
        break;
      case 6:
        weekDayValue = 5;
        break;
      case 7:
        weekDayValue = 6;
        break;
    }
    return weekDayValue;
  }

  private String GetCorrectDateTimePkgInfo(int commFlag) {
    // Two objects: DeviceTime with 7 content bytes (length 10) and DeviceWeekDay with 1 byte
    // (length 4), so body length 0x0E = 10 + 4. The weekday is written with %02d, so 3 becomes
    // "03". Device number is 0x00, the same number that GetMasterDeviceParamInfo reads the
    // master's stored parameters with.
    ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
    String masterUid = mDeviceInfo.getMasterUid();
    String uidPackStr = ByteDeal.byteStringInvert(masterUid);
    headInfo.setMasterUid(uidPackStr);
    headInfo.setDeviceNum((byte) 0x00);
    headInfo.setCommandNum((byte) 0x03); // 设置控制命令
    headInfo.setCommFlag((short) commFlag);
    headInfo.setReplyFlag((byte) 0xFF); // 作为发送方，此处写0xFF
    headInfo.setbodyLength((short) 0x0E);
    ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
    ProtocolBodyInfo dateTimeBodyInfo = new ProtocolBodyInfo();
    dateTimeBodyInfo.setObjectLength(10);
    dateTimeBodyInfo.setObjectId(ParamObject.DeviceTime);
    dateTimeBodyInfo.setObjectContent(GetNowDateTimeStr());
    ojbectList.add(dateTimeBodyInfo);
    ProtocolBodyInfo weekDayBodyInfo = new ProtocolBodyInfo();
    weekDayBodyInfo.setObjectLength(4);
    weekDayBodyInfo.setObjectId(ParamObject.DeviceWeekDay);
    weekDayBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", GetCurrentWeekDayValue()));
    ojbectList.add(weekDayBodyInfo);
    ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
    return packageInfo.getPackageInfo();
  }

  private void StartConfigThread(int commFlag, String sendUdpData) {
    // Refreshed before the thread starts because ConfigThread reads mCloudControlSwitch to choose
    // between UDP and cloud.
    mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mDeviceInfo.getMasterUid());
    if (mCloudControlSwitch) {
      mProgressLoading.setTitle("云服务控制");
    } else {
      mProgressLoading.setTitle("局域网控制");
    }
    mProgressLoading.setMessage("正在配置,请稍候");
    // An older config thread still waiting is interrupted; its finally removes its own flag, and
    // it skips the timeout message.
    if ((mConfigThread != null) && mConfigThread.isAlive()) {
      mConfigThread.interrupt();
    }
    mConfigThread = new Thread(new ConfigThread(commFlag, sendUdpData));
    mConfigThread.start();
    // The handler only prints the exception message.
    mConfigThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread thread, Throwable ex) {
        System.out.println(ex.getLocalizedMessage());
      }
    });
  }

  private List<DeviceParamInfo> GetMasterDeviceParamInfo() {
    // Builds the panel rows: the master UID first, then this master's database rows with deviceNum
    // 0. Object ids are stored as hex strings, so each id is converted with
    // ByteDeal.byteTobyteString before comparing. Only STA IP, the two versions and the two MACs
    // become rows; lock, protect and any other objects are skipped. A SQLException is printed, and
    // the rows gathered so far are returned.
    List<DeviceParamInfo> paramInfoiList = new ArrayList<DeviceParamInfo>();
    // 添加masterUID
    DeviceParamInfo masterUidParamInfo = new DeviceParamInfo();
    masterUidParamInfo.setParamName("主机UID");
    masterUidParamInfo.setParamValue(mDeviceInfo.getMasterUid());
    masterUidParamInfo.setParamObjec(ParamObject.MasterUID);
    paramInfoiList.add(masterUidParamInfo);
    SQLiteDatabase db = mSqldata.getReadableDatabase();
    Cursor deviceParamCursor = null;
    try {
      String masterUid = mDeviceInfo.getMasterUid();
      deviceParamCursor =
          db.query("DeviceParameter", new String[] {
              "paramObject", "paramValue", "UpdateTime"
          }, "masterUid=? and deviceNum=0", new String[] {
              masterUid
          }, null, null, null);
      if (deviceParamCursor != null) {
        while (deviceParamCursor.moveToNext()) {
          String paramObject = deviceParamCursor.getString(0);
          String ParamValue = deviceParamCursor.getString(1);
          String updateTime = deviceParamCursor.getString(2);
          if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.STA_IPAddr, false))) {
            DeviceParamInfo paramInfo = new DeviceParamInfo();
            paramInfo.setParamName("STA IP地址");
            paramInfo.setParamValue(ParamValue);
            paramInfo.setParamObjec(ParamObject.STA_IPAddr);
            paramInfo.setUpdateTime(updateTime);
            paramInfoiList.add(paramInfo);
          } else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.ModVER, false))) {
            DeviceParamInfo paramInfo = new DeviceParamInfo();
            paramInfo.setParamName("模块版本");
            paramInfo.setParamValue(ParamValue);
            paramInfo.setParamObjec(ParamObject.ModVER);
            paramInfo.setUpdateTime(updateTime);
            paramInfoiList.add(paramInfo);
          } else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.SoftVER, false))) {
            DeviceParamInfo paramInfo = new DeviceParamInfo();
            paramInfo.setParamName("软件版本");
            paramInfo.setParamValue(ParamValue);
            paramInfo.setParamObjec(ParamObject.SoftVER);
            paramInfo.setUpdateTime(updateTime);
            paramInfoiList.add(paramInfo);
          } else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.STAMac, false))) {
            DeviceParamInfo paramInfo = new DeviceParamInfo();
            paramInfo.setParamName("STA MAC");
            paramInfo.setParamValue(ParamValue);
            paramInfo.setParamObjec(ParamObject.STAMac);
            paramInfo.setUpdateTime(updateTime);
            paramInfoiList.add(paramInfo);
          } else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.APMac, false))) {
            DeviceParamInfo paramInfo = new DeviceParamInfo();
            paramInfo.setParamName("AP MAC");
            paramInfo.setParamValue(ParamValue);
            paramInfo.setParamObjec(ParamObject.APMac);
            paramInfo.setUpdateTime(updateTime);
            paramInfoiList.add(paramInfo);
          } else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.LockStatus, false))) {
            // 锁定状态不在列表中显示
          } else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.Protect, false))) {
            // 安防状态不在列表中显示
          }
        }
        deviceParamCursor.close();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      // Closes the database on every path, including after a SQLException.
      db.close();
    }
    return paramInfoiList;
  }

  private void DealUpgradeRecData(String protocolData) {
    // Handles replies to 0xA2 and 0xA3 packets. It acts only on reply flag 0 and a commFlag that
    // is still pending. Every recognised object marks the command answered, and the parameter
    // objects also store their value. Multi-byte values pass through ByteDeal.byteStringInvert
    // before hex parsing, while one-byte values are parsed directly.
    ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(protocolData)); // 解析获取到的Udp包数据
    int replyFlag = dataParse.getReplyFlag();
    if (replyFlag == 0) {
      int commFlag = dataParse.getCommFlag();
      if (mCommReplyStatus.containsKey(commFlag)) {
        ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(false);
        for (int i = 0; i < ojbectList.size(); i++) {
          ProtocolBodyInfo bodyInfo = ojbectList.get(i);
          if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.FileTransferCtrl)) {
            // Parsed as decimal, unlike the hex parsing below; statuses 0 to 4 read the same
            // either way.
            int transferCtrlStaus = Integer.valueOf(bodyInfo.getObjectContent());
            switch (transferCtrlStaus) {
              case 0: // 停止、初始化
              case 1: // 开始更新
              case 4: // 包接受错误
                mCommReplyStatus.put(commFlag, true);
                break;
              case 2: // 完成
                mCommReplyStatus.put(commFlag, true);
                SendUIMsg(1010, "升级完成,请等待主机重启"); // 在UI上显示升级完成
                break;
              case 3: // 远程升级中断
                mCommReplyStatus.put(commFlag, true);
                SendUIMsg(1003, "远程升级中断成功"); // 在UI上显示中断成功
                break;
              // Any other status leaves the command pending, so the sender keeps waiting and
              // resends.
              default:
                break;
            }
          } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.DataPkgReply)) {
            int replyStatus = Integer.valueOf(bodyInfo.getObjectContent());
            switch (replyStatus) {
              case 0: // 接受
                mCommReplyStatus.put(commFlag, true);
                break;
              // A non-zero status leaves the block pending, so CheckUpgradeReplyStatus resends it
              // after the round times out.
              default:
                break;
            }
          } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.DataMaxLen)) {
            mCommReplyStatus.put(commFlag, true);
            String content = bodyInfo.getObjectContent();
            int maxLen = Integer.valueOf(ByteDeal.byteStringInvert(content), 16);
            mUpgradeCommPar.setDataBlockMaxLen(maxLen);
          } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.RepeatFactor)) {
            mCommReplyStatus.put(commFlag, true);
            int factor = Integer.valueOf(bodyInfo.getObjectContent(), 16);
            mUpgradeCommPar.setRepeatFactor(factor);
          } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ResTimeout)) {
            mCommReplyStatus.put(commFlag, true);
            int timeout = Integer.valueOf(bodyInfo.getObjectContent(), 16);
            mUpgradeCommPar.setResponseTimeout(timeout);
          } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SendIntervalTime)) {
            mCommReplyStatus.put(commFlag, true);
            String content = bodyInfo.getObjectContent();
            int intervalTime = Integer.valueOf(ByteDeal.byteStringInvert(content), 16);
            mUpgradeCommPar.setSendIntervalTime(intervalTime);
          } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.NextDataBlockIndex)) {
            mCommReplyStatus.put(commFlag, true);
            String content = bodyInfo.getObjectContent();
            int breakpointIndex = Integer.valueOf(ByteDeal.byteStringInvert(content), 16);
            mBreakpointInfo.setNextDataBlockIndex(breakpointIndex);
          } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.DataBlockLen)) {
            mCommReplyStatus.put(commFlag, true);
            String content = bodyInfo.getObjectContent();
            int dataBlockLen = Integer.valueOf(ByteDeal.byteStringInvert(content), 16);
            mBreakpointInfo.setDataBlockLen(dataBlockLen);
          }
        }
      }
    }
  }

  private void RecUdpData(String senderIp, String recData) {
    // Entry point for every reply, UDP or cloud, always on the main thread. Data failing
    // Common.IsLegalProtocolData, or carrying another master's UID, is dropped. A matching packet
    // also marks the master available in the database.
    if (Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData))) {
      ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData)); // 解析获取到的Udp包数据
      // 判断MasterUID
      String masterUid = dataParse.getMasterUid();
      if (masterUid.equalsIgnoreCase(mDeviceInfo.getMasterUid())) {
        DataCommon.UpdateMasterDeviceAvailableStatus(mSqldata, true, masterUid);
        byte commandFlag = (byte) dataParse.getCommandFlag();
        // 固件升级回复
        if ((commandFlag == (byte) 0xA2) || (commandFlag == (byte) 0xA3)) {
          DealUpgradeRecData(recData);
        } else {
          // 获取命令的唯一标志
          int commFlag = dataParse.getCommFlag();
          int replyFlag = dataParse.getReplyFlag();
          // Accepts replies flagged 0, 4 or 5 to a pending commFlag. Command 0x01 packets pass
          // whatever their flag and whether or not anything is pending, so they are stored even
          // when this app sent nothing.
          if (((replyFlag == 0) || (replyFlag == 4) || (replyFlag == 5) || (commandFlag == 0x01))
              && (mCommReplyStatus.containsKey(commFlag) || (commandFlag == 0x01))) {
            // 如果设备状态不正常
            if (replyFlag == 4) {
              mCommReplyStatus.put(commFlag, true);
              SendUIMsg(1004, mActivity.getResources().getString(R.string.device_fault)); // 在UI上错误状态
            } else if (replyFlag == 5) {
              mCommReplyStatus.put(commFlag, true);
              SendUIMsg(1004, mActivity.getResources().getString(R.string.device_busy)); // 在UI上显示工作中
            } else {
              // Command 0x02 answers a query and can carry many objects at once.
              if (commandFlag == (byte) 0x02) {
                DealQueryRecData(recData);
              } else {
                // Each recognised object marks the command answered, shows a toast and stores the
                // echoed value. The database therefore follows what the device reports, not what
                // the user asked for.
                ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);
                for (int i = 0; i < ojbectList.size(); i++) {
                  ProtocolBodyInfo bodyInfo = ojbectList.get(i);
                  // 锁定状态
                  if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LockStatus)) {
                    mCommReplyStatus.put(commFlag, true);
                    if (bodyInfo.getObjectContent().equals("01")) {
                      Common.showToast("设备锁定成功", this);
                      DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LockStatus, "01");
                    } else {
                      Common.showToast("设备解锁成功", this);
                      DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LockStatus, "00");
                    }
                  }
                  // 交互声音
                  else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.InteractiveSound)) {
                    mCommReplyStatus.put(commFlag, true);
                    if (bodyInfo.getObjectContent().equals("01")) {
                      Common.showToast("交互声音打开成功", this);
                      DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.InteractiveSound, "01");
                    } else {
                      Common.showToast("交互声音关闭成功", this);
                      DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.InteractiveSound, "00");
                    }
                  }
                  // 联动开关
                  else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ProtectAlarmEnable)) {
                    mCommReplyStatus.put(commFlag, true);
                    if (bodyInfo.getObjectContent().equals("01")) {
                      Common.showToast("联动启用", this);
                      DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.ProtectAlarmEnable, "01");
                    } else {
                      Common.showToast("联动禁用", this);
                      DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.ProtectAlarmEnable, "00");
                    }
                  }
                  // 布防开关
                  else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.Protect)) {
                    mCommReplyStatus.put(commFlag, true);
                    if (bodyInfo.getObjectContent().equals("01")) {
                      Common.showToast("布防成功", this);
                      DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.Protect, "01");
                    } else {
                      Common.showToast("撤防成功", this);
                      DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.Protect, "00");
                    }
                    // For command 0x01 the switch is refreshed from the value just stored, under
                    // the guard, so nothing is sent back.
                    if (commandFlag == (byte) 0x01) {
                      InitAnFangSwitch();
                    }
                  }
                  // 看护开关
                  else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.BabyLook)) {
                    mCommReplyStatus.put(commFlag, true);
                    if (bodyInfo.getObjectContent().equals("01")) {
                      Common.showToast("看护启用成功", this);
                      DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.BabyLook, "01");
                    } else {
                      Common.showToast("看护禁用成功", this);
                      DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.BabyLook, "00");
                    }
                  }
                  // 时间矫正
                  else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.DeviceTime)) {
                    mCommReplyStatus.put(commFlag, true);
                    String configData = bodyInfo.getObjectContent();
                    Common.showToast(configData, this);
                  }
                  // 控制报警声音
                  else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SoundControl)) {
                    // Goes through SendUIMsg so the toast and the dialog dismissal run in
                    // DealConfigOk.
                    SendUIMsg(1003, "声音调节成功");
                    mCommReplyStatus.put(commFlag, true);
                    int soundAdjustValue = Integer.valueOf(bodyInfo.getObjectContent(), 16);
                    // 更新声音调节
                    DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.SoundControl, bodyInfo.getObjectContent());
                    if (mAdjustSoundBar != null) {
                      // setProgress from code runs onProgressChanged to update the label but not
                      // onStopTrackingTouch, so nothing is resent.
                      mAdjustSoundBar.setProgress(soundAdjustValue);
                    }
                  }
                  // 控制布防延时时间
                  else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ProtectDelayTime)) {
                    SendUIMsg(1003, "布防延时调节成功");
                    mCommReplyStatus.put(commFlag, true);
                    int delayAdjustValue = Integer.valueOf(bodyInfo.getObjectContent(), 16);
                    // 更新布防延时
                    DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.ProtectDelayTime, bodyInfo.getObjectContent());
                    if (mAdjustProtectDelayBar != null) {
                      mAdjustProtectDelayBar.setProgress(delayAdjustValue);
                    }
                  }
                }
                // Dismissed after any non-query reply that passed the checks, even one with no
                // recognised object.
                if (mProgressLoading != null) {
                  mProgressLoading.dismiss();
                }
              }
            }
          }
        }
      }
    }
  }

  private void DealQueryRecData(String recData) {
    // Turns a query reply into DeviceParamInfo rows for this master and saves them through
    // DataCommon.UpdateDeviceParamInfo. Eight object kinds, STA IP through ProtectAlarmEnable,
    // mark the command answered; Protect, BabyLook, SoundControl and ProtectDelayTime are saved
    // without doing so. STA IP goes through Common.byteStringToIp and the versions through
    // ByteDeal.byteStringToString; other values are saved as received.
    ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData)); // 解析获取到的Udp包数据
    ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);
    int commFlag = dataParse.getCommFlag();
    List<DeviceParamInfo> paramInfoiList = new ArrayList<DeviceParamInfo>();
    String paramValue;
    for (int i = 0; i < ojbectList.size(); i++) {
      ProtocolBodyInfo bodyInfo = ojbectList.get(i);
      if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.STA_IPAddr)) {
        mCommReplyStatus.put(commFlag, true);
        DeviceParamInfo paramInfo = new DeviceParamInfo();
        paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
        paramInfo.setDeviceType((byte) 0x00);
        paramInfo.setDeviceNum((byte) 0x00);
        paramInfo.setParamName("STA IP");
        String ipAddr = bodyInfo.getObjectContent();
        ipAddr = Common.byteStringToIp(ipAddr);
        paramInfo.setParamValue(ipAddr);
        paramInfo.setParamObjec(ParamObject.STA_IPAddr);
        paramInfo.setUpdateTime(Common.GetNowDateTime());
        paramInfoiList.add(paramInfo);
      } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ModVER)) {
        mCommReplyStatus.put(commFlag, true);
        DeviceParamInfo paramInfo = new DeviceParamInfo();
        paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
        paramInfo.setDeviceType((byte) 0x00);
        paramInfo.setDeviceNum((byte) 0x00);
        paramInfo.setParamName("模块版本");
        String wifiModuleVer = ByteDeal.byteStringToString(bodyInfo.getObjectContent());
        paramInfo.setParamValue(wifiModuleVer);
        paramInfo.setParamObjec(ParamObject.ModVER);
        paramInfo.setUpdateTime(Common.GetNowDateTime());
        paramInfoiList.add(paramInfo);
      } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SoftVER)) {
        mCommReplyStatus.put(commFlag, true);
        DeviceParamInfo paramInfo = new DeviceParamInfo();
        paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
        paramInfo.setDeviceType((byte) 0x00);
        paramInfo.setDeviceNum((byte) 0x00);
        paramInfo.setParamName("软件版本");
        String softVer = ByteDeal.byteStringToString(bodyInfo.getObjectContent());
        paramInfo.setParamValue(softVer);
        paramInfo.setParamObjec(ParamObject.SoftVER);
        paramInfo.setUpdateTime(Common.GetNowDateTime());
        paramInfoiList.add(paramInfo);
      } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.STAMac)) {
        mCommReplyStatus.put(commFlag, true);
        DeviceParamInfo paramInfo = new DeviceParamInfo();
        paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
        paramInfo.setDeviceType((byte) 0x00);
        paramInfo.setDeviceNum((byte) 0x00);
        paramInfo.setParamName("STA MAC");
        paramInfo.setParamValue(bodyInfo.getObjectContent());
        paramInfo.setParamObjec(ParamObject.STAMac);
        paramInfo.setUpdateTime(Common.GetNowDateTime());
        paramInfoiList.add(paramInfo);
      } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.APMac)) {
        mCommReplyStatus.put(commFlag, true);
        DeviceParamInfo paramInfo = new DeviceParamInfo();
        paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
        paramInfo.setDeviceType((byte) 0x00);
        paramInfo.setDeviceNum((byte) 0x00);
        paramInfo.setParamName("AP MAC");
        paramInfo.setParamValue(bodyInfo.getObjectContent());
        paramInfo.setParamObjec(ParamObject.APMac);
        paramInfo.setUpdateTime(Common.GetNowDateTime());
        paramInfoiList.add(paramInfo);
      } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LockStatus)) {
        // 锁定状态
        mCommReplyStatus.put(commFlag, true);
        DeviceParamInfo paramInfo = new DeviceParamInfo();
        paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
        paramInfo.setDeviceType((byte) 0x00);
        paramInfo.setDeviceNum((byte) 0x00);
        paramInfo.setParamName("锁定状态");
        paramValue = bodyInfo.getObjectContent();
        paramInfo.setParamValue(paramValue);
        paramInfo.setParamObjec(ParamObject.LockStatus);
        paramInfo.setUpdateTime(Common.GetNowDateTime());
        paramInfoiList.add(paramInfo);
      } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.InteractiveSound)) {
        // 交互声音开关
        mCommReplyStatus.put(commFlag, true);
        DeviceParamInfo paramInfo = new DeviceParamInfo();
        paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
        paramInfo.setDeviceType((byte) 0x00);
        paramInfo.setDeviceNum((byte) 0x00);
        paramInfo.setParamName("交互声音开关");
        paramValue = bodyInfo.getObjectContent();
        paramInfo.setParamValue(paramValue);
        paramInfo.setParamObjec(ParamObject.InteractiveSound);
        paramInfo.setUpdateTime(Common.GetNowDateTime());
        paramInfoiList.add(paramInfo);
      } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ProtectAlarmEnable)) {
        // 联动开关
        mCommReplyStatus.put(commFlag, true);
        DeviceParamInfo paramInfo = new DeviceParamInfo();
        paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
        paramInfo.setDeviceType((byte) 0x00);
        paramInfo.setDeviceNum((byte) 0x00);
        paramInfo.setParamName("联动开关");
        paramValue = bodyInfo.getObjectContent();
        paramInfo.setParamValue(paramValue);
        paramInfo.setParamObjec(ParamObject.ProtectAlarmEnable);
        paramInfo.setUpdateTime(Common.GetNowDateTime());
        paramInfoiList.add(paramInfo);
      } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.Protect)) {
        // 安防状态
        DeviceParamInfo paramInfo = new DeviceParamInfo();
        paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
        paramInfo.setDeviceType((byte) 0x00);
        paramInfo.setDeviceNum((byte) 0x00);
        paramInfo.setParamName("安防状态");
        paramValue = bodyInfo.getObjectContent();
        paramInfo.setParamValue(paramValue);
        paramInfo.setParamObjec(ParamObject.Protect);
        paramInfo.setUpdateTime(Common.GetNowDateTime());
        paramInfoiList.add(paramInfo);
      } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.BabyLook)) {
        // 看护开关
        DeviceParamInfo paramInfo = new DeviceParamInfo();
        paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
        paramInfo.setDeviceType((byte) 0x00);
        paramInfo.setDeviceNum((byte) 0x00);
        paramInfo.setParamName("看护开关");
        paramValue = bodyInfo.getObjectContent();
        paramInfo.setParamValue(paramValue);
        paramInfo.setParamObjec(ParamObject.BabyLook);
        paramInfo.setUpdateTime(Common.GetNowDateTime());
        paramInfoiList.add(paramInfo);
      } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SoundControl)) {
        // 主机设备告警声音调节
        DeviceParamInfo paramInfo = new DeviceParamInfo();
        paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
        // The two slider rows take type and number from mDeviceInfo, while the other rows use
        // 0x00.
        paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
        paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
        paramInfo.setParamName("告警声音调节");
        paramValue = bodyInfo.getObjectContent();
        paramInfo.setParamValue(paramValue);
        paramInfo.setParamObjec(ParamObject.SoundControl);
        paramInfo.setUpdateTime(Common.GetNowDateTime());
        paramInfoiList.add(paramInfo);
      } else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ProtectDelayTime)) {
        // 主机设备布防延时调节
        DeviceParamInfo paramInfo = new DeviceParamInfo();
        paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
        paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
        paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
        paramInfo.setParamName("布防延时调节");
        paramValue = bodyInfo.getObjectContent();
        paramInfo.setParamValue(paramValue);
        paramInfo.setParamObjec(ParamObject.ProtectDelayTime);
        paramInfo.setUpdateTime(Common.GetNowDateTime());
        paramInfoiList.add(paramInfo);
      }
    }
    // 更新到数据库
    DataCommon.UpdateDeviceParamInfo(mSqldata, paramInfoiList);
    // Only more than one row counts as a full answer. The upgrade's SoftVER-only query gives one
    // row, so that reply is saved without a toast or a control refresh.
    if (paramInfoiList.size() > 1) {
      SendUIMsg(1003, "查询成功");
      InitControlValue();
    }
  }

  private String GetQueryDeviceParamPkgInfo(int commFlag) {
    // Query packet (command 0x02) with every parameter and zeroed placeholder content for the
    // device to fill. Each object length is its content bytes plus 3: 4+3=7 for STA IP, 20+3=23
    // per version, 6+3=9 per MAC, and 1+3=4 for each of the seven one-byte settings. So
    // 7+23+23+9+9+7×4 = 99 = 0x63, the body length, which has to change whenever an object is
    // added or removed.
    ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
    String uidPackStr = ByteDeal.byteStringInvert(mDeviceInfo.getMasterUid());
    headInfo.setMasterUid(uidPackStr);
    headInfo.setDeviceNum((byte) 0x00);
    headInfo.setCommandNum((byte) 0x02);
    headInfo.setCommFlag((short) commFlag);
    headInfo.setReplyFlag((byte) 0xFF); // 作为发送方，此处写0xFF
    headInfo.setbodyLength((short) 0x63);
    ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
    ProtocolBodyInfo staIpInfo = new ProtocolBodyInfo();
    staIpInfo.setObjectLength(7);
    staIpInfo.setObjectId(ParamObject.STA_IPAddr);
    staIpInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[4], false));
    ojbectList.add(staIpInfo);
    ProtocolBodyInfo moduleVerInfo = new ProtocolBodyInfo();
    moduleVerInfo.setObjectLength(23);
    moduleVerInfo.setObjectId(ParamObject.ModVER);
    moduleVerInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[20], false));
    ojbectList.add(moduleVerInfo);
    ProtocolBodyInfo softVerInfo = new ProtocolBodyInfo();
    softVerInfo.setObjectLength(23);
    softVerInfo.setObjectId(ParamObject.SoftVER);
    softVerInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[20], false));
    ojbectList.add(softVerInfo);
    ProtocolBodyInfo staMacInfo = new ProtocolBodyInfo();
    staMacInfo.setObjectLength(9);
    staMacInfo.setObjectId(ParamObject.STAMac);
    staMacInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[6], false));
    ojbectList.add(staMacInfo);
    ProtocolBodyInfo apMacInfo = new ProtocolBodyInfo();
    apMacInfo.setObjectLength(9);
    apMacInfo.setObjectId(ParamObject.APMac);
    apMacInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[6], false));
    ojbectList.add(apMacInfo);
    ProtocolBodyInfo lockStatusBodyInfo = new ProtocolBodyInfo();
    lockStatusBodyInfo.setObjectLength(4);
    lockStatusBodyInfo.setObjectId(ParamObject.LockStatus);
    lockStatusBodyInfo.setObjectContent("00");
    ojbectList.add(lockStatusBodyInfo);
    ProtocolBodyInfo soundSwitchBodyInfo = new ProtocolBodyInfo();
    soundSwitchBodyInfo.setObjectLength(4);
    soundSwitchBodyInfo.setObjectId(ParamObject.InteractiveSound);
    soundSwitchBodyInfo.setObjectContent("00");
    ojbectList.add(soundSwitchBodyInfo);
    ProtocolBodyInfo linkageBodyInfo = new ProtocolBodyInfo();
    linkageBodyInfo.setObjectLength(4);
    linkageBodyInfo.setObjectId(ParamObject.ProtectAlarmEnable);
    linkageBodyInfo.setObjectContent("00");
    ojbectList.add(linkageBodyInfo);
    ProtocolBodyInfo protectBodyInfo = new ProtocolBodyInfo();
    protectBodyInfo.setObjectLength(4);
    protectBodyInfo.setObjectId(ParamObject.Protect);
    protectBodyInfo.setObjectContent("00");
    ojbectList.add(protectBodyInfo);
    ProtocolBodyInfo lookAfterBodyInfo = new ProtocolBodyInfo();
    lookAfterBodyInfo.setObjectLength(4);
    lookAfterBodyInfo.setObjectId(ParamObject.BabyLook);
    lookAfterBodyInfo.setObjectContent("00");
    ojbectList.add(lookAfterBodyInfo);
    // 控制报警声音
    ProtocolBodyInfo soundAdjustBodyInfo = new ProtocolBodyInfo();
    soundAdjustBodyInfo.setObjectLength(4);
    soundAdjustBodyInfo.setObjectId(ParamObject.SoundControl);
    soundAdjustBodyInfo.setObjectContent("00");
    ojbectList.add(soundAdjustBodyInfo);
    // 控制布防延时
    ProtocolBodyInfo delayAdjustBodyInfo = new ProtocolBodyInfo();
    delayAdjustBodyInfo.setObjectLength(4);
    delayAdjustBodyInfo.setObjectId(ParamObject.ProtectDelayTime);
    delayAdjustBodyInfo.setObjectContent("00");
    ojbectList.add(delayAdjustBodyInfo);

    ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
    return packageInfo.getPackageInfo();
  }

  private String GetQuerySoftVerPkgInfo(int commFlag) {
    // The same query with only SoftVER: one object of 20+3=23, so body length 0x17 = 23.
    // UpgradeThread uses it, and DealQueryRecData stores the reply in the database.
    ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
    String masterUid = mDeviceInfo.getMasterUid();
    String uidPackStr = ByteDeal.byteStringInvert(masterUid);
    headInfo.setMasterUid(uidPackStr);
    headInfo.setDeviceNum((byte) 0x00);
    headInfo.setCommandNum((byte) 0x02); // 查询参数
    headInfo.setCommFlag((short) commFlag);
    headInfo.setReplyFlag((byte) 0xFF); // 作为发送方，此处写0xFF
    headInfo.setbodyLength((short) 0x17);
    ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
    ProtocolBodyInfo masterUidBodyInfo = new ProtocolBodyInfo();
    masterUidBodyInfo.setObjectLength(23);
    masterUidBodyInfo.setObjectId(ParamObject.SoftVER);
    masterUidBodyInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[20], false));
    ojbectList.add(masterUidBodyInfo);
    ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
    return packageInfo.getPackageInfo();
  }

  private void InitProgressDialog() {
    // Indeterminate dialog shown while a command waits. Cancel only hides it; the ConfigThread
    // keeps waiting and can still report a timeout.
    this.mProgressLoading = new ProgressDialog(this);
    this.mProgressLoading.setTitle("配置");
    this.mProgressLoading.setMessage("正在通信,请稍候!");
    this.mProgressLoading.setIcon(R.drawable.rc_study);
    this.mProgressLoading.setIndeterminate(true);
    this.mProgressLoading.setCancelable(false);
    this.mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
  }

  private void InitUpgradeProgressDialog() {
    // Horizontal bar with max 60 until UpgradeThread knows the block count and resets the max.
    mUpgradeProgressDialog = new ProgressDialog(this);
    mUpgradeProgressDialog.setTitle("网关固件升级");
    mUpgradeProgressDialog.setMessage("正在升级,请稍候!");
    mUpgradeProgressDialog.setIcon(R.drawable.upgrade_48);
    mUpgradeProgressDialog.setIndeterminate(false);
    mUpgradeProgressDialog.setMax(60);
    mUpgradeProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mUpgradeProgressDialog.setCancelable(false);
    mUpgradeProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消升级", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Interrupts the upgrade thread, then sends FileTransferCtrl "03" as an ordinary config
        // command; DealUpgradeRecData answers status 3 with a message.
        dialog.dismiss();
        if (mUpgradeThread != null) {
          mUpgradeThread.interrupt();
        }
        // 取得命令的唯一标志
        int commFlag = mAppConfig.getProtocolCommFlag();
        mCommReplyStatus.put(commFlag, false);
        String endUpgradePkgInfo = GetFileTransferPkgInfo(commFlag, ParamObject.FileTransferCtrl, "03");
        StartConfigThread(commFlag, endUpgradePkgInfo);
      }
    });
  }

  private String GetFileTransferPkgInfo(int commFlag, byte[] paramObject, String setValue) {
    // File-transfer control packet (command 0xA3) with one one-byte object. Objects in 0xA2 and
    // 0xA3 packets carry one more byte of overhead than those in 0x02 and 0x03 packets, so the
    // length here is 1+4=5, matching body length 0x05. UpgradeThread sends "00" to request the
    // upgrade, "01" to start and "02" to finish; the cancel button sends "03".
    ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
    String masterUid = mDeviceInfo.getMasterUid();
    String uidPackStr = ByteDeal.byteStringInvert(masterUid);
    headInfo.setMasterUid(uidPackStr);
    headInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
    headInfo.setCommandNum((byte) 0xA3); // 文件传输命令
    headInfo.setCommFlag((short) commFlag);
    headInfo.setReplyFlag((byte) 0xFF); // 作为发送方，此处写0xFF
    headInfo.setbodyLength((short) 0x05);
    ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
    ProtocolBodyInfo masterUidBodyInfo = new ProtocolBodyInfo();
    masterUidBodyInfo.setObjectLength(5);
    masterUidBodyInfo.setObjectId(paramObject);
    masterUidBodyInfo.setObjectContent(setValue);
    ojbectList.add(masterUidBodyInfo);
    ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, false);
    return packageInfo.getPackageInfo();
  }

  private String GetQueryUpgradeCommPkgInfo(int commFlag) {
    // Asks (command 0xA2) for the transfer parameters using two 2-byte and two 1-byte
    // placeholders, with lengths 6+5+5+6 = 22 = 0x16. DealUpgradeRecData stores the answers in
    // mUpgradeCommPar.
    ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
    String uidPackStr = ByteDeal.byteStringInvert(mDeviceInfo.getMasterUid());
    headInfo.setMasterUid(uidPackStr);
    headInfo.setDeviceNum((byte) 0x00);
    headInfo.setCommandNum((byte) 0xA2);
    headInfo.setCommFlag((short) commFlag);
    headInfo.setReplyFlag((byte) 0xFF); // 作为发送方，此处写0xFF
    headInfo.setbodyLength((short) 0x16);
    ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
    ProtocolBodyInfo maxLenInfo = new ProtocolBodyInfo();
    maxLenInfo.setObjectLength(6);
    maxLenInfo.setObjectId(ParamObject.DataMaxLen);
    maxLenInfo.setObjectContent("0000");
    ojbectList.add(maxLenInfo);
    ProtocolBodyInfo repeatFactorInfo = new ProtocolBodyInfo();
    repeatFactorInfo.setObjectLength(5);
    repeatFactorInfo.setObjectId(ParamObject.RepeatFactor);
    repeatFactorInfo.setObjectContent("00");
    ojbectList.add(repeatFactorInfo);
    ProtocolBodyInfo resTimeoutInfo = new ProtocolBodyInfo();
    resTimeoutInfo.setObjectLength(5);
    resTimeoutInfo.setObjectId(ParamObject.ResTimeout);
    resTimeoutInfo.setObjectContent("00");
    ojbectList.add(resTimeoutInfo);
    ProtocolBodyInfo intervalTimeInfo = new ProtocolBodyInfo();
    intervalTimeInfo.setObjectLength(6);
    intervalTimeInfo.setObjectId(ParamObject.SendIntervalTime);
    intervalTimeInfo.setObjectContent("0000");
    ojbectList.add(intervalTimeInfo);
    ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, false);
    return packageInfo.getPackageInfo();
  }

  private String GetDeviceBreakpointPkgInfo(int commFlag, String fileCrc) {
    // Sends the file CRC with zero placeholders for next block index and block length. That makes
    // three 2-byte objects of length 6 each, so body length 0x12 = 18. The reply fills
    // mBreakpointInfo.
    ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
    String uidPackStr = ByteDeal.byteStringInvert(mDeviceInfo.getMasterUid());
    headInfo.setMasterUid(uidPackStr);
    headInfo.setDeviceNum((byte) 0x00);
    headInfo.setCommandNum((byte) 0xA3); // 文件传输命令
    headInfo.setCommFlag((short) commFlag);
    headInfo.setReplyFlag((byte) 0xFF); // 作为发送方，此处写0xFF
    headInfo.setbodyLength((short) 0x12);
    ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
    ProtocolBodyInfo fileFlagInfo = new ProtocolBodyInfo();
    fileFlagInfo.setObjectLength(6);
    fileFlagInfo.setObjectId(ParamObject.FileFlag);
    fileFlagInfo.setObjectContent(fileCrc);
    ojbectList.add(fileFlagInfo);
    ProtocolBodyInfo nextBlockIndexInfo = new ProtocolBodyInfo();
    nextBlockIndexInfo.setObjectLength(6);
    nextBlockIndexInfo.setObjectId(ParamObject.NextDataBlockIndex);
    nextBlockIndexInfo.setObjectContent("0000");
    ojbectList.add(nextBlockIndexInfo);
    ProtocolBodyInfo blockLenInfo = new ProtocolBodyInfo();
    blockLenInfo.setObjectLength(6);
    blockLenInfo.setObjectId(ParamObject.DataBlockLen);
    blockLenInfo.setObjectContent("0000");
    ojbectList.add(blockLenInfo);
    ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, false);
    return packageInfo.getPackageInfo();
  }

  private String GetFileTransferContentInfo(int commFlag, String transferContent, int blockIndex) {
    // One data block: a DataPkgReply placeholder (length 5), the block index (6) and the content
    // (content bytes + 4). The index is formatted as four hex digits, so block 10 becomes "000A",
    // before ByteDeal.byteStringInvert.
    ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
    String uidPackStr = ByteDeal.byteStringInvert(mDeviceInfo.getMasterUid());
    headInfo.setMasterUid(uidPackStr);
    headInfo.setDeviceNum((byte) 0x00);
    headInfo.setCommandNum((byte) 0xA3); // 文件传输命令
    headInfo.setCommFlag((short) commFlag);
    headInfo.setReplyFlag((byte) 0xFF); // 作为发送方，此处写0xFF
    ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
    ProtocolBodyInfo maxLenInfo = new ProtocolBodyInfo();
    maxLenInfo.setObjectLength(5);
    maxLenInfo.setObjectId(ParamObject.DataPkgReply);
    maxLenInfo.setObjectContent("00");
    ojbectList.add(maxLenInfo);
    ProtocolBodyInfo repeatFactorInfo = new ProtocolBodyInfo();
    repeatFactorInfo.setObjectLength(6);
    repeatFactorInfo.setObjectId(ParamObject.DataBlockIndex);
    String blockIndexStr = String.format("%04X", blockIndex);
    repeatFactorInfo.setObjectContent(ByteDeal.byteStringInvert(blockIndexStr));
    ojbectList.add(repeatFactorInfo);
    ProtocolBodyInfo resTimeoutInfo = new ProtocolBodyInfo();
    int contentLen = ByteDeal.byteStringTobyte(transferContent).length;
    resTimeoutInfo.setObjectLength((short) contentLen + 4);
    resTimeoutInfo.setObjectId(ParamObject.DataBlockContent);
    resTimeoutInfo.setObjectContent(transferContent);
    ojbectList.add(resTimeoutInfo);
    // Set last because it depends on the block size: contentLen + 15, so a 1024-byte block gives
    // 1039.
    headInfo.setbodyLength((short) (contentLen + 11 + 4));
    ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, false);
    return packageInfo.getPackageInfo();
  }

  private SparseArray<String> GetFileTransferDataArray(byte[] upgradeDataBytes, int blockLen) {
    // Splits the file into hex strings keyed 0 to n-1, so size() is the block count and get(i)
    // returns block i. The count is ceil(length / blockLen). For 2500 bytes with blockLen 1024
    // that is 3 blocks: 0–1023, 1024–2047 and a 452-byte last block. blockLen comes from the
    // breakpoint reply and has to be positive.
    SparseArray<String> filePkgInfoArray = new SparseArray<String>();
    double pkgCountFloat = (double) ((double) upgradeDataBytes.length / (double) blockLen);
    int pkgCount = (int) Math.ceil(pkgCountFloat);
    for (int i = 0; i < pkgCount; i++) {
      byte[] perPkg;
      if (i == (pkgCount - 1)) {
        perPkg = Arrays.copyOfRange(upgradeDataBytes, blockLen * i, upgradeDataBytes.length);
      } else {
        perPkg = Arrays.copyOfRange(upgradeDataBytes, blockLen * i, (i + 1) * blockLen);
      }
      filePkgInfoArray.put(i, ByteDeal.byteTobyteString(perPkg, false));
    }
    return filePkgInfoArray;
  }

  // 等待设备回复，每轮超时后重发，最多尝试3轮
  private boolean CheckUpgradeReplyStatus(int commFlag, String sendData) {
    // Polls the flag in a tight loop without sleeping. The caller has already sent the packet
    // once. Each round of Macro.UPGRADE_10000 milliseconds without a reply uses one try and
    // resends while tries remain, so a silent device gets the packet three times before false is
    // returned. An interrupt returns false at once. Config commands use it as well as the upgrade
    // steps.
    boolean isReply = false;
    int tryCount = 3;
    retryLoop:
    while (tryCount > 0) {
      long initTimeTickCount = Calendar.getInstance().getTimeInMillis();
      long startTimeTickCount = Calendar.getInstance().getTimeInMillis();
      do {
        if (Thread.currentThread().isInterrupted()) {
          return false;
        }
        // Compared using the clock reading from the previous pass; the clock is read again just
        // below.
        if (startTimeTickCount - initTimeTickCount >= Macro.UPGRADE_10000) {
          tryCount--;
          if (tryCount > 0) {
            SendUdpMsg(mDeviceIpAddr, sendData);
          }
          // Restarts the outer while, which starts a fresh round with new clock readings or ends
          // once tryCount reaches 0.
          continue retryLoop;
        }
        startTimeTickCount = Calendar.getInstance().getTimeInMillis();
      } while (((startTimeTickCount - initTimeTickCount) % 800L != 0L) || !Boolean.TRUE.equals(mCommReplyStatus.get(commFlag)));
      isReply = true;
      break;
    }
    return isReply;
  }

  private class UpgradeThread extends Thread {
    @Override
    public void run() {
      try {
        if (mDeviceIpAddr.length() < 5) {
          SendUIMsg(1010, "IP地址不合法");
          return;
        }
        // 清空
        mCommReplyStatus.clear();
        int progressCount = 0;
        // 取得命令的唯一标志
        int commFlag = mAppConfig.getProtocolCommFlag();
        mCommReplyStatus.put(commFlag, false);
        String querySoftVerPkgInfo = GetQuerySoftVerPkgInfo(commFlag);
        SendUdpMsg(mDeviceIpAddr, querySoftVerPkgInfo);
        SendUIMsg(273, "正在检测设备软件版本号...");
        progressCount++;
        mUpgradeProgressDialog.setProgress(progressCount);
        boolean ishasResponse = CheckUpgradeReplyStatus(commFlag, querySoftVerPkgInfo);
        if (!ishasResponse) {
          SendUIMsg(1010, "查询设备软件版本号回复超时");
          return;
        }
        // 获取设备软件版本号
        String softVer = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.SoftVER);
        // Text before the first "V" is dropped; without a "V" the whole string is kept.
        int softVerStartPos = softVer.indexOf("V"); // 查找字符V的位置
        if (softVerStartPos >= 0) {
          softVer = softVer.substring(softVerStartPos, softVer.length());
        }
        UpgradefileInfo fileInfo = new UpgradefileInfo();
        // A version containing "b" requests the file info with argument 1, any other version with
        // 2.
        if (softVer.contains("b")) {
          fileInfo = Common.GetUpgradefileInfo(CloudApiUrl.GetUpgradeFileInfoUrl, 1);
        } else {
          fileInfo = Common.GetUpgradefileInfo(CloudApiUrl.GetUpgradeFileInfoUrl, 2);
        }
        // 检测是否有可升级文件
        if (fileInfo.getUpgradefileName().length() > 1) {
          progressCount++;
          mUpgradeProgressDialog.setProgress(progressCount);
          // 检测版本
          if (softVer.equalsIgnoreCase(fileInfo.getUpgradefileVer())) {
            SendUIMsg(1010, "已经是最新版本");
            return;
          }
          // 下载文件
          boolean downFile =
              Common.DownloadUpgradeFileData(CloudApiUrl.UpgradeFilePathUrl + fileInfo.getUpgradefileName(), fileInfo.getUpgradefileName());
          if (!downFile) {
            SendUIMsg(1010, "下载升级文件错误,请稍候重试");
            return;
          }
        } else {
          SendUIMsg(1010, "检测升级文件错误,请稍候重试" + fileInfo.getResInfo());
          return;
        }
        // 将文件转变为byte 数据
        byte[] upgradeBytes = Common.GetUpgradeBytesFromFile();
        // No data, or fewer than 1024 bytes, is rejected before the device is told anything.
        if (upgradeBytes == null || upgradeBytes.length < 1024) {
          SendUIMsg(1010, "升级包数据长度错误");
          return;
        }
        short crc = ByteDeal.CRC16(upgradeBytes);
        // 升级文件的CRC作为文件标识
        byte[] crcBytes = ByteDeal.shortTobyte(crc);
        String upgradeFileCrcFlag = ByteDeal.byteTobyteString(crcBytes, false);
        // 请求设备进入升级
        commFlag = mAppConfig.getProtocolCommFlag();
        mCommReplyStatus.put(commFlag, false);
        String reqUpgradePkgInfo = GetFileTransferPkgInfo(commFlag, ParamObject.FileTransferCtrl, "00");
        SendUdpMsg(mDeviceIpAddr, reqUpgradePkgInfo);
        SendUIMsg(273, "正在准备固件升级...");
        progressCount++;
        mUpgradeProgressDialog.setProgress(progressCount);
        ishasResponse = CheckUpgradeReplyStatus(commFlag, reqUpgradePkgInfo);
        if (!ishasResponse) {
          SendUIMsg(1010, "触发设备升级请求回复超时");
          return;
        }
        // 查询升级包通信信息的处理
        commFlag = mAppConfig.getProtocolCommFlag();
        mCommReplyStatus.put(commFlag, false);
        String queryCommParPkgInfo = GetQueryUpgradeCommPkgInfo(commFlag);
        SendUdpMsg(mDeviceIpAddr, queryCommParPkgInfo);
        progressCount++;
        mUpgradeProgressDialog.setProgress(progressCount);
        ishasResponse = CheckUpgradeReplyStatus(commFlag, queryCommParPkgInfo);
        if (!ishasResponse) {
          SendUIMsg(1010, "查询远程升级的通信参数回复超时");
          return;
        }
        // 查询设备的断点信息
        commFlag = mAppConfig.getProtocolCommFlag();
        mCommReplyStatus.put(commFlag, false);
        String queryBreakpointInfoPkg = GetDeviceBreakpointPkgInfo(commFlag, upgradeFileCrcFlag);
        SendUdpMsg(mDeviceIpAddr, queryBreakpointInfoPkg);
        progressCount++;
        mUpgradeProgressDialog.setProgress(progressCount);
        ishasResponse = CheckUpgradeReplyStatus(commFlag, queryBreakpointInfoPkg);
        if (!ishasResponse) {
          SendUIMsg(1010, "获取设备的断点信息回复超时");
          return;
        }
        // 启动文件传输操作命令
        commFlag = mAppConfig.getProtocolCommFlag();
        mCommReplyStatus.put(commFlag, false);
        String startUpgradePkgInfo = GetFileTransferPkgInfo(commFlag, ParamObject.FileTransferCtrl, "01");
        SendUdpMsg(mDeviceIpAddr, startUpgradePkgInfo);
        progressCount++;
        mUpgradeProgressDialog.setProgress(progressCount);
        ishasResponse = CheckUpgradeReplyStatus(commFlag, startUpgradePkgInfo);
        if (!ishasResponse) {
          SendUIMsg(1010, "启动文件传输回复超时");
          return;
        }
        // 升级包数据处理
        SendUIMsg(273, "正在进行固件升级...");
        // 得到断点信息
        int blockLen = mBreakpointInfo.getDataBlockLen();
        int nextBlockIndex = mBreakpointInfo.getNextDataBlockIndex();
        SparseArray<String> filePkgInfoArray = new SparseArray<String>();
        filePkgInfoArray = GetFileTransferDataArray(upgradeBytes, blockLen);
        // From here progress counts blocks: the max becomes block count + 5 and the bar starts at
        // nextBlockIndex + 6, so blocks the device already holds show as done.
        mUpgradeProgressDialog.setMax(filePkgInfoArray.size() + 5);
        progressCount = nextBlockIndex + 6;
        mUpgradeProgressDialog.setProgress(progressCount);
        // 循环发送升级包
        for (int i = nextBlockIndex; i < filePkgInfoArray.size(); i++) {
          String blockContent = filePkgInfoArray.get(i);
          // 发送升级数据块
          commFlag = mAppConfig.getProtocolCommFlag();
          mCommReplyStatus.put(commFlag, false);
          String sendDataContent = GetFileTransferContentInfo(commFlag, blockContent, i);
          SendUdpMsg(mDeviceIpAddr, sendDataContent);
          progressCount++;
          mUpgradeProgressDialog.setProgress(progressCount);
          ishasResponse = CheckUpgradeReplyStatus(commFlag, sendDataContent);
          if (!ishasResponse) {
            SendUIMsg(1010, "固件升级包回复超时");
            return;
          }
        }
        // 结束文件传输
        commFlag = mAppConfig.getProtocolCommFlag();
        mCommReplyStatus.put(commFlag, false);
        String finishUpgradePkgInfo = GetFileTransferPkgInfo(commFlag, ParamObject.FileTransferCtrl, "02");
        SendUdpMsg(mDeviceIpAddr, finishUpgradePkgInfo);
        progressCount++;
        mUpgradeProgressDialog.setProgress(progressCount);
        ishasResponse = CheckUpgradeReplyStatus(commFlag, finishUpgradePkgInfo);
        if (!ishasResponse) {
          SendUIMsg(1010, "完成文件传输回复超时");
          return;
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // When the cancel button has interrupted the thread, the map is left alone so the entry
        // the cancel button registers for its "03" command is not removed.
        if (!isInterrupted()) {
          mCommReplyStatus.clear();
        }
        if (mUpgradeProgressDialog != null) {
          // The dialog closes on every exit, success included.
          mUpgradeProgressDialog.dismiss();
        }
      }
    }
  }

  private class ConfigThread implements Runnable {
    /**
     * Sends one command and waits for its reply; the finally removes the commFlag key on every
     * exit.
     */
    private int mCommFlag = 0;
    private String mSendUdpData = "";

    public ConfigThread(int commFlag, String sendUdpData) {
      mCommFlag = commFlag;
      mSendUdpData = sendUdpData;
    }

    @Override
    public void run() {
      try {
        // Addresses of 5 characters or fewer are rejected with an error toast through message
        // 1004.
        if (mDeviceIpAddr.length() <= 5) {
          SendUIMsg(1004, "主机设备IP不存在");
          return;
        }
        // 控制设备
        if (!mCloudControlSwitch) {
          // LAN mode sends over UDP and then falls through to wait for RecUdpData to set the flag.
          SendUdpMsg(mDeviceIpAddr, mSendUdpData);
        } else {// 云服务
          // Cloud mode gets reply data back from this call and replays it through message 291, so
          // RecUdpData handles it like a UDP reply.
          CloudRes res = Common.CloudSendControlData(mSendUdpData);
          if (mProgressLoading != null) {
            mProgressLoading.dismiss();
          }
          if (res.getStatusCode() == 200) {
            SendUIUdpData(res.getReciveData());
          } else {
            // Status 0 shows the cloud-unavailable text; any other non-200 code shows its reason
            // and number.
            if (res.getStatusCode() == 0) {
              SendUIMsg(1004, mActivity.getResources().getString(R.string.cloud_unavailable)); // 在UI显示云服务器不可用
            } else {
              SendUIMsg(1004, res.getStatusReason() + " " + String.valueOf(res.getStatusCode())); // 在UI显示错误代码
            }
            return;
          }
        }
        // Both modes wait on the same flag. An interrupt from a newer command or from onDestroy
        // ends the wait without a timeout message.
        boolean ishasResponse = CheckUpgradeReplyStatus(mCommFlag, mSendUdpData);
        if (ishasResponse) {
          return;
        } else if (!Thread.currentThread().isInterrupted()) {
          SendUIMsg(1004, "通信超时"); // 在UI显示通信超时
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        mCommReplyStatus.remove(mCommFlag);
      }
    }
  }

  private static class ExHandler extends Handler {
    /**
     * Holds the activity through a weak reference so queued messages do not keep a finished
     * activity reachable; messages arriving after it has been collected are dropped.
     */
    private final WeakReference<MasterDeviceActivity> mActivity;

    public ExHandler(MasterDeviceActivity activity) {
      mActivity = new WeakReference<MasterDeviceActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      MasterDeviceActivity activity = mActivity.get();
      if (activity != null) {
        switch (msg.what) {
          case 1003: // 在UI上显示控制成功
            activity.DealConfigOk(msg.obj.toString());
            break;
          case 1004: // 在UI上显示错误信息
            activity.DealConfigNg(msg.obj.toString());
            break;
          case 273: // 在UI上显示升级进度信息
            activity.DealShowUpgrade(msg.obj.toString());
            break;
          case 1010: // 在UI上显示升级结果或超时信息
            activity.DealUpgradeReply(msg.obj.toString());
            break;
          case 291: // 处理接收UDP数据
            // The keys match those written by SendUIUdpData.
            String recData = msg.getData().getString("RecData");
            String senderIp = msg.getData().getString("SenderIp");
            activity.RecUdpData(senderIp, recData);
            break;
        }
      }
    }
  }

  public void SendUIMsg(int flag, String content) {
    // Callable from any thread; the message runs later on the main thread in ExHandler, so UI work
    // stays there. content must not be null, because the handler calls toString on it.
    Message myMessage = new Message();
    myMessage.what = flag;
    myMessage.obj = content;
    mHandler.sendMessage(myMessage);
  }

  private void SendUdpMsg(String ipAddr, String sendContent) {
    // Posts the packet to the UDP client's own handler rather than sending on the calling thread.
    // Code 262144 and the "IpAddress" and "Content" keys are what that handler receives.
    Message sendMsg = new Message();
    sendMsg.what = 262144;
    Bundle bundle = new Bundle();
    bundle.putString("IpAddress", ipAddr);
    bundle.putString("Content", sendContent);
    sendMsg.setData(bundle);
    mUdpClient.revHandler.sendMessage(sendMsg);
  }

  // 处理云端返回的数据
  private void SendUIUdpData(String cloudRecData) {
    Message msg = new Message();
    msg.what = 291;
    Bundle bundle = new Bundle();
    // Empty for cloud data; RecUdpData identifies the device by master UID instead.
    bundle.putString("SenderIp", "");
    bundle.putString("RecData", cloudRecData);
    msg.setData(bundle);
    mHandler.sendMessage(msg);
  }

  private void DealShowUpgrade(String showInfo) {
    // Ignored once the dialog has closed, for example after cancel or a final result.
    if ((mUpgradeProgressDialog == null) || !mUpgradeProgressDialog.isShowing()) {
      return;
    }
    mUpgradeProgressDialog.setMessage(showInfo);
  }

  private void DealConfigOk(String str) {
    Common.showToast(str, this);
    if (mProgressLoading != null) {
      mProgressLoading.dismiss();
    }
    if (mConfigDeviceLoading != null) {
      mConfigDeviceLoading.dismiss();
    }
  }

  private void DealConfigNg(String str) {
    Common.showToast(str, this);
    if (mProgressLoading != null) {
      mProgressLoading.dismiss();
    }
    // Resets the controls from the database, so a switch the user flipped goes back to its last
    // stored state when the command fails.
    InitControlValue();
  }

  private void DealUpgradeReply(String str) {
    // Used for every upgrade outcome, whether finished, already current or failed.
    Common.showToast(str, this);
    if (mUpgradeProgressDialog != null) {
      mUpgradeProgressDialog.dismiss();
    }
  }

  @Override
  protected void onDestroy() {
    // Stops the UDP thread and any waiting config thread; the interrupted config thread skips its
    // timeout message.
    if ((mUdpClientThread != null) && mUdpClientThread.isAlive()) {
      mUdpClientThread.interrupt();
    }
    if ((mConfigThread != null) && mConfigThread.isAlive()) {
      mConfigThread.interrupt();
    }
    super.onDestroy();
  }
}
