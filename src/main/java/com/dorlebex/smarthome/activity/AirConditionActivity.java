/*
 * Runs an air-conditioner remote screen. Each button moves one stored setting (power, mode,
 * temperature, horizontal swing, vertical swing, fan amount) to its next value, redraws the status
 * pictures and sends a protocol packet for the new function id. The packet goes over UDP through a
 * background UdpClientThread, or through a cloud request on a worker thread when the master device
 * is in cloud mode. Settings live in mRcFunctionInfoArray, which is loaded from and written back
 * to the Telecontrol table. A send needs a code already learned into the RemoteControl table;
 * without one, or in learn mode, a learn request goes out and the study dialog waits. Replies
 * reach RecUdpData through ExHandler or the cloud thread, which accepts only those carrying the
 * comm flag recorded in mCommFlagSet by the last packet built.
 */
package com.dorlebex.smarthome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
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
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.ApplianceInfo;
import com.dorlebex.smarthome.bean.CloudRes;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.bean.RcFunctionInfo;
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
 * 空调遥控界面代码
 *
 */
public class AirConditionActivity extends FragmentActivity {
	
	/**
	 * UDP client run on mUdpClientThread. It is built with mHandler, where received data comes
	 * back as message 291, and outgoing packets reach it as messages posted to its revHandler.
	 */
	private UdpClientThread mUdpClient;
	private Thread mUdpClientThread = null;
	/**
	 * Static handler with a weak reference, so queued UDP messages do not keep a finished activity
	 * alive. It is created while the activity is constructed, so it handles messages on the main
	 * thread's looper.
	 */
	private final ExHandler mHandler = new ExHandler(this);
	
	/**
	 * Shown while a learn request is pending. It is closed by a learned reply, a fault or busy
	 * reply, or its own cancel button.
	 */
	private ProgressDialog mStudyLoading;
	/**
	 * Shown only in cloud mode while CloudSendProtocolDataThread runs; that thread dismisses it in
	 * its finally block.
	 */
	private ProgressDialog mProgressLoading;
	
	private TitleView mTitle;

	private ImageButton mSwitchButton;
	private ImageButton mModeButton;
	private ImageButton mTempUp;
	private ImageButton mTempDown;
	private ImageButton mfengxiangHorizontal;
	private ImageButton mfengxiangvertical;
	private ImageButton mfengliang;
	private ImageButton mFixTime;
	private ImageButton mMore;
	private ImageButton mHotMode;
	private ImageButton mColdMode;
	
	/**
	 * Module used for learn requests. The default 1 is replaced in onCreate by the appliance's
	 * module, and ShowRcStudyDialog words its message for the values 1, 2 and 3.
	 */
	private byte mCommModule = 1;		// 默认使用红外转发器遥控
	/**
	 * Name of the last button pressed. RecUdpData copies it into the RemoteControl it builds, so a
	 * learned code is saved under this name.
	 */
	private String mFunctionName;

	/**
	 * Kept as a Context so the inner listeners and the cloud thread can show toasts and read
	 * string resources.
	 */
	private Context mActivity = this;
	/**
	 * Overwritten in onCreate by the master device address read from the database; only the LAN
	 * path uses it.
	 */
	private String mDestDeviceIpAddr = "192.168.0.101";
	private ApplianceInfo mApplianceInfo = new ApplianceInfo();
	/**
	 * Button state keyed by button id 0 to 7. Slots 0 to 5 hold power, mode, temperature,
	 * horizontal swing, vertical swing and fan amount, and each entry's function id is both the id
	 * that is sent and the key that picks its status picture.
	 */
	private SparseArray<RcFunctionInfo> mRcFunctionInfoArray;
	private AppConfig mAppConfig;
	/**
	 * Database helper for the Telecontrol and RemoteControl tables; each method here opens its own
	 * handle and closes it again.
	 */
	private DataBaseHelper mSqldata;
	
