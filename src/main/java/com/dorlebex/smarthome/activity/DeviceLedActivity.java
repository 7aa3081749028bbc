/*
 * Drives one LED device screen: the switch and the brightness and colour-temperature bars each
 * build a one-object protocol package, and the refresh button builds a five-object query package.
 * StartConfigThread hands the package to LedConfigThread, which either sends it over UDP through
 * UdpClientThread's handler with up to three tries or sends it once through the cloud call.
 * Replies, whether from UDP or re-posted cloud data, arrive on ExHandler as 0x123 messages and go
 * to RecUdpData, which matches their comm flag against mCommFlagSet, stores values in the database
 * and moves widgets. Result messages 1003 and 1004 show a toast and close the progress dialog, and
 * a failure also reloads the widgets from stored values.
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

public class DeviceLedActivity extends FragmentActivity {
	private TitleView mTitle;
	private AppConfig mAppConfig;
	private DeviceInfo mDeviceInfo;
	private ProgressDialog mProgressLoading;
	private SwitchButton mLedSwitch;
	private SeekBar mAdjustLightBar;
	private SeekBar mAdjustColorTemp;

	/**
	 * The UDP worker runs on its own thread, and onDestroy interrupts it.
	 */
	private UdpClientThread mUdpClient;
	private Thread mUdpClientThread = null;
	private final ExHandler mHandler = new ExHandler(this);// 创建静态的Handler对象,防止内部类导致线程内存泄漏
	private DataBaseHelper mSqldata;
	/**
	 * Filled from the device record in onCreate; LedConfigThread refuses to send when it has 5 or
	 * fewer characters.
	 */
	private String mDeviceIpAddr = "";
	/**
	 * Only one send-and-wait worker is kept, because StartConfigThread interrupts the previous one
	 * before starting a new one.
	 */
	private Thread mConfigThread;
	private Context mActivity = this;
	/**
	 * Cleared by the worker before each send and set on the UI thread by RecUdpData when a reply
	 * with a known comm flag arrives; volatile so the worker's polling loop sees that write.
	 */
	private volatile boolean mIsConfigSuccess = false;
	/**
	 * True while code itself calls setChecked on mLedSwitch, so the switch listener sends nothing
	 * for a change that did not come from the user.
	 */
	private boolean mIsCodeSetChecked = false;
	/**
	 * Comm flag of the last query package; replies carrying it are handled as query answers by
	 * DealQueryRecData.
	 */
	private int mQueryParamCommFlag = -1;
	/**
	 * Reread from the database in StartConfigThread before each send; true sends through the cloud
	 * call, false sends over UDP.
	 */
	private boolean mCloudControlSwitch = false;
	/**
	 * Comm flags of outstanding requests; replies with any other flag are dropped after the master
	 * status update.
	 */
	private Set<Integer> mCommFlagSet = new HashSet<Integer>();

	/**
	 * 打开activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_led_device);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		mTitle = (TitleView) this.findViewById(R.id.titleViewLedDevice);
		mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				finish();
			}
		});
		mTitle.setRightButton(R.string.refresh_status, new TitleView.OnRightButtonClickListener() {
			@Override
			public void onClick(View button) {
				// Clearing first means only the query built next is accepted, so late replies to
				// earlier set requests are ignored.
				mCommFlagSet.clear();
				if (!mProgressLoading.isShowing()) {
					mProgressLoading.show();
				}

				// GetQueryDeviceParamPkgInfo adds its comm flag to the set and records it in
				// mQueryParamCommFlag before the thread starts.
				String configData = GetQueryDeviceParamPkgInfo();
				StartConfigThread(configData);
			}
		});

		InitProgressDialog();
		mSqldata = new DataBaseHelper(this);
		mAppConfig = AppConfig.getAppConfig(this);
		// The launching Intent must carry a DeviceInfo under this key; its IP, master UID and
		// device number address every package built here.
		mDeviceInfo = (DeviceInfo) getIntent().getSerializableExtra("DeviceInfo");
		mCloudControlSwitch = mDeviceInfo.getIsCloudControl();
		mTitle.setTitle(mDeviceInfo.getDeviceName());

		final TextView seekValue = (TextView) findViewById(R.id.textViewLightValue);
		mAdjustLightBar = (SeekBar) this.findViewById(R.id.seekBarAdjustLight);
		mAdjustLightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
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
				// Progress goes out as two upper-case hex digits, e.g. 200 becomes C8;
				// InitControlValue and RecUdpData parse it back with radix 16, and two digits hold
				// values up to 255 (FF).
				String valueStr = String.format("%02X", seekBar.getProgress());
				String fixData = GetSetPkgInfo(ParamObject.LedFix, valueStr);
				StartConfigThread(fixData);
			}
		});

		final TextView colorTempSeekValue = (TextView) findViewById(R.id.textViewColorTempValue);
		mAdjustColorTemp = (SeekBar) this.findViewById(R.id.seekBarAdjustColorTemp);
		mAdjustColorTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
				colorTempSeekValue.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Common.showToast(String.valueOf(seekBar.getProgress()), mActivity);
				if (!mProgressLoading.isShowing()) {
					mProgressLoading.show();
				}
				String valueStr = String.format("%02X", seekBar.getProgress());
				// Same path as brightness, but the value goes into the colour temperature object.
				String fixData = GetSetPkgInfo(ParamObject.LedColorTemp, valueStr);
				StartConfigThread(fixData);
			}
		});

		mDeviceIpAddr = mDeviceInfo.getIpAddress();
		// Only a warning: creation continues, and the send worker separately rejects addresses of
		// 5 or fewer characters.
		if (mDeviceIpAddr.length() < 3) {
			Common.showToast("不存在可用主机设备", this);
		}

		// The UDP worker is given mHandler; SendUdpMsg reaches the worker through its revHandler.
		mUdpClient = new UdpClientThread(mHandler);
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}
		mUdpClientThread = new Thread(mUdpClient);
		mUdpClientThread.start();

		mLedSwitch = (SwitchButton) this.findViewById(R.id.switch_led);
		mLedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When the change came from code, the flag is reset here and no package is sent.
				if (!mIsCodeSetChecked) {
					if (!mProgressLoading.isShowing()) {
						mProgressLoading.show();
					}
					String configData;
					if (isChecked) {
						// Switch state is a one-byte value: 01 for on, 00 for off.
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

		TextView timerListText = (TextView) this.findViewById(R.id.textViewTimerList);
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

		TextView deviceInfoListText = (TextView) this.findViewById(R.id.textViewParamList);
		deviceInfoListText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShowDeviceInfoPanel();
			}
		});

		// Runs after all listeners are attached: setting progress from code only updates the value
		// labels, since packages are sent only from onStopTrackingTouch, and the switch update is
		// guarded by mIsCodeSetChecked.
		InitControlValue();
	}

	/**
	 * Shows a dialog listing the rows from GetLedDeviceParamInfo; the positive button has no
	 * listener and only closes it.
	 */
	private void ShowDeviceInfoPanel() {
		View taskEditView = LayoutInflater.from(this).inflate(R.layout.device_info, null);
		List<DeviceParamInfo> ledParamInfoiList = GetLedDeviceParamInfo();
		DeviceParamInfoAdapter paramInfoAdapter = new DeviceParamInfoAdapter(this, ledParamInfoiList);
		ListView deviceInfoList = (ListView) taskEditView.findViewById(R.id.listViewDeviceInfo);
		deviceInfoList.setAdapter(paramInfoAdapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.rc_study);
		builder.setTitle("设备参数信息");
		builder.setView(taskEditView);
		builder.create();
		builder.setPositiveButton(" 确 定 ", null);
		builder.show();
	}

	/**
	 * Reads the stored values for the three LED objects, where an empty string means nothing is
	 * stored and that widget is left as it is. A stored 01 turns the switch on and any other value
	 * turns it off, with mIsCodeSetChecked raised so no command is sent. Brightness and colour
	 * temperature are parsed as hex, e.g. 64 gives progress 100.
	 */
	private void InitControlValue() {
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
		mLedSwitch.refreshDrawableState();

		String lightAdjustValue = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedFix);
		if (!lightAdjustValue.equals("")) {
			mAdjustLightBar.setProgress(Integer.valueOf(lightAdjustValue, 16));
		}

		String colorTempValue = DataCommon.GetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedColorTemp);
		if (!colorTempValue.equals("")) {
			mAdjustColorTemp.setProgress(Integer.valueOf(colorTempValue, 16));
		}
	}

	/**
	 * Rereads the cloud-control flag for the master UID on every send, so a change stored in the
	 * database applies to the next command, and the dialog title shows which route is used. An
	 * older worker is interrupted so that its wait loop returns without reporting a timeout.
	 */
	private void StartConfigThread(String sendUdpData) {
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mDeviceInfo.getMasterUid());
		if (mCloudControlSwitch)
			mProgressLoading.setTitle("云服务控制");
		else
			mProgressLoading.setTitle("局域网控制");
		if (mConfigThread != null && mConfigThread.isAlive()) {
			mConfigThread.interrupt();
		}
		mConfigThread = new Thread(new LedConfigThread(sendUdpData));
		mConfigThread.start();
		mConfigThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				System.out.println(ex.getLocalizedMessage());
			}
		});
	}

	/**
	 * Builds a query with command number 2 for switch, brightness, colour temperature, slave UID
	 * and software version, each with zero-filled content, under a fresh comm flag with reply flag
	 * 0xff.
	 */
	private String GetQueryDeviceParamPkgInfo() {
		ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
		// The master UID string passes through byteStringInvert before going into the header, as
		// it also does in GetSetPkgInfo.
		String uidPackStr = ByteDeal.byteStringInvert(mDeviceInfo.getMasterUid());
		headInfo.setMasterUid(uidPackStr);
		headInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
		headInfo.setCommandNum((byte) 2);
		mQueryParamCommFlag = mAppConfig.getProtocolCommFlag();
		mCommFlagSet.add(mQueryParamCommFlag);
		headInfo.setCommFlag((short) mQueryParamCommFlag);
		headInfo.setReplyFlag((byte) 0xff);
		// 50 is the sum of the object lengths below: 4 + 4 + 4 + 15 + 23. Each object length is
		// its content size plus 3 (1 + 3, 12 + 3, 20 + 3), so changing an object means changing
		// this total.
		headInfo.setbodyLength((short) 50);

		ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
		ProtocolBodyInfo ledSwitchBodyInfo = new ProtocolBodyInfo();// 灯开关
		ledSwitchBodyInfo.setObjectLength(4);
		ledSwitchBodyInfo.setObjectId(ParamObject.LedSwitch);
		ledSwitchBodyInfo.setObjectContent("00");
		ojbectList.add(ledSwitchBodyInfo);

		ProtocolBodyInfo ledAdjustBodyInfo = new ProtocolBodyInfo();// 灯调光
		ledAdjustBodyInfo.setObjectLength(4);
		ledAdjustBodyInfo.setObjectId(ParamObject.LedFix);
		ledAdjustBodyInfo.setObjectContent("00");
		ojbectList.add(ledAdjustBodyInfo);

		ProtocolBodyInfo ledColorTempBodyInfo = new ProtocolBodyInfo();// 灯调色温
		ledColorTempBodyInfo.setObjectLength(4);
		ledColorTempBodyInfo.setObjectId(ParamObject.LedColorTemp);
		ledColorTempBodyInfo.setObjectContent("00");
		ojbectList.add(ledColorTempBodyInfo);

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

		ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
		return packageInfo.getPackageInfo();
	}

	/**
	 * Builds the rows for the info dialog: device number, master UID and device type come from
	 * mDeviceInfo, then slave UID and software version rows come from the DeviceParameter table
	 * together with their update time.
	 */
	private List<DeviceParamInfo> GetLedDeviceParamInfo() {
		List<DeviceParamInfo> paramInfoiList = new ArrayList<DeviceParamInfo>();
		DeviceParamInfo deviceNoParamInfo = new DeviceParamInfo();
		deviceNoParamInfo.setParamName("设备编号");
		// The number is zero-padded to two digits, e.g. 7 shows as 07.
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
		// Only type 7 gets a label; any other type leaves the value unset.
		if (mDeviceInfo.getDeviceType() == 7) {
			deviceTypeParamInfo.setParamValue("LED灯");
		}
		deviceTypeParamInfo.setParamObjec(ParamObject.DeviceType);
		paramInfoiList.add(deviceTypeParamInfo);

		SQLiteDatabase db = mSqldata.getReadableDatabase();
		Cursor deviceParamCursor = null;
		try {
			String masterUid = mDeviceInfo.getMasterUid();
			String deviceNumStr = String.valueOf(mDeviceInfo.getDeviceNum());
			deviceParamCursor = db.query("DeviceParameter", new String[] { "paramObject", "paramValue", "UpdateTime" }, "masterUid=? and deviceNum=?", new String[] { masterUid, deviceNumStr }, null, null,
					null);
			// Rows are read only when at least 3 exist for this device; with fewer, the dialog
			// gets only the three fixed rows. Switch, brightness and colour temperature rows are
			// matched below but add nothing to the list.
			if (deviceParamCursor != null && deviceParamCursor.getCount() >= 3) {
				while (deviceParamCursor.moveToNext()) {
					String paramObject = deviceParamCursor.getString(0);
					String ParamValue = deviceParamCursor.getString(1);
					String updateTime = deviceParamCursor.getString(2);

					// Object IDs are stored as byte strings, so each ParamObject constant is
					// converted the same way before comparing.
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
					} else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.LedSwitch, false))) {
					} else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.LedFix, false))) {
					} else if (paramObject.equals(ByteDeal.byteTobyteString(ParamObject.LedColorTemp, false))) {
					}
				}
				deviceParamCursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (deviceParamCursor != null) {
				deviceParamCursor.close();
			}
			// The readable database is closed on every path, including after an SQLException.
			db.close();
		}
		return paramInfoiList;
	}

	/**
	 * Runs on the UI thread for every 0x123 message, whether from UDP or from forwarded cloud
	 * data, and marks the master device available for any legal packet, even one with an unknown
	 * comm flag. Reply flag 4 or 5 ends in a failure message, a reply to the query goes to
	 * DealQueryRecData, and any other known reply is walked object by object, storing each value
	 * and posting one success toast per object. An exception is printed and the packet dropped.
	 */
	private void RecUdpData(String senderIp, String recData) {
		try {
			if (Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData))) {
				ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
				DataCommon.UpdateMasterDeviceAvailableStatus(mSqldata, true, dataParse.getMasterUid());
				int commFlag = dataParse.getCommFlag();
				if (mCommFlagSet.contains(commFlag)) {
					int commandFlag = dataParse.getCommandFlag();//发送指令类型
					// Set before the reply flag is checked, so the waiting worker stops resending
					// even for fault or busy replies.
					mIsConfigSuccess = true;
					int replyFlag = dataParse.getReplyFlag();
					if (replyFlag == 4) {
						SendUIMsg(1004, mActivity.getResources().getString(R.string.device_fault));
					} else if (replyFlag == 5) {
						SendUIMsg(1004, mActivity.getResources().getString(R.string.device_busy));
					} else {
						// Query replies are parsed in full by DealQueryRecData, which also
						// refreshes the widgets.
						if (commFlag == mQueryParamCommFlag) {
							DealQueryRecData(recData);
							SendUIMsg(1003, "查询成功");
						} else {
							ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);
							for (int i = 0; i < ojbectList.size(); i++) {
								ProtocolBodyInfo bodyInfo = ojbectList.get(i);
								if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedSwitch)) {
									if (bodyInfo.getObjectContent().equals("01")) {
										SendUIMsg(1003, "LED打开");
										DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedSwitch, "01");
										// For replies to other command types only the stored value
										// and the toast change, leaving the widget where the user
										// put it.
										if (mLedSwitch != null&&commandFlag==2) {//发送指令为查询类型
											mIsCodeSetChecked = true;
											mLedSwitch.setChecked(true);
											mIsCodeSetChecked = false;
										}
									} else {
										SendUIMsg(1003, "LED关闭");
										DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedSwitch, "00");
										if (mLedSwitch != null&&commandFlag==2) {//发送指令为查询类型
											mIsCodeSetChecked = true;
											mLedSwitch.setChecked(false);
											mIsCodeSetChecked = false;
										}
									}
								} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedFix)) {
									SendUIMsg(1003, "调光成功");
									// Content is hex, e.g. C8 gives 200; non-hex content throws
									// and is caught at the end of the method.
									int lightAdjustValue = Integer.valueOf(bodyInfo.getObjectContent(), 16);

									DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedFix, bodyInfo.getObjectContent());
									if (mAdjustLightBar != null&&commandFlag==2) {//发送指令为查询类型
										mAdjustLightBar.setProgress(lightAdjustValue);
									}
								} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedColorTemp)) {
									SendUIMsg(1003, "调色温成功");
									int colorTempAdjustValue = Integer.valueOf(bodyInfo.getObjectContent(), 16);

									DataCommon.SetParamObjectValue(mSqldata, mDeviceInfo, ParamObject.LedColorTemp, bodyInfo.getObjectContent());
									if (mAdjustColorTemp != null&&commandFlag==2) {//发送指令为查询类型
										mAdjustColorTemp.setProgress(colorTempAdjustValue);
									}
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
	 * Turns each of the five known objects in a query reply into a DeviceParamInfo stamped with
	 * the current time and the device's master UID, type and number, and skips any other object.
	 * The list is saved in one call to UpdateDeviceParamInfo, then InitControlValue reloads the
	 * widgets from the database.
	 */
	private void DealQueryRecData(String recData) {
		ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
		ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);
		List<DeviceParamInfo> paramInfoiList = new ArrayList<DeviceParamInfo>();
		for (int i = 0; i < ojbectList.size(); i++) {
			ProtocolBodyInfo bodyInfo = ojbectList.get(i);
			if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SlaveUID)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				// The slave UID content passes through byteStringInvert, as the master UID does
				// when building headers.
				String slaveUid = ByteDeal.byteStringInvert(bodyInfo.getObjectContent());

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
				// Software version is converted from its byte string to text, while the LED values
				// are stored as raw hex content.
				String softVer = ByteDeal.byteStringToString(bodyInfo.getObjectContent());
				paramInfo.setParamValue(softVer);
				paramInfo.setParamObjec(ParamObject.SoftVER);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedSwitch)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("LED灯开关");
				String paramValue = bodyInfo.getObjectContent();
				paramInfo.setParamValue(paramValue);
				paramInfo.setParamObjec(ParamObject.LedSwitch);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedFix)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("LED灯调光");
				String paramValue = bodyInfo.getObjectContent();
				paramInfo.setParamValue(paramValue);
				paramInfo.setParamObjec(ParamObject.LedFix);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.LedColorTemp)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("LED灯调色温");
				String paramValue = bodyInfo.getObjectContent();
				paramInfo.setParamValue(paramValue);
				paramInfo.setParamObjec(ParamObject.LedColorTemp);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			}
		}
		DataCommon.UpdateDeviceParamInfo(mSqldata, paramInfoiList);
		InitControlValue();
	}

	/**
	 * Posts a result to ExHandler and is also called from the worker thread; 1003 means success
	 * and 1004 failure, both carrying the toast text in obj.
	 */
	public void SendUIMsg(int iWhat, String sContent) {
		Message myMessage = new Message();
		myMessage.what = iWhat;
		myMessage.obj = sContent;
		mHandler.sendMessage(myMessage);
	}

	/**
	 * Hands the target address and package to the UDP worker as a 0x40000 message on its
	 * revHandler.
	 */
	private void SendUdpMsg(String sIpAddress, String sContent) {
		Message sendMsg = new Message();
		sendMsg.what = 0x40000;
		Bundle bundle = new Bundle();
		bundle.putString("IpAddress", sIpAddress);
		bundle.putString("Content", sContent);
		sendMsg.setData(bundle);
		mUdpClient.revHandler.sendMessage(sendMsg);
	}

	// 将云端返回的数据交给UI线程按UDP接收数据处理
	private void SendUIUdpData(String cloudRecData) {
		Message msg = new Message();
		msg.what = 0x123;
		Bundle bundle = new Bundle();
		// RecUdpData does not use the sender address, so an empty one is enough here.
		bundle.putString("SenderIp", "");
		bundle.putString("RecData", cloudRecData);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Builds a package with command number 3 and one object holding setValue. It clears
	 * mCommFlagSet first, so once a new command is built, replies to any earlier request no longer
	 * count.
	 */
	private String GetSetPkgInfo(byte[] paramObject, String setValue) {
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
		headInfo.setReplyFlag((byte) 0xff);
		// Body length 4 fits one object of length 4, which assumes setValue is one byte written as
		// two hex digits.
		headInfo.setbodyLength((short) 4);

		ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
		// Holds the parameter object and the value given by the caller.
		ProtocolBodyInfo masterUidBodyInfo = new ProtocolBodyInfo();
		masterUidBodyInfo.setObjectLength(4);
		masterUidBodyInfo.setObjectId(paramObject);
		masterUidBodyInfo.setObjectContent(setValue);
		ojbectList.add(masterUidBodyInfo);

		ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);
		return packageInfo.getPackageInfo();
	}

	/**
	 * Sends one package and, on the UDP route, waits for RecUdpData to set mIsConfigSuccess.
	 */
	private class LedConfigThread implements Runnable {
		private String mSendUdpData = "";

		public LedConfigThread(String sendUdpData) {
			mSendUdpData = sendUdpData;
		}

		@Override
		public void run() {
			try {
				mIsConfigSuccess = false;
				// Addresses of 5 or fewer characters send nothing and report a failure.
				if (mDeviceIpAddr.length() > 5) {
					if (!mCloudControlSwitch) {
						SendUdpMsg(mDeviceIpAddr, mSendUdpData);
					} else {
						// The cloud route is one blocking call with no retry; a 200 status
						// forwards the returned data to the UI thread as if it came over UDP.
						// Status 0 shows the cloud_unavailable text, and any other code shows its
						// reason and number.
						CloudRes res = Common.CloudSendControlData(mSendUdpData);
						if (mProgressLoading != null) {
							mProgressLoading.dismiss();
						}
						if (res.getStatusCode() == 200) {
							SendUIUdpData(res.getReciveData());
						} else {
							if(res.getStatusCode()==0){
								SendUIMsg(1004,mActivity.getResources().getString(R.string.cloud_unavailable));
							}else{
								SendUIMsg(1004,res.getStatusReason()+" "+String.valueOf(res.getStatusCode()));
							}
						}
					}
					if (!mCloudControlSwitch) {
						// Three wait windows of Macro.COMM_TIMEOUT ms each: no reply in the first
						// or second window gives a resend, and no reply in the third posts the
						// timeout message, so a silent device gets three sends in all.
						int icount = 3;
						while (icount > 0) {
							long initTimeTickCount = Calendar.getInstance().getTimeInMillis();
							long startTimeTickCount = Calendar.getInstance().getTimeInMillis();
							while ((startTimeTickCount - initTimeTickCount) < Macro.COMM_TIMEOUT && !Thread.currentThread().isInterrupted()) {
								startTimeTickCount = Calendar.getInstance().getTimeInMillis();
								// The flag is checked only when the elapsed milliseconds are a
								// multiple of 100, e.g. at 0, 100 and 200, and the loop spins
								// between checks.
								if (((startTimeTickCount - initTimeTickCount) % 100) == 0) {
									if (mIsConfigSuccess) {
										break;
									}
								}
							}
							// An interrupt from StartConfigThread or onDestroy ends the worker
							// without posting any message.
							if (Thread.currentThread().isInterrupted()) {
								return;
							}
							if (mIsConfigSuccess) {
								break;
							} else {
								icount--;
								if (icount == 0) {
									if (!mIsConfigSuccess) {
										SendUIMsg(1004, "通信超时");
										break;
									}
								} else {
									if (!mCloudControlSwitch) {
										SendUdpMsg(mDeviceIpAddr, mSendUdpData);
									}
								}
							}
						}
					}
				} else {
					SendUIMsg(1004, "主机设备IP不存在");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows a toast and closes the progress dialog; the widgets keep their current positions.
	 */
	private void DealConfigOK(String strMsg) {
		Common.showToast(strMsg, this);
		if (mProgressLoading != null) {
			mProgressLoading.dismiss();
		}
	}

	/**
	 * After a failure the widgets are reset from the stored values, so a switch or bar the user
	 * moved goes back to its last stored state.
	 */
	private void DealConfigNG(String strMsg) {
		Common.showToast(strMsg, this);
		if (mProgressLoading != null) {
			mProgressLoading.dismiss();
		}
		InitControlValue();
	}

	/**
	 * Interrupts both worker threads; the handler's weak reference means messages arriving after
	 * the activity is collected are dropped.
	 */
	@Override
	protected void onDestroy() {
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}
		if (mConfigThread != null && mConfigThread.isAlive()) {
			mConfigThread.interrupt();
		}
		super.onDestroy();
	}

	/**
	 * The back key cannot cancel the dialog, and the Cancel button only closes it without stopping
	 * the worker, which may still post a result.
	 */
	private void InitProgressDialog() {
		mProgressLoading = new ProgressDialog(this);
		mProgressLoading.setTitle("提示");
		mProgressLoading.setMessage("正在通信,请稍候!");
		mProgressLoading.setIcon(R.drawable.wave_48);
		mProgressLoading.setIndeterminate(true);
		mProgressLoading.setCancelable(false);
		mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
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

	// 定义静态的Handler
	private static class ExHandler extends Handler {
		// 定义弱引用对象
		private final WeakReference<DeviceLedActivity> mActivity;

		// 接收从外部传递过来的activity对象
		public ExHandler(DeviceLedActivity activity) {
			mActivity = new WeakReference<DeviceLedActivity>(activity);
		}

		// 不能保证 activity 一直都会存在，使用前需判断
		@Override
		public void handleMessage(Message msg) {
			DeviceLedActivity activity = mActivity.get();
			if (activity != null) {
				// 操作 UI 界面
				switch (msg.what) {
				// 0x123 messages carry received data in their Bundle, while 1003 and 1004 carry
				// toast text in obj.
				case 0x123:
					String recData = msg.getData().getString("RecData");
					String senderIp = msg.getData().getString("SenderIp");
					activity.RecUdpData(senderIp, recData);
					break;
				case 1003:// 执行完成
					activity.DealConfigOK(msg.obj.toString());
					break;
				case 1004:// 执行失败
					activity.DealConfigNG(msg.obj.toString());
					break;
				default:
					break;
				}
			}
		}
	}
}
