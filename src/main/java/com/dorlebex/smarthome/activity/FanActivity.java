/*
 * Remote-control screen for one fan appliance, passed in as an ApplianceInfo extra. Each of the
 * six buttons names a function (appliance type 7, function ids 0 to 5). SendProtocolData either
 * sends a stored remote code or, when none is stored or learning mode is chosen, sends a learning
 * request. GetRcProtocolData builds each outgoing packet and records its comm flag in
 * mCommFlagSet. The packet goes out over UDP to the master device or through a cloud worker
 * thread, depending on a per-master setting. Replies reach RecUdpData, either through ExHandler
 * from the UDP thread or directly from the cloud thread, and are accepted only if their comm flag
 * is in that set; learned codes are saved to the database.
 */
package com.dorlebex.smarthome.activity;

import android.annotation.SuppressLint;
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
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

public class FanActivity extends FragmentActivity {

	private TitleView mTitle;

	/**
	 * Set by each button just before sending; RecUdpData copies it into a learned RemoteControl,
	 * so a reply is attributed to the last pressed button.
	 */
	private String mFunctionName;

	/**
	 * Worker that sends and receives UDP; outgoing data is posted to its revHandler and received
	 * data comes back through mHandler.
	 */
	private UdpClientThread mUdpClient;
	private Thread mUdpClientThread = null;

	/**
	 * Static nested class holding only a WeakReference, so queued messages do not keep the
	 * activity strongly reachable.
	 */
	private final ExHandler mHandler = new ExHandler(this);
	/**
	 * Overwritten from ApplianceInfo in onCreate; used in learning requests and to pick the
	 * learning dialog text for modules 1, 2 and 3.
	 */
	private byte mCommModule = 0x01;

	private Context mActivity = this;

	private DataBaseHelper mSqldata;

	private AppConfig mAppConfig;
	/**
	 * Replaced in onCreate by the address stored for this appliance's master UID.
	 */
	private String mDestDeviceIpAddr = "192.168.0.101";
	private ApplianceInfo mApplianceInfo = new ApplianceInfo();
	/**
	 * Re-read from the database on every button press, so a change of control mode takes effect
	 * without reopening the screen.
	 */
	private boolean mCloudControlSwitch = false;

	/**
	 * Comm flags of the outstanding request; cleared and given one fresh flag each time a packet
	 * is built, so replies to earlier requests are dropped.
	 */
	private Set<Integer> mCommFlagSet = new HashSet<Integer>();

	/**
	 * Only one cloud send is tracked; a new send interrupts the previous thread if it is still
	 * alive.
	 */
	private Thread mCloudThread = null;
	private ProgressDialog mProgressLoading;
	private ProgressDialog mStudyLoading;

	private static class ExHandler extends Handler {
		private final WeakReference<FanActivity> mActivity;

		public ExHandler(FanActivity activity) {
			mActivity = new WeakReference<FanActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is dropped.
			FanActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				// Message code 291 carries received data as a hex string plus the sender's IP in
				// its bundle; other codes are ignored.
				case 291: // 接收到数据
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

	@SuppressLint({ "ShowToast", "HandlerLeak" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fan);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		Intent intent = getIntent();
		if (intent != null) {
			// The extra supplies the name, master UID, command type, device number and comm module
			// used by the rest of the screen.
			mApplianceInfo = (ApplianceInfo) intent.getExtras().getSerializable("ApplianceInfo");
			mCommModule = (byte) mApplianceInfo.getCommModule();
		}

		mTitle = (TitleView) findViewById(R.id.titleViewFan);
		mTitle.setTitle(mApplianceInfo.getApplianceName());
		mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				finish();
			}
		});

		mTitle.setRightButton(R.string.cmd_type, new TitleView.OnRightButtonClickListener() {
			@Override
			public void onClick(View button) {

				ShowSelectCommandTypeDialog();
			}
		});

