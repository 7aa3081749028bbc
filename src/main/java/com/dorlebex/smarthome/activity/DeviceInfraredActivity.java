/*
 * Controls one infrared forwarding unit's LED switch and dimming level and shows its stored
 * parameters, talking to the device over UDP or through the cloud service. Each switch change,
 * slider release or refresh builds a protocol packet (GetSetPkgInfo or
 * GetQueryDeviceParamPkgInfo), records the packet's sequence number in mCommFlagSet and hands it
 * to StartConfigThread. LedConfigThread sends it and polls mIsConfigSuccess, resending on LAN
 * until three waits expire. Replies reach ExHandler as message 291 and go to RecUdpData, which
 * accepts only recorded sequence numbers and updates the database and the controls. Results come
 * back as 1003 or 1004, which show a toast and close the progress dialog.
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

/**
 * 红外转发控制类
 */
public class DeviceInfraredActivity extends FragmentActivity {
	/**
	 * Source of protocol sequence numbers through getProtocolCommFlag, called once per outgoing
	 * packet.
	 */
	private AppConfig mAppConfig;
	/**
	 * Thread running mUdpClient; started in onCreate before any send, because SendUdpMsg posts to
	 * mUdpClient.revHandler.
	 */
	private Thread mUdpClientThread = null;
	private UdpClientThread mUdpClient;
	/**
	 * Built during construction, so it handles messages on the thread that created the activity;
	 * worker threads reach the UI only by posting here.
	 */
	private final ExHandler mHandler = new ExHandler(this);
	private DeviceInfo mDeviceInfo;
	private TitleView mTitle;
	private String mDeviceIpAddr = "";
	private DataBaseHelper mSqldata;
	private SwitchButton mInfraredSwitch; // LED开关
	private SeekBar mAdjustLightBar; // LED调光
	/**
	 * At most one send-and-wait thread is kept; StartConfigThread interrupts the previous one
	 * before starting another.
	 */
	private Thread mConfigThread;
	/**
	 * Volatile because RecUdpData sets it on the handler thread while LedConfigThread polls it on
	 * its own thread.
	 */
	private volatile boolean mIsConfigSuccess = false;
	private Context mActivity = this;
	/**
	 * Set to true around programmatic setChecked calls so the switch listener skips sending a
	 * command; the listener resets it to false when it sees it.
	 */
	private boolean mIsCodeSetChecked = false;
	private ProgressDialog mProgressLoading;
	/**
	 * RecUdpData compares each reply's sequence number with this value to tell a query reply from
	 * a set reply; stays -1 until the first refresh.
	 */
	private int mQueryParamCommFlag = -1; // 查询参数命令流水号
	/**
	 * Route choice read by LedConfigThread; refreshed from the database by StartConfigThread
	 * before each send.
	 */
	private boolean mCloudControlSwitch = false;
	/**
	 * Sequence numbers of requests whose replies are still wanted; replies with any other number
	 * are ignored. GetSetPkgInfo clears it, so only the latest set request counts.
	 */
	private Set<Integer> mCommFlagSet = new HashSet<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_infrared_device);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		mTitle = (TitleView) findViewById(R.id.titleViewInfraredDevice);
		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {
					public void onClick(View button) {
						finish();
					}
				});
		mTitle.setRightButton(R.string.refresh_status,
				new TitleView.OnRightButtonClickListener() {
					public void onClick(View button) {
						// Clearing before the query is built leaves only this query's sequence
						// number accepted.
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
		mDeviceInfo = (DeviceInfo) this.getIntent()
				.getSerializableExtra("DeviceInfo");
		// Only an initial value; StartConfigThread reads the current setting from the database
		// before each send.
		mCloudControlSwitch = mDeviceInfo.getIsCloudControl();
		mTitle.setTitle(mDeviceInfo.getDeviceName());

		final TextView seekValue = (TextView) findViewById(R.id.textViewLightValue);
		mAdjustLightBar = (SeekBar) findViewById(R.id.seekBarAdjustLight);
		mAdjustLightBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// The label shows the progress in decimal, while the value sent to the
						// device is hexadecimal.
						seekValue.setText(String.valueOf(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					// A command goes out only when the user lets go of the thumb, not on every
					// progress step, so setProgress calls from code never send anything.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (!mProgressLoading.isShowing()) {
							mProgressLoading.show();
						}
						// Two hex digits for the device, e.g. progress 200 becomes "C8";
						// InitControlValue reverses this with a base-16 parse.
						String valueStr = String.format("%02X",
								seekBar.getProgress());
						String fixData = GetSetPkgInfo(ParamObject.LedFix,
								valueStr);
						StartConfigThread(fixData);
					}
				});

		mDeviceIpAddr = mDeviceInfo.getIpAddress();
		// Only warns here; LedConfigThread checks the address again (length above 5) and reports a
		// failure through message 1004.
		if (mDeviceIpAddr.length() < 3) {
			Common.showToast("主机设备STA IP地址不存在!", this);
		}
		mUdpClient = new UdpClientThread(mHandler);
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}
		mUdpClientThread = new Thread(mUdpClient);
		mUdpClientThread.start();

		mInfraredSwitch = (SwitchButton) findViewById(R.id.switch_led);
		mInfraredSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// A change caused by code only resets the guard flag; a change by the user
						// shows the dialog and sends "01" for on or "00" for off.
						if (!mIsCodeSetChecked) {
							if (!mProgressLoading.isShowing()) {
								mProgressLoading.show();
							}
							String configData = null;
							if (isChecked)
								configData = GetSetPkgInfo(
										ParamObject.LedSwitch, "01");
							else
								configData = GetSetPkgInfo(
										ParamObject.LedSwitch, "00");
							StartConfigThread(configData);
						} else {
							mIsCodeSetChecked = false;
						}
					}
				});

		TextView timerListText = (TextView) findViewById(R.id.textViewTimerList);
		timerListText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(mActivity,
						DeviceTimerTaskActivity.class);
				Bundle mBundle = new Bundle();
				// The timer screen gets the same DeviceInfo under the same "DeviceInfo" key this
				// activity reads.
				mBundle.putSerializable("DeviceInfo", mDeviceInfo);
				intent.putExtras(mBundle);
				startActivity(intent);
			}
		});

		TextView deviceInfoListText = (TextView) findViewById(R.id.textViewParamList);
		deviceInfoListText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ShowDeviceInfoPanel();
			}
		});

		// Shows the last state stored in the database until a refresh or reply updates it.
		InitControlValue();
	}

	/**
	 * Loads stored LED values, hex strings from DataCommon, into the controls; an empty string
	 * means nothing stored and the control is left as is. Any switch value other than "01" means
	 * off. The switch is set under mIsCodeSetChecked so no command is sent; the slider value is
	 * parsed base 16, e.g. "C8" gives 200, and setProgress only updates the label.
	 */
	private void InitControlValue() {
		String ledSwitchStatus = DataCommon.GetParamObjectValue(mSqldata,
				mDeviceInfo, ParamObject.LedSwitch);
		if (!ledSwitchStatus.equals("")) {
			mIsCodeSetChecked = true;
			if (ledSwitchStatus.equals("01"))
				mInfraredSwitch.setChecked(true);
			else
				mInfraredSwitch.setChecked(false);
			mIsCodeSetChecked = false;
		}

		String lightAdjustValue = DataCommon.GetParamObjectValue(mSqldata,
				mDeviceInfo, ParamObject.LedFix);
		if (!lightAdjustValue.equals("")) {
			mAdjustLightBar.setProgress(Integer.valueOf(lightAdjustValue, 16));
		}
	}

	/*** 设备参数信息 */
	private void ShowDeviceInfoPanel() {
		View TaskEditView = LayoutInflater.from(this)
				.inflate(R.layout.device_info, null);

		List<DeviceParamInfo> infraredParamInfoiList = GetInfraredDeviceParamInfo();
		DeviceParamInfoAdapter paramInfoAdapter = new DeviceParamInfoAdapter(
				this, infraredParamInfoiList);

		ListView deviceInfoList = (ListView) TaskEditView
				.findViewById(R.id.listViewDeviceInfo);
		deviceInfoList.setAdapter(paramInfoAdapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.rc_study);
		builder.setTitle("设备参数信息");
		builder.setView(TaskEditView);
		builder.create();
		builder.setPositiveButton(" 确 定 ", null);
		builder.show();
	}

	/**
	 * 启动线程发送命令
	 */
	private void StartConfigThread(String sendUdpData) {
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata,
				mDeviceInfo.getMasterUid());
		if (mCloudControlSwitch) {
			mProgressLoading.setTitle("云服务控制");
		} else {
			mProgressLoading.setTitle("局域网控制");
		}

		if (mConfigThread != null && mConfigThread.isAlive()) {
			mConfigThread.interrupt();
		}
		mConfigThread = new Thread(new LedConfigThread(sendUdpData));
		mConfigThread.start();
		mConfigThread
				.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread arg0, Throwable arg1) {
						System.out.println(arg1.getLocalizedMessage());
					}
				});
	}

	/**
	 * Config设备线程
	 * 
	 */
	private class LedConfigThread implements Runnable {
		private String mSendUdpData = "";

		public LedConfigThread(String SendUdpData) {
			mSendUdpData = SendUdpData;
		}

		@Override
		public void run() {
			try {
				// Reset before sending so a success flag left by an earlier request cannot end
				// this wait.
				mIsConfigSuccess = false;
				if (mDeviceIpAddr.length() > 5) {
					// Three waits in total: one after the first send and one after each of two
					// resends.
					int count = 3;
					if (!mCloudControlSwitch) {
						SendUdpMsg(mDeviceIpAddr, mSendUdpData);
					} else {
						CloudRes res = Common
								.CloudSendControlData(mSendUdpData);
						if (mProgressLoading != null) {
							mProgressLoading.dismiss();
						}
						if (res.getStatusCode() == 200) {
							SendUIUdpData(res.getReciveData());
						} else {
							if (res.getStatusCode() == 0) {
								SendUIMsg(1004,
										mActivity.getResources().getString(
												R.string.cloud_unavailable));
								return;
							} else {
								Common.showToast(
										res.getStatusReason() + " "
												+ res.getStatusCode(),
										mActivity);
							}
						}
					}

					while (count > 0) {
						long initTimeTickCount = Calendar.getInstance()
								.getTimeInMillis();
						long startTimeTickCount = Calendar.getInstance()
								.getTimeInMillis();
						// The success flag is tested only when elapsed milliseconds are an exact
						// multiple of 100 (100, 200, ...); otherwise the loop keeps spinning until
						// the window ends, and an interrupt ends the thread silently.
						while ((startTimeTickCount - initTimeTickCount) < Macro.COMM_TIMEOUT) {
							if (Thread.currentThread().isInterrupted()) {
								return;
							}
							startTimeTickCount = Calendar.getInstance()
									.getTimeInMillis();
							if (((startTimeTickCount - initTimeTickCount) % 100) == 0
									&& mIsConfigSuccess) {
								break;
							}
						}

						if (mIsConfigSuccess) {
							break;
						}

						count--;
						if (count == 0) {
							if (!mIsConfigSuccess
									&& !Thread.currentThread().isInterrupted()) {
								SendUIMsg(1004, "通信超时");
							}
						} else {
							if (!mCloudControlSwitch) {
								SendUdpMsg(mDeviceIpAddr, mSendUdpData);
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
	 * 查询数据库中数据
	 */
	private List<DeviceParamInfo> GetInfraredDeviceParamInfo() {
		List<DeviceParamInfo> paramInfoiList = new ArrayList<DeviceParamInfo>();
		DeviceParamInfo deviceNoParamInfo = new DeviceParamInfo();
		deviceNoParamInfo.setParamName("设备编号");
		deviceNoParamInfo.setParamValue(String.format("%02d",
				mDeviceInfo.getDeviceNum()));
		deviceNoParamInfo.setParamObjec(ParamObject.DeviceNo);
		paramInfoiList.add(deviceNoParamInfo);

		DeviceParamInfo masterUidParamInfo = new DeviceParamInfo();
		masterUidParamInfo.setParamName("主机UID");
		masterUidParamInfo.setParamValue(mDeviceInfo.getMasterUid());
		masterUidParamInfo.setParamObjec(ParamObject.MasterUID);
		paramInfoiList.add(masterUidParamInfo);

		DeviceParamInfo deviceTypeParamInfo = new DeviceParamInfo();
		deviceTypeParamInfo.setParamName("设备类型");
		if (mDeviceInfo.getDeviceType() == 1) {
			deviceTypeParamInfo.setParamValue("红外转发");
		}
		deviceTypeParamInfo.setParamObjec(ParamObject.DeviceType);
		paramInfoiList.add(deviceTypeParamInfo);

		SQLiteDatabase db = mSqldata.getReadableDatabase();
		Cursor deviceParamCursor = null;
		try {
			String where = "masterUid=? and deviceNum=?";
			String masterUid = mDeviceInfo.getMasterUid();
			String deviceNumStr = String.valueOf(mDeviceInfo.getDeviceNum());
			deviceParamCursor = db.query("DeviceParameter", new String[] {
					"paramObject", "paramValue", "UpdateTime" }, where,
					new String[] { masterUid, deviceNumStr }, null, null, null);
			// With fewer than three stored rows (1 + 1 + 1) only the three DeviceInfo rows are
			// returned; the finally block still closes the cursor and database.
			if (deviceParamCursor == null
					|| deviceParamCursor.getCount() < (1 + 1 + 1)) {
				return paramInfoiList;
			}

			while (deviceParamCursor.moveToNext()) {
				String paramObject = deviceParamCursor.getString(0);

				String ParamValue = deviceParamCursor.getString(1);
				String updateTime = deviceParamCursor.getString(2);

				if (paramObject.equals(ByteDeal.byteTobyteString(
						ParamObject.SlaveUID, false))) {
					DeviceParamInfo uidParamInfo = new DeviceParamInfo();
					uidParamInfo.setParamName("从机UID");
					uidParamInfo.setParamValue(ParamValue);
					uidParamInfo.setParamObjec(ParamObject.SlaveUID);
					uidParamInfo.setUpdateTime(updateTime);
					paramInfoiList.add(uidParamInfo);
				} else if (paramObject.equals(ByteDeal.byteTobyteString(
						ParamObject.SoftVER, false))) {
					DeviceParamInfo softVerParamInfo = new DeviceParamInfo();
					softVerParamInfo.setParamName("软件版本");
					softVerParamInfo.setParamValue(ParamValue);
					softVerParamInfo.setParamObjec(ParamObject.SoftVER);
					softVerParamInfo.setUpdateTime(updateTime);
					paramInfoiList.add(softVerParamInfo);
				} else if (paramObject.equals(ByteDeal.byteTobyteString(
						ParamObject.CollectTemp, false))) {
					DeviceParamInfo deviceTempParamInfo = new DeviceParamInfo();
					deviceTempParamInfo.setParamName("环境温度");
					deviceTempParamInfo.setParamValue(ParamValue);
					deviceTempParamInfo.setParamObjec(ParamObject.CollectTemp);
					deviceTempParamInfo.setUpdateTime(updateTime);
					paramInfoiList.add(deviceTempParamInfo);
				} else if (paramObject.equals(ByteDeal.byteTobyteString(
						ParamObject.LedSwitch, false))) {

				} else if (paramObject.equals(ByteDeal.byteTobyteString(
						ParamObject.LedFix, false))) {

				}
			}
			deviceParamCursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (deviceParamCursor != null) {
				deviceParamCursor.close();
			}
			db.close();
		}

		return paramInfoiList;
	}

	/**
	 * Handles a reply from UDP or the cloud. Any packet passing Common.IsLegalProtocolData marks
	 * its master device available, even one that belongs to no pending request. A recorded
	 * sequence number stops the waiting thread before the reply flag is checked, so fault (4) and
	 * busy (5) replies end the retries too and go out as 1004. A query reply is stored by
	 * DealQueryRecData; a set reply updates the LED values.
	 */
	private void RecUdpData(String senderIp, String recData) {
		try {
			if (Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData))) {
				ProtocolParse dataParse = new ProtocolParse(
						ByteDeal.byteStringTobyte(recData));
				DataCommon.UpdateMasterDeviceAvailableStatus(mSqldata, true,
						dataParse.getMasterUid());

				int replyFlag = dataParse.getReplyFlag();
				int commFlag = dataParse.getCommFlag();

				if (mCommFlagSet.contains(commFlag)) {
					mIsConfigSuccess = true;
					if (replyFlag == 4) {
						SendUIMsg(1004, mActivity
								.getResources().getString(
										R.string.device_fault));
					} else if (replyFlag == 5) {
						SendUIMsg(1004, mActivity
								.getResources().getString(
										R.string.device_busy));
					} else {
						if (commFlag == mQueryParamCommFlag) {
							DealQueryRecData(recData);
							SendUIMsg(1003, "查询成功");
						} else {
							ArrayList<ProtocolBodyInfo> ojbectList = dataParse
									.getObjectList(true);
							int commandFlag = dataParse.getCommandFlag();
							for (int i = 0; i < ojbectList.size(); i++) {
								ProtocolBodyInfo bodyInfo = ojbectList.get(i);
								if (Arrays.equals(bodyInfo.getObjectId(),
										ParamObject.LedSwitch)) {
									// Any content other than "01" is taken as off. The stored
									// value is always written, while the switch is moved only when
									// the command flag is 2, under mIsCodeSetChecked so no new
									// command is sent.
									if (bodyInfo.getObjectContent().equals(
											"01")) {
										SendUIMsg(1003,
												"LED打开");
										DataCommon.SetParamObjectValue(
												mSqldata, mDeviceInfo,
												ParamObject.LedSwitch, "01");
										if ((mInfraredSwitch != null)
												&& (commandFlag == 2)) {
											mIsCodeSetChecked = true;
											mInfraredSwitch.setChecked(true);
											mIsCodeSetChecked = false;
										}
									} else {
										SendUIMsg(1003,
												"LED关闭");
										DataCommon.SetParamObjectValue(
												mSqldata, mDeviceInfo,
												ParamObject.LedSwitch, "00");
										if ((mInfraredSwitch != null)
												&& (commandFlag == 2)) {
											mIsCodeSetChecked = true;
											mInfraredSwitch.setChecked(false);
											mIsCodeSetChecked = false;
										}
									}
								} else if (Arrays.equals(bodyInfo.getObjectId(),
										ParamObject.LedFix)) {
									SendUIMsg(1003,
											"调光成功");
									// The hex content is stored as received, e.g. "C8", and its
									// base-16 value, 200, moves the slider only when the command
									// flag is 2.
									int lightAdjustValue = Integer.valueOf(
											bodyInfo.getObjectContent(), 16);
									DataCommon
											.SetParamObjectValue(mSqldata,
													mDeviceInfo,
													ParamObject.LedFix,
													bodyInfo.getObjectContent());
									if ((mAdjustLightBar != null)
											&& (commandFlag == 2)) {
										mAdjustLightBar
												.setProgress(lightAdjustValue);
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

	/*** 处理查询返回的消息 */
	private void DealQueryRecData(String recData) {
		ProtocolParse dataParse = new ProtocolParse(
				ByteDeal.byteStringTobyte(recData));
		ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);
		List<DeviceParamInfo> paramInfoiList = new ArrayList<DeviceParamInfo>();
		for (int i = 0; i < ojbectList.size(); i++) {
			ProtocolBodyInfo bodyInfo = ojbectList.get(i);
			if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.SlaveUID)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				String slaveUid = ByteDeal.byteStringInvert(bodyInfo
						.getObjectContent());
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("从机UID");
				paramInfo.setParamValue(slaveUid);
				paramInfo.setParamObjec(ParamObject.SlaveUID);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			} else if (Arrays.equals(bodyInfo.getObjectId(),
					ParamObject.SoftVER)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("软件版本");
				String softVer = ByteDeal.byteStringToString(bodyInfo
						.getObjectContent());
				paramInfo.setParamValue(softVer);
				paramInfo.setParamObjec(ParamObject.SoftVER);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			} else if (Arrays.equals(bodyInfo.getObjectId(),
					ParamObject.CollectTemp)) {
				DeviceParamInfo paramInfo = new DeviceParamInfo();
				paramInfo.setMasterUid(mDeviceInfo.getMasterUid());
				paramInfo.setDeviceType(mDeviceInfo.getDeviceType());
				paramInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
				paramInfo.setParamName("环境温度");
				float tempOne = 0;
				String tempValue = bodyInfo.getObjectContent();
				// The two temperature bytes arrive low byte first and are swapped before the
				// parse: "0401" becomes "0104", 260, divided by 10 gives 26.0. Content shorter
				// than four characters is reported as 0.0.
				if (tempValue.length() >= 4) {
					tempOne = (float) Integer.valueOf(
							tempValue.substring(2, tempValue.length())
									+ tempValue.substring(0, 2), 16) / (float) 10;
				}
				paramInfo.setParamValue(String.valueOf(tempOne));
				paramInfo.setParamObjec(ParamObject.CollectTemp);
				paramInfo.setUpdateTime(Common.GetNowDateTime());
				paramInfoiList.add(paramInfo);
			} else if (Arrays.equals(bodyInfo.getObjectId(),
					ParamObject.LedSwitch)) {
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
			} else if (Arrays
					.equals(bodyInfo.getObjectId(), ParamObject.LedFix)) {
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
			}
		}
		DataCommon.UpdateDeviceParamInfo(mSqldata, paramInfoiList);
		InitControlValue();
	}

	/*** 发送UI消息处理 */
	public void SendUIMsg(int flag, String content) {
		Message myMessage = new Message();
		myMessage.what = flag;
		myMessage.obj = content;
		mHandler.sendMessage(myMessage);
	}

	/*** 发送UDP消息处理 */
	private void SendUdpMsg(String ipAddr, String sendContent) {
		Message sendMsg = new Message();
		sendMsg.what = 262144;
		Bundle bundle = new Bundle();
		bundle.putString("IpAddress", ipAddr);
		bundle.putString("Content", sendContent);
		sendMsg.setData(bundle);
		mUdpClient.revHandler.sendMessage(sendMsg);
	}

	/*** 将云服务返回的数据交给UI线程按接收数据处理 */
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
	 * 发送Set帧
	 * 
	 * @param paramObject
	 *            参数对象类型
	 * @param setValue
	 *            参数对象值
	 * @return 协议包数据
	 */
	private String GetSetPkgInfo(byte[] paramObject, String setValue) {
		mCommFlagSet.clear();
		ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
		// 主机UID
		String masterUid = mDeviceInfo.getMasterUid();
		String uidPackStr = ByteDeal.byteStringInvert(masterUid);
		headInfo.setMasterUid(uidPackStr);

		headInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
		headInfo.setCommandNum((byte) 3);
		int commFlag = mAppConfig.getProtocolCommFlag();
		mCommFlagSet.add(commFlag);
		headInfo.setCommFlag((short) commFlag);
		headInfo.setReplyFlag((byte) -1);
		headInfo.setbodyLength((short) (1 * 4));

		ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
		ProtocolBodyInfo masterUidBodyInfo = new ProtocolBodyInfo();
		masterUidBodyInfo.setObjectLength(4);
		masterUidBodyInfo.setObjectId(paramObject);
		masterUidBodyInfo.setObjectContent(setValue);
		ojbectList.add(masterUidBodyInfo);

		ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList,
				true);
		return packageInfo.getPackageInfo();
	}

	/**
	 * 查询设备参数
	 */
	private String GetQueryDeviceParamPkgInfo() {
		ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
		// 主机UID
		String uidPackStr = ByteDeal.byteStringInvert(mDeviceInfo
				.getMasterUid());
		headInfo.setMasterUid(uidPackStr);
		headInfo.setDeviceNum(mDeviceInfo.getDeviceNum());
		headInfo.setCommandNum((byte) 2);
		mQueryParamCommFlag = mAppConfig.getProtocolCommFlag();
		mCommFlagSet.add(mQueryParamCommFlag);
		headInfo.setCommFlag((short) mQueryParamCommFlag);
		headInfo.setReplyFlag((byte) -1);
		headInfo.setbodyLength((short) (4 + 4 + 15 + 23 + 5));

		ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
		ProtocolBodyInfo ledSwitchBodyInfo = new ProtocolBodyInfo();
		ledSwitchBodyInfo.setObjectLength(4);
		ledSwitchBodyInfo.setObjectId(ParamObject.LedSwitch);
		ledSwitchBodyInfo.setObjectContent("00");
		ojbectList.add(ledSwitchBodyInfo);

		ProtocolBodyInfo ledAdjustBodyInfo = new ProtocolBodyInfo();
		ledAdjustBodyInfo.setObjectLength(4);
		ledAdjustBodyInfo.setObjectId(ParamObject.LedFix);
		ledAdjustBodyInfo.setObjectContent("00");
		ojbectList.add(ledAdjustBodyInfo);

		ProtocolBodyInfo masterUidBodyInfo = new ProtocolBodyInfo();
		masterUidBodyInfo.setObjectLength(15);
		masterUidBodyInfo.setObjectId(ParamObject.SlaveUID);
		masterUidBodyInfo.setObjectContent(ByteDeal.byteTobyteString(
				new byte[12], false));
		ojbectList.add(masterUidBodyInfo);

		ProtocolBodyInfo softVerInfo = new ProtocolBodyInfo();
		softVerInfo.setObjectLength(23);
		softVerInfo.setObjectId(ParamObject.SoftVER);
		softVerInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[20],
				false));
		ojbectList.add(softVerInfo);

		ProtocolBodyInfo moduleVerInfo = new ProtocolBodyInfo();
		moduleVerInfo.setObjectLength(5);
		moduleVerInfo.setObjectId(ParamObject.CollectTemp);
		moduleVerInfo.setObjectContent(ByteDeal.byteTobyteString(new byte[2],
				false));
		ojbectList.add(moduleVerInfo);

		ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList,
				true);
		return packageInfo.getPackageInfo();
	}

	private void DealConfigOK(String str) {
		Common.showToast(str, this);
		if (mProgressLoading != null) {
			mProgressLoading.dismiss();
		}
	}

	/**
	 * Besides the toast, reloads the controls from the database so a failed or timed-out change
	 * returns the UI to the last stored state.
	 */
	private void DealConfigNG(String str) {
		Common.showToast(str, this);
		if (mProgressLoading != null) {
			mProgressLoading.dismiss();
		}
		InitControlValue();
	}

	/**
	 * Cancel only closes the dialog; the send thread keeps waiting and can still post a result
	 * later.
	 */
	private void InitProgressDialog() {
		mProgressLoading = new ProgressDialog(this);
		mProgressLoading.setTitle("提示");
		mProgressLoading.setMessage("正在通信,请稍候!");
		mProgressLoading.setIcon(R.drawable.wave_48);
		mProgressLoading.setIndeterminate(true);// 能够显示进度，但是不知道进程
		mProgressLoading.setCancelable(false);// 不能用后退键取消显示框
		mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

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
	 * 使用弱引用HANDLER 避免内存泄露的问题
	 * 
	 */
	private static class ExHandler extends Handler {
		private final WeakReference<DeviceInfraredActivity> mActivity;

		public ExHandler(DeviceInfraredActivity activity) {
			mActivity = new WeakReference<DeviceInfraredActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceInfraredActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 291:
					String recData = msg.getData().getString("RecData");
					String senderIp = msg.getData().getString("SenderIp");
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
	public void onResume() {
		super.onResume();
	}
}