	// 是否云端控制
	private boolean mCloudControlSwitch = false; 
	// 协议保存的遥控命令标志
	// 在收到设备返回的识别码时用来判断是否是该app所发的命令
	private Set<Integer> mCommFlagSet = new HashSet<Integer>();
	/**
	 * Most recent cloud send. A new send interrupts the old thread before replacing this
	 * reference.
	 */
	private Thread mCloudThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_aircondition);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		
		Intent intent = getIntent();
		if (intent != null) {
			// Appliance passed in under the key ApplianceInfo. Its master uid, appliance id,
			// device number and command type drive every later query and packet.
			mApplianceInfo = (ApplianceInfo)intent.getExtras().getSerializable("ApplianceInfo");
			mCommModule = (byte)mApplianceInfo.getCommModule();
		}
		
		// 遥控进度条初始化
		InitProgressDialog();
		
		mTitle = (TitleView)findViewById(R.id.titleViewAC);
		mTitle.setTitle(R.string.titleAirCondition);
		mTitle.setLeftButton(R.string.back,new TitleView.OnLeftButtonClickListener() {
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
		
		ShowCommandType();
		
		// 读取SharePreferences
		mAppConfig = AppConfig.getAppConfig(this);
		// 初始化数据库
		mSqldata = new DataBaseHelper(this);
		
		// 获取是否为云端控制
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mApplianceInfo.getMasterUid());
		
		// 获取目的ip地址
		mDestDeviceIpAddr = DataCommon.GetMasterDeviceIpAddr(mSqldata, mApplianceInfo.getMasterUid());
		// The mode is only announced here; SendProtocolData reads the cloud flag again before each
		// send.
		if (mCloudControlSwitch) {
			Common.showToast("云端控制模式", this);
		} else {
			Common.showToast("局域网控制模式", this);
		}
		
		// The learn dialog is not cancelable by back or by an outside touch, so only its button or
		// a reply closes it.
		mStudyLoading = new ProgressDialog(this);
		mStudyLoading.setTitle("遥控学习");
		mStudyLoading.setMessage("正在学习按键,请稍候!");
		mStudyLoading.setIcon(R.drawable.rc_study);
		mStudyLoading.setIndeterminate(true);
		mStudyLoading.setCancelable(false);
		mStudyLoading.setButton(AlertDialog.BUTTON_NEGATIVE, "取消学习",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Clearing the set and adding a new flag means only replies that carry
						// this cancel packet's flag pass RecUdpData's check.
						mCommFlagSet.clear();
						int commFlag = mAppConfig.getProtocolCommFlag();
						mCommFlagSet.add(commFlag);
						
						// Learning is cancelled with a CancelStudy object whose content is 00.
						String pkgStr = Common.GetApplianceSetPkgInfo(mApplianceInfo, commFlag,
								ParamObject.CancelStudy, "00");
						
						SendProtocolData(pkgStr);
					}
				});
		
		// Started before the buttons are wired up, because every send in LAN mode goes through
		// this thread.
		mUdpClient = new UdpClientThread(mHandler);
		// On a fresh activity this field is still null, so the interrupt branch does not run here.
		if (mUdpClientThread != null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}
		mUdpClientThread = new Thread(mUdpClient);
		mUdpClientThread.start();
		
		// Every control gets its own ClickEvent instance, and ClickEvent dispatches on the view
		// id.
		mSwitchButton = (ImageButton)findViewById(R.id.view_dianyuan);
		mSwitchButton.setOnClickListener(new ClickEvent());
		
		mModeButton = (ImageButton)findViewById(R.id.view_moshi);
		mModeButton.setOnClickListener(new ClickEvent());
		
		mTempUp = (ImageButton)findViewById(R.id.view_wendujia);
		mTempUp.setOnClickListener(new ClickEvent());
		
		mTempDown = (ImageButton)findViewById(R.id.view_wendujian);
		mTempDown.setOnClickListener(new ClickEvent());
		
		mfengxiangHorizontal = (ImageButton)findViewById(R.id.view_fengxiang_horizontal);
		mfengxiangHorizontal.setOnClickListener(new ClickEvent());
		
		mfengxiangvertical = (ImageButton)findViewById(R.id.view_fengxiang_vertical);
		mfengxiangvertical.setOnClickListener(new ClickEvent());
		
		mfengliang = (ImageButton)findViewById(R.id.view_fengliang);
		mfengliang.setOnClickListener(new ClickEvent());
		
		mFixTime = (ImageButton)findViewById(R.id.view_fix_time);
		mFixTime.setOnClickListener(new ClickEvent());
		
		mMore = (ImageButton)findViewById(R.id.view_more);
		mMore.setOnClickListener(new ClickEvent());
		
		mHotMode = (ImageButton)findViewById(R.id.hot_mode);
		mHotMode.setOnClickListener(new ClickEvent());
		
		mColdMode = (ImageButton)findViewById(R.id.cold_mode);
		mColdMode.setOnClickListener(new ClickEvent());
		
		// Runs last, after every view has been found, because it loads the saved state and sets
		// the status pictures from it.
		InitStatus();
	}
	
	/**
	 * Loads button state from the database, inserting defaults on first use, and redraws the six
	 * status areas from slots 0 to 5. The array must contain those keys, because SparseArray.get
	 * returns null for a missing key.
	 */
	private void InitStatus() {
		mRcFunctionInfoArray = GetRcFunctionInfoList();
		
		// Keys 6 and 7, the quick buttons, are never read here, so they do not affect the status
		// area.
		RcFunctionInfo powerFunInfo = mRcFunctionInfoArray.get(0);
		InitPowerPic(powerFunInfo);
		
		RcFunctionInfo modeFunInfo = mRcFunctionInfoArray.get(1);
		InitModePic(modeFunInfo);
		
		RcFunctionInfo tempFunInfo = mRcFunctionInfoArray.get(2);
		InitAcTempPic(tempFunInfo);
		
		RcFunctionInfo hwindFunInfo = mRcFunctionInfoArray.get(3);
		InitHWindPic(hwindFunInfo);
		
		RcFunctionInfo vwindFunInfo = mRcFunctionInfoArray.get(4);
		InitVWindPic(vwindFunInfo);
		
		RcFunctionInfo windAmountFunInfo = mRcFunctionInfoArray.get(5);
		InitWindAmountPic(windAmountFunInfo);
	}
	
	/**
	 * 配置快速启动制热模式
	 */
	private void ConfigQuickWarmMode() {
		// These are the same objects the array holds, so the setters below change the stored state
		// directly, and each UpdateFunctionInfo call writes one Telecontrol row.
		RcFunctionInfo powerFunInfo = mRcFunctionInfoArray.get(0);
		RcFunctionInfo modeFunInfo = mRcFunctionInfoArray.get(1);
		RcFunctionInfo tempFunInfo = mRcFunctionInfoArray.get(2);
		RcFunctionInfo hwindFunInfo = mRcFunctionInfoArray.get(3);
		RcFunctionInfo vwindFunInfo = mRcFunctionInfoArray.get(4);
		RcFunctionInfo windAmountFunInfo = mRcFunctionInfoArray.get(5);
		
		powerFunInfo.setFunctionId(16);
		powerFunInfo.setFunctionName("Power Open");
		UpdateFunctionInfo(powerFunInfo);
		
		// The warm preset pairs mode 22 with temperature 36, which the code names 22 degree. Power
		// goes to 16, both swings to their stop ids 48 and 50, and the fan amount to 65.
		modeFunInfo.setFunctionId(22);
		modeFunInfo.setFunctionName("Warm Mode");
		UpdateFunctionInfo(modeFunInfo);
		
		tempFunInfo.setFunctionId(36);
		tempFunInfo.setFunctionName("22 degree");
		UpdateFunctionInfo(tempFunInfo);
		
		hwindFunInfo.setFunctionId(48);
		hwindFunInfo.setFunctionName("HWind Stop");
		UpdateFunctionInfo(hwindFunInfo);
		
		vwindFunInfo.setFunctionId(50);
		vwindFunInfo.setFunctionName("VWind Stop");
		UpdateFunctionInfo(vwindFunInfo);
		
		windAmountFunInfo.setFunctionId(65);
		windAmountFunInfo.setFunctionName("Amount5");
		UpdateFunctionInfo(windAmountFunInfo);
		
		// These puts store the same references again and change nothing. InitStatus then reloads
		// the rows from the database and redraws.
		mRcFunctionInfoArray.put(0, powerFunInfo);
		mRcFunctionInfoArray.put(1, modeFunInfo);
		mRcFunctionInfoArray.put(2, tempFunInfo);
		mRcFunctionInfoArray.put(3, hwindFunInfo);
		mRcFunctionInfoArray.put(4, vwindFunInfo);
		mRcFunctionInfoArray.put(5, windAmountFunInfo);
		
		InitStatus();
	}
	
	/**
	 * 配置快速启动制冷模式
	 */
	private void ConfigQuickColdMode() {
		// Same steps as the warm preset; only the mode (20) and the temperature (40, named 26
		// degree) differ.
		RcFunctionInfo powerFunInfo = mRcFunctionInfoArray.get(0);
		RcFunctionInfo modeFunInfo = mRcFunctionInfoArray.get(1);
		RcFunctionInfo tempFunInfo = mRcFunctionInfoArray.get(2);
		RcFunctionInfo hwindFunInfo = mRcFunctionInfoArray.get(3);
		RcFunctionInfo vwindFunInfo = mRcFunctionInfoArray.get(4);
		RcFunctionInfo windAmountFunInfo = mRcFunctionInfoArray.get(5);
		
		powerFunInfo.setFunctionId(16);
		powerFunInfo.setFunctionName("Power Open");
		UpdateFunctionInfo(powerFunInfo);
		
		modeFunInfo.setFunctionId(20);
		modeFunInfo.setFunctionName("Cold Mode");
		UpdateFunctionInfo(modeFunInfo);
		
		tempFunInfo.setFunctionId(40);
		tempFunInfo.setFunctionName("26 degree");
		UpdateFunctionInfo(tempFunInfo);
		
		hwindFunInfo.setFunctionId(48);
		hwindFunInfo.setFunctionName("HWind Stop");
		UpdateFunctionInfo(hwindFunInfo);
		
		vwindFunInfo.setFunctionId(50);
		vwindFunInfo.setFunctionName("VWind Stop");
		UpdateFunctionInfo(vwindFunInfo);
		
		windAmountFunInfo.setFunctionId(65);
		windAmountFunInfo.setFunctionName("Amount5");
		UpdateFunctionInfo(windAmountFunInfo);
		
		mRcFunctionInfoArray.put(0, powerFunInfo);
		mRcFunctionInfoArray.put(1, modeFunInfo);
		mRcFunctionInfoArray.put(2, tempFunInfo);
		mRcFunctionInfoArray.put(3, hwindFunInfo);
		mRcFunctionInfoArray.put(4, vwindFunInfo);
		mRcFunctionInfoArray.put(5, windAmountFunInfo);
		
		InitStatus();
	}
	
	/**
	 * Writes a button's current function id and name to its Telecontrol row, matched by appliance
	 * id and button id. A SQLException is only printed, a missing row changes nothing, and the
	 * database is closed in every case.
	 */
	private void UpdateFunctionInfo(RcFunctionInfo funInfo) {
		SQLiteDatabase db = mSqldata.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("functionId", funInfo.getFunctionId());
			values.put("functionName", funInfo.getFunctionName());
			db.update("Telecontrol", values, 
					"applianceId=? and buttonId=?",
					new String[] {String.valueOf(funInfo.getApplianceId()),
				String.valueOf(funInfo.getButtonId())});
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
	
	/**
	 * Reads this appliance's Telecontrol rows into an array keyed by button id. With no rows it
	 * builds eight defaults for buttons 0 to 7, inserts them and returns them. Otherwise it reads
	 * columns 1 to 5 by position, so the table must keep the order appliance id, button id, button
	 * name, function id, function name after column 0.
	 */
	private SparseArray<RcFunctionInfo> GetRcFunctionInfoList() {
		SparseArray<RcFunctionInfo> rcFunctionInfoArray = new SparseArray<RcFunctionInfo>();
		
		SQLiteDatabase db = mSqldata.getWritableDatabase();
		try {
		Cursor cursor = db.query("Telecontrol", null, 
				"applianceId=?", 
				new String[] {String.valueOf(mApplianceInfo.getApplianceId())}, 
				null, null, null);
		
		if (cursor != null) {
			//查询结果的长度<=0代表没有数据
			if (cursor.getCount()<=0) {
				// cursor没有数据则初始化遥控器的各种按键信息
				RcFunctionInfo power = new RcFunctionInfo();
				power.setApplianceId(mApplianceInfo.getApplianceId());
				power.setButtonId(0);
				power.setButtonName("AC Power");
				power.setFunctionId(15);
				power.setFunctionName("Close Power");
				rcFunctionInfoArray.put(0, power);
				
				RcFunctionInfo mode = new RcFunctionInfo();
				mode.setApplianceId(mApplianceInfo.getApplianceId());
				mode.setButtonId(1);
				mode.setButtonName("AC Mode");
				mode.setFunctionId(20);
				mode.setFunctionName("Cloud Mode");
				rcFunctionInfoArray.put(1, mode);
				
				
				RcFunctionInfo temp = new RcFunctionInfo();
				temp.setApplianceId(mApplianceInfo.getApplianceId());
				temp.setButtonId(2);
				temp.setButtonName("AC Temp");
				temp.setFunctionId(40);
				temp.setFunctionName("26 degree");
				rcFunctionInfoArray.put(2, temp);
				
				RcFunctionInfo HWind = new RcFunctionInfo();
				HWind.setApplianceId(mApplianceInfo.getApplianceId());
				HWind.setButtonId(3);
				HWind.setButtonName("Wind_horizontal");
				HWind.setFunctionId(48);
				HWind.setFunctionName("HWind Close");
				rcFunctionInfoArray.put(3, HWind);
				
				RcFunctionInfo VWind = new RcFunctionInfo();
				VWind.setApplianceId(mApplianceInfo.getApplianceId());
				VWind.setButtonId(4);
				VWind.setButtonName("AC Temp");
				VWind.setFunctionId(50);
				VWind.setFunctionName("VWind Close");
				rcFunctionInfoArray.put(4, VWind);
				
				RcFunctionInfo WindAmount = new RcFunctionInfo();
				WindAmount.setApplianceId(mApplianceInfo.getApplianceId());
				WindAmount.setButtonId(5);
				WindAmount.setButtonName("Wind Amount");
				WindAmount.setFunctionId(65);
				WindAmount.setFunctionName("Wind Amount Five");
				rcFunctionInfoArray.put(5, WindAmount);
				
				RcFunctionInfo hotBtn = new RcFunctionInfo();
				hotBtn.setApplianceId(mApplianceInfo.getApplianceId());
				hotBtn.setButtonId(6);
				hotBtn.setButtonName("Hot Button");
				hotBtn.setFunctionId(7);
				hotBtn.setFunctionName("Hot Function");
				rcFunctionInfoArray.put(6, hotBtn);
				
				RcFunctionInfo coldBtn = new RcFunctionInfo();
				coldBtn.setApplianceId(mApplianceInfo.getApplianceId());
				coldBtn.setButtonId(7);
				coldBtn.setButtonName("Cold Button");
				coldBtn.setFunctionId(8);
				coldBtn.setFunctionName("Cold Function");
				rcFunctionInfoArray.put(7, coldBtn);
				
				// Inserting every default means the next call finds rows and takes the read
				// branch.
				for (int i = 0; i < rcFunctionInfoArray.size(); ++i) {
					RcFunctionInfo funInfo = rcFunctionInfoArray.valueAt(i);
					ContentValues values = new ContentValues();
					values.put("applianceId",
							funInfo.getApplianceId());
					values.put("buttonId",
							funInfo.getButtonId());
					values.put("buttonName",
							funInfo.getButtonName());
					values.put("functionId",
							funInfo.getFunctionId());
					values.put("functionName",
							funInfo.getFunctionName());
					db.insert("Telecontrol", null,
							values);
				}
				
				// 数据库不为空 
			} else {
				while(cursor.moveToNext()) {
					RcFunctionInfo funInfo = new RcFunctionInfo();
					// Columns are read by index, not by name.
					funInfo.setApplianceId(cursor.getInt(1));
					funInfo.setButtonId(cursor.getInt(2));
					funInfo.setButtonName(cursor.getString(3));
					funInfo.setFunctionId(cursor.getInt(4));
					funInfo.setFunctionName(cursor.getString(5));
					// Keyed by the stored button id, so if two rows share a button id, the row
					// read last wins.
					rcFunctionInfoArray.put(funInfo.getButtonId(), funInfo);
				}
			}
			// 关闭cursor
			cursor.close();
			}
		}catch (SQLException e) {
			e.printStackTrace();
		}finally {
			// 关闭数据库
			db.close();
		}
		
		// After a SQLException the array may be partial or empty.
		return rcFunctionInfoArray;
	}
	
	/**
	 * 初始化进度条
	 */
	private void InitProgressDialog() {
		// Its cancel button only closes the dialog and does not stop the cloud thread, which
		// dismisses it again in finally.
		mProgressLoading = new ProgressDialog(this);
		mProgressLoading.setMessage("正在云服务控制遥控,请稍候!");
		mProgressLoading.setIcon(R.drawable.rc_study);
		mProgressLoading.setIndeterminate(true);
		mProgressLoading.setCancelable(false);
		mProgressLoading.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}
	
	/**
	 * 显示命令方式
	 */
	private void ShowCommandType() {
		// Command type 0 labels the right title button as control, and 1 labels it as learn; any
		// other value leaves the label unchanged.
		if (mApplianceInfo.getCommandType() == 0) {
			mTitle.setRightButtonText("遥控");
		} else if (mApplianceInfo.getCommandType() == 1) {
			mTitle.setRightButtonText("学习");
		}
	}
	
	/**
	 * 显示选择命令方式的窗口
	 */
	private void ShowSelectCommandTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.rc_study);
		builder.setTitle("遥控命令方式");
		
		//第一个参数指定我们要显示的一组下拉单选框的数据集合
		//第二个参数代表索引，指定默认哪一个单选框被勾选上，这里取当前的命令方式
		//第三个参数为单选项的监听器，这里不需要
		String[] showArray = {"遥控","学习"};
		// The current command type preselects the row, so row index 0 means control and 1 means
		// learn.
		builder.setSingleChoiceItems(showArray,
				mApplianceInfo.getCommandType(), null);
		
		builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//得到AlertDialog,dialog对话框标题，内容等的引用
				ListView lw = ((AlertDialog)dialog).getListView();
				//判断哪一个单选框被选中
				int selectIndex = lw.getCheckedItemPosition();
				// 0为遥控，1为学习
				mApplianceInfo.setCommandType(selectIndex);
				// The choice is saved to the database as well as to mApplianceInfo, and
				// SendProtocolData reads mApplianceInfo on the next press.
				DataCommon.UpdateCommandType(mSqldata, selectIndex, mApplianceInfo.getApplianceId());
				
				// 显示命令方式
				ShowCommandType();
			}
	
		});
		
		// A null listener just closes the dialog.
		builder.setNegativeButton("取消", null);
		builder.create();
		builder.show();
	}
	
	/**
	 * Shows or hides all power-dependent status views together. The temperature symbol becomes
	 * INVISIBLE rather than GONE, so it keeps its space in the layout.
	 */
	private void UpdatePowerPic(boolean isShow) {
		ImageView tempIndoorImageView = (ImageView)findViewById(R.id.imageViewTempIndoor);
		ImageView windModeImageView = (ImageView)findViewById(R.id.view_show_wind_mode);
		ImageView windTempImageView = (ImageView)findViewById(R.id.view_show_wind_temp);
		ImageView windAmountImageView = (ImageView)findViewById(R.id.view_show_wind_amount);
		ImageView windHorizontalImageView = (ImageView)findViewById(R.id.view_show_wind_horizontal);
		ImageView windVerticalImageView = (ImageView)findViewById(R.id.view_show_wind_vertical);
		TextView tempSymbolText = (TextView)findViewById(R.id.view_show_wind_temp_symbol);
		if (isShow) {
			tempIndoorImageView.setVisibility(View.VISIBLE);
			windModeImageView.setVisibility(View.VISIBLE);
			windTempImageView.setVisibility(View.VISIBLE);
			windAmountImageView.setVisibility(View.VISIBLE);
			windHorizontalImageView.setVisibility(View.VISIBLE);
			windVerticalImageView.setVisibility(View.VISIBLE);
			tempSymbolText.setVisibility(View.VISIBLE);
		} else {
			tempIndoorImageView.setVisibility(View.GONE);
			windModeImageView.setVisibility(View.GONE);
			windTempImageView.setVisibility(View.GONE);
			windAmountImageView.setVisibility(View.GONE);
			windHorizontalImageView.setVisibility(View.GONE);
			windVerticalImageView.setVisibility(View.GONE);
			tempSymbolText.setVisibility(View.INVISIBLE);
		}
	}
	
	private void InitPowerPic(RcFunctionInfo powerFunInfo) {
		// Only function id 16 counts as on; 15 and every other value hide the status views.
		if (powerFunInfo.getFunctionId() == 16) {
			// 显示有关内容
			UpdatePowerPic(true);
		} else {
			// 隐去有关内容
			UpdatePowerPic(false);
		}
	}
	
	/**
	 * Toggles 15 to 16. Any other value, including 16, becomes 15, so an unknown stored id ends up
	 * at 15.
	 */
	private void UpdateNextPowerInfo(RcFunctionInfo powerFunInfo) {
		if (powerFunInfo.getFunctionId() == 15) {
			powerFunInfo.setFunctionId(16);
			powerFunInfo.setFunctionName("Power Open");
		} else {
			powerFunInfo.setFunctionId(15);
			powerFunInfo.setFunctionName("Power Close");
		}
	}
	
	/**
	 * Moves the temperature id one step within 30 to 45, which the names pair with 16 to 31
	 * degrees (id minus 14). Example: 40, named 26 degree, goes up to 41, named 27 degree. A down
	 * press at 30 and an up press at 45 leave the entry unchanged, and ids outside the range are
	 * never changed.
	 */
	private void UpdateNextTempFunInfo(boolean isUp, RcFunctionInfo tempFunInfo) {
		switch(tempFunInfo.getFunctionId()) {
			case 30:
				if (isUp) {
					tempFunInfo.setFunctionId(31);
					tempFunInfo.setFunctionName("17 degree");
				}
				break;
			case 31:
				if (isUp) {
					tempFunInfo.setFunctionId(32);
					tempFunInfo.setFunctionName("18 degree");
				} else {
					tempFunInfo.setFunctionId(30);
					tempFunInfo.setFunctionName("16 degree");
				}
				break;
			case 32:
				if (isUp) {
					tempFunInfo.setFunctionId(33);
					tempFunInfo.setFunctionName("19 degree");
				} else {
					tempFunInfo.setFunctionId(31);
					tempFunInfo.setFunctionName("17 degree");
				}
				break;
			case 33:
				if (isUp) {
					tempFunInfo.setFunctionId(34);
					tempFunInfo.setFunctionName("20 degree");
				} else {
					tempFunInfo.setFunctionId(32);
					tempFunInfo.setFunctionName("18 degree");
				}
				break;
			case 34:
				if (isUp) {
					tempFunInfo.setFunctionId(35);
					tempFunInfo.setFunctionName("21 degree");
				} else {
					tempFunInfo.setFunctionId(33);
					tempFunInfo.setFunctionName("19 degree");
				}
				break;
			case 35:
				if (isUp) {
					tempFunInfo.setFunctionId(36);
					tempFunInfo.setFunctionName("22 degree");
				} else {
					tempFunInfo.setFunctionId(34);
					tempFunInfo.setFunctionName("20 degree");
				}
				break;
			case 36:
				if (isUp) {
					tempFunInfo.setFunctionId(37);
					tempFunInfo.setFunctionName("23 degree");
				} else {
					tempFunInfo.setFunctionId(35);
					tempFunInfo.setFunctionName("21 degree");
				}
				break;
			case 37:
				if (isUp) {
					tempFunInfo.setFunctionId(38);
					tempFunInfo.setFunctionName("24 degree");
				} else {
					tempFunInfo.setFunctionId(36);
					tempFunInfo.setFunctionName("22 degree");
				}
				break;
			case 38:
				if (isUp) {
					tempFunInfo.setFunctionId(39);
					tempFunInfo.setFunctionName("25 degree");
				} else {
					tempFunInfo.setFunctionId(37);
					tempFunInfo.setFunctionName("23 degree");
				}
				break;
			case 39:
				if (isUp) {
					tempFunInfo.setFunctionId(40);
					tempFunInfo.setFunctionName("26 degree");
				} else {
					tempFunInfo.setFunctionId(38);
					tempFunInfo.setFunctionName("24 degree");
				}
				break;
			case 40:
				if (isUp) {
					tempFunInfo.setFunctionId(41);
					tempFunInfo.setFunctionName("27 degree");
				} else {
					tempFunInfo.setFunctionId(39);
					tempFunInfo.setFunctionName("25 degree");
				}
				break;
			case 41:
				if (isUp) {
					tempFunInfo.setFunctionId(42);
					tempFunInfo.setFunctionName("28 degree");
				} else {
					tempFunInfo.setFunctionId(40);
					tempFunInfo.setFunctionName("26 degree");
				}
				break;
			case 42:
				if (isUp) {
					tempFunInfo.setFunctionId(43);
					tempFunInfo.setFunctionName("29 degree");
				} else {
					tempFunInfo.setFunctionId(41);
					tempFunInfo.setFunctionName("27 degree");
				}
				break;
			case 43:
				if (isUp) {
					tempFunInfo.setFunctionId(44);
					tempFunInfo.setFunctionName("30 degree");
				} else {
					tempFunInfo.setFunctionId(42);
					tempFunInfo.setFunctionName("28 degree");
				}
				break;
			case 44:
				if (isUp) {
					tempFunInfo.setFunctionId(45);
					tempFunInfo.setFunctionName("31 degree");
				} else {
					tempFunInfo.setFunctionId(43);
					tempFunInfo.setFunctionName("29 degree");
				}
				break;
			case 45:
				if (!isUp) {
					tempFunInfo.setFunctionId(44);
					tempFunInfo.setFunctionName("30 degree");
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Picks the temperature drawable for ids 30 to 45. Any other id has no case, so the previous
	 * picture stays.
	 */
	private void InitAcTempPic(RcFunctionInfo funInfo) {
		ImageView tempImageView = (ImageView)findViewById(R.id.view_show_wind_temp);
		switch (funInfo.getFunctionId()) {
			case 30:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_16));
				break;
			case 31:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_17));
				break;
			case 32:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_18));
				break;
			case 33:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_19));
				break;
			case 34:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_20));
				break;
			case 35:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_21));
				break;
			case 36:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_22));
				break;
			case 37:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_23));
				break;
			case 38:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_24));
				break;
			case 39:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_25));
				break;
			case 40:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_26));
				break;
			case 41:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_27));
				break;
			case 42:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_28));
				break;
			case 43:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_29));
				break;
			case 44:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_30));
				break;
			case 45:
				tempImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.img_temp_31));
				break;
		}
	}
	
	/**
	 * Id 48 hides the horizontal swing picture; any other id shows it.
	 */
	private void InitHWindPic(RcFunctionInfo funInfo) {
		ImageView windImageView = (ImageView)findViewById(R.id.view_show_wind_horizontal);
		if (funInfo.getFunctionId() == 48) {
			windImageView.setVisibility(View.GONE);
		} else {
			windImageView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Id 50 hides the vertical swing picture; any other id shows it.
	 */
	private void InitVWindPic(RcFunctionInfo funInfo) {
		ImageView windImageView = (ImageView)findViewById(R.id.view_show_wind_vertical);
		if (funInfo.getFunctionId() == 50) {
			windImageView.setVisibility(View.GONE);
		} else {
			windImageView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 48 becomes 49, and every other id becomes 48, so repeated presses alternate between the two.
	 */
	private void UpdateNextHWindPic(RcFunctionInfo funInfo) {
		if (funInfo.getFunctionId() == 48) {
			funInfo.setFunctionId(49);
			funInfo.setFunctionName("HWind Start");
		} else {
			funInfo.setFunctionId(48);
			funInfo.setFunctionName("HWind Stop");
		}
	}
	
	/**
	 * 50 becomes 51, and every other id becomes 50, so repeated presses alternate between the two.
	 */
	private void UpdateNextVWindPic(RcFunctionInfo funInfo) {
		if (funInfo.getFunctionId() == 50) {
			funInfo.setFunctionId(51);
			funInfo.setFunctionName("VWind Start");
		} else {
			funInfo.setFunctionId(50);
			funInfo.setFunctionName("VWind Stop");
		}
	}
	
	/**
	 * Picks one of five fan pictures for ids 61 to 65; other ids keep the current picture.
	 */
	private void InitWindAmountPic(RcFunctionInfo funInfo) {
		ImageView windImageView = (ImageView)findViewById(R.id.view_show_wind_amount);
		switch (funInfo.getFunctionId()) {
			case 61:
				windImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.wind_amount_white_one));
				break;
			case 62:
				windImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.wind_amount_white_two));
				break;
			case 63:
				windImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.wind_amount_white_three));
				break;
			case 64:
				windImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.wind_amount_white_four));
				break;
			case 65:
				windImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.wind_amount_white_five));
				break;
			default:
				break;
		}
	}
	
	/**
	 * Cycles 61 to 65 and wraps: for example 64 becomes 65, and 65 becomes 61. Ids outside that
	 * range stay as they are.
	 */
	private void UpdateNextWindAmountPic(RcFunctionInfo funInfo) {
		switch (funInfo.getFunctionId()) {
			case 61:
				funInfo.setFunctionId(62);
				funInfo.setFunctionName("Amount2");
				break;
			case 62:
				funInfo.setFunctionId(63);
				funInfo.setFunctionName("Amount3");
				break;
			case 63:
				funInfo.setFunctionId(64);
				funInfo.setFunctionName("Amount4");
				break;
			case 64:
				funInfo.setFunctionId(65);
				funInfo.setFunctionName("Amount5");
				break;
			case 65:
				funInfo.setFunctionId(61);
				funInfo.setFunctionName("Amount1");
				break;
			default:
				break;
		}
	}
	
	/**
	 * By drawable name, 20 is cold, 21 auto, 22 warm, 23 drying and 24 wind. An unknown id keeps
	 * the current picture.
	 */
	private void InitModePic(RcFunctionInfo funInfo) {
		ImageView modeImageView = (ImageView)findViewById(R.id.view_show_wind_mode);
		switch (funInfo.getFunctionId()) {
			case 20:
				modeImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.mode_cold_black));
				break;
			case 23:
				modeImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.mode_drying_black));
				break;
			case 21:
				modeImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.mode_auto_white));
				break;
			case 22:
				modeImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.mode_warm_white));
				break;
			case 24:
				modeImageView.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.mode_wind_black));
				break;
			default:
				break;
		}
	}
	
	/**
	 * Cycles 20, 21, 22, 23, 24 and back to 20; ids outside that range stay as they are.
	 */
	private void UpdateNextModeInfo(RcFunctionInfo funInfo) {
		switch (funInfo.getFunctionId()) {
			case 20:
				funInfo.setFunctionId(21);
				funInfo.setFunctionName("AUTO");
				break;
			case 21:
				funInfo.setFunctionId(22);
				funInfo.setFunctionName("HOT");
				break;
			case 22:	
				funInfo.setFunctionId(23);
				funInfo.setFunctionName("DRY");
				break;
			case 23:
				funInfo.setFunctionId(24);
				funInfo.setFunctionName("WIND");
				break;
			case 24:
				funInfo.setFunctionId(20);
				funInfo.setFunctionName("COLD");
				break;
			default:
				break;
		}
	}
	
	/**
	 * One handler for every button. A state button advances its entry, redraws it and sends the
	 * new function id as appliance type 2. The entry is written to Telecontrol only when a learned
	 * code was actually sent.
	 */
	class ClickEvent implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			boolean res = false;
			
			switch (v.getId()) {
				case R.id.view_dianyuan:
					// get returns the stored object, so the advance below changes the in-memory
					// state even when the send falls back to learning; only the database write
					// depends on res.
					RcFunctionInfo powerFunInfo = mRcFunctionInfoArray.get(0);
					UpdateNextPowerInfo(powerFunInfo);
					// Set before sending, so a reply or a learned code is tagged with this name.
					mFunctionName = powerFunInfo.getFunctionName();
					InitPowerPic(powerFunInfo);
					res = SendProtocolData(2, powerFunInfo.getFunctionId());
					if (res) {
						mRcFunctionInfoArray.put(0, powerFunInfo);
						UpdateFunctionInfo(powerFunInfo);
					}
					break;
				case R.id.view_moshi:
					RcFunctionInfo modeFunInfo = mRcFunctionInfoArray.get(1);
					UpdateNextModeInfo(modeFunInfo);
					mFunctionName = modeFunInfo.getFunctionName();
					InitModePic(modeFunInfo);
					res = SendProtocolData(2, modeFunInfo.getFunctionId());
					if (res) {
						mRcFunctionInfoArray.put(1, modeFunInfo);
						UpdateFunctionInfo(modeFunInfo);
					}
					break;
				case R.id.view_wendujia:
					RcFunctionInfo tempFunInfo = mRcFunctionInfoArray.get(2);
					UpdateNextTempFunInfo(true, tempFunInfo);
					mFunctionName = tempFunInfo.getFunctionName();
					InitAcTempPic(tempFunInfo);
					res = SendProtocolData(2, tempFunInfo.getFunctionId());
					if (res) {
						mRcFunctionInfoArray.put(2, tempFunInfo);
						UpdateFunctionInfo(tempFunInfo);
					}
					break;
				case R.id.view_wendujian:
					mFunctionName = "Temp Down";
					RcFunctionInfo tempFunInfo1 = mRcFunctionInfoArray.get(2);
					UpdateNextTempFunInfo(false, tempFunInfo1);
					mFunctionName = tempFunInfo1.getFunctionName();
					InitAcTempPic(tempFunInfo1);
					res = SendProtocolData(2, tempFunInfo1.getFunctionId());
					if (res) {
						mRcFunctionInfoArray.put(2, tempFunInfo1);
						UpdateFunctionInfo(tempFunInfo1);
					}
					break;
				case R.id.view_fengxiang_horizontal:
					RcFunctionInfo hwindFunInfo = mRcFunctionInfoArray.get(3);
					UpdateNextHWindPic(hwindFunInfo);
					mFunctionName = hwindFunInfo.getFunctionName();
					InitHWindPic(hwindFunInfo);
					res = SendProtocolData(2, hwindFunInfo.getFunctionId());
					if (res) {
						mRcFunctionInfoArray.put(3, hwindFunInfo);
						UpdateFunctionInfo(hwindFunInfo);
					}
					break;
				case R.id.view_fengxiang_vertical:
					RcFunctionInfo vwindFunInfo = mRcFunctionInfoArray.get(4);
					UpdateNextVWindPic(vwindFunInfo);
					mFunctionName = vwindFunInfo.getFunctionName();
					InitVWindPic(vwindFunInfo);
					res = SendProtocolData(2, vwindFunInfo.getFunctionId());
					if (res) {
						mRcFunctionInfoArray.put(4, vwindFunInfo);
						UpdateFunctionInfo(vwindFunInfo);
					}
					break;
				case R.id.view_fengliang:
					RcFunctionInfo windAmountFunInfo = mRcFunctionInfoArray.get(5);
					UpdateNextWindAmountPic(windAmountFunInfo);
					mFunctionName = windAmountFunInfo.getFunctionName();
					InitWindAmountPic(windAmountFunInfo);
					res = SendProtocolData(2, windAmountFunInfo.getFunctionId());
					if (res) {
						mRcFunctionInfoArray.put(5, windAmountFunInfo);
						UpdateFunctionInfo(windAmountFunInfo);
					}
					break;
				// Buttons with no stored state send fixed function ids: 9 here, 7 and 8 for the
				// quick modes, and 10 for more.
				case R.id.view_fix_time:
					mFunctionName = "Fix Time";
					SendProtocolData(2, 9);
					break;
				case R.id.hot_mode:
					mFunctionName = "HotMode";
					SendProtocolData(2, 7);
					// The preset is applied whatever SendProtocolData returned, so the screen
					// shows it even when a learn request went out instead.
					ConfigQuickWarmMode();
					break;
				case R.id.cold_mode:
					mFunctionName = "ColdMode";
					SendProtocolData(2, 8);
					ConfigQuickColdMode();
					break;
				case R.id.view_more:
					mFunctionName = "more";
					SendProtocolData(2, 10);
					break;
			}
		}
	}
	
	/**
	 * udp客户端或云端接收到数据之后的处理
	 */
	private void RecUdpData(String senderIp, String recData) {
		// 判断协议数据是否合格
		if (Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData))) {
			// Reached for UDP replies through ExHandler and for cloud responses from
			// CloudSendProtocolDataThread; only data that passes IsLegalProtocolData gets parsed.
			ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
			// Hex text of the command flag, compared with A1 below; equalsIgnoreCase also accepts
			// a1.
			String commandFlag = Integer.toHexString(dataParse.getCommandFlag());
			int commFlag = dataParse.getCommFlag();
			// A reply counts only when three things hold: its comm flag is the one this screen
			// sent last, its command flag is 0xA1, and its reply flag is 0, 4 (fault) or 5 (busy).
			if (mCommFlagSet.contains(commFlag)
					&& commandFlag.equalsIgnoreCase("A1")
					&& (dataParse.getReplyFlag() == 0 || dataParse.getReplyFlag() == 4
						|| dataParse.getReplyFlag() == 5)) {			// 形成正确的局域网数据后
				boolean isStudyData = true;
				
				int replyFlag = dataParse.getReplyFlag();
				switch (replyFlag) {
					case 4:
						// Fault and busy replies close the study dialog if it is showing and end
						// without saving anything.
						mStudyLoading.dismiss();
						Common.showToast(mActivity.getResources().getString(R.string.device_fault), mActivity);
						break;
					case 5:
						mStudyLoading.dismiss();
						Common.showToast(mActivity.getResources().getString(R.string.device_busy), mActivity);
						break;
					default:				// 其它情况
						// An accepted reply with reply flag 0 carries objects that are folded into
						// one RemoteControl.
						ArrayList<ProtocolBodyInfo> ojbectList = 
							dataParse.getObjectList(false);
						
						RemoteControl remoteControl = new RemoteControl();
						remoteControl.setFunctionName(mFunctionName);
						
						for (int i = 0; i < ojbectList.size(); ++i) {
							ProtocolBodyInfo bodyInfo = ojbectList.get(i);
							// The command code is kept as its content string; every other object
							// is read as a single byte.
							if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CmdCode)) {
								remoteControl.setCmdCode(bodyInfo.getObjectContent());
							} else {
								byte contentByte = 0;
								byte[] readByte = ByteDeal.byteStringTobyte(bodyInfo.getObjectContent());
								
								// Content of any length other than one byte leaves contentByte at
								// 0.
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
						if(isStudyData) {
							// Command type 1 in the reply marks a learned code: it is stored for
							// this appliance and the study dialog closes. Any other type only
							// confirms a control send.
							if (remoteControl.getCommandType() == 1) {		// 命令为学习时
								// This stored row is what QueryRemoteControlInfo finds later, so
								// the next press of this function sends a real code.
								DataCommon.UpdateRemoteControlInfo(mSqldata, remoteControl, mApplianceInfo.getApplianceId());
								mStudyLoading.dismiss();
								Common.showToast("学习成功!", this);
							} else {
								Common.showToast("遥控成功", this);
							}
						}
						break;
					}
			}
		}		
	}
	
	/**
	 * 发送数据
	 */
	private boolean SendProtocolData(int applianceType, int functionId) {
		// Returns true only when control mode found a learned code and sent it. False means a
		// learn request went out instead, and callers then skip saving state.
		boolean res = false;
		
		// 重新获取
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mApplianceInfo.getMasterUid());
		
		// Command type 0 is control and needs a stored code; any other command type always learns.
		if ((byte)mApplianceInfo.getCommandType() == 0) {
			RemoteControl remoteCtrl = new RemoteControl();
			// The RemoteControl created above is replaced by this result, which is null when no
			// row matches.
			remoteCtrl = QueryRemoteControlInfo(applianceType, functionId);
			if (remoteCtrl != null) {
				String sendContent = GetRcProtocolData(remoteCtrl);
				SendProtocolData(sendContent);
				res = true;
			} else {
				ShowRcStudyDialog(applianceType, functionId);
			}
		} else {
			ShowRcStudyDialog(applianceType, functionId);
		}
		
		return res;
	}
	
	/**
	 * Chooses the transport from the last read of mCloudControlSwitch. LAN sends go straight to
	 * the UDP thread; cloud sends show the progress dialog and start a worker.
	 */
	private void SendProtocolData(String sendContent) {
		if (!mCloudControlSwitch) {				// 不是云端控制模式
			SendUdpMsg(mDestDeviceIpAddr, sendContent);
		} else {	// 云端控制模式	
			if (!mProgressLoading.isShowing()) {
				mProgressLoading.show();
			}

			// Only one cloud send is tracked, and an unfinished earlier one is interrupted first.
			if(mCloudThread!=null && mCloudThread.isAlive()) {
				mCloudThread.interrupt();
			}
			mCloudThread = new Thread(new CloudSendProtocolDataThread(sendContent));
			mCloudThread.start();
		}
	}
	
	/**
	 * Passes the packet to the UDP client thread as a message on its revHandler, with the target
	 * address under IpAddress and the packet string under Content.
	 */
	private void SendUdpMsg(String ipAddr, String sendContent) {
		Message sendMsg = new Message();
		sendMsg.what = 262144;
		Bundle bundle = new Bundle();
		bundle.putString("IpAddress", ipAddr);
		bundle.putString("Content", sendContent);
		sendMsg.setData(bundle);
		mUdpClient.revHandler.sendMessage(sendMsg);
	}
	
	/**
	 * Looks up a learned code in RemoteControl for this appliance, function id and appliance type.
	 * If several rows match, the last one read wins. Only the comm module and the code come from
	 * the row; the type, function id and command type come from the arguments and mApplianceInfo.
	 * Null means nothing has been learned for this function.
	 */
	private RemoteControl QueryRemoteControlInfo(int aType, int funId) {
		RemoteControl control = null;
		String applianceIdStr = String.valueOf(mApplianceInfo.getApplianceId());
		RemoteControl remoteControl = new RemoteControl();
		
		SQLiteDatabase db = mSqldata.getReadableDatabase();
		Cursor rcCursor = db.query("RemoteControl",
				new String[]{"commModule,cmdCode"},
				"applianceId=? and functionId=? and aType=?",
						new String[] {applianceIdStr, String.valueOf(funId),
					String.valueOf(aType)}, null, null, null);
		// 游标不为空
		if (rcCursor!=null) {
			if (rcCursor.getCount() > 0) {
				while(rcCursor.moveToNext()) {
					remoteControl.setCommModule((byte)rcCursor.getInt(0));
					remoteControl.setCmdCode(rcCursor.getString(1));
				}
				
				remoteControl.setApplianceType((byte)aType);
				remoteControl.setFunctionId(funId);
				remoteControl.setCommandType((byte)mApplianceInfo.getCommandType());
				
				// The cursor and the database are closed on each path before the method returns.
				rcCursor.close();
				db.close();
				return remoteControl;
			}
			else {
				// 没有查到，返回空
				rcCursor.close();
				db.close();		
			}
		}
		// 游标为空
		else {
			db.close();
		}
		return control;	
	}
	
	private String GetRcProtocolData(RemoteControl remoteCtrl) {
		// After this the set holds only the flag of the packet built here, so RecUdpData rejects
		// replies to any earlier packet.
		mCommFlagSet.clear();
		
		// The header takes the master uid in the byte order that byteStringInvert produces.
		String uidPackStr = ByteDeal.byteStringInvert(mApplianceInfo.getMasterUid());
		
		// 设置包头
		ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
		headInfo.setMasterUid(uidPackStr);
		// The device number is sent only in control mode; learn packets carry 0.
		byte deviceNum = 0;
		if ((byte)mApplianceInfo.getCommandType() == 0) {
			deviceNum = (byte)mApplianceInfo.getDeviceNum();
		}
		headInfo.setDeviceNum(deviceNum);
		// -95 is 0xA1 as an unsigned byte, the command flag that RecUdpData requires in replies.
		headInfo.setCommandNum((byte)-95);
		int commFlag = mAppConfig.getProtocolCommFlag();
		mCommFlagSet.add(commFlag);
		headInfo.setCommFlag((short)commFlag);
		// -1 sets the reply flag byte to 0xFF in outgoing packets.
		headInfo.setReplyFlag((byte)-1);
		
		// 设置包体
		ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
		
		ProtocolBodyInfo commModuleBodyInfo = new ProtocolBodyInfo();
		// An object length counts the 2-byte length field, the 2-byte id and the content, so 5
		// means one content byte.
		commModuleBodyInfo.setObjectLength((short)5);
		byte[] commModuleOjbectId = ParamObject.CommModule;
		commModuleBodyInfo.setObjectId(commModuleOjbectId);
		// Written as two decimal digits, for example module 3 becomes 03.
		commModuleBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", remoteCtrl.getCommModule()));
		
		ProtocolBodyInfo aTypeBodyInfo = new ProtocolBodyInfo();
		aTypeBodyInfo.setObjectLength((short)5);
		byte[] aTypeOjbectId = ParamObject.ApplianceType;
		aTypeBodyInfo.setObjectId(aTypeOjbectId);
		aTypeBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d", remoteCtrl.getApplianceType()));
		
		ProtocolBodyInfo aBrandBodyInfo = new ProtocolBodyInfo();
		// 6 leaves two content bytes, matching the four hex digits written below.
		aBrandBodyInfo.setObjectLength((short)6);
		byte[] aBrandOjbectId = ParamObject.ApplianceBrand;
		aBrandBodyInfo.setObjectId(aBrandOjbectId);
		// Brand as four hex digits, for example 26 becomes 001a.
		aBrandBodyInfo.setObjectContent(String.format("%04x", remoteCtrl.getApplianceBrand()));
		
		ProtocolBodyInfo functionBtnBodyInfo = new ProtocolBodyInfo();
		functionBtnBodyInfo.setObjectLength((short)5);
		byte[] functionBtnOjbectId = ParamObject.FunctionButton;
		functionBtnBodyInfo.setObjectId(functionBtnOjbectId);
		// Function id as two hex digits, for example 40 becomes 28.
		functionBtnBodyInfo.setObjectContent(String.format("%02x", remoteCtrl.getFunctionId()));
		
		ProtocolBodyInfo cmdCodeBodyInfo = new ProtocolBodyInfo();
		if ((byte)mApplianceInfo.getCommandType() == 0) {
			String cmdCode = remoteCtrl.getCmdCode();
			byte[] cmdCodeByte = ByteDeal.byteStringTobyte(cmdCode);
			int cmdCodeCount = cmdCodeByte.length;
			// Example: a stored code of 10 bytes gives an object length of 14.
			cmdCodeBodyInfo.setObjectLength((short)(4+cmdCodeCount));		// 4是两个字节的对象长度和两字节对象id的长度
		} else {
			// Learn packets carry the one-byte code 00, so the length is 5.
			cmdCodeBodyInfo.setObjectLength((short)5);
		}
		byte[] cmdCodeOjbectId = ParamObject.CmdCode;
		cmdCodeBodyInfo.setObjectId(cmdCodeOjbectId);
		cmdCodeBodyInfo.setObjectContent(remoteCtrl.getCmdCode());
		
		ProtocolBodyInfo commandTypeBodyInfo = new ProtocolBodyInfo();
		commandTypeBodyInfo.setObjectLength((short)5);
		byte[] commandTypeOjbectId = ParamObject.CommandType;
		commandTypeBodyInfo.setObjectId(commandTypeOjbectId);
		String cmdType = String.format(Locale.ENGLISH, "%02d", remoteCtrl.getCommandType());

		// 通过不同长度的命令码来区分是学习命令还是操作命令
		if ((byte)mApplianceInfo.getCommandType() == 0) {
			// The other five objects add up to 5+5+5+6+5 = 26, so a 10-byte code gives a body
			// length of 40. Learn mode uses 31, which is 26 plus a 5-byte code object.
			headInfo.setbodyLength((short)(26 + cmdCodeBodyInfo.getObjectLength()));		// 加上其他对象的长度
		} else {
			headInfo.setbodyLength((short)31);
		}
		
		commandTypeBodyInfo.setObjectContent(cmdType);
		
		ojbectList.add(commandTypeBodyInfo);
		ojbectList.add(commModuleBodyInfo);
		ojbectList.add(aTypeBodyInfo);
		ojbectList.add(aBrandBodyInfo);
		ojbectList.add(functionBtnBodyInfo);
		ojbectList.add(cmdCodeBodyInfo);
		
		boolean isAtype = false;
		
		// ProtocolPackage turns the header and body into the string that both transports send.
		return new ProtocolPackage(headInfo, ojbectList, isAtype).getPackageInfo();
	}
	
	/**
	 * Sends a learn request for this function over UDP, or through the cloud in cloud mode. The
	 * study dialog stays up until a learned reply or a cancel closes it.
	 */
	private void ShowRcStudyDialog(int applianceType, int functionId) {
		ShowCommandType();
		RemoteControl remoteCtrl = new RemoteControl();
		// The request always says learn (1) with the placeholder code 00. GetRcProtocolData still
		// takes the device number and the lengths from mApplianceInfo, and in control mode the
		// one-byte code 00 also gives a body length of 26 + 5 = 31.
		remoteCtrl.setCommandType((byte)1);
		remoteCtrl.setCommModule(mCommModule);
		remoteCtrl.setApplianceType(applianceType);
		remoteCtrl.setFunctionId(functionId);
		remoteCtrl.setCmdCode("00");
		String studyProtocolData = GetRcProtocolData(remoteCtrl);
		SendProtocolData(studyProtocolData);
		
		// The message names the module for values 1, 2 and 3; any other value keeps the previous
		// text.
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
		// Interrupts both worker threads if they are still alive; a cloud send already in progress
		// is not waited for.
		if(mUdpClientThread!=null && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt();
		}
		
		if(mCloudThread!=null && mCloudThread.isAlive()) {
			mCloudThread.interrupt();
		}
		
		super.onDestroy();
	}
	
	private static class ExHandler extends Handler {
		private final WeakReference<AirConditionActivity> mActivity;
		public ExHandler(AirConditionActivity activity) {
			mActivity = new WeakReference<AirConditionActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// Null once the activity has been collected, in which case the message is dropped.
			AirConditionActivity activity = mActivity.get();
			
			//具体操作
			if(activity != null) {
				// Only message 291 is handled; its bundle carries the packet under RecData and the
				// sender under SenderIp.
				if (msg.what == 291) {
					String recData = msg.getData().getString("RecData");
					String senderIp = msg.getData().getString("SenderIp");
					activity.RecUdpData(senderIp, recData);
				}
			}
		}
	}
	
	/**
	 * 云端控制工作线程
	 *
	 */
	private class CloudSendProtocolDataThread implements Runnable{
		/**
		 * Packet string built on the UI thread and sent once by run.
		 */
		private String mSendData = "";
		
		public CloudSendProtocolDataThread(String sendData) {
			mSendData = sendData;
		}

		@Override
		public void run() {
			try {
					// Blocking call made off the UI thread. Status 200 passes the response to
					// RecUdpData directly on this worker thread with an empty sender, 0 reports
					// the cloud as unavailable, and any other code shows its reason and number.
					CloudRes res = Common.CloudSendControlData(mSendData);
					if (res.getStatusCode() == 200) {
						// 显示收到的云端数据
						RecUdpData("", res.getReciveData());
					} else if (res.getStatusCode() == 0) {
						Common.showToast(mActivity.getResources().getString(R.string.cloud_unavailable), mActivity);
					} else {
							Common.showToast(res.getStatusReason()+" "+res.getStatusCode(), mActivity);
					}
			} catch(Exception e) {
				// Errors are logged and reported; the progress dialog is still closed in finally.
				e.printStackTrace();
				Common.showToast("云服务控制失败", mActivity);
			} finally {
				// Runs whatever the outcome, so the progress dialog never stays up after a send
				// ends.
				if(mProgressLoading!=null) {
					mProgressLoading.dismiss();
				}
			}
		}
	}
}
