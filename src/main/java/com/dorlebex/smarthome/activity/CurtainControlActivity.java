/*
 * Controls a curtain appliance by sending protocol packages either as UDP on the local network or
 * through a cloud service, and learns button codes when none is stored. Each button press goes
 * through SendProtocolData, which looks up a stored code in the RemoteControl table and then
 * builds a control package with GetRcProtocolData, or falls back to a study request through
 * ShowRcStudyDialog. Replies reach RecUdpData through ExHandler from the UDP thread, or straight
 * from the cloud worker thread. RecUdpData only accepts a reply whose comm flag matches the last
 * package built, so GetRcProtocolData must run before its reply arrives. Learned codes are written
 * back to the database.
 */
package com.dorlebex.smarthome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.dorlebex.smarthome.view.TitleView.OnLeftButtonClickListener;
import com.dorlebex.smarthome.view.TitleView.OnRightButtonClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CurtainControlActivity extends FragmentActivity {

	private TitleView mTitle;
	private Thread mUdpClientThread = null;
	private UdpClientThread mUdpClient;
	/**
	 * Receives messages posted by the UDP client thread and forwards received packages to
	 * RecUdpData on the thread that owns this handler.
	 */
	private final ExHandler mHandler = new ExHandler(this);
	/**
	 * Starts at 1 and is replaced in onCreate by the appliance's comm module. It goes into study
	 * requests and selects the study dialog's message.
	 */
	private byte mCommModule = 1;
	private String mDestDeviceIpAddr = "192.168.0.101";
	/**
	 * Replaced in onCreate by the ApplianceInfo extra. Its master UID, device number, command
	 * type, brand and appliance id feed every package and database query.
	 */
	private ApplianceInfo mApplianceInfo = new ApplianceInfo();
	/**
	 * Read again from the database on every button press, so a change to the device's cloud
	 * setting takes effect without reopening the screen.
	 */
	private boolean mCloudControlSwitch = false;

	private DataBaseHelper mSqldata;
	/**
	 * Set by the last pressed button and stored with a learned code in RecUdpData, so it must be
	 * set before SendProtocolData is called.
	 */
	private String mFunctionName;
	private ProgressDialog mStudyLoading;
	private ProgressDialog mProgressLoading;

	private AppConfig mAppConfig;
	/**
	 * Used for toasts and resources from the cloud worker thread, where the outer `this` is not
	 * the Runnable.
	 */
	private Context mActivity = this;
	/**
	 * Holds only the comm flag of the most recent outgoing package. GetRcProtocolData clears it
	 * and adds one value each time, and RecUdpData drops replies whose flag is not in it.
	 */
	private Set<Integer> mCommFlagSet = new HashSet<Integer>();
	private Thread mCloudThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_curtain);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		Intent intent = getIntent();
		if (intent != null) {
			// The extra must be present, because mCommModule and every later use of mApplianceInfo
			// depend on it.
			mApplianceInfo = (ApplianceInfo) intent.getExtras().getSerializable(
					"ApplianceInfo");
			mCommModule = (byte) mApplianceInfo.getCommModule();

		}

		// Must come before any button press, because SendProtocolData shows mProgressLoading in
		// cloud mode.
		InitProgressDialog();
		mTitle = (TitleView) findViewById(R.id.titleViewCurtain);

		mTitle.setTitle(mApplianceInfo.getApplianceName());

		mTitle.setLeftButton(R.string.back, new OnLeftButtonClickListener() {

			@Override
			public void onClick(View button) {
				finish();

			}
		});

		mTitle.setRightButton(R.string.cmd_type, new OnRightButtonClickListener() {

			@Override
			public void onClick(View button) {
				ShowSelectCommandTypeDialog();

			}
		});

		// Reads the command type from the extras, so it has to follow the intent handling above.
		ShowCommandType();

		mAppConfig = AppConfig.getAppConfig(this);
		// Created before the DataCommon lookups below, which need it to read the device's IP
		// address and cloud flag by master UID.
		mSqldata = new DataBaseHelper(this);
		mDestDeviceIpAddr = DataCommon.GetMasterDeviceIpAddr(mSqldata,
				mApplianceInfo.getMasterUid());
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata,
				mApplianceInfo.getMasterUid());
		if (mCloudControlSwitch) {
			Common.showToast("云端控制模式", CurtainControlActivity.this);
		} else {
			Common.showToast("局域网控制模式", CurtainControlActivity.this);
		}
		// The study dialog cannot be dismissed by touch. It closes on the cancel button, on a
		// fault or busy reply, or on a successful learn in RecUdpData.
		mStudyLoading = new ProgressDialog(CurtainControlActivity.this);
		mStudyLoading.setTitle("遥控学习");
		mStudyLoading.setMessage("正在学习按键,请稍候!");

		mStudyLoading.setIcon(R.drawable.rc_study);
		mStudyLoading.setIndeterminate(true);

		mStudyLoading.setCancelable(false);
		mStudyLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消学习",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// The UDP thread is started here, before the buttons are wired, so SendUdpMsg always has a
		// running receiver with a revHandler.
		mUdpClient = new UdpClientThread(mHandler);
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}

		mUdpClientThread = new Thread(mUdpClient);
		mUdpClientThread.start();
		Button imageButtonLeft = (Button) findViewById(R.id.imageButtonLeft);
		imageButtonLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mFunctionName = "Curtain Left";
				byte functionId = 0;
				// All four buttons send appliance type -96, which is 0xA0 as a signed byte,
				// matching the "A0" appliance type object in GetRcProtocolData. Function ids 0 to
				// 3 tell the buttons apart.
				SendProtocolData(-96, functionId);
			}
		});

		Button imageButtonRight = (Button) findViewById(R.id.imageButtonRight);

		imageButtonRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mFunctionName = "Curtain Right";
				byte functionId = 1;
				SendProtocolData(-96, functionId);
			}
		});

		Button imageButtonStop = (Button) findViewById(R.id.imageButtonStop);
		imageButtonStop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mFunctionName = "Curtain Stop";
				byte functionId = 2;
				SendProtocolData(-96, functionId);
			}
		});

		Button imageButtonClose = (Button) findViewById(R.id.imageButtonClose);
		imageButtonClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mFunctionName = "Curtain Close";
				byte functionId = 3;
				SendProtocolData(-96, functionId);
			}
		});

	}

	private void InitProgressDialog() {
		mProgressLoading = new ProgressDialog(this);
		mProgressLoading.setMessage("云服务控制正在遥控,请稍候!");
		mProgressLoading.setIcon(R.drawable.rc_study);
		mProgressLoading.setIndeterminate(true);
		mProgressLoading.setCancelable(false);
		mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Shows the current mode on the right title button: command type 0 is remote control and 1 is
	 * study. Any other value leaves the text unchanged.
	 */
	private void ShowCommandType() {
		if (mApplianceInfo.getCommandType() == 0) {
			mTitle.setRightButtonText("遥控");
		} else if (mApplianceInfo.getCommandType() == 1) {
			mTitle.setRightButtonText("学习");
		}
	}

	private void ShowSelectCommandTypeDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.rc_study);
		builder.setTitle("遥控命令方式");
		final String[] showArray = { "遥控", "学习" };
		// The list index doubles as the command type, so index 0 means remote control and 1 means
		// study.
		builder.setSingleChoiceItems(showArray, mApplianceInfo.getCommandType(), null);
		builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ListView lw = ((AlertDialog) dialog).getListView();
				int selectIndex = lw.getCheckedItemPosition();
				// The choice is saved in memory and in the database. From then on,
				// SendProtocolData uses it to decide between sending a stored code and starting a
				// study.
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

	private static class ExHandler extends Handler {
		private final WeakReference<CurtainControlActivity> mActivity;

		public ExHandler(CurtainControlActivity activity) {
			// A weak reference lets the activity be collected while messages are still queued.
			// handleMessage then ignores them once it is gone.
			mActivity = new WeakReference<CurtainControlActivity>(activity);
		}

		public void handleMessage(Message msg) {
			CurtainControlActivity activity = mActivity.get();
			if (activity != null) {
				// 291: a received UDP package
				if (msg.what == 291) {

					String stringPackage = msg.getData().getString("RecData");
					String ip = msg.getData().getString("SenderIp");
					activity.RecUdpData(ip, stringPackage);
				}
			}
		}
	}

	/**
	 * Parses a reply package from UDP or the cloud. A sender IP of "" marks a cloud reply, and the
	 * IP is not used otherwise. Reply flag 0 means success, 4 a device fault and 5 device busy;
	 * any other flag is ignored.
	 */
	private void RecUdpData(String senderIp, String recData) {

		byte[] data = ByteDeal.byteStringTobyte(recData);
		if (Common.IsLegalProtocolData(data) == false)
			return;
		ProtocolParse dataParse = new ProtocolParse(
				ByteDeal.byteStringTobyte(recData));
		String commandFlag = Integer.toHexString(dataParse.getCommandFlag());

		int commFlag = dataParse.getCommFlag();
		// Drops replies to any request but the last one built, and any command other than A1, the
		// command number set in GetRcProtocolData.
		if (!mCommFlagSet.contains((int) commFlag)
				|| !commandFlag.equalsIgnoreCase("A1")) {
			return;
		}

		int replyFlag = dataParse.getReplyFlag();
		if (replyFlag != 0 && replyFlag != 4 && replyFlag != 5) {
			return;
		}
		boolean isStudyData = true;

		replyFlag = dataParse.getReplyFlag();
		// Fault and busy replies close the study dialog, show a message and stop, so nothing is
		// saved to the database.
		if (replyFlag == 4) {
			mStudyLoading.dismiss();
			Common.showToast(mActivity.getResources()
					.getString(R.string.device_fault),mActivity);
			return;
		}
		if (replyFlag == 5) {
			mStudyLoading.dismiss();
			Common.showToast(mActivity.getResources()
					.getString(R.string.device_busy), mActivity);
			return;
		}

		ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(false);

		ProtocolBodyInfo bodyInfo;
		RemoteControl remoteControl = new RemoteControl();
		remoteControl.setFunctionName(mFunctionName);
		for (int i = 0; i < ojbectList.size(); i++) {
			bodyInfo = ojbectList.get(i);
			// The command code stays as a byte string. Every other object is read as a single
			// byte, and a content that is not exactly one byte becomes 0.
			if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CmdCode)) {

				remoteControl.setCmdCode(bodyInfo.getObjectContent());
			} else {
				byte contentByte = 0;
				byte[] readByte = ByteDeal
						.byteStringTobyte(bodyInfo.getObjectContent());
				if (readByte.length == 1)
					contentByte = readByte[0];

				if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CommandType)) {
					remoteControl.setCommandType(contentByte);
				} else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CommModule)) {
					remoteControl.setCommModule(contentByte);
				} else if (Arrays.equals(bodyInfo.getObjectId(),
						ParamObject.ApplianceType)) {
					remoteControl.setApplianceType(contentByte);
				} else if (Arrays.equals(bodyInfo.getObjectId(),
						ParamObject.ApplianceBrand)) {
					remoteControl.setApplianceBrand(contentByte);
				} else if (Arrays.equals(bodyInfo.getObjectId(),
						ParamObject.FunctionButton)) {
					remoteControl.setFunctionId(contentByte);
				}
			}

		}

		if (isStudyData) {
			// A reply with command type 1 answers a study request, so the learned code is saved
			// for this appliance and button under mFunctionName. Any other type confirms a normal
			// remote command.
			if (remoteControl.getCommandType() == 1) {
				DataCommon.UpdateRemoteControlInfo(mSqldata, remoteControl,
						mApplianceInfo.getApplianceId());
				mStudyLoading.dismiss();
				Common.showToast("学习成功!", this);
			} else {
				Common.showToast( "遥控成功",this);
			}
		}

	}

	/**
	 * Runs one cloud request on a worker thread. Status 200 feeds the reply into RecUdpData;
	 * status 0 and other codes show a toast, the latter with the reason and code. The finally
	 * block closes the cloud progress dialog on every path, including exceptions.
	 */
	private class CloudSendProtocolDataThread implements Runnable {

		private String mSendData = "";

		public CloudSendProtocolDataThread(String sendData) {
			this.mSendData = sendData;

		}

		@Override
		public void run() {
			String recDataPackage = "";
			try {
				CloudRes res = Common.CloudSendControlData(mSendData);
				if (res.getStatusCode() == 200) {
					recDataPackage = res.getReciveData();
					RecUdpData("", recDataPackage);
				} else if (res.getStatusCode() == 0) {
					Common.showToast( mActivity.getResources()
							.getString(R.string.cloud_unavailable), mActivity);
				} else {
					Common.showToast( new StringBuilder(String.valueOf(res.getStatusReason()))
							.append(" ").append(res.getStatusCode()).toString(), mActivity);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Common.showToast("云服务控制失败", mActivity);
			} finally {
				if (mProgressLoading != null) {
					mProgressLoading.dismiss();

				}
			}
		}

	};

	/**
	 * Command type 0 with a stored code sends that code over UDP or the cloud. Type 0 without a
	 * code, and type 1, both start a study request. The return value is always true.
	 */
	private boolean SendProtocolData(int applianceType, byte functionId) {
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata,
				mApplianceInfo.getMasterUid());

		if ((byte) mApplianceInfo.getCommandType() == 0) {

			RemoteControl data = new RemoteControl();

			data = QueryRemoteControlInfo(applianceType, functionId);
			if (data != null) {
				String sendContent = GetRcProtocolData(data);
				if (mCloudControlSwitch == false) {

					SendUdpMsg(mDestDeviceIpAddr, sendContent);
				} else {
					if (!mProgressLoading.isShowing()) {
						mProgressLoading.show();
					}
					// Only one cloud request is tracked at a time. An older request still running
					// is interrupted before the new thread replaces it.
					if (mCloudThread != null && mCloudThread.isAlive()) {
						mCloudThread.interrupt();
					}

					mCloudThread = new Thread(new CloudSendProtocolDataThread(
							sendContent));
					mCloudThread.start();
				}
			} else {
				ShowRcStudyDialog(applianceType, functionId);
			}
		} else {
			ShowRcStudyDialog(applianceType, functionId);
		}

		return true;
	}

	/**
	 * Returns null when the cursor is null or matches no row for this appliance, function and
	 * type. When several rows match, the loop keeps the last row's comm module and code. The
	 * cursor and database are closed on every path.
	 */
	private RemoteControl QueryRemoteControlInfo(int aType, int funId) {
		RemoteControl data = null;
		String applianceIdStr = String.valueOf(mApplianceInfo.getApplianceId());
		RemoteControl remoteControl = new RemoteControl();
		SQLiteDatabase db = mSqldata.getReadableDatabase();
		Cursor rcCursor = db.query("RemoteControl", new String[] { "commModule,cmdCode" },
				"applianceId=? and functionId=? and aType=?", new String[] {
						applianceIdStr, String.valueOf(funId), String.valueOf(aType) },
				null, null, null);
		if (rcCursor != null) {
			if (rcCursor.getCount() > 0) {
				while (rcCursor.moveToNext()) {
					remoteControl.setCommModule((byte) rcCursor.getInt(0));
					remoteControl.setCmdCode(rcCursor.getString(1));
				}
				remoteControl.setApplianceType((byte) aType);
				remoteControl.setFunctionId((byte) funId);
				remoteControl.setCommandType((byte) mApplianceInfo.getCommandType());
				data = remoteControl;
				rcCursor.close();
				db.close();
				return data;

			} else {
				rcCursor.close();
				db.close();
				return data;
			}
		} else {
			db.close();
			return data;
		}

	}

	private String GetRcProtocolData(RemoteControl remoteCtrl) {
		// Clearing here ties RecUdpData's filter to this package only, so replies to earlier
		// packages are dropped from now on.
		mCommFlagSet.clear();
		ProtocolHeadInfo headInfo = new ProtocolHeadInfo();

		String uidPackStr = ByteDeal.byteStringInvert(mApplianceInfo.getMasterUid());
		headInfo.setMasterUid(uidPackStr);

		byte deviceNum = 0;
		// The device number is sent only in remote control mode. Study packages carry 0.
		if ((byte) mApplianceInfo.getCommandType() == 0)
			deviceNum = (byte) mApplianceInfo.getDeviceNum();
		headInfo.setDeviceNum(deviceNum);

		headInfo.setCommandNum((byte) 0xA1);

		int commFlag = mAppConfig.getProtocolCommFlag();
		mCommFlagSet.add(commFlag);
		headInfo.setCommFlag((short) commFlag);

		// The reply flag is 0xff on outgoing packages. Replies carry 0, 4 or 5 in this field,
		// which RecUdpData checks.
		headInfo.setReplyFlag((byte) 0xff);

		ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
		ProtocolBodyInfo commModuleBodyInfo = new ProtocolBodyInfo();
		// Each object length is its content byte count plus 4: a one-byte content gives 5, and the
		// two-byte brand "01A1" or "0000" gives 6.
		commModuleBodyInfo.setObjectLength(5);
		byte[] commModuleOjbectId = ParamObject.CommModule;
		commModuleBodyInfo.setObjectId(commModuleOjbectId);
		commModuleBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d",
				remoteCtrl.getCommModule()));

		ProtocolBodyInfo aTypeBodyInfo = new ProtocolBodyInfo();
		aTypeBodyInfo.setObjectLength(5);
		byte[] aTypeOjbectId = ParamObject.ApplianceType;
		aTypeBodyInfo.setObjectId(aTypeOjbectId);
		aTypeBodyInfo.setObjectContent("A0");

		ProtocolBodyInfo aBrandBodyInfo = new ProtocolBodyInfo();
		aBrandBodyInfo.setObjectLength(6);
		byte[] aBrandOjbectId = ParamObject.ApplianceBrand;
		aBrandBodyInfo.setObjectId(aBrandOjbectId);
		if (mApplianceInfo.getApplianceBrand() == 1)
			aBrandBodyInfo.setObjectContent("01A1");
		else
			aBrandBodyInfo.setObjectContent("0000");

		ProtocolBodyInfo functionBtnBodyInfo = new ProtocolBodyInfo();
		functionBtnBodyInfo.setObjectLength(5);
		byte[] functionBtnOjbectId = ParamObject.FunctionButton;
		functionBtnBodyInfo.setObjectId(functionBtnOjbectId);
		functionBtnBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d",
				remoteCtrl.getFunctionId()));

		ProtocolBodyInfo cmdCodeBodyInfo = new ProtocolBodyInfo();

		if ((byte) mApplianceInfo.getCommandType() == 0) {

			String cmdCode = remoteCtrl.getCmdCode();

			byte[] cmdCodeByte = ByteDeal.byteStringTobyte(cmdCode);
			int cmdCodeCount = cmdCodeByte.length;
			// The code's length comes from its byte count. A 10-byte code gives 14 here.
			cmdCodeBodyInfo.setObjectLength((short) (cmdCodeCount + 4));

		} else {
			cmdCodeBodyInfo.setObjectLength(5);

		}

		byte[] cmdCodeOjbectId = ParamObject.CmdCode;
		cmdCodeBodyInfo.setObjectId(cmdCodeOjbectId);
		cmdCodeBodyInfo.setObjectContent(remoteCtrl.getCmdCode());

		ProtocolBodyInfo commandTypeBodyInfo = new ProtocolBodyInfo();
		commandTypeBodyInfo.setObjectLength(5);
		byte[] commandTypeOjbectId = ParamObject.CommandType;
		commandTypeBodyInfo.setObjectId(commandTypeOjbectId);
		String cmdType = String.format(Locale.ENGLISH, "%02d",
				remoteCtrl.getCommandType());

		if ((byte) mApplianceInfo.getCommandType() == 0) {
			// The body length is the sum of the object lengths. The five fixed objects total
			// 5+5+5+6+5 = 26, so a 10-byte code gives 26 + 14 = 40. In study mode the code "00" is
			// one byte, with length 5, giving the fixed 31.
			headInfo.setbodyLength((short) (26 + cmdCodeBodyInfo.getObjectLength()));
		} else {
			headInfo.setbodyLength((short) 31);
		}

		commandTypeBodyInfo.setObjectContent(cmdType);
		// Objects are added in a fixed order: command type, comm module, appliance type, brand,
		// function button, then command code.
		ojbectList.add(commandTypeBodyInfo);
		ojbectList.add(commModuleBodyInfo);
		ojbectList.add(aTypeBodyInfo);
		ojbectList.add(aBrandBodyInfo);
		ojbectList.add(functionBtnBodyInfo);
		ojbectList.add(cmdCodeBodyInfo);
		boolean isAtype = false;
		ProtocolPackage datagramPackage = new ProtocolPackage(headInfo,
				ojbectList, isAtype);
		return datagramPackage.getPackageInfo();

	}

	/**
	 * Builds a study request with command type 1 and the placeholder code "00". It sends the
	 * request the same way as a normal command, then shows the study dialog until RecUdpData
	 * closes it. The dialog message depends on comm module 1, 2 or 3.
	 */
	private void ShowRcStudyDialog(int applianceType, byte functionId) {
		RemoteControl remoteCtrl = new RemoteControl();
		remoteCtrl.setCommandType((byte) 1);
		remoteCtrl.setCommModule(mCommModule);
		remoteCtrl.setApplianceType(applianceType);
		remoteCtrl.setFunctionId(functionId);
		remoteCtrl.setCmdCode("00");
		String studyProtocolData = GetRcProtocolData(remoteCtrl);

		if (!mCloudControlSwitch) {
			SendUdpMsg(mDestDeviceIpAddr, studyProtocolData);
		} else {
			mCloudThread = new Thread(new CloudSendProtocolDataThread(studyProtocolData));
			mCloudThread.start();
		}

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
		Message msg = new Message();
		// 262144: send a UDP package
		msg.what = 262144;
		Bundle b = new Bundle();
		b.putString("IpAddress", ipAddr);
		b.putString("Content", sendContent);
		msg.setData(b);
		// Hands the package to the UDP client thread, which reads the IpAddress and Content keys
		// from the bundle.
		mUdpClient.revHandler.sendMessage(msg);
	}

	@Override
	protected void onDestroy() {
		// Interrupts both worker threads so that no UDP or cloud work goes on after the screen
		// closes.
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}
		if (mCloudThread != null && mCloudThread.isAlive()) {
			mCloudThread.interrupt();
		}
		super.onDestroy();
	}
}
