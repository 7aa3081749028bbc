/*
 * Screen that switches and dims a whole group of LED devices behind one master, through a switch
 * and a seek bar. Each user change builds a group control packet in GetGroupSetPkgInfo, records
 * its comm flag, and starts LedConfigThread. That thread sends the packet either over UDP through
 * UdpClientThread's handler or through the cloud, then polls the shared volatile mIsConfigSuccess
 * for about 9 seconds. Replies reach ExHandler as message 291 and go to RecUdpData, which accepts
 * only matching comm flags, stores the value in DeviceParameter under device number 255, and posts
 * 1003/1004 results that close the progress dialog.
 */
package com.dorlebex.smarthome.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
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

public class GroupDeviceInfraredActivity extends FragmentActivity {
	/**
	 * 标题头部
	 */
	private TitleView mTitle;

	// UDP客户端线程
	private UdpClientThread mUdpClient;

	// 创建UDP客户端接受数据线程
	private Thread mUdpClientThread = null;

	/**
	 * Holds the activity only weakly; it receives result codes 1003/1004 and received data 291
	 * from both the UDP client and the cloud path, and runs them on the UI thread.
	 */
	private final ExHandler mHandler = new ExHandler(this);

	// 数据库操作
	private DataBaseHelper mSqldata;

	// 等待提示框
	private ProgressDialog mProgressLoading;

	/**
	 * IP of the first device in the group; onCreate only warns when it is shorter than 3
	 * characters, while LedConfigThread refuses to send unless it is longer than 5.
	 */
	private String mDeviceIpAddr = "";

	private Context mActivity = this;

	/**
	 * Volatile because RecUdpData writes it on the UI thread while LedConfigThread polls it on a
	 * worker thread; each run resets it to false before sending.
	 */
	private volatile boolean mIsConfigSuccess = false;

	/**
	 * Guard set to true around every programmatic setChecked so the switch listener does not send
	 * a command; the listener clears it when it sees it set.
	 */
	private boolean mIsCodeSetChecked = false;

	// 获取APP全局配置参数
	private AppConfig mAppConfig;

	// 获取云服务启用标识
	private boolean mCloudControlSwitch = false;

	private SwitchButton mInfraredSwitch;

	private SeekBar mAdjustLightBar;
	
	/**
	 * Comm flags of the request in flight; GetGroupSetPkgInfo clears it and adds exactly one flag,
	 * so RecUdpData accepts only replies to the latest request.
	 */
	private Set<Integer> mCommFlagSet = new HashSet<Integer>();

	// 当前操作的组主机设备信息
	private DeviceInfo mDeviceInfo = new DeviceInfo();
	