		// Must run after the extra is read, since the label depends on the appliance's command
		// type.
		ShowCommandType();
		InitProgressDialog();
		mAppConfig = AppConfig.getAppConfig(this);
		mSqldata = new DataBaseHelper(this);
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mApplianceInfo.getMasterUid());
		mDestDeviceIpAddr = DataCommon.GetMasterDeviceIpAddr(mSqldata, mApplianceInfo.getMasterUid());

		if (mCloudControlSwitch) {
			Common.showToast("云服务控制模式", FanActivity.this);
		} else {
			Common.showToast("局域网控制模式", FanActivity.this);
		}

		mStudyLoading = new ProgressDialog(this);
		mStudyLoading.setTitle("遥控学习");
		mStudyLoading.setMessage("正在学习按键,请稍候!");
		mStudyLoading.setIcon(R.drawable.rc_study);
		mStudyLoading.setIndeterminate(true);
		mStudyLoading.setCancelable(false);
		// Cancelling sends a CancelStudy object with content "00" under a new comm flag, added to
		// mCommFlagSet so the device's reply still passes the filter.
		mStudyLoading.setButton(DialogInterface.BUTTON2, "取消学习", new DialogInterface.OnClickListener() {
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

		// The UDP worker runs on its own thread for the activity's lifetime and is interrupted in
		// onDestroy.
		mUdpClient = new UdpClientThread(mHandler);
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}
		mUdpClientThread = new Thread(mUdpClient);
		mUdpClientThread.start();

		Button switchButton = (Button) findViewById(R.id.imageButtonSwitch);
		switchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFunctionName = "Fan Switch";
				// Appliance type 7 plus a per-button function id (0 switch to 5 mute) is the key
				// for looking up a stored code.
				byte applianceType = 7;
				byte functionId = 0;
				SendProtocolData(applianceType, functionId);
			}
		});

		Button shakeHeadButton = (Button) findViewById(R.id.imageButtonShakeHead);
		shakeHeadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFunctionName = "Fan Shake";
				byte applianceType = 7;
				byte functionId = 1;
				SendProtocolData(applianceType, functionId);
			}
		});

		Button windSpeedButton = (Button) findViewById(R.id.imageButtonWinSpeed);
		windSpeedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFunctionName = "Fan Speed";
				byte applianceType = 7;
				byte functionId = 2;
				SendProtocolData(applianceType, functionId);
			}
		});

		Button windTypeButton = (Button) findViewById(R.id.imageButtonWindType);
		windTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFunctionName = "Fan Type";
				byte applianceType = 7;
				byte functionId = 3;
				SendProtocolData(applianceType, functionId);
			}
		});

		Button fixTimeButton = (Button) findViewById(R.id.imageButtonFixTime);
		fixTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFunctionName = "Fan FixTime";
				byte applianceType = 7;
				byte functionId = 4;
				SendProtocolData(applianceType, functionId);
			}
		});

		Button muteButton = (Button) findViewById(R.id.imageButtonMute);
		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFunctionName = "Fan Mute";
				byte applianceType = 7;
				byte functionId = 5;
				SendProtocolData(applianceType, functionId);
			}
		});

	}

	private void RecUdpData(String senderIp, String recData) {
		// Malformed packets are dropped before parsing; the hex string is decoded once for the
		// check and again for the parser.
		if (Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData))) {
			ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
			// The command flag is compared as hex text, so 0xA1 becomes "a1" and matches "A1"
			// case-insensitively.
			String commandFlag = Integer.toHexString(dataParse.getCommandFlag());
			int commFlag = dataParse.getCommFlag();

			// Drops replies whose comm flag is not the one recorded for the latest request, such
			// as a late reply to an earlier button press.
			if (!mCommFlagSet.contains(commFlag)) {
				return;
			}

			// Only reply flags 0, 0x04 and 0x05 are handled; any other reply is ignored without
			// feedback.
			if (commandFlag.equalsIgnoreCase("A1") && (dataParse.getReplyFlag() == 0
					|| dataParse.getReplyFlag() == 0x04 || dataParse.getReplyFlag() == 0x05)) {
				boolean isStudyData = true;

				int replyFlag = dataParse.getReplyFlag();

				if (replyFlag == 0x04) {
					mStudyLoading.dismiss();
					Common.showToast(mActivity.getResources().getString(R.string.device_fault), mActivity);
				} else if (replyFlag == 0x05) {
					mStudyLoading.dismiss();
					Common.showToast(mActivity.getResources().getString(R.string.device_busy), mActivity);
				} else {
					ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(false); // 获取对象列表
					RemoteControl remoteControl = new RemoteControl();
					remoteControl.setFunctionName(mFunctionName);

					byte[] readByte;
					for (int i = 0; i < ojbectList.size(); i++) {
						ProtocolBodyInfo bodyInfo = ojbectList.get(i);

						// CmdCode is kept as its hex string; every other object is decoded as a
						// single byte, and any other content length leaves the value 0, so "01"
						// gives 1 while a two-byte brand such as "001f" gives 0.
						if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CmdCode)) {
							remoteControl.setCmdCode(bodyInfo.getObjectContent());
						} else {
							byte contentByte = 0;
							readByte = ByteDeal.byteStringTobyte(bodyInfo.getObjectContent());
							if (readByte.length == 1) {
								contentByte = readByte[0];
							}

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
						// Command type 1 is a learning reply: a non-empty code is saved against
						// this appliance and the study dialog is closed; an empty code reports
						// failure. Any other command type is a confirmation of a control send.
						if (remoteControl.getCommandType() == 1) { // 学习模式
							if (!remoteControl.getCmdCode().equals("")) {
								DataCommon.UpdateRemoteControlInfo(mSqldata, remoteControl,
										mApplianceInfo.getApplianceId());
								mStudyLoading.dismiss();
								Common.showToast("学习成功!", this);
							} else {
								mStudyLoading.dismiss();
								Common.showToast("学习失败,学习遥控码为空!", this);
							}
						} else {
							Common.showToast("遥控成功", this);
						}
					}

				}
			}
		}
	}

	/**
	 * Command type 0 labels the right button as control and 1 as learning; any other value leaves
	 * the label unchanged.
	 */
	private void ShowCommandType() {
		if (mApplianceInfo.getCommandType() == 0) {
			mTitle.setRightButtonText("遥控");
		} else if (mApplianceInfo.getCommandType() == 1) {
			mTitle.setRightButtonText("学习");
		}
	}

	// 显示选择遥控方式对话框
	private void ShowSelectCommandTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.rc_study);
		builder.setTitle("遥控命令方式");
		String[] showArray = new String[] { "遥控", "学习" };
		// The current command type is used directly as the preselected index, so index 0 means
		// control and index 1 means learning.
		builder.setSingleChoiceItems(showArray, (int) mApplianceInfo.getCommandType(), null);
		builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ListView lw = ((AlertDialog) dialog).getListView();
				// The checked index becomes the new command type, stored both in memory and in the
				// database, and the title label is refreshed.
				int selectIndex = lw.getCheckedItemPosition();
				mApplianceInfo.setCommandType(selectIndex); // 更新
				DataCommon.UpdateCommandType(mSqldata, selectIndex, mApplianceInfo.getApplianceId());
				ShowCommandType();

			}
		});
		builder.setNegativeButton("取消", null);
		builder.create();
		builder.show();
	}

	/**
	 * Progress dialog for cloud sends; it cannot be cancelled by back and closes through its
	 * button or the cloud thread's finally block.
	 */
	private void InitProgressDialog() {
		mProgressLoading = new ProgressDialog(this);
		mProgressLoading.setTitle("云服务控制");
		mProgressLoading.setIcon(R.drawable.cloud_32);
		mProgressLoading.setMessage("正在遥控,请稍候!");
		mProgressLoading.setIndeterminate(true);
		mProgressLoading.setCancelable(false);

		mProgressLoading.setButton(DialogInterface.BUTTON2, "取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	// 发送协议数据
	private boolean SendProtocolData(byte applianceType, byte functionId) {
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mApplianceInfo.getMasterUid());
		try {
			// In control mode (0) the stored code for this appliance, type and function is sent,
			// and a missing code falls back to learning; in learning mode (1) every press starts
			// learning.
			if ((byte) mApplianceInfo.getCommandType() == 0) {
				RemoteControl remoteCtrl = new RemoteControl();

				remoteCtrl = DataCommon.QueryRemoteControlInfo(mSqldata, mApplianceInfo.getApplianceId(),
						applianceType, functionId, (byte) mApplianceInfo.getCommandType());

				if (remoteCtrl != null) {
					String sendContent = GetRcProtocolData(remoteCtrl);
					SendProtocolData(sendContent);
				} else {
					ShowRcStudyDialog(applianceType, functionId);
				}
			} else {
				ShowRcStudyDialog(applianceType, functionId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	private void SendProtocolData(String sendContent) {

		// In LAN mode the packet goes by UDP to the master device's address; in cloud mode a
		// progress dialog is shown and a new worker thread sends it.
		if (!mCloudControlSwitch) {
			SendUdpMsg(mDestDeviceIpAddr, sendContent);
		} else {
			if (!mProgressLoading.isShowing()) {
				mProgressLoading.show();
			}

			if (mCloudThread != null && mCloudThread.isAlive()) {
				mCloudThread.interrupt();
			}

			mCloudThread = new Thread(new CloudSendProtocolDataThread(sendContent));
			mCloudThread.start();
		}
	}

	/**
	 * Cloud sender: status 200 feeds the returned data into RecUdpData, status 0 reports the cloud
	 * as unavailable, and any other status shows its reason and code.
	 */
	private class CloudSendProtocolDataThread implements Runnable {
		private String mSendData = "";

		public CloudSendProtocolDataThread(String sendData) {
			mSendData = sendData;
		}

		public void run() {
			try {
				CloudRes res = Common.CloudSendControlData(mSendData);
				if (res.getStatusCode() == 200) {
					// The reply is processed on this worker thread with an empty sender IP, so it
					// passes the same comm flag filter as UDP replies.
					RecUdpData("", res.getReciveData());
				} else if (res.getStatusCode() == 0) {
					Common.showToast(mActivity.getResources().getString(R.string.cloud_unavailable), mActivity);
				} else {
					Common.showToast(res.getStatusReason() + " " + res.getStatusCode(), mActivity);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Common.showToast("云服务控制失败", mActivity);
			} finally {
				// Runs whether or not the send succeeded, so the cloud progress dialog always
				// closes when the thread ends.
				if (mProgressLoading != null) {
					mProgressLoading.dismiss();
				}
			}
		}
	}

	// 获取指定电器遥控数据包
	private String GetRcProtocolData(RemoteControl remoteCtrl) {
		// Building a packet discards all earlier comm flags, so only the reply to this packet will
		// be accepted.
		mCommFlagSet.clear();
		// The master UID byte string is inverted before it goes into the header.
		String uidPackStr = ByteDeal.byteStringInvert(mApplianceInfo.getMasterUid());
		ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
		headInfo.setMasterUid(uidPackStr);

		byte deviceNum = 0;
		// Control packets address the appliance's device number; learning packets use device
		// number 0.
		if (((byte) mApplianceInfo.getCommandType()) == 0) {
			deviceNum = (byte) mApplianceInfo.getDeviceNum();
		} else {
			deviceNum = 0;
		}

		headInfo.setDeviceNum(deviceNum);
		headInfo.setCommandNum((byte) 0xA1);
		int commFlag = mAppConfig.getProtocolCommFlag();
		mCommFlagSet.add(commFlag);
		headInfo.setCommFlag((short) commFlag);
		// Requests carry reply flag 0xFF. RecUdpData only handles packets whose reply flag is 0,
		// 0x04 (fault) or 0x05 (busy).
		headInfo.setReplyFlag((byte) 0xFF);

		ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();

		ProtocolBodyInfo cmdCodeBodyInfo = new ProtocolBodyInfo();
		ProtocolBodyInfo commadTypeBodyInfo = new ProtocolBodyInfo();
		ProtocolBodyInfo commModuleBodyInfo = new ProtocolBodyInfo();
		ProtocolBodyInfo aTypeBodyInfo = new ProtocolBodyInfo();
		ProtocolBodyInfo aBrandBodyInfo = new ProtocolBodyInfo();
		ProtocolBodyInfo functionBtnBodyInfo = new ProtocolBodyInfo();
		// Each object length is its content bytes plus 4: one-byte fields give 5, the two-byte
		// brand gives 6, and a code of n bytes gives n + 4. For example, module 1 is formatted as
		// "01".
		commModuleBodyInfo.setObjectLength((short) (5));
		byte[] commModuleOjbectId = ParamObject.CommModule;
		commModuleBodyInfo.setObjectId(commModuleOjbectId);
		commModuleBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", remoteCtrl.getCommModule()));

		aTypeBodyInfo.setObjectLength((short) (5));
		byte[] aTypeOjbectId = ParamObject.ApplianceType;
		aTypeBodyInfo.setObjectId(aTypeOjbectId);
		aTypeBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", remoteCtrl.getApplianceType()));

		aBrandBodyInfo.setObjectLength((short) (6));
		byte[] aBrandOjbectId = ParamObject.ApplianceBrand;
		aBrandBodyInfo.setObjectId(aBrandOjbectId);
		// The brand is written as four hex digits, e.g. 0x1F becomes "001f", two bytes.
		aBrandBodyInfo.setObjectContent(String.format("%04x", remoteCtrl.getApplianceBrand()));

		functionBtnBodyInfo.setObjectLength((short) (5));
		byte[] functionBtnOjbectId = ParamObject.FunctionButton;
		functionBtnBodyInfo.setObjectId(functionBtnOjbectId);
		functionBtnBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", remoteCtrl.getFunctionId()));

		cmdCodeBodyInfo.setObjectLength((short) (5));
		// In control mode the code length comes from the decoded code, e.g. "A1B2C3" is 3 bytes,
		// giving length 7. In learning mode the code is "00", giving 5.
		if ((byte) mApplianceInfo.getCommandType() == 0) { // 遥控,多对象项
			String cmdCode = remoteCtrl.getCmdCode();
			byte[] cmdCodeByte = ByteDeal.byteStringTobyte(cmdCode);
			int cmdCodeCount = cmdCodeByte.length;
			cmdCodeBodyInfo.setObjectLength((short) (cmdCodeCount + 4));
		} else {
			cmdCodeBodyInfo.setObjectLength((short) (5));
		}

		byte[] cmdCodeOjbectId = ParamObject.CmdCode;
		cmdCodeBodyInfo.setObjectId(cmdCodeOjbectId);
		cmdCodeBodyInfo.setObjectContent(remoteCtrl.getCmdCode());


		commadTypeBodyInfo.setObjectLength((short) (5));
		byte[] commandTypeOjbectId = ParamObject.CommandType;
		commadTypeBodyInfo.setObjectId(commandTypeOjbectId);
		String cmdType = String.format(Locale.ENGLISH, "%02d", remoteCtrl.getCommandType());

		if ((byte) mApplianceInfo.getCommandType() == 0) { // 遥控,多对象项
			// 21 + 5 equals the summed lengths of the other five objects (5 + 5 + 5 + 6 + 5 = 26),
			// so the body is 26 plus the code object: 33 for a 3-byte code, and 31 in learning
			// mode.
			headInfo.setbodyLength((short) (21 + 5 + cmdCodeBodyInfo.getObjectLength()));
		} else {
			headInfo.setbodyLength((short) (21 + 5 + 5));
		}

		commadTypeBodyInfo.setObjectContent(cmdType);
		// 1、CommandType(命令方式)
		ojbectList.add(commadTypeBodyInfo);
		// 2、CommModule(红外433M)
		ojbectList.add(commModuleBodyInfo);
		// 3、ApplianceType(电器类型)
		ojbectList.add(aTypeBodyInfo);
		// 4、ApplianceBrand(电器品牌)
		ojbectList.add(aBrandBodyInfo);
		// 5、FunctionButton(功能按钮)
		ojbectList.add(functionBtnBodyInfo);
		// 6、CmdCode(遥控码)
		ojbectList.add(cmdCodeBodyInfo);

		boolean isAtype = false;
		ProtocolPackage packageObject = new ProtocolPackage(headInfo, ojbectList, isAtype);
		String sendContent = packageObject.getPackageInfo();
		return sendContent;
	}

	/**
	 * Builds and sends a learning request (command type 1, code "00") for the pressed function,
	 * then shows the study dialog; it stays open until a reply arrives or the user cancels.
	 */
	private void ShowRcStudyDialog(byte applianceType, byte functionId) {
		RemoteControl remoteCtrl = new RemoteControl();
		remoteCtrl.setCommandType((byte) 1); // 学习
		remoteCtrl.setCommModule(mCommModule);
		remoteCtrl.setApplianceType(applianceType);
		remoteCtrl.setFunctionId(functionId);
		remoteCtrl.setCmdCode("00");

		String studyProtocolData = GetRcProtocolData(remoteCtrl);
		SendProtocolData(studyProtocolData);

		// A module outside 1 to 3 keeps whatever message the dialog last had.
		if (mCommModule == 1) {
			mStudyLoading.setMessage("正在学习红外按键,请稍候!");
		} else if (mCommModule == 2) {
			mStudyLoading.setMessage("正在学习315MHz按键,请稍候!");
		} else if (mCommModule == 3) {
			mStudyLoading.setMessage("正在学习433MHz按键,请稍候!");
		}

		mStudyLoading.show();
	}

	private void SendUdpMsg(String ipAddr, String sendContent) {
		Message sendMsg = new Message();
		// Code 262144 with IpAddress and Content keys is posted to the UDP client's own handler,
		// which performs the send on its thread.
		sendMsg.what = 262144;
		Bundle bundle = new Bundle();
		bundle.putString("IpAddress", ipAddr);
		bundle.putString("Content", sendContent);
		sendMsg.setData(bundle);
		mUdpClient.revHandler.sendMessage(sendMsg);
	}

	@Override
	protected void onDestroy() {
		// Both worker threads are interrupted before the activity is torn down.
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}

		if (mCloudThread != null && mCloudThread.isAlive()) {
			mCloudThread.interrupt();
		}

		super.onDestroy();
	}

}
