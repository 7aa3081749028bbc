/*
 * Remote-control screen for an alarm appliance with four buttons: arm, disarm, volume up and
 * volume down, each sent as appliance type 3 with function ids 0 to 3. A press goes through
 * SendProtocolData(int, byte). It looks up a stored command code in the RemoteControl table and
 * sends a 0xA1 package built by GetRcProtocolData. With no stored code, or in study mode, it sends
 * a study request and shows the study dialog instead. SendProtocolData(String) sends the package
 * by UDP through UdpClientThread, or through a cloud worker thread. Replies return through
 * ExHandler or that cloud thread into RecUdpData, which uses mCommFlagSet to accept only the reply
 * to the latest request.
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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AlarmControlActivity extends FragmentActivity {
	/**
	 * Worker whose revHandler receives outgoing packets from SendUdpMsg; incoming data is posted
	 * back to mHandler.
	 */
	private UdpClientThread mUdpClient;
	private Thread mUdpClientThread = null;
	/**
	 * Holds the activity only through a weak reference, so messages that arrive after the activity
	 * is gone are dropped.
	 */
	private final ExHandler mHandler = new ExHandler(this);
	private ProgressDialog mStudyLoading,mProgressLoading;
	private DataBaseHelper mSqldata;
	/**
	 * Starts at 1 and is replaced by the appliance's comm module in onCreate; ShowRcStudyDialog
	 * puts it in study requests and picks the dialog text from it.
	 */
	private byte mCommModule = 1;
	private String mDestDeviceIpAddr = "192.168.0.101";	
	/**
	 * Set by each button before sending and copied into the RemoteControl built from a successful
	 * reply.
	 */
	private String mFunctionName;
	private ApplianceInfo mApplianceInfo = new ApplianceInfo();

	/**
	 * Read again from the database on every button press, so a change of control mode applies
	 * without reopening the screen.
	 */
	private boolean mCloudControlSwitch = false;
	private Context mActivity = this;
	private Thread mCloudThread = null;
	/**
	 * Holds only the comm flag of the latest request; it is cleared and refilled before each
	 * package is built.
	 */
	private Set<Integer> mCommFlagSet = new HashSet<Integer>();
	private AppConfig mAppConfig;
	private TitleView mTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
		setContentView(R.layout.activity_alarm);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);//不随传感器旋转		
		
		Intent intent = getIntent();

		if (intent != null) {
			// The launching intent must carry an "ApplianceInfo" extra; every later lookup uses
			// its master uid and appliance id.
			mApplianceInfo = (ApplianceInfo) intent.getExtras().getSerializable("ApplianceInfo");
			mCommModule = (byte)mApplianceInfo.getCommModule();
		}
		
		// mProgressLoading is created here, before any click can start a cloud send that shows it.
		InitProgressDialog();
		mTitle = (TitleView) findViewById(R.id.titleViewAlarm);
		mTitle.setTitle(R.string.titleAlarm);
		mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
			public void onClick(View button) {
				finish();
			}
		});
		
		mTitle.setRightButton(R.string.cmd_type, new TitleView.OnRightButtonClickListener() {
			public void onClick(View button) {
				ShowSelectCommandTypeDialog();
			}
		});
		
		// Must follow the mTitle lookup because it sets the title's right-button text.
		ShowCommandType();
		
		mAppConfig = AppConfig.getAppConfig(this);
		
		mSqldata = new DataBaseHelper(this);
		// The destination address and the cloud flag are both read by the appliance's master uid.
		mDestDeviceIpAddr = DataCommon.GetMasterDeviceIpAddr(mSqldata,mApplianceInfo.getMasterUid());	
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata,mApplianceInfo.getMasterUid());
		
		if (mCloudControlSwitch) {
			Common.showToast("云端控制模式", this);
		} else {
			Common.showToast("局域网控制模式", this);
		}		
		
		mStudyLoading = new ProgressDialog(this);
		mStudyLoading.setTitle("遥控学习");
		mStudyLoading.setMessage("正在学习按键,请稍候!");
		mStudyLoading.setIcon(R.drawable.rc_study);
		mStudyLoading.setIndeterminate(true);
		mStudyLoading.setCancelable(false);
		// Cancelling swaps in a fresh comm flag, so a late study reply carrying the old flag fails
		// the check in RecUdpData; it then sends a CancelStudy package on the same route as other
		// commands.
		mStudyLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消学习", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mCommFlagSet.clear();
				int commFlag = mAppConfig.getProtocolCommFlag();
				mCommFlagSet.add(commFlag);
				String pkgStr = Common.GetApplianceSetPkgInfo(mApplianceInfo,commFlag,ParamObject.CancelStudy, "00");
				SendProtocolData(pkgStr);				
			}
		});		
		
		// Started once per activity; onDestroy interrupts it.
		mUdpClient = new UdpClientThread(mHandler);
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}
		mUdpClientThread = new Thread(mUdpClient);
		mUdpClientThread.start();
		
		// All four buttons share appliance type 3 and differ only in function id (0 arm, 1 disarm,
		// 2 volume up, 3 volume down).
		Button leftButton = (Button)findViewById(R.id.imageButtonSetDefence);
		leftButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				mFunctionName = "Set Defence";					
				byte functionId = (byte)0;
				SendProtocolData(3,functionId);
			}
		});	
		
		Button lightCloseButton = (Button)findViewById(R.id.imageButtonUnSetDefence);
		lightCloseButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {				
				mFunctionName = "Unset Defence";					
				byte functionId = (byte)1;			
				SendProtocolData(3,functionId);
			}
		});		
		
		Button lightHighButton = (Button)findViewById(R.id.imageButtonVolUp);
		lightHighButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {				
				mFunctionName = "Volume Add";
				byte functionId = (byte)2;
				SendProtocolData(3,functionId);
			}
		});	
		
		Button lightLowButton = (Button)findViewById(R.id.imageButtonVolDown);
		lightLowButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {				
				mFunctionName = "Volume Cut";
				byte functionId = (byte)3;
				SendProtocolData(3,functionId);
			}
		});		
	
	}
	
	/**
	 * Back cannot dismiss this dialog; only its cancel button or the cloud thread's finally block
	 * can close it.
	 */
	private void InitProgressDialog() {
		mProgressLoading = new ProgressDialog(this);
		mProgressLoading.setMessage("正在设置,请稍候!");
		mProgressLoading.setIcon(R.drawable.rc_study);
		mProgressLoading.setIndeterminate(true);
		mProgressLoading.setCancelable(false);
		mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		});
	}
	
	/**
	 * Command type 0 is direct control and 1 is study; any other value leaves the button text
	 * unchanged.
	 */
	private void ShowCommandType() {
		if (mApplianceInfo.getCommandType() == 0) {
			mTitle.setRightButtonText("遥控");			
		} else if (mApplianceInfo.getCommandType() == 1) {
			mTitle.setRightButtonText("学习");			
		}
	}
	
	/**
	 * The current command type is preselected. Confirming stores the checked index in
	 * ApplianceInfo and in the database, then refreshes the title button.
	 */
	private void ShowSelectCommandTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		
		builder.setIcon(R.drawable.rc_study);	
		builder.setTitle("遥控命令方式");
		String[] showArray = {"遥控", "学习"};
		builder.setSingleChoiceItems(showArray,mApplianceInfo.getCommandType(), null);		
		builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ListView lw = ((AlertDialog) dialog).getListView();
				int selectIndex = lw.getCheckedItemPosition();			
				mApplianceInfo.setCommandType(selectIndex);		
				DataCommon.UpdateCommandType(mSqldata,selectIndex,mApplianceInfo.getApplianceId());				
				ShowCommandType();
			}
		});
		
		builder.setNegativeButton("取消", null);
		builder.create();
		builder.show();
	}
	
	/**
	 * Always returns true, and exceptions are only printed. In mode 0 with a stored code the code
	 * is sent. In mode 0 without one, or in mode 1, a study request is sent instead.
	 */
	private boolean SendProtocolData(int applianceType,byte functionId) {
		// This also refreshes the field that SendProtocolData(String) reads, so it must run before
		// any send.
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata,mApplianceInfo.getMasterUid());
		try {
			if ((byte)mApplianceInfo.getCommandType() == 0) {
				RemoteControl remoteCtrl = new RemoteControl();
				remoteCtrl = QueryRemoteControlInfo(applianceType,functionId);	
				if (remoteCtrl != null) {
					String sendContent = GetRcProtocolData(remoteCtrl);
					SendProtocolData(sendContent);
				} else {
					ShowRcStudyDialog(applianceType,functionId);
				}
			} else {
				ShowRcStudyDialog(applianceType,functionId);
			}			
				
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}
	
	/**
	 * In LAN mode the package goes straight to the UDP worker. In cloud mode the progress dialog
	 * is shown and any running cloud thread is interrupted before a new one starts.
	 */
	private void SendProtocolData(String sendContent) {
		if (mCloudControlSwitch == false) {
			SendUdpMsg(mDestDeviceIpAddr,sendContent);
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
	 * Returns null when the cursor is null or has no rows. If several rows match, the last row's
	 * module and code win. The database is closed on every path.
	 */
	private RemoteControl QueryRemoteControlInfo(int aType,int funId) {
		RemoteControl control = null;
		String applianceIdStr = String.valueOf(mApplianceInfo.getApplianceId());
		RemoteControl remoteControl = new RemoteControl();
		
		SQLiteDatabase db = mSqldata.getReadableDatabase();
		Cursor rcCursor = db.query("RemoteControl", new String[] { "commModule,cmdCode" }, "applianceId=? and functionId=? and aType=?", new String[] {
				applianceIdStr, String.valueOf(funId),String.valueOf(aType) }, null, null, null);
		if (rcCursor != null) {
			if (rcCursor.getCount() > 0) {
				while (rcCursor.moveToNext()) {
					remoteControl.setCommModule((byte) rcCursor.getInt(0));
					remoteControl.setCmdCode(rcCursor.getString(1));
				}
				// Type, function id and command type come from the arguments and the current
				// appliance, not from the row.
				remoteControl.setApplianceType((byte) aType);
				remoteControl.setFunctionId((byte)funId);
				remoteControl.setCommandType((byte)mApplianceInfo.getCommandType());
				rcCursor.close();
				db.close();
				return remoteControl;
			}
			rcCursor.close();
			db.close();
		} else {
			db.close();
		}
		return control;
	}
	
	/**
	 * The header carries the byte-inverted master uid, command 0xA1, a fresh comm flag and reply
	 * flag -1. The device number is sent only in mode 0; study requests use 0.
	 */
	private String GetRcProtocolData(RemoteControl remoteCtrl) {
		String uidPackStr = ByteDeal.byteStringInvert(mApplianceInfo.getMasterUid());
		ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
		headInfo.setMasterUid(uidPackStr);
		byte deviceNum = 0;
		if ((byte)mApplianceInfo.getCommandType() == 0) {
			deviceNum = (byte)mApplianceInfo.getDeviceNum();
		}		
		headInfo.setDeviceNum(deviceNum);
		headInfo.setCommandNum((byte)0xA1);
		// Only the flag of the latest request is kept; RecUdpData drops replies to any other.
		mCommFlagSet.clear();
		int commFlag = mAppConfig.getProtocolCommFlag();
		mCommFlagSet.add(commFlag);
		headInfo.setCommFlag((short)commFlag);
		headInfo.setReplyFlag((byte)-1);
		
		ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
		
		ProtocolBodyInfo commModuleBodyInfo  = new ProtocolBodyInfo();		
		// Each object length is 4 plus its content bytes: one byte here, two for the brand, and 4
		// plus the decoded byte count for the command code.
		commModuleBodyInfo.setObjectLength(5);
		byte[] commModuleOjbectId = ParamObject.CommModule;
		commModuleBodyInfo.setObjectId(commModuleOjbectId);
		// Two-digit decimal text; for example, comm module 2 becomes "02".
		commModuleBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d",remoteCtrl.getCommModule()));		
		
		ProtocolBodyInfo aTypeBodyInfo  = new ProtocolBodyInfo();			
		aTypeBodyInfo.setObjectLength(5);
		byte[] aTypeOjbectId = ParamObject.ApplianceType;
		aTypeBodyInfo.setObjectId(aTypeOjbectId);
		aTypeBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d",remoteCtrl.getApplianceType()));
		
		ProtocolBodyInfo aBrandBodyInfo  = new ProtocolBodyInfo();			
		aBrandBodyInfo.setObjectLength(6);
		byte[] aBrandOjbectId = ParamObject.ApplianceBrand;
		aBrandBodyInfo.setObjectId(aBrandOjbectId);
		// Four hex digits; for example, brand 0 becomes "0000".
		aBrandBodyInfo.setObjectContent(String.format("%04x",remoteCtrl.getApplianceBrand()));
		
		ProtocolBodyInfo functionBtnBodyInfo  = new ProtocolBodyInfo();
		functionBtnBodyInfo.setObjectLength(5);
		byte[] functionBtnOjbectId = ParamObject.FunctionButton;
		functionBtnBodyInfo.setObjectId(functionBtnOjbectId);
		functionBtnBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d",remoteCtrl.getFunctionId()));
		
		ProtocolBodyInfo cmdCodeBodyInfo  = new ProtocolBodyInfo();		
		// In mode 0 the length follows the stored code. If the code decodes to 3 bytes, the object
		// length is 7.
		if ((byte)mApplianceInfo.getCommandType() == 0) {
			String cmdCode = remoteCtrl.getCmdCode();
			byte[] cmdCodeByte = ByteDeal.byteStringTobyte(cmdCode);
			int cmdCodeCount = cmdCodeByte.length;
			cmdCodeBodyInfo.setObjectLength((short)(4+cmdCodeCount));	
		} else {
			cmdCodeBodyInfo.setObjectLength(5);
		}
		
		byte[] cmdCodeOjbectId = ParamObject.CmdCode;
		cmdCodeBodyInfo.setObjectId(cmdCodeOjbectId);
		cmdCodeBodyInfo.setObjectContent(remoteCtrl.getCmdCode());
		
		ProtocolBodyInfo commandTypeBodyInfo  = new ProtocolBodyInfo();	
		commandTypeBodyInfo.setObjectLength(5);
		byte[] commandTypeOjbectId = ParamObject.CommandType;
		commandTypeBodyInfo.setObjectId(commandTypeOjbectId);
		String cmdType = String.format(Locale.ENGLISH, "%02d",remoteCtrl.getCommandType());
		if ((byte)mApplianceInfo.getCommandType() == 0) {
			// The five fixed objects add up to 5+5+6+5+5 = 26. With a 7-byte code object the body
			// is 33; in study mode it is 26+5 = 31.
			headInfo.setbodyLength((short)(26 + cmdCodeBodyInfo.getObjectLength()));
		} else {
			headInfo.setbodyLength((short)31);
		}
		commandTypeBodyInfo.setObjectContent(cmdType);
		
		// ProtocolPackage receives the objects in this order, command type first and command code
		// last.
		ojbectList.add(commandTypeBodyInfo);
		ojbectList.add(commModuleBodyInfo);	
		ojbectList.add(aTypeBodyInfo);
		ojbectList.add(aBrandBodyInfo);
		ojbectList.add(functionBtnBodyInfo);
		ojbectList.add(cmdCodeBodyInfo);
		
		boolean isAtype  = false;
		ProtocolPackage pkg = new ProtocolPackage(headInfo,ojbectList,isAtype);	
		
		return pkg.getPackageInfo();
		
	}
	
	/**
	 * Builds a study request with command type 1, command code "00" and the appliance's comm
	 * module, then sends it. Module 1, 2 or 3 picks the infrared, 315MHz or 433MHz message; any
	 * other value keeps the previous text. The dialog stays open until a study reply, a fault or
	 * busy reply, or cancel.
	 */
	private void ShowRcStudyDialog(int applianceType,byte functionId) {
		RemoteControl remoteCtrl = new RemoteControl();
		remoteCtrl.setCommandType((byte)1);
		remoteCtrl.setCommModule((byte) (mCommModule+0));
		remoteCtrl.setApplianceType(applianceType);		
		remoteCtrl.setFunctionId(functionId);
		remoteCtrl.setCmdCode("00");
		String studyProtocolData = GetRcProtocolData(remoteCtrl);		
		SendProtocolData(studyProtocolData);
		if (mCommModule == 1) {
			mStudyLoading.setMessage("正在学习红外按键,请稍候!");
		} else if (mCommModule == 2) {
			mStudyLoading.setMessage("正在学习315MHz按键,请稍候!");
		} else if (mCommModule == 3) {
			mStudyLoading.setMessage("正在学习433MHz按键,请稍候!");
		}
		mStudyLoading.show();		
	}
	
	private void SendUdpMsg(String ipAddr,String sendContent) {
		Message sendMsg = new Message();		
		// This what-code and the "IpAddress" and "Content" keys are what the UDP worker's
		// revHandler reads.
		sendMsg.what = 262144;//消息标识
		Bundle bundle = new Bundle();
        bundle.putString("IpAddress", ipAddr);
        bundle.putString("Content", sendContent);
        sendMsg.setData(bundle);         
        mUdpClient.revHandler.sendMessage(sendMsg);
	}
	  
	private static class ExHandler extends Handler {
		private final WeakReference<AlarmControlActivity> mActivity;
		public ExHandler(AlarmControlActivity activity) {
			mActivity = new WeakReference<AlarmControlActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AlarmControlActivity activity = mActivity.get();
			if (activity != null) { 
				// Code 291 carries received data under "RecData" and the sender under "SenderIp";
				// other codes are ignored.
				if(msg.what==291){//客户端信息	    
					String recData = msg.getData().getString("RecData");
					String senderIp = msg.getData().getString("SenderIp");				
					activity.RecUdpData(senderIp,recData);
		        } 			
			}
		}
	}
	
	/**
	 * Data that fails the legality check, or carries a comm flag not in mCommFlagSet, is dropped
	 * silently. Only command A1 with reply flag 0, 4 or 5 is handled: 4 shows the fault toast, 5
	 * the busy toast, and both close the study dialog.
	 */
	private void RecUdpData(String senderIp,String recData) {
		boolean  isStudyData = true;
		
		if (Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData)) == false) {
			return;
		}				
		ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));	
		if (!mCommFlagSet.contains(dataParse.getCommFlag())) {
			return;
		}
		
		// Matches only when the hex text of the command flag is "a1" in any case, which a value of
		// 161 gives.
		if (Integer.toHexString(dataParse.getCommandFlag()).equalsIgnoreCase("A1") &&
				(dataParse.getReplyFlag() == 0 || dataParse.getReplyFlag() == 4 || dataParse.getReplyFlag() == 5)) {
			int replyFlag = dataParse.getReplyFlag();
			if (replyFlag == 4) {
				mStudyLoading.dismiss();
				Common.showToast(mActivity.getResources().getString(R.string.device_fault), mActivity);
			} else if (replyFlag == 5) {
				mStudyLoading.dismiss();
				Common.showToast(mActivity.getResources().getString(R.string.device_busy), mActivity);
			} else {	
				// The objects are parsed with the same isAtype value of false that was used to
				// build the package.
				ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(false);
				
				RemoteControl remoteControl = new RemoteControl();	
				remoteControl.setFunctionName(mFunctionName);	
				
				for (int i = 0; i < ojbectList.size(); i++) {	
					ProtocolBodyInfo bodyInfo = ojbectList.get(i);
					if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CmdCode)) {
						// The command code is kept as text; every other object is read as a single
						// byte.
						remoteControl.setCmdCode(bodyInfo.getObjectContent());
					} else {
						byte contentByte = 0;
						byte []readByte = ByteDeal.byteStringTobyte(bodyInfo.getObjectContent());
						// Content that does not decode to exactly one byte leaves the value at 0.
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
					// A reply with command type 1 is a finished study: the learned code is saved
					// for this appliance id and the study dialog closes. Any other command type
					// confirms a direct control.
					if (remoteControl.getCommandType() == 1) {
						DataCommon.UpdateRemoteControlInfo(mSqldata,remoteControl,mApplianceInfo.getApplianceId());					
						mStudyLoading.dismiss();		
						Common.showToast("学习成功!", this);		
					} else {
						Common.showToast("遥控成功", this);
					}
				}				
			}
		}
	}
	
    /**
     * Runs the cloud request off the main thread. On HTTP 200 the response body goes into
     * RecUdpData with an empty sender. Status 0 shows the unavailable toast, and any other status
     * shows its reason and code. An exception shows a failure toast, and the progress dialog is
     * dismissed in every case.
     */
    private class CloudSendProtocolDataThread implements Runnable {
		private String mSendData = "";
		public CloudSendProtocolDataThread(String sendData) {
			mSendData = sendData;
		}

		public void run() {
			try {
				CloudRes res = Common.CloudSendControlData(mSendData);		
				if (res.getStatusCode() == HttpURLConnection.HTTP_OK) {
					RecUdpData("",res.getReciveData());
				} else if (res.getStatusCode() == 0) {
					Common.showToast(mActivity.getResources().getString(R.string.cloud_unavailable), mActivity);
				} else {
					Common.showToast(res.getStatusReason() + " " + String.valueOf(res.getStatusCode()),mActivity); 		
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
	}
    /**
     * Interrupts both the UDP worker and any running cloud thread before the activity is torn
     * down.
     */
    @Override
    protected void onDestroy() {
    	if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
    		mUdpClientThread.interrupt();
        }
    	if (mCloudThread != null && mCloudThread.isAlive()) {
    		mCloudThread.interrupt();
        }
    	super.onDestroy();
    }
}