	// 当前操作的组设备信息
	private DeviceGroupInfo mGroupDeviceInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 定义无标题样式
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_infrared_device);
		
		// 当前窗口方向不随传感器变化
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		mTitle = (TitleView) findViewById(R.id.titleViewGroupInfraredDevice);
		// 点击返回按钮
		mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 创建显示设置进度窗口
		StartProgressDialog();
		
		// 获取数据库操作类
		mSqldata = new DataBaseHelper(this);

		mAppConfig = AppConfig.getAppConfig(this);

		// The intent must carry a "GroupDeviceInfo" extra; it is dereferenced right away, so a
		// missing extra throws a NullPointerException here.
		mGroupDeviceInfo = (DeviceGroupInfo) this.getIntent()
				.getSerializableExtra("GroupDeviceInfo");
		
		// 初始化当前操作的组主机设备信息
		mDeviceInfo = new DeviceInfo();
		mDeviceInfo.setMasterUid(mGroupDeviceInfo.getMasterUid());
		// Device number 0xFF addresses the group as a whole; it equals the "255" that
		// SetParamObjectValue writes, so stored group values are keyed to this pseudo-device.
		mDeviceInfo.setDeviceNum((byte) 0xFF);
		// 获取当前设备的云服务启用标识
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata,
				mGroupDeviceInfo.getMasterUid());

		
		mTitle.setTitle(mGroupDeviceInfo.getGroupName());

		// Built once from the group's device list and captured by both listeners; it becomes the
		// content of the SlaveGroupNum object in every packet sent from this screen.
		String slaveDeviceNumPkgInfo = Common.GetSlaveDeviceNumPkgInfo(mGroupDeviceInfo
				.getDeviceInfoList());
		
		// 初始化LED调光进度条
		final TextView seekValue = (TextView) findViewById(R.id.textViewLightValue);
		mAdjustLightBar = (SeekBar) findViewById(R.id.seekBarAdjustLight);
		mAdjustLightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Common.showToast(String.valueOf(seekBar.getProgress()),
						mActivity);
				
				if (!mProgressLoading.isShowing()) {
					mProgressLoading.show();
				}
				
				// Progress is sent as two uppercase hex digits, e.g. progress 100 gives "64";
				// InitControlValue and RecUdpData parse such values back with radix 16.
				String valueStr = String.format("%02X", seekBar.getProgress());
				String fixData = GetGroupSetPkgInfo(slaveDeviceNumPkgInfo, ParamObject.LedFix, valueStr);
				StartConfigThread(fixData);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				seekValue.setText(String.valueOf(progress));
			}
		});

		// 获取组设备中第一个设备的IP地址
		mDeviceIpAddr = GetCommIpAddress();
		
		// Only a warning; the send itself is blocked later in LedConfigThread.run.
		if(mDeviceIpAddr.length() < 3)
		{
			Common.showToast("主机设备STA IP地址不存在!", this);
		}
		
		// 创建一个UDP客户端实例
		mUdpClient = new UdpClientThread(mHandler);

		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}
		
		// 创建UDP通讯线程
		mUdpClientThread = new Thread(mUdpClient);
		// 启动线程
		mUdpClientThread.start();

		mInfraredSwitch = (SwitchButton) findViewById(R.id.switch_led);
		mInfraredSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// This fires for user taps and for setChecked calls alike, so the guard
						// decides whether a packet is sent or the call is just absorbed.
						if (!mIsCodeSetChecked) {
							if (!mProgressLoading.isShowing()) {
								mProgressLoading.show();
							}
							
							String configData = "";
							if(isChecked){
								configData = GetGroupSetPkgInfo(slaveDeviceNumPkgInfo, ParamObject.LedSwitch, "01");
							}
							else{
								configData = GetGroupSetPkgInfo(slaveDeviceNumPkgInfo, ParamObject.LedSwitch, "00");
							}

							StartConfigThread(configData);
						}
						else{
							mIsCodeSetChecked = false;
						}
					}
				});

		// Runs after the listeners are attached, which is why InitControlValue raises
		// mIsCodeSetChecked before moving the switch.
		InitControlValue();
	}

	private String GetCommIpAddress() {
		String ipAddr = "";
		List<DeviceInfo> deviceInfoList = mGroupDeviceInfo.getDeviceInfoList();
		if(deviceInfoList.size()>0){
			DeviceInfo deviceInfo = deviceInfoList.get(0);
			ipAddr = deviceInfo.getIpAddress();
		}
		return ipAddr;
	}

	/**
	 * Restores the switch and seek bar from stored parameters; an empty string means nothing is
	 * stored and leaves that control as it is. DealConfigNG also calls it to roll the controls
	 * back to the last confirmed values after a failure.
	 */
	private void InitControlValue() {
		// 设置LED开关状态
		String ledSwitchStatus = DataCommon.GetParamObjectValue(
				mSqldata, mDeviceInfo, ParamObject.LedSwitch);
		if (!ledSwitchStatus.equals("")) {
			mIsCodeSetChecked = true;
			if (ledSwitchStatus.equals("01")) {
				mInfraredSwitch.setChecked(true);

			} else {
				mInfraredSwitch.setChecked(false);
			}
			mIsCodeSetChecked = false;
		}
		
		// 设置LED调光进度条
		String lightAdjustValue = DataCommon.GetParamObjectValue(
				mSqldata, mDeviceInfo, ParamObject.LedFix);
		if (!lightAdjustValue.equals("")) {
			// setProgress only triggers onProgressChanged, which updates the text;
			// onStopTrackingTouch fires only on touch, so no packet is sent here.
			mAdjustLightBar.setProgress(Integer.valueOf(lightAdjustValue, 16));
		}

	}
	/**
	 * Upserts one group parameter: it queries by masterUid, deviceNum "255" and the byte-string
	 * form of paramObject, updates paramValue if a row exists, otherwise inserts a row with the
	 * group's device type, an empty paramName and the current time. The update path does not touch
	 * UpdateTime. The database is closed in finally even when the query fails.
	 */
	private void SetParamObjectValue(byte[] paramObject, String paramValue) {
		String masterUid = mGroupDeviceInfo.getMasterUid();
		String deviceNumStr = "255";
		String deviceTypeStr = String.valueOf(mGroupDeviceInfo.getDeviceType());
		String paramObjectStr = ByteDeal.byteTobyteString(paramObject, false);

		SQLiteDatabase db;
		Cursor cursor;
		db = mSqldata.getWritableDatabase();
		try {
			cursor = db.query("DeviceParameter",
					new String[] { "paramValue" },
					"masterUid=? and deviceNum=? and paramObject=?",
					new String[] { masterUid, deviceNumStr, paramObjectStr },
					null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) { // 如果存在记录更新设备参数
					ContentValues dataValue = new ContentValues();
					dataValue.put("paramValue", paramValue);
					db.update("DeviceParameter", dataValue,
							"masterUid=? and deviceNum=? and paramObject=?",
							new String[] { masterUid, deviceNumStr,
									paramObjectStr });
				} else {
					// 如果不存在数据，先插入数据
					ContentValues dataValue = new ContentValues();
					dataValue.put("masterUid", masterUid);
					dataValue.put("deviceType", deviceTypeStr);
					dataValue.put("deviceNum", deviceNumStr);
					dataValue.put("paramName", "");
					dataValue.put("paramObject", paramObjectStr);
					dataValue.put("paramValue", paramValue);
					dataValue.put("UpdateTime", Common.GetNowDateTime());
					db.insert("DeviceParameter", null, dataValue);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	private Thread mConfigThread;

	/**
	 * Re-reads the cloud flag on every send so a change takes effect without reopening the screen.
	 * An older config thread still alive is interrupted, which breaks its sleep with an
	 * InterruptedException that its run method catches.
	 */
	private void StartConfigThread(String sendUdpData) {
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata,
				mGroupDeviceInfo.getMasterUid());
		
		if(mCloudControlSwitch)
			mProgressLoading.setTitle("云服务控制");
		else

			mProgressLoading.setTitle("局域网控制");

		if (mConfigThread != null && mConfigThread.isAlive()) {
			mConfigThread.interrupt();
		}
		
		mConfigThread = new Thread(new LedConfigThread(sendUdpData));
		mConfigThread.start();

		mConfigThread
				.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

					@Override
					public void uncaughtException(Thread t, Throwable e) {
						System.out.println(e.getLocalizedMessage());
					}

				});
	}

	/**
	 * 收到的服务器数据
	 * 
	 * @param recData
	 */
	private void RecUdpData(String senderIp, String recData) {
		// Drops packets that fail the protocol check or carry a comm flag not in mCommFlagSet.
		// Reply flag 4 is reported as a device fault and 5 as busy, both as 1004. Otherwise each
		// LedSwitch or LedFix object is stored and reported as 1003.
		try {
			if (Common.IsLegalProtocolData(ByteDeal
					.byteStringTobyte(recData))) {
				ProtocolParse dataParse = new ProtocolParse(
						ByteDeal.byteStringTobyte(recData));
				
				int commFlag = dataParse.getCommFlag();

				if(!mCommFlagSet.contains(commFlag))
				{
					return;
				}
				
				// Set before the reply flag is examined, so a fault or busy reply also ends the
				// polling loop in LedConfigThread.
				mIsConfigSuccess = true;
				
				int replyFlag = dataParse.getReplyFlag();
				if (replyFlag == 4) {
					SendUIMsg(
							1004,
							mActivity.getResources().getString(
									R.string.device_fault));
				} else if (replyFlag == 5) {
					SendUIMsg(
							1004,
							mActivity.getResources().getString(
									R.string.device_busy));
				} else {
					ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);

					int commandFlag = dataParse.getCommandFlag();
					for (int i = 0; i < ojbectList.size(); i++) {
						ProtocolBodyInfo bodyInfo = ojbectList.get(i);
						// Any LedSwitch content other than "01" is treated as off. The control is
						// moved only when commandFlag is 2, with the guard raised so the switch
						// does not echo a command back.
						if (Arrays.equals(bodyInfo.getObjectId(),
								ParamObject.LedSwitch)) {
							// 如果发送成功，将当前发送的参数值设置到本地参数中
							if (bodyInfo.getObjectContent().equals("01")) {
								SendUIMsg(1003,
										"LED打开");

								SetParamObjectValue(
										ParamObject.LedSwitch, "01");
								// 如果是设备主动上传的数据根据当前设备的开灯状态更新APP控制界面
								if (mInfraredSwitch != null && commandFlag == 2) {
									mIsCodeSetChecked = true;
									mInfraredSwitch.setChecked(true);
									mIsCodeSetChecked = false;
								}
							} else {

								SendUIMsg(1003,
										"LED关闭");

								SetParamObjectValue(
										ParamObject.LedSwitch, "00");
								// 如果是设备主动上传的数据根据当前设备的开灯状态更新APP控制界面
								if (mInfraredSwitch != null && commandFlag == 2) {
									mIsCodeSetChecked = true;
									mInfraredSwitch.setChecked(false);
									mIsCodeSetChecked = false;
								}
							}
						} else if (Arrays.equals(bodyInfo.getObjectId(),
								ParamObject.LedFix)) {
							SendUIMsg(1003,
									"调光成功");
							// Hex content such as "64" becomes 100 for the seek bar; the raw hex
							// string is what gets stored.
							int lightAdjustValue = Integer.valueOf(bodyInfo.getObjectContent(), 16);
							SetParamObjectValue(
									ParamObject.LedFix, bodyInfo.getObjectContent());
							// 如果是设备主动上传的数据根据当前设备的调光值更新APP控制界面
							if (mAdjustLightBar != null && commandFlag == 2) {
								mAdjustLightBar.setProgress(lightAdjustValue);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			// Any exception while parsing or storing is printed and the packet is dropped;
			// messages already posted for earlier objects stay posted.
			e.printStackTrace();
		}
	}

	/**
	 * 自定义线程配置LED
	 */
	private class LedConfigThread implements Runnable {
		private String mSendUdpData = "";

		public LedConfigThread(String sendUdpData) {
			mSendUdpData = sendUdpData;
		}

		/**
		 * Needs an IP longer than 5 characters even on the cloud path. It sends once, then wakes
		 * every 3 seconds: it stops when a reply has set mIsConfigSuccess, posts a timeout once
		 * more than 9000 ms have passed, and otherwise resends over UDP only.
		 */
		public void run() {
			try {

				mIsConfigSuccess = false;
				if (mDeviceIpAddr.length() > 5) {
					if (!mCloudControlSwitch) {
						SendUdpMsg(mDeviceIpAddr, mSendUdpData);
					} else {
						// The dialog is dismissed before the status is checked. Status 200 feeds
						// the reply into RecUdpData through message 291. Status 0 reports the
						// cloud as unavailable and returns without polling. Any other status shows
						// a toast with the reason and code, then polling continues.
						CloudRes res = Common.CloudSendControlData(mSendUdpData);
						
						if (mProgressLoading != null) {
							mProgressLoading.dismiss();
						}
						if(res.getStatusCode() == 200)
						{
							SendUIUdpData(res.getReciveData());
						}
						else if(res.getStatusCode() == 0)
						{
							SendUIMsg(
									1004,
									mActivity.getResources().getString(
											R.string.cloud_unavailable));
							return;
						}
						else
						{
							Common.showToast(res.getStatusReason()
									+ " " + res.getStatusCode(), mActivity);
						}
					}
					// Traced: sends happen near 0 s, 3 s and 6 s. At the third wake the elapsed
					// time is normally just over 9000 ms, so the timeout is posted then; at
					// exactly 9000 one more send happens and the timeout comes about 3 s later.
					long initTimeTickCount = Calendar.getInstance()
							.getTimeInMillis();
					// 设置超时限制为9秒
					while (true) {
						Thread.sleep(3000);

						// 判断是否接受到数据 和是否超时
						long nowTimeTickCount = Calendar.getInstance()
								.getTimeInMillis();
						if (mIsConfigSuccess == true) {
							break;
						}
						if ((nowTimeTickCount - initTimeTickCount) > 9000) {
							if (mIsConfigSuccess == false) {
								SendUIMsg(1004, "设置超时");
							}
							break;
						} else if (!mCloudControlSwitch) {
							SendUdpMsg(mDeviceIpAddr, mSendUdpData);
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
	 * 发送UI显示层数据
	 */
	public void SendUIMsg(int flag, String content) {
		// what carries 1003 for success or 1004 for failure and obj carries the toast text;
		// posting through mHandler lets worker threads hand results to the UI thread.
		Message myMessage = new Message();
		myMessage.what = flag;
		myMessage.obj = content;
		mHandler.sendMessage(myMessage);
	}

	/**
	 * 发送UDP发送数据
	 */
	private void SendUdpMsg(String ipAddr, String sendContent) {
		// The packet goes to the UDP client thread's own handler, which does the sending, so this
		// returns at once without network work on the caller's thread.
		Message set2Msg = new Message();
		set2Msg.what = 262144;
		Bundle bundle = new Bundle();
		bundle.putString("IpAddress", ipAddr);
		bundle.putString("Content", sendContent);
		set2Msg.setData(bundle);
		mUdpClient.revHandler.sendMessage(set2Msg);
	}
	
	/**
	 * 将云服务接受的数据发送到当前UI界面进行数据更新和处理
	 * 
	 */
	private void SendUIUdpData(String cloudRecData) {
		Message msg = new Message();
		// Uses the same code that ExHandler treats as received UDP data, so cloud replies take the
		// RecUdpData path with an empty sender IP.
		msg.what = 291;
		Bundle bundle = new Bundle();
		bundle.putString("SenderIp", "");
		bundle.putString("RecData", cloudRecData);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	/**
	 * Builds a control packet (command 0x03) to device 0xFF with the byte-inverted master UID and
	 * reply flag 0xFF. The body holds two objects: the slave group list with length 35 and the
	 * parameter with length 4, which give the body length 35 + 4 = 39.
	 */
	private String GetGroupSetPkgInfo(String slaveGroupNum,byte[] paramObject, String setValue) {
		
		// Clearing first means any in-flight reply to an earlier request is ignored by RecUdpData.
		mCommFlagSet.clear();
		ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
		String masterUid = mGroupDeviceInfo.getMasterUid();
		String uidPackStr = ByteDeal.byteStringInvert(masterUid);
		headInfo.setMasterUid(uidPackStr);
		headInfo.setDeviceNum((byte) 0xFF);
		headInfo.setCommandNum((byte) 0x03); // 控制
		int commFlag = mAppConfig.getProtocolCommFlag();
		mCommFlagSet.add(commFlag);
		headInfo.setCommFlag((short) commFlag);
		headInfo.setReplyFlag((byte) 0XFF); // 不回覆数据
		headInfo.setbodyLength((short) 39);
		// 创建数据包对象体
		ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();

		ProtocolBodyInfo slaveGroupNumBodyInfo = new ProtocolBodyInfo();
		slaveGroupNumBodyInfo.setObjectLength(35); // 32+2+1
		slaveGroupNumBodyInfo.setObjectId(ParamObject.SlaveGroupNum);
		slaveGroupNumBodyInfo.setObjectContent(slaveGroupNum);
		ojbectList.add(slaveGroupNumBodyInfo);
		
		ProtocolBodyInfo masterUidBodyInfo = new ProtocolBodyInfo();
		masterUidBodyInfo.setObjectLength(4); // 2+2
		masterUidBodyInfo.setObjectId(paramObject);
		masterUidBodyInfo.setObjectContent(setValue);
		ojbectList.add(masterUidBodyInfo);

		ProtocolPackage packageInfo = new ProtocolPackage(headInfo, ojbectList, true);

		return packageInfo.getPackageInfo();
	}
	
	/**
	 * 处理设置反馈正常数据
	 */
	private void DealConfigOK(String message) {
		Common.showToast(message, this);
		if (mProgressLoading != null) {
			mProgressLoading.dismiss();
		}
	}

	/**
	 * 处理设置反馈不正常数据
	 */
	private void DealConfigNG(String message) {
		Common.showToast(message, this);
		if (mProgressLoading != null) {
			mProgressLoading.dismiss();
		}
		InitControlValue();
	}
	/**
	 * 开启等待框
	 */
	private void StartProgressDialog() {
		// Back press cannot close the dialog. Cancel only dismisses it and leaves the config
		// thread running, so a later result still shows a toast.
		mProgressLoading = new ProgressDialog(this);
		mProgressLoading.setMessage("正在设置,请稍候!");
		mProgressLoading.setIcon(R.drawable.rc_study);
		mProgressLoading.setIndeterminate(true);
		mProgressLoading.setCancelable(false);
		mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
	}

	// UI反馈消息处理Handler
	private static class ExHandler extends Handler {
		private final WeakReference<GroupDeviceInfraredActivity> mActivity;

		public ExHandler(GroupDeviceInfraredActivity activity) {
			mActivity = new WeakReference<GroupDeviceInfraredActivity>(activity);
		}

		public void handleMessage(Message msg) {
			GroupDeviceInfraredActivity activity = mActivity.get();
			// If the activity has been collected, the message is dropped.
			if (activity != null) {
				switch (msg.what) {
				// 灯配置失败
				case 1004:
					activity.DealConfigNG(msg.obj.toString());
					break;
				// 灯配置成功
				case 1003:
					activity.DealConfigOK(msg.obj.toString());
					break;
				// udp服务器数据接收
				case 291:
					String recData = msg.getData().getString("RecData");
					String senderIp = msg.getData().getString("SenderIp");
					activity.RecUdpData(senderIp, recData);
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

	/**
	 * Interrupts the UDP receiver and any config thread still alive before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		// 关闭通讯端口
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}

		if (mConfigThread != null && mConfigThread.isAlive()) {
			mConfigThread.interrupt();
		}
		super.onDestroy();
	}

}
