/*
 * Drives the control screen for one device received as a serialized DeviceInfo extra. Switches and
 * seek bars turn user changes into hex-encoded set packages, and the refresh button sends a single
 * query for all parameters. StartConfigThread hands each package to a BeiXiConfigThread worker.
 * The worker sends it either on the LAN through the UdpClientThread's handler, resending until a
 * reply arrives, or through the cloud call, whose reply is posted back as message 291. ExHandler
 * routes replies to RecUdpData, which accepts only communication flags recorded in mCommFlagSet,
 * stores results through DataCommon and redraws controls with InitControlValue.
 */
package com.dorlebex.smarthome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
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

/*
 * 备西智能看护控制界面
 */
public class BeiXiActivity extends FragmentActivity {

	private TitleView mTitle = null;
	private UdpClientThread mUdpClient;
	private Thread mUdpClientThread = null;
	/**
	 * Holds the activity only weakly; it is given to UdpClientThread at construction and is the
	 * target of SendUIMsg and SendUIUdpData, so every reply and status message ends up in
	 * ExHandler.handleMessage.
	 */
	private final ExHandler mHandler = new ExHandler(this);
	private String mDeviceIpAddr = "";
	private DeviceInfo mDeviceInfo;
	/**
	 * The activity kept as a Context so anonymous listeners and the worker can show toasts, start
	 * activities and read resources.
	 */
	private Context mActivity = this;
	private ProgressDialog mProgressLoading;
	private DataBaseHelper mSqldata;
	private Thread mConfigThread;
	private SwitchButton mBabyLookafterSwitch;
	private SwitchButton mLedSwitch;
	private SwitchButton mLedSensorSwitch;
	private SeekBar mSensitivityBar;
	private SeekBar mAdjustLightBar;
	/**
	 * Written by RecUdpData on the handler's thread and polled by the BeiXiConfigThread loop on
	 * another thread; volatile makes the worker see the change without locking.
	 */
	private volatile boolean mIsConfigSuccess = false;
	/**
	 * Raised just before a programmatic setChecked so the switch listeners skip sending a package;
	 * the listener or InitControlValue lowers it again.
	 */
	private boolean mIsCodeSetChecked = false;
	/**
	 * Communication flag of the most recent query package, or -1 before any query; RecUdpData
	 * compares reply flags with it to tell a query reply from a set reply.
	 */
	private int mQueryParamCommFlag = -1;
	private AppConfig mAppConfig;
	/**
	 * Starts from the DeviceInfo extra but is re-read from the database on every StartConfigThread
	 * call, and it selects LAN or cloud sending in the worker.
	 */
	private boolean mCloudControlSwitch = false;
	/**
	 * Flags of requests whose replies are still accepted; replies carrying any other flag are
	 * dropped in RecUdpData.
	 */
	private Set<Integer> mCommFlagSet = new HashSet<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_beixi);
		mTitle = (TitleView) findViewById(R.id.titleViewBeixi);
		mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				BeiXiActivity.this.finish();
			}
		});
		mTitle.setRightButton(R.string.refresh_status, new TitleView.OnRightButtonClickListener() {
			@Override
			public void onClick(View button) {
				// Clearing first means only this new query's flag is accepted, so late replies to
				// earlier set packages are ignored.
				mCommFlagSet.clear();
				if (!mProgressLoading.isShowing()) {
					mProgressLoading.show();
				}
				String configData = GetQueryDeviceParamPkgInfo();
				StartConfigThread(configData);
			}
		});
		InitProgressDialog();
		mSqldata = new DataBaseHelper(this);
		mAppConfig = AppConfig.getAppConfig(this);
		mDeviceInfo = (DeviceInfo) getIntent().getSerializableExtra("DeviceInfo");
		// mDeviceInfo must be present in the intent; a missing extra would fail here, before any
		// view is wired.
		mCloudControlSwitch = mDeviceInfo.getIsCloudControl();
		mTitle.setTitle(mDeviceInfo.getDeviceName());
		mDeviceIpAddr = mDeviceInfo.getIpAddress();
		// Only warns; the activity keeps running, and the worker separately refuses to send when
		// the address has 5 characters or fewer.
		if (mDeviceIpAddr.length() < 3) {
			Common.showToast("主机设备STA IP地址不存在!", this);
		}

		mUdpClient = new UdpClientThread(mHandler);
		if ((mUdpClientThread != null) && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}

		// The UDP client runs on its own thread for the activity's lifetime and is interrupted in
		// onDestroy.
		mUdpClientThread = new Thread(mUdpClient);
		mUdpClientThread.start();

		mBabyLookafterSwitch = (SwitchButton) findViewById(R.id.switch_beixi_look);
		mBabyLookafterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 如果通过代码调用,不进行修改主机设备
				if (mIsCodeSetChecked == false) {
					if (!mProgressLoading.isShowing()) {
						mProgressLoading.show();
					}
					String configData = "";
					// A user toggle sends a set package whose content is 01 for on and 00 for off;
					// the dialog shown above is closed later by RecUdpData, DealConfigOK,
					// DealConfigNG or the cloud path.
					if (isChecked) {
						configData = GetSetPkgInfo(ParamObject.BabyLook, "01");
					} else {
						configData = GetSetPkgInfo(ParamObject.BabyLook, "00");
					}
					StartConfigThread(configData);
				} else {
					// Lowering the flag here limits the guard to the single programmatic change
					// that raised it.
					mIsCodeSetChecked = false;
				}
			}
		});
		mLedSwitch = (SwitchButton) findViewById(R.id.switch_beixi_led);
		mLedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 如果通过代码调用,不进行修改主机设备
				if (mIsCodeSetChecked == false) {
					if (!mProgressLoading.isShowing()) {
						mProgressLoading.show();
					}
					String configData = "";
					// Same pattern as the care switch, applied to the LedSwitch parameter.
					if (isChecked) {
						configData = GetSetPkgInfo(ParamObject.LedSwitch, "01");
					} else {
						configData = GetSetPkgInfo(ParamObject.LedSwitch, "00");
					}
					StartConfigThread(configData);
				} else {
					mIsCodeSetChecked = false;
				}

			}
		});
		mLedSensorSwitch = (SwitchButton) findViewById(R.id.switch_light_sensor);
		mLedSensorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 如果通过代码调用,不进行修改主机设备
				if (mIsCodeSetChecked == false) {
					if (!mProgressLoading.isShowing()) {
						mProgressLoading.show();
					}
					String configData = "";
					// Same pattern again, for the LedSenseEnable parameter.
					if (isChecked) {
						configData = GetSetPkgInfo(ParamObject.LedSenseEnable, "01");
					} else {
						configData = GetSetPkgInfo(ParamObject.LedSenseEnable, "00");
					}
					StartConfigThread(configData);
				} else {
					mIsCodeSetChecked = false;
				}

			}
		});

		final TextView seekLightValue = (TextView) findViewById(R.id.textViewLightValue);
		mAdjustLightBar = (SeekBar) findViewById(R.id.seekBarAdjustLight);
		mAdjustLightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (!mProgressLoading.isShowing()) {
					mProgressLoading.show();
				}
				// Progress becomes two uppercase hex digits, which is the form InitControlValue
				// parses back with radix 16: progress 200 gives "C8", and progress 5 gives "05".
				String valueStr = String.format("%02X", seekBar.getProgress());
				// A package is sent only when the finger is released, so dragging produces one
				// request rather than one per step.
				String fixData = GetSetPkgInfo(ParamObject.LedFix, valueStr);
				StartConfigThread(fixData);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the label changes here; programmatic setProgress calls also reach this
				// callback, which keeps the label in step with stored values.
				seekLightValue.setText(String.valueOf(progress));
			}
		});

		final TextView seekSenitivityValue = (TextView) findViewById(R.id.textViewSensorValue);
		mSensitivityBar = (SeekBar) findViewById(R.id.seekBarSensitivity);
		mSensitivityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Shows the raw progress value before the package is built.
				Common.showToast(String.valueOf(seekBar.getProgress()), mActivity);
				if (!mProgressLoading.isShowing()) {
					mProgressLoading.show();
				}
				String valueStr = String.format("%02X", seekBar.getProgress());
				String fixData = GetSetPkgInfo(ParamObject.SoundSensibility, valueStr);
				StartConfigThread(fixData);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				seekSenitivityValue.setText(String.valueOf(progress));
			}
		});

		// 打开定时器列表
		TextView timerListText = (TextView) findViewById(R.id.textViewTimerList);
		timerListText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes the same DeviceInfo object on under the same "DeviceInfo" key this
				// activity reads in onCreate.
				Intent intent = new Intent(mActivity, DeviceTimerTaskActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("DeviceInfo", mDeviceInfo);
				intent.putExtras(mBundle);
				BeiXiActivity.this.startActivity(intent);
			}
		});

		TextView deviceInfoListText = (TextView) findViewById(R.id.textViewParamList);
		deviceInfoListText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShowDeviceInfoPanel();
			}
		});

		// 睡眠时间点击,显示睡眠历史记录
		TextView sleepHistoryText = (TextView) findViewById(R.id.textViewSleepTime);
		sleepHistoryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent historyIntent = new Intent(BeiXiActivity.this, com.dorlebex.smarthome.activity.SleepHistoryActivity.class);
				BeiXiActivity.this.startActivity(historyIntent);
			}
		});

		// 环境温度点击,打开室内环境界面
		TextView envTempText = (TextView) findViewById(R.id.textViewTempIndex);
		envTempText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent indoorIntent = new Intent(BeiXiActivity.this, IndoorActivity.class);
				BeiXiActivity.this.startActivity(indoorIntent);
			}
		});

		// 初始化控件值
		InitControlValue();

	}

	/**
	 * 初始化控件值
	 */
	private void InitControlValue() {
		// Each parameter is looked up in the stored DeviceParameter data; an empty string means
		// nothing is stored yet, and the control is left unchanged.
		String babyLookStatus = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.BabyLook);
		if (!babyLookStatus.equals("")) {
			// For the switches, the flag is raised around setChecked so the listener does not echo
			// the stored value back to the device. It is lowered afterwards in any case, because
			// CompoundButton calls the listener only when the state actually changes. Any stored
			// value other than "01" turns the switch off.
			mIsCodeSetChecked = true;
			if (babyLookStatus.equals("01")) {
				mBabyLookafterSwitch.setChecked(true);
			} else {
				mBabyLookafterSwitch.setChecked(false);
			}
			mIsCodeSetChecked = false;
		}
		String ledSwitchStatus = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedSwitch);
		if (!ledSwitchStatus.equals("")) {
			mIsCodeSetChecked = true;
			if (ledSwitchStatus.equals("01")) {
				mLedSwitch.setChecked(true);
			} else {
				mLedSwitch.setChecked(false);
			}
			mIsCodeSetChecked = false;
		}
		String ledSensorSwitchStatus = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedSenseEnable);
		if (!ledSensorSwitchStatus.equals("")) {
			mIsCodeSetChecked = true;
			if (ledSensorSwitchStatus.equals("01")) {
				mLedSensorSwitch.setChecked(true);
			} else {
				mLedSensorSwitch.setChecked(false);
			}
			mIsCodeSetChecked = false;
		}
		String lightAdjustValue = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedFix);
		if (!lightAdjustValue.equals("")) {
			// Stored values are hex, so "C8" restores progress 200. No guard is needed because
			// setProgress never triggers onStopTrackingTouch, the only seek bar callback that
			// sends a package.
			mAdjustLightBar.setProgress(Integer.valueOf(lightAdjustValue, 16));
		}
		String soundSensorValue = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.SoundSensibility);
		if (!soundSensorValue.equals("")) {
			mSensitivityBar.setProgress(Integer.valueOf(soundSensorValue, 16));
		}
	}

	/**
	 * 显示参数对话框
	 */
	private void ShowDeviceInfoPanel() {
		// 动态加载自定义对话框布局
		View taskEditView = LayoutInflater.from(this).inflate(R.layout.device_info, null);

		// The list combines three fields taken from DeviceInfo with rows read from the database.
		List<DeviceParamInfo> beiXiParamInfoiList = GetBeiXiDeviceParamInfo();
		DeviceParamInfoAdapter paramInfoAdapter = new DeviceParamInfoAdapter(this, beiXiParamInfoiList);

		ListView deviceInfoList = (ListView) taskEditView.findViewById(R.id.listViewDeviceInfo);
		deviceInfoList.setAdapter(paramInfoAdapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.rc_study);
		builder.setTitle("设备参数信息");
		builder.setView(taskEditView);
		builder.create();
		// A null listener means the button simply closes the dialog.
		builder.setPositiveButton(" 确 定 ", null);
		builder.show();

	}

	/**
	 * 获取所有参数
	 * 
	 * @return 查询数据包
	 */
	private String GetQueryDeviceParamPkgInfo() {
		ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
		// The master UID goes into the header in the order produced by ByteDeal.byteStringInvert,
		// while DeviceInfo keeps it in display order.
		String uidPackStr = ByteDeal.byteStringInvert(mDeviceInfo.getMasterUid());
		headInfo.setMasterUid(uidPackStr);
		headInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
		// Queries use command number 2 and set packages use 3; RecUdpData moves switches and seek
		// bars only when a reply's command flag is 2.
		headInfo.setCommandNum((byte) 2);
		// A fresh flag is taken from AppConfig for each package and recorded both in
		// mQueryParamCommFlag and in the accepted set.
		mQueryParamCommFlag = mAppConfig.getProtocolCommFlag();
		mCommFlagSet.add(mQueryParamCommFlag);
		headInfo.setCommFlag((short) mQueryParamCommFlag);
		// RecUdpData discards any packet whose reply flag reads 255, which is the same bit pattern
		// as this (byte) -1.
		headInfo.setReplyFlag((byte) -1);
		// 67 is the sum of the object lengths below: five 4-byte objects (20), plus 15, 23, 5 and
		// 4. It must be changed whenever an object is added or resized.
		headInfo.setbodyLength((short) 67);

		ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
		ProtocolBodyInfo babyLookBodyInfo = new ProtocolBodyInfo();
		babyLookBodyInfo.setObjectLength(4);
		babyLookBodyInfo.setObjectId(ParamObject.BabyLook);
		// Query objects carry zero-filled content of the expected size; the reply's objects supply
		// the real values.
		babyLookBodyInfo.setObjectContent("00");
		ojbectList.add(babyLookBodyInfo);

		ProtocolBodyInfo ledSwitchBodyInfo = new ProtocolBodyInfo();
		ledSwitchBodyInfo.setObjectLength(4);
		ledSwitchBodyInfo.setObjectId(ParamObject.LedSwitch);
		ledSwitchBodyInfo.setObjectContent("00");
		ojbectList.add(ledSwitchBodyInfo);

		ProtocolBodyInfo ledSensorEnableBodyInfo = new ProtocolBodyInfo();
		ledSensorEnableBodyInfo.setObjectLength(4);
		ledSensorEnableBodyInfo.setObjectId(ParamObject.LedSenseEnable);
		ledSensorEnableBodyInfo.setObjectContent("00");
		ojbectList.add(ledSensorEnableBodyInfo);

		ProtocolBodyInfo ledAdjustBodyInfo = new ProtocolBodyInfo();
		ledAdjustBodyInfo.setObjectLength(4);
		ledAdjustBodyInfo.setObjectId(ParamObject.LedFix);
		ledAdjustBodyInfo.setObjectContent("00");
		ojbectList.add(ledAdjustBodyInfo);

		ProtocolBodyInfo soundSendorBodyInfo = new ProtocolBodyInfo();
		soundSendorBodyInfo.setObjectLength(4);
		soundSendorBodyInfo.setObjectId(ParamObject.SoundSensibility);
		soundSendorBodyInfo.setObjectContent("00");
		ojbectList.add(soundSendorBodyInfo);

		ProtocolBodyInfo masterUidBodyInfo = new ProtocolBodyInfo();
		masterUidBodyInfo.setObjectLength(15);
		masterUidBodyInfo.setObjectId(ParamObject.SlaveUID);
		masterUidBodyInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[12], false));
		ojbectList.add(masterUidBodyInfo);

		ProtocolBodyInfo softVerInfo = new ProtocolBodyInfo();
		softVerInfo.setObjectLength(23);
		softVerInfo.setObjectId(ParamObject.SoftVER);
		softVerInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[20], false));
		ojbectList.add(softVerInfo);

		ProtocolBodyInfo tempInfo = new ProtocolBodyInfo();
		tempInfo.setObjectLength(5);
		tempInfo.setObjectId(ParamObject.CollectTemp);
		tempInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[2], false));
		ojbectList.add(tempInfo);

		ProtocolBodyInfo humidityBodyInfo = new ProtocolBodyInfo();
		humidityBodyInfo.setObjectLength(4);
		humidityBodyInfo.setObjectId(ParamObject.CollectHumidity);
		humidityBodyInfo.setObjectContent("00");
		ojbectList.add(humidityBodyInfo);
		ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
		return packageInfo.getPackageInfo();
	}

	/**
	 * 读取备西设备已有参数信息
	 * 
	 * @return 参数信息列表
	 */
	private List<DeviceParamInfo> GetBeiXiDeviceParamInfo() {
		// The first three entries are always present and are built from DeviceInfo without
		// touching the database.
		List<DeviceParamInfo> paramInfoiList = new ArrayList<DeviceParamInfo>();

		DeviceParamInfo deviceNoParamInfo = new DeviceParamInfo();
		deviceNoParamInfo.setParamName("设备编号");
		deviceNoParamInfo.setParamValue(String.format("%02d", mDeviceInfo.getDeviceNum()));
		deviceNoParamInfo.setParamObjec(ParamObject.DeviceNo);
		paramInfoiList.add(deviceNoParamInfo);

		DeviceParamInfo masterUidParamInfo = new DeviceParamInfo();
		masterUidParamInfo.setParamName("主机UID");
		masterUidParamInfo.setParamValue(mDeviceInfo.getMasterUid());
		masterUidParamInfo.setParamObjec(ParamObject.MasterUID);
		paramInfoiList.add(masterUidParamInfo);

		DeviceParamInfo deviceTypeParamInfo = new DeviceParamInfo();
		deviceTypeParamInfo.setParamName("设备类型");
		// Only device type 3 receives a label; any other type leaves this entry's value unset.
		if (mDeviceInfo.getDeviceType() == 3) {
			deviceTypeParamInfo.setParamValue("智能看护");
		}
		deviceTypeParamInfo.setParamObjec(ParamObject.DeviceType);
		paramInfoiList.add(deviceTypeParamInfo);

		SQLiteDatabase db = mSqldata.getReadableDatabase();
		Cursor deviceParamCursor = null;
		try {
			String masterUid = mDeviceInfo.getMasterUid();
			String deviceNumStr = String.valueOf(mDeviceInfo.getDeviceNum());
			// Rows are keyed by master UID and by the device number as a decimal string.
			deviceParamCursor = db.query("DeviceParameter",
					new String[] { "paramObject", "paramValue", "UpdateTime" }, "masterUid=? and deviceNum=?", new String[] { masterUid, deviceNumStr }, null, null,
					null);

			// With fewer than 3 stored rows, only the three fixed entries are returned; the
			// finally block still closes the cursor and database.
			if ((deviceParamCursor == null || deviceParamCursor.getCount() < 3)) {
				return paramInfoiList;
			}

			while (deviceParamCursor.moveToNext()) {
				String paramObject = deviceParamCursor.getString(0);
				String ParamValue = deviceParamCursor.getString(1);
				String updateTime = deviceParamCursor.getString(2);

				// The paramObject column holds IDs in the ByteDeal.byteTobyteString(id, false)
				// form, so each ID is converted the same way before comparing.
				if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.SlaveUID, false))) {
					DeviceParamInfo uidParamInfo = new DeviceParamInfo();
					uidParamInfo.setParamName("从机UID");
					uidParamInfo.setParamValue(ParamValue);
					uidParamInfo.setParamObjec(ParamObject.SlaveUID);
					uidParamInfo.setUpdateTime(updateTime);
					paramInfoiList.add(uidParamInfo);
				} else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.SoftVER, false))) {
					DeviceParamInfo softVerParamInfo = new DeviceParamInfo();
					softVerParamInfo.setParamName("软件版本");
					softVerParamInfo.setParamValue(ParamValue);
					softVerParamInfo.setParamObjec(ParamObject.SoftVER);
					softVerParamInfo.setUpdateTime(updateTime);
					paramInfoiList.add(softVerParamInfo);
				} else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.CollectTemp, false))) {
					DeviceParamInfo tempParamInfo = new DeviceParamInfo();
					tempParamInfo.setParamName("环境温度");
					tempParamInfo.setParamValue(ParamValue);
					tempParamInfo.setParamObjec(ParamObject.CollectTemp);
					tempParamInfo.setUpdateTime(updateTime);
					paramInfoiList.add(tempParamInfo);
				} else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.CollectHumidity, false))) {
					DeviceParamInfo humidityParamInfo = new DeviceParamInfo();
					humidityParamInfo.setParamName("环境湿度");
					humidityParamInfo.setParamValue(ParamValue);
					humidityParamInfo.setParamObjec(ParamObject.CollectHumidity);
					humidityParamInfo.setUpdateTime(updateTime);
					paramInfoiList.add(humidityParamInfo);
				} else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.BabyLook, false))) {

				} else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.LedSwitch, false))) {

				} else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.LedSenseEnable, false))) {

				} else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.LedFix, false))) {

				} else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.SoundSensibility, false))) {

				}
			}
			deviceParamCursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return above and a caught SQLException.
			if (deviceParamCursor != null) {
				deviceParamCursor.close();
			}
			db.close();
		}

		return paramInfoiList;
	}

	/**
	 * 启动线程发送UDP命令
	 * 
	 * @param sendUdpData
	 *            UDP数据包
	 */
	private void StartConfigThread(String sendUdpData) {
		// 获取当前主机是否使用云服务控制
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mDeviceInfo.getMasterUid());
		// Reading the mode again for each send lets a change stored elsewhere take effect without
		// reopening the screen; the dialog title shows which path is used.
		if (mCloudControlSwitch) {
			mProgressLoading.setTitle("云服务控制");
		} else {
			mProgressLoading.setTitle("局域网控制");
		}
		// Only one config worker runs at a time; a previous one is interrupted and returns at its
		// next interrupt check in the wait loop.
		if ((mConfigThread != null) && mConfigThread.isAlive()) {
			mConfigThread.interrupt();
		}
		// The package string is fixed at construction, so each resend repeats exactly the same
		// bytes and flag.
		mConfigThread = new Thread(new BeiXiConfigThread(sendUdpData));
		mConfigThread.start();

		mConfigThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				System.out.println(ex.getLocalizedMessage());
			}
		});
	}

	/**
	 * 备西设备配置线程
	 * 
	 */
	private class BeiXiConfigThread implements Runnable {
		private String mSendUdpData = "";

		/**
		 * 备西配置UDP命令线程
		 * 
		 * @param sendUdpData
		 *            UDP数据包
		 */
		public BeiXiConfigThread(String sendUdpData) {
			mSendUdpData = sendUdpData;
		}

		/**
		 * The wait loop relies on RecUdpData setting mIsConfigSuccess from the handler's thread
		 * while this thread runs.
		 */
		public void run() {
			try {
				// Reset before sending so the wait below waits for a reply to this package, not
				// one already seen.
				mIsConfigSuccess = false;
				// Both the LAN and cloud paths require an address longer than 5 characters;
				// otherwise a 1004 message is shown and nothing is sent.
				if (mDeviceIpAddr.length() > 5) {
					if (!mCloudControlSwitch) {
						// 如果使用局域网控制,发送局域网UDP数据
						SendUdpMsg(mDeviceIpAddr, mSendUdpData);
					} else {
						// 如果使用互联网云服务控制,发送云服务包
						CloudRes res = Common.CloudSendControlData(mSendUdpData);
						// The cloud call returns its result directly, so the dialog is closed as
						// soon as it completes; there are no resends on this path.
						if (mProgressLoading != null) {
							mProgressLoading.dismiss();
						}

						// Status 200 feeds the reply data through message 291 with an empty
						// sender, so it is handled exactly like a LAN reply. Status 0 reports the
						// cloud as unavailable, and any other status is shown as reason plus code.
						if (res.getStatusCode() == 200) {
							SendUIUdpData(res.getReciveData());
						} else if (res.getStatusCode() == 0) {
							SendUIMsg(1004, mActivity.getResources().getString(R.string.cloud_unavailable));
						} else {
							Common.showToast(String.valueOf(res.getStatusReason()) + " " + String.valueOf(res.getStatusCode()), mActivity);
						}
					}

					// 如果使用局域网控制,发送局域网控制数据后,有超时等待与超时重传机制
					if (!mCloudControlSwitch) {
						// Three sends in total: the first one above plus at most two resends
						// below.
						int icount = 3;
						while (icount > 0) {
							// Both ticks start at the same instant; the inner loop then busy-waits
							// for up to Macro.COMM_TIMEOUT milliseconds.
							long initTimeTickCount = Calendar.getInstance().getTimeInMillis();
							long startTimeTickCount = Calendar.getInstance().getTimeInMillis();

							while ((startTimeTickCount - initTimeTickCount) < Macro.COMM_TIMEOUT) {
								if (Thread.currentThread().isInterrupted()) {
									return;
								}
								startTimeTickCount = Calendar.getInstance().getTimeInMillis();
								// mIsConfigSuccess is read only when the elapsed milliseconds are
								// a multiple of 100 (0, 100, 200 and so on); a reply seen at such
								// a tick ends the wait early.
								if ((((startTimeTickCount - initTimeTickCount) % 100) == 0)) {
									if (mIsConfigSuccess) {
										break;
									}
								}
							}
							// Success or interruption ends the worker with no further messages;
							// the reply path has already updated the UI.
							if (mIsConfigSuccess || Thread.currentThread().isInterrupted()) {
								return;
							}
							// Trace: icount goes 3 to 2 with a resend, 2 to 1 with a resend, then
							// 1 to 0 with a 1004 timeout message. The worst-case wait is therefore
							// about three timeouts.
							icount--;
							if (icount == 0) {
								if (!mIsConfigSuccess) {
									SendUIMsg(1004, "通信超时");
									return;
								}
							} else {
								if (!mCloudControlSwitch) {
									SendUdpMsg(mDeviceIpAddr, mSendUdpData);
								}
							}
						}
					}
				} else {
					// A 1004 message goes through DealConfigNG, which closes the dialog and
					// restores the controls from stored values.
					SendUIMsg(1004, "主机设备IP不存在");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 初始化进度条对话框
	 */
	private void InitProgressDialog() {
		// The back key cannot close the dialog; only its Cancel button can, and that only hides it
		// without stopping the worker.
		mProgressLoading = new ProgressDialog(this);
		mProgressLoading.setTitle("提示");
		mProgressLoading.setMessage("正在通信,请稍候!");
		mProgressLoading.setIcon(R.drawable.wave_48);
		mProgressLoading.setIndeterminate(false);
		mProgressLoading.setCancelable(false);
		mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 生成备西设备发送数据包
	 * 
	 * @param paramObject
	 *            参数关键字
	 * @param value
	 *            修改值
	 * @return 返回数据包
	 */
	private String GetSetPkgInfo(byte[] paramObject, String value) {
		// Clearing here drops interest in any request still pending, including an unanswered
		// query, so only this package's reply is accepted.
		mCommFlagSet.clear();
		ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
		String masterUid = mDeviceInfo.getMasterUid();
		String uidPackStr = ByteDeal.byteStringInvert(masterUid);
		headInfo.setMasterUid(uidPackStr);
		headInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
		headInfo.setCommandNum((byte) 3);
		int commFlag = mAppConfig.getProtocolCommFlag();
		mCommFlagSet.add(commFlag);
		headInfo.setCommFlag((short) commFlag);
		headInfo.setReplyFlag((byte) -1);
		// The body holds exactly one 4-byte object.
		headInfo.setbodyLength((short) 4);
		ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
		ProtocolBodyInfo setBodyInfo = new ProtocolBodyInfo();
		setBodyInfo.setObjectLength(4);
		setBodyInfo.setObjectId(paramObject);
		// value is expected as two hex characters for one byte of content, such as "01" or "C8".
		setBodyInfo.setObjectContent(value);
		ojbectList.add(setBodyInfo);
		ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
		return packageInfo.getPackageInfo();
	}

	/**
	 * 处理接收到的UDP数据
	 * 
	 * @param senderIp
	 *            UDP数据包来源地址
	 * @param recData
	 *            接收到的UDP数据包
	 */
	private void RecUdpData(String senderIp, String recData) {
		try {

			// Even on this early return, the finally block below closes the progress dialog.
			if (!Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData))) {
				return;
			}
			ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));

			int replyFlag = dataParse.getReplyFlag();
			// This check comes before anything is stored, so such a packet also leaves the
			// master's availability unchanged.
			if (replyFlag == 255) {
				return;
			}

			// 更新设备可用标志为通信,证明当前主机处于可用状态
			DataCommon.UpdateMasterDeviceAvailableStatus(mSqldata, true, dataParse.getMasterUid());

			// Any legal packet that reaches this point has already marked its master as available,
			// even if its flag is not one of ours.
			int commFlag = dataParse.getCommFlag();
			// A recognised flag counts as success for the waiting worker even when the reply
			// reports a fault or busy state, so no resend follows.
			if (mCommFlagSet.contains(commFlag) == false) {
				return;
			} else {
				mIsConfigSuccess = true;
			}

			// Fault and busy go out as 1004, and DealConfigNG reloads the controls from stored
			// values, reverting the switch the user just moved.
			if (replyFlag == 4) {
				// 设备故障
				SendUIMsg(1004, mActivity.getResources().getString(R.string.device_fault));
				return;
			}
			if (replyFlag == 5) {
				// 设备忙
				SendUIMsg(1004, mActivity.getResources().getString(R.string.device_busy));
				return;
			}

			// Any accepted flag other than the query flag is handled as a set reply. Each object
			// shows a toast through 1003 and is written to storage; controls move only when the
			// reply's command flag is 2.
			if (commFlag != mQueryParamCommFlag) {
				ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);
				int commandFlag = dataParse.getCommandFlag();
				for (int i = 0; i < ojbectList.size(); i++) {
					ProtocolBodyInfo bodyInfo = ojbectList.get(i);
					if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.BabyLook)) {
						if (bodyInfo.getObjectContent().equals("01")) {
							SendUIMsg(1003, "智能看护已启用!");
							DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.BabyLook, "01");
							if (mBabyLookafterSwitch != null && commandFlag == 2) {
								mBabyLookafterSwitch.setChecked(true);
							}
						} else {
							SendUIMsg(1003, "智能看护已禁用!");
							DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.BabyLook, "00");
							if (mBabyLookafterSwitch != null && commandFlag == 2) {
								mBabyLookafterSwitch.setChecked(false);
							}
						}
					} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedSwitch)) {
						if (bodyInfo.getObjectContent().equals("01")) {
							SendUIMsg(1003, "小夜灯打开!");
							DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedSwitch, "01");
							if (mLedSwitch != null && commandFlag == 2) {
								mLedSwitch.setChecked(true);
							}
						} else {
							SendUIMsg(1003, "小夜灯关闭!");
							DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedSwitch, "00");
							if (mLedSwitch != null && commandFlag == 2) {
								mLedSwitch.setChecked(false);
							}
						}
					} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedSenseEnable)) {
						if (bodyInfo.getObjectContent().equals("01")) {
							SendUIMsg(1003, "光感使能启用!");
							DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedSenseEnable, "01");
							if (mLedSensorSwitch != null && commandFlag == 2) {
								mLedSensorSwitch.setChecked(true);
							}
						} else {
							SendUIMsg(1003, "光感使能禁用!");
							DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedSenseEnable, "00");
							if (mLedSensorSwitch != null && commandFlag == 2) {
								mLedSensorSwitch.setChecked(false);
							}
						}
					} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedFix)) {
						SendUIMsg(1003, "小夜灯调光成功!");
						DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedFix, bodyInfo.getObjectContent());
						// Content is hex, so "C8" becomes progress 200.
						int lightAdjustValue = Integer.valueOf(bodyInfo.getObjectContent(), 16);
						if (mAdjustLightBar != null && commandFlag == 2) {
							mAdjustLightBar.setProgress(lightAdjustValue);
						}
					} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SoundSensibility)) {
						SendUIMsg(1003, "声感灵敏度调节成功!");
						DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.SoundSensibility, bodyInfo.getObjectContent());
						int soundAdjustValue = Integer.valueOf(bodyInfo.getObjectContent(), 16);
						if (mSensitivityBar != null && commandFlag == 2) {
							mSensitivityBar.setProgress(soundAdjustValue);
						}
					} else {
						// An unrecognised object ID stops the loop, so objects after it in the
						// same reply are skipped.
						break;
					}
				}
				return;
			}

			// Query replies are stored in full, then a 1003 message is shown.
			DealQueryRecData(recData);
			SendUIMsg(1003, "查询成功");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every return path and after a caught exception, so each processed packet
			// closes the progress dialog.
			if (mProgressLoading != null) {
				mProgressLoading.cancel();
				mProgressLoading.dismiss();
			}
		}
	}

	/**
	 * 处理查询获取到的信息
	 * 
	 * @param recData
	 *            接收到的UDP数据包
	 */
	private void DealQueryRecData(String recData) {
		// The raw string is parsed a second time here rather than passed in from RecUdpData.
		ArrayList<ProtocolBodyInfo> ojbectList = new ProtocolParse(ByteDeal.byteStringTobyte(recData)).getObjectList(true);
		List<DeviceParamInfo> paramInfoiList = new ArrayList<DeviceParamInfo>();
		for (int i = 0; i < ojbectList.size(); i++) {
			ProtocolBodyInfo bodyInfo = ojbectList.get(i);

			if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SlaveUID)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				// 从机UID需要倒置才是真实UID
				String slaveUid = ByteDeal.byteStringInvert(bodyInfo.getObjectContent());
				// Every entry is stamped with the master UID, type and number from DeviceInfo,
				// which form the key used by the DeviceParameter query.
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("从机UID");
				paramInfo.setParamValue(slaveUid);
				paramInfo.setParamObjec(ParamObject.SlaveUID);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SoftVER)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("软件版本");
				// SoftVER content is converted to readable text by ByteDeal.byteStringToString
				// before it is stored.
				String softVer = ByteDeal.byteStringToString(bodyInfo.getObjectContent());
				paramInfo.setParamValue(softVer);
				paramInfo.setParamObjec(ParamObject.SoftVER);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.BabyLook)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("智能看护");
				// Switch values are stored as raw hex, "01" or "00", which is the form
				// InitControlValue compares against.
				String paramValue = bodyInfo.getObjectContent();
				paramInfo.setParamValue(paramValue);
				paramInfo.setParamObjec(ParamObject.BabyLook);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedSwitch)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("小夜灯开关");
				String paramValue = bodyInfo.getObjectContent();
				paramInfo.setParamValue(paramValue);
				paramInfo.setParamObjec(ParamObject.LedSwitch);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedSenseEnable)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("光感开关");
				String paramValue = bodyInfo.getObjectContent();
				paramInfo.setParamValue(paramValue);
				paramInfo.setParamObjec(ParamObject.LedSenseEnable);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedFix)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("小夜灯调光");
				String paramValue = bodyInfo.getObjectContent();
				paramInfo.setParamValue(paramValue);
				paramInfo.setParamObjec(ParamObject.LedFix);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SoundSensibility)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("声感灵敏度");
				String paramValue = bodyInfo.getObjectContent();
				paramInfo.setParamValue(paramValue);
				paramInfo.setParamObjec(ParamObject.SoundSensibility);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CollectTemp)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("环境温度");
				String tempValue = bodyInfo.getObjectContent();
				// The two bytes arrive low byte first and are swapped before parsing, in tenths of
				// a degree: "0901" becomes "0109", which is 265 and so 26.5. Content shorter than
				// 4 characters stores 0.0.
				float tempOne = 0.0f;
				if (tempValue.length() >= 4) {
					tempOne = (float) Integer.valueOf(tempValue.substring(2, tempValue.length()) + tempValue.substring(0, 2), 16) / 10.0f;
				}
				paramInfo.setParamValue(String.valueOf(tempOne));
				paramInfo.setParamObjec(ParamObject.CollectTemp);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CollectHumidity)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("环境湿度");
				// Humidity is a single hex byte: "3C" is stored as "60".
				int value = Integer.valueOf(bodyInfo.getObjectContent(), 16);
				paramInfo.setParamValue(String.valueOf(value));
				paramInfo.setParamObjec(ParamObject.CollectHumidity);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			}
		}

		// The values are stored first, then the controls are redrawn from storage under the
		// mIsCodeSetChecked guard.
		DataCommon.UpdateDeviceParamInfo(mSqldata, paramInfoiList);
		InitControlValue();
	}

	/**
	 * 处理配置成功信息
	 * 
	 * @param message
	 *            提示语
	 */
	private void DealConfigOK(String message) {
		// Reached through message 1003 on the handler's thread.
		Common.showToast(message, this);
		if (mProgressLoading != null) {
			mProgressLoading.dismiss();
		}
	}

	/**
	 * 处理配置异常信息
	 * 
	 * @param message
	 *            提示语
	 */
	private void DealConfigNG(String message) {
		// Reloading the controls here puts them back to the last stored device state after a
		// timeout, fault, busy reply or missing address.
		Common.showToast(message, this);
		if (mProgressLoading != null) {
			mProgressLoading.dismiss();
		}
		InitControlValue();
	}

	/**
	 * 发送UI消息
	 * 
	 * @param flag
	 *            消息类型
	 * @param content
	 *            消息接收内容
	 */
	public void SendUIMsg(int flag, String content) {
		// Callable from any thread; the handler delivers the message on its own thread, where 1003
		// and 1004 are routed to DealConfigOK and DealConfigNG.
		Message myMessage = new Message();
		myMessage.what = flag;
		myMessage.obj = content;
		mHandler.sendMessage(myMessage);
	}

	/**
	 * 发送UDP字符串数据
	 * 
	 * @param ipAddr
	 *            发送IP地址
	 * @param sendContent
	 *            发送UDP数据包内容
	 */
	private void SendUdpMsg(String ipAddr, String sendContent) {
		Message sendMsg = new Message();
		// The code and the "IpAddress" and "Content" keys are what the UdpClientThread's
		// revHandler receives; they must stay in step with that handler.
		sendMsg.what = 262144;
		Bundle bundle = new Bundle();
		bundle.putString("IpAddress", ipAddr);
		bundle.putString("Content", sendContent);
		sendMsg.setData(bundle);
		mUdpClient.revHandler.sendMessage(sendMsg);
	}

	/**
	 * 发送UDP数据到UI接收
	 * 
	 * @param cloudRecData
	 *            UDP数据包
	 */
	private void SendUIUdpData(String cloudRecData) {
		Message msg = new android.os.Message();
		// 291 and the "SenderIp" and "RecData" keys match what ExHandler reads before calling
		// RecUdpData.
		msg.what = 291;
		Bundle bundle = new Bundle();
		bundle.putString("SenderIp", "");
		bundle.putString("RecData", cloudRecData);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Static, with a weak reference, so messages still queued do not keep a finished activity in
	 * memory; messages arriving after it is collected are ignored.
	 */
	private static class ExHandler extends Handler {
		private final WeakReference<BeiXiActivity> mActivity;

		public ExHandler(BeiXiActivity activity) {
			mActivity = new WeakReference<BeiXiActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BeiXiActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 291:
					String recData = msg.getData().getString("RecData");
					String senderIp = msg.getData().getString("SenderIp");
					activity.RecUdpData(senderIp, recData);
					break;
				case 1003:
					// msg.obj must be non-null for 1003 and 1004; SendUIMsg always sets it to the
					// content string.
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
		// Interrupting the config worker makes its wait loop return at the next check, so no
		// timeout message reaches a destroyed screen.
		if ((mUdpClientThread != null) && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}
		if ((mConfigThread != null) && mConfigThread.isAlive()) {
			mConfigThread.interrupt();
		}

		super.onDestroy();

	}
}
