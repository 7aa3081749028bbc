/*
 * Shows and manages the security sub-devices of one master device, read from a local SQLite table
 * and kept in step with the master. Query, add and delete actions build a protocol package and
 * register the request's commFlag in mReplyStatus. A ConfigThread then sends the package, over UDP
 * through UdpClientThread or through the cloud call, and polls mReplyStatus. Replies reach the
 * main thread through ExHandler, where RecUdpData sets the flag and writes the database. Result
 * messages then show a toast and reload the list. Renaming, and deletions reported by the detail
 * screen, change only the local database.
 */
package com.dorlebex.smarthome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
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
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.adapter.AnFangAdapter;
import com.dorlebex.smarthome.bean.CloudRes;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.Macro;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.bean.ProtocolHeadInfo;
import com.dorlebex.smarthome.bean.ProtocolPackage;
import com.dorlebex.smarthome.bean.ProtocolParse;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.CommonPkgInfo;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.UdpClientThread;
import com.dorlebex.smarthome.view.TitleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AnFangActivity extends FragmentActivity {
	/**
	 * Runs mUdpClient for the life of the Activity; it is interrupted if still alive when a new
	 * one is created and in onDestroy.
	 */
	private Thread mUdpClientThread = null;
	/**
	 * Security device rows for the master as loaded by GetOOKDeviceList. After each database
	 * change it is replaced with a fresh list and handed to the adapter, never edited in place, so
	 * the click listeners' positions index the same list the adapter shows.
	 */
	private List<DeviceInfo> mOOKDeviceInfoList;
	private AnFangAdapter mAnFangAdapter;
	private AppConfig mAppConfig;
	private ProgressDialog mProgressLoading;
	private UdpClientThread mUdpClient;
	private DataBaseHelper mSqldata; //数据库操作类
	/**
	 * Created while the Activity is constructed, so messages posted to it from ConfigThread are
	 * handled on the main thread.
	 */
	private final ExHandler mHandler = new ExHandler(this);
	private Context mActivity = this;
	/**
	 * The master device passed in the Intent; its masterUid filters every query and its IP address
	 * is the UDP target.
	 */
	private DeviceInfo mDeviceInfo;
	private ListView mListViewAnFang;
	private Thread mConfigThread;
	/**
	 * Starts from the Intent's device and is reread from the database by StartConfigThread before
	 * each request. When true, requests go through the cloud call and CheckReplyStatus does not
	 * resend.
	 */
	private boolean mCloudControlSwitch = false;
    /**
     * Maps a request's commFlag to whether a matching reply arrived. Each request clears it and
     * registers its own key as false, RecUdpData sets it true, CheckReplyStatus polls it, and
     * ConfigThread removes the key when done. get on a missing key returns false.
     */
    private SparseBooleanArray mReplyStatus = new SparseBooleanArray();
	private TitleView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_anfang);
		
		mTitle = (TitleView) findViewById(R.id.titleView);
		mTitle.setTitle(R.string.anfang);
		mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				finish();
			}
		});
		
		mSqldata = new DataBaseHelper(this);
		mAppConfig = AppConfig.getAppConfig(this);
		// Requires a DeviceInfo extra in the Intent; without one the next line throws.
		mDeviceInfo = (DeviceInfo) getIntent().getSerializableExtra("DeviceInfo");
		mCloudControlSwitch = mDeviceInfo.getIsCloudControl();
		
		InitProgressDialog();
		
		// mUdpClient takes send requests through its revHandler (see SendUdpMsg).
		mUdpClient = new UdpClientThread(mHandler);
		if ((mUdpClientThread != null) && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt(); 
		}
		mUdpClientThread = new Thread(mUdpClient);
        mUdpClientThread.start();	

        // Local rows are shown at once; the QueryAnFangList call at the end of onCreate then asks
        // the master for its current list, and DealAnFangList syncs the database to it.
        mOOKDeviceInfoList = GetOOKDeviceList();
        mAnFangAdapter = new AnFangAdapter(this, mOOKDeviceInfoList); //生成适配器的项
		mListViewAnFang = (ListView) findViewById(R.id.listViewAnFang);
		mListViewAnFang.setAdapter(mAnFangAdapter);
		
		//点击安防项,跳转到Activity
		mListViewAnFang.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				DeviceInfo devInfo = mOOKDeviceInfoList.get(position);
				Intent intent = new Intent(mActivity, DeviceOOKActivity.class);
				Bundle mBundle = new Bundle();  
				mBundle.putSerializable("DeviceInfo", devInfo);
				intent.putExtras(mBundle);
				// Request code 1; onActivityResult looks only at the result code.
				startActivityForResult(intent, 1);			
			}			
		});
		
		//list长按编辑
		mListViewAnFang.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {         
	        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	        	
	        	DeviceInfo devInfo = mOOKDeviceInfoList.get(position);
	        	showItemEditAlertDialog(devInfo);
				return true;
	        }           
		});
		
		TextView addText = (TextView) findViewById(R.id.textViewAddAnFang);
		addText.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// Adding needs a UDP exchange with the master, so in cloud mode only a toast is
				// shown, saying that adding security devices is only supported on the local
				// network.
				if (!mCloudControlSwitch) {
					AddExtDevice();
				}else {
					Common.showToast("安防设备添加只支持局域网模式",mActivity);
				}
			}
		});
		
		TextView queryText = (TextView) findViewById(R.id.textViewQueryAnFang);
		queryText.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				QueryAnFangList();
			}
		});
		
		QueryAnFangList();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only result code 1014 is handled. Its Intent must carry the DeviceInfo to drop, which is
		// removed from the database and the list without sending anything to the master.
		switch(resultCode) {
		
			case 1014:
				DeviceInfo deviceInfo=(DeviceInfo)data.getExtras().getSerializable("DeviceInfo");
				DealDeleteOOKDevice(deviceInfo);		
			default:
				break;
		}
    }
	
	//查询安防列表
	private void QueryAnFangList() {
		
		if (mProgressLoading != null) {
			mProgressLoading.show();
		}	
		// The commFlag is registered in mReplyStatus before the thread starts, so a fast reply is
		// not ignored by RecUdpData.
		int commFlag = mAppConfig.getProtocolCommFlag();
		mReplyStatus.clear();
        mReplyStatus.put(commFlag, false);
		String queryPkgInfo = CommonPkgInfo.GetQueryAnFangListPkgInfo(commFlag,mDeviceInfo);
		StartConfigThread(commFlag,queryPkgInfo);
	}
	
	//item长按弹窗
	private void showItemEditAlertDialog(final DeviceInfo selectedDevice) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.device_menu);
		String[] dataArray = {"删除设备","修改名称"};	
		dialog.setItems(dataArray, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				switch (which) {
					
					// Delete only sends the request. The row is removed when the DeleteOOK reply
					// arrives in RecUdpData, so a failed or timed-out request leaves the list
					// unchanged.
					case 0:		//删除
						int commFlag = mAppConfig.getProtocolCommFlag();
						mReplyStatus.clear();
			            mReplyStatus.put(commFlag, false);
						String delPkgInfo = CommonPkgInfo.GetOOKDeviceFunPkgInfo(commFlag,ParamObject.DeleteOOK,selectedDevice);
						if (mProgressLoading != null) {
							mProgressLoading.show();
						}	
						StartConfigThread(commFlag,delPkgInfo);
						break;
						
					case 1:		//修改名称	
						final EditText nameEditText = new EditText(mActivity);
						String preName = selectedDevice.getDeviceName();
						nameEditText.setText(preName);
						nameEditText.setSelection(preName.length());
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);			
						builder.setIcon(R.drawable.rc_study);
						builder.setTitle("请输入设备名称");
						builder.setView(nameEditText);	
						
						builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {							
							public void onClick(DialogInterface dialog, int which) { 
								// Renaming changes only the local database; no packet is sent to
								// the master, and the text is stored as typed, empty or not.
								String deviceName = nameEditText.getText().toString();
								selectedDevice.setDeviceName(deviceName); 
								DataCommon.UpdateDeviceName(mSqldata,selectedDevice);
								// Reloading from the table, not patching the adapter's list, keeps
								// list and table identical.
								mOOKDeviceInfoList = GetOOKDeviceList(); 
								mAnFangAdapter.setOOKDeviceInfoList(mOOKDeviceInfoList);
								mAnFangAdapter.notifyDataSetChanged();
							}
						});	
						builder.setNegativeButton(" 取消 ",null);	
						builder.create();
						builder.show();
						break;
				}					
			}
		}).show();
	}
	
	/**
	 * Loads the master's security rows: device types 2, 4, 5, 8, 9, 10 and 255 (the same keys
	 * AddExtDevice offers), sorted by type. The projection is null, so columns are read by
	 * position and depend on DeviceBaseInfo's column order. Returns an empty list on SQLException,
	 * and the database is closed on every call.
	 */
	private List<DeviceInfo> GetOOKDeviceList() {
		
		List<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
		
		SQLiteDatabase db = mSqldata.getReadableDatabase();
		try {		
			// Type 255 matches because UpdateDeviceInfoList stores the type masked with 0xFF, not
			// as the signed byte -1.
			Cursor cursor = db.query("DeviceBaseInfo", null,"masterUid=? and (deviceType=2 or deviceType=4 or deviceType=5 or deviceType=8 or deviceType=9 or deviceType=10 or deviceType=255)", new String[]{mDeviceInfo.getMasterUid()}, null, null, "deviceType asc");		
	    	if (cursor != null) {	    		
		    	while(cursor.moveToNext()) {		    		
		    		DeviceInfo deviceInfo = new DeviceInfo();
		    		String masterUid = cursor.getString(0);
		    		byte deviceNum =(byte)cursor.getInt(1);
		    		byte deviceType =(byte)cursor.getInt(2);
		    		String deviceName = cursor.getString(3);
		    		int isAvailable = cursor.getInt(4);
		    		int lockStatus = cursor.getInt(5);
		    		String updateTime = cursor.getString(6);
		    		String ipAddress = cursor.getString(7);
		    		String homeSSID = cursor.getString(8);
		    		int isCloudControl = cursor.getInt(9);
		    		int isMsgNotice = cursor.getInt(10);
		    		int commType = cursor.getInt(11);
		    		
		    		deviceInfo.setMasterUid(masterUid);
		    		deviceInfo.setDeviceNum(deviceNum);
		    		deviceInfo.setDeviceType(deviceType);
		    		deviceInfo.setDeviceName(deviceName);
		    		deviceInfo.setIsAvailable(isAvailable==1);
		    		deviceInfo.setIsLocked(lockStatus==1);
		    		deviceInfo.setUpdateTime(updateTime);
		    		deviceInfo.setIpAddress(ipAddress);
		    		deviceInfo.setHomeSSID(homeSSID);
		    		deviceInfo.setIsCloudControl(isCloudControl==1);
		    		deviceInfo.setIsMsgNotice(isMsgNotice==1);
		    		deviceInfo.setCommType(commType);
		    		deviceInfoList.add(deviceInfo);
		    	}
		    	cursor.close();
	    	}		
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			db.close(); 
		}
		return deviceInfoList;
	}
	
	/**
	 * One cancelable dialog is reused by every request. StartConfigThread and AddExtDevice
	 * overwrite its title and message, and DealConfigResult or the cloud branch of ConfigThread
	 * dismisses it.
	 */
	private void InitProgressDialog() {
		
		mProgressLoading = new ProgressDialog(this);
		mProgressLoading.setTitle("提示");
		mProgressLoading.setMessage("正在通信,请稍候...");
		mProgressLoading.setIcon(R.drawable.search);
		mProgressLoading.setIndeterminate(true); 
		mProgressLoading.setCancelable(true); 
	}
	
	//添加扩展设备的响应事件
	private void AddExtDevice() {
		
		//修改对话框提示信息
		mProgressLoading.setTitle("添加分机设备");
		// This text is only seen once a request starts. StartConfigThread resets it to the generic
		// message, which is why ShowSelectCommType sets it again afterwards.
		mProgressLoading.setMessage("正在添加分机设备,请触发相关按键!");
		
		AlertDialog.Builder selectBuilder = new AlertDialog.Builder(this);		
		selectBuilder.setIcon(R.drawable.rc_study);
		selectBuilder.setTitle("分机类型选择");
		
		// SparseArray keeps keys sorted, so the list shows names in key order 2, 4, 5, 8, 9, 10,
		// 255 whatever the put order. keyAt(index) turns the checked row back into a device type;
		// for example, row index 3 gives type 8.
		final SparseArray<String> extDeviceMap = new SparseArray<String>();
		extDeviceMap.put(255,"安防切换遥控");
		extDeviceMap.put(2,"智能门铃");
		extDeviceMap.put(8,"紧急呼救");
		extDeviceMap.put(4,"门磁感应");
		extDeviceMap.put(5,"红外感应");
		extDeviceMap.put(9,"烟感报警");
		extDeviceMap.put(10,"气感报警");
		
	    String[] extDeviceNameArray=new String[extDeviceMap.size()];		
	    for(int ii = 0; ii < extDeviceMap.size();ii ++) {
	    	String extDeviceName = extDeviceMap.valueAt(ii);
	    	extDeviceNameArray[ii] = extDeviceName;
	    }
		// Row 0 is checked from the start, so getCheckedItemPosition below yields a valid index
		// even if OK is pressed at once. The click listener does nothing; the choice is read from
		// the dialog's ListView on OK.
		selectBuilder.setSingleChoiceItems(extDeviceNameArray, 0,  
				new DialogInterface.OnClickListener() {				
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});		
		selectBuilder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				ListView lw = ((AlertDialog) dialog).getListView();
				int selectIndex = lw.getCheckedItemPosition();
				int devType =  extDeviceMap.keyAt(selectIndex);
				ShowSelectCommType(devType);				 
			}
		});
			
		selectBuilder.setNegativeButton(" 取消 ",null);
		
		AlertDialog selectDilog = selectBuilder.create();
		selectDilog.show();	
	}
	
	//显示选择通信类型窗口
	private void ShowSelectCommType(final int devType) {
		
		AlertDialog.Builder commTypeBuilder = new AlertDialog.Builder(this);		
		commTypeBuilder.setIcon(R.drawable.rc_study);
		commTypeBuilder.setTitle("请选择通信方式");
		
		// Keys 2 and 3 are the communication type codes written into the CommModule object; row 0
		// maps to 2 and row 1 to 3.
		final SparseArray<String> commTypeMap = new SparseArray<String>();
		commTypeMap.put(2,"315MHz通信");
		commTypeMap.put(3,"433MHz通信");
		
	    String[] extDeviceNameArray=new String[commTypeMap.size()];		
	    for(int ii = 0; ii < commTypeMap.size();ii ++) {
	    	String extDeviceName = commTypeMap.valueAt(ii);
	    	extDeviceNameArray[ii] = extDeviceName;
	    }
	    
		commTypeBuilder.setSingleChoiceItems(extDeviceNameArray, 0,  
				new DialogInterface.OnClickListener() {				
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});		
		commTypeBuilder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				
				ListView lw = ((AlertDialog) dialog).getListView();
				int selectIndex = lw.getCheckedItemPosition();
				int deviceCommType =  commTypeMap.keyAt(selectIndex);
				
				// The new sub-device number is chosen by DataCommon from the local database before
				// the request is built.
				int deviceNo = DataCommon.GetUsableAddExtDeviceNum(mSqldata,mDeviceInfo.getMasterUid());
				int commFlag = mAppConfig.getProtocolCommFlag();				 
				mReplyStatus.clear();
		        mReplyStatus.put(commFlag, false);
				String sendPkgInfo = AddExtDevicePkgInfo(commFlag,mDeviceInfo.getMasterUid(),(byte)devType,deviceNo,(byte)deviceCommType);
				// AddExtDevicePkgInfo returns "" when building fails; then nothing is sent and no
				// dialog is shown.
				if (!sendPkgInfo.equals("")) {
					
					if (mProgressLoading != null) {
						mProgressLoading.show();
					}
					StartConfigThread(commFlag,sendPkgInfo);	
					// Set after StartConfigThread because that call resets the dialog to the
					// generic text.
					mProgressLoading.setTitle("添加分机设备");
					mProgressLoading.setMessage("正在添加分机设备,请触发相关按键!");
				}
			}
		});
			
		AlertDialog selectDilog = commTypeBuilder.create();
		selectDilog.show();			
	}
	
	/**
	 * Builds the add request: a header with command number 4, device number 0, the given commFlag
	 * and reply flag 0xFF, followed by four body objects. Returns "" if any step throws.
	 */
	private String AddExtDevicePkgInfo(int commFlag,String masterUid,byte extDeviceType,int deviceNO, byte commType) {
		
		String packageInfo = "";
		try {
			
			String uidPackStr = ByteDeal.byteStringInvert(masterUid);
			ProtocolHeadInfo headInfo = new ProtocolHeadInfo();
			headInfo.setMasterUid(uidPackStr);
			headInfo.setDeviceNum((byte)0);
			headInfo.setCommandNum((byte)4);
			headInfo.setCommFlag((short)commFlag);
			headInfo.setReplyFlag((byte)0xFF);
			
			ArrayList<ProtocolBodyInfo> ojbectList = new ArrayList<ProtocolBodyInfo>();
			ProtocolBodyInfo commModuleBodyInfo = new ProtocolBodyInfo();
			commModuleBodyInfo.setObjectLength(5);
			byte[] commModuleOjbectId = ParamObject.CommModule;
			commModuleBodyInfo.setObjectId(commModuleOjbectId);
			// Written as two decimal digits, for example 3 becomes "03". For codes 2 and 3 this
			// reads the same as the hex that DealOOKData parses back.
			commModuleBodyInfo.setObjectContent(String.format(Locale.ENGLISH, "%02d",commType));	
			
			ProtocolBodyInfo deviceTypeInfo = new ProtocolBodyInfo();
			deviceTypeInfo.setObjectLength(5);
			byte[] aBrandOjbectId =  ParamObject.DeviceType;
			deviceTypeInfo.setObjectId(aBrandOjbectId);
			// %02X on a byte prints its unsigned value, so type 255 (byte -1) becomes "FF" and 10
			// becomes "0A".
			deviceTypeInfo.setObjectContent(String.format("%02X", extDeviceType));
			
			ProtocolBodyInfo deviceNoInfo = new ProtocolBodyInfo();
			deviceNoInfo.setObjectLength(5);
			byte[] functionBtnOjbectId =  ParamObject.DeviceNo;
			deviceNoInfo.setObjectId(functionBtnOjbectId);
			// Lower-case hex, for example device number 10 becomes "0a"; DealOOKData parses it
			// back with radix 16.
			deviceNoInfo.setObjectContent(String.format("%02x", deviceNO));
			
			ProtocolBodyInfo cmdCodeBodyInfo = new ProtocolBodyInfo();
			cmdCodeBodyInfo.setObjectLength(13);
			byte[] cmdCodeOjbectId =  ParamObject.CmdCode;
			cmdCodeBodyInfo.setObjectId(cmdCodeOjbectId);
			cmdCodeBodyInfo.setObjectContent("FBFB"+"80000000000000");
			
			// 28 is the sum of the four object lengths: 5 + 5 + 5 + 13.
			headInfo.setbodyLength((short)28);
			ojbectList.add(commModuleBodyInfo);
			ojbectList.add(deviceTypeInfo);
			ojbectList.add(deviceNoInfo);
			ojbectList.add(cmdCodeBodyInfo);
			
			ProtocolPackage protocolPackage = new ProtocolPackage(headInfo,ojbectList,false);
			packageInfo = protocolPackage.getPackageInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageInfo;
	}
	
	/**
	 * Callers must register commFlag in mReplyStatus first. The previous ConfigThread is
	 * interrupted, which makes its CheckReplyStatus return false, so a replaced request ends
	 * without a timeout toast.
	 */
	private void StartConfigThread(int commFlag,String sendUdpData) {
		
		mProgressLoading.setMessage("正在通信,请稍候...");
		
		mCloudControlSwitch = DataCommon.GetDeviceIsCloudControl(mSqldata, mDeviceInfo.getMasterUid());
		if (mCloudControlSwitch) {			
			mProgressLoading.setTitle("云服务控制");			
		}
		else {			
			mProgressLoading.setTitle("局域网控制");
		}
		
		if ((mConfigThread != null) && (mConfigThread.isAlive())) {
			mConfigThread.interrupt(); 
		}
		mConfigThread = new Thread(new ConfigThread(commFlag,sendUdpData));
		mConfigThread.start();
		mConfigThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {  
            public void uncaughtException(Thread thread, Throwable ex) { 
            	System.out.println(ex.getLocalizedMessage());
            }  
        }); 
	}
	 
	/**
	 * Carries one request on a worker thread: send it, then wait for the reply flag.
	 */
	private class ConfigThread implements Runnable {

		private String mSendUdpData = "";	
		private int mCommFlag = 0;
		
		public ConfigThread(int commFlag,String sendUdpData) {
			mSendUdpData = sendUdpData;
			mCommFlag = commFlag;
		}
		@Override
		public void run() {
			
			try {			
				// An IP of five characters or fewer counts as missing; the finally block still
				// removes the key.
				if (mDeviceInfo.getIpAddress().length() <= 5) {
					SendUIMsg(1004,"主机设备IP不存在");
					return;
				}		
				
				if (!mCloudControlSwitch){					
					// Handing off to the UDP thread returns at once; any reply comes back later
					// through RecUdpData.
					SendUdpMsg(mDeviceInfo.getIpAddress(), mSendUdpData);
				}
				else {	
					
					// The cloud call blocks here. Its reply data is posted to the main thread as
					// message 291, so RecUdpData handles it like a received packet.
					CloudRes res = Common.CloudSendControlData(mSendUdpData);
					if (mProgressLoading != null)  {
						mProgressLoading.dismiss();
					}
		
					if (res.getStatusCode() == 200) {
						SendUIUdpData(res.getReciveData());											
					}
					else if (res.getStatusCode() == 0) {
						// Status 0 is reported with the cloud-unavailable string; any other
						// non-200 code shows the reason and the code.
						SendUIMsg(1004, mActivity.getResources().getString(R.string.cloud_unavailable));
					} 
					else {										
						SendUIMsg(1004, res.getStatusReason() + " " + res.getStatusCode());
					}	
				}
				
				// In cloud mode the reply was posted above, so this wait only has to see
				// RecUdpData's flag.
				if (!CheckReplyStatus(mCommFlag,mSendUdpData) && !Thread.currentThread().isInterrupted()) {
					SendUIMsg(1004, "通信超时");
					return;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				 // Removing this request's key here stops replies that arrive after the wait from being
				 // treated as answers.
				 mReplyStatus.delete(mCommFlag);
			}
		} 
		
	};
	
	/**
	 * Wraps cloud reply data as message 291 with an empty sender IP; DealAnFangList then stores
	 * that empty string as the device IP.
	 */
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
	 * Codes 1003 and 1004 are both shown by DealConfigResult as a toast, followed by a list
	 * reload.
	 */
	public void SendUIMsg(int flag,String content) {
		
		Message myMessage=new Message();	
		myMessage.what=flag;		
		myMessage.obj = content;
		mHandler.sendMessage(myMessage);
	}
	
	//发送数据
	private void SendUdpMsg(String ipAddr,String sendContent) {
		
		// Message 262144 goes to the UDP thread's revHandler with the target IP and packet, so the
		// send happens on that thread.
		Message sendMsg = new Message();
		sendMsg.what = 262144;
		Bundle bundle = new Bundle();
		bundle.putString("IpAddress", ipAddr);
		bundle.putString("Content", sendContent);
		sendMsg.setData(bundle);
		mUdpClient.revHandler.sendMessage(sendMsg);
	}
	
	/**
	 * Runs on the main thread for every 1003 or 1004 message. It reloads the list from the
	 * database so changes written by RecUdpData show up.
	 */
	private void DealConfigResult(String str) {
		
		Common.showToast(str,this);
		if(mProgressLoading != null) {
			mProgressLoading.dismiss();
		}	
		
		mOOKDeviceInfoList = GetOOKDeviceList(); 
		mAnFangAdapter.setOOKDeviceInfoList(mOOKDeviceInfoList);
		mAnFangAdapter.notifyDataSetChanged();	
	}
	
	//接收UDP/云服务数据
	private void RecUdpData(String senderIp,String recData) {
		
		// Runs on the main thread through ExHandler. Command 4 replies answer an add request;
		// other replies are scanned for ProtectList, DeleteOOK and TriggerOOK objects. Each branch
		// sets the flag to true before its work, which ends the CheckReplyStatus wait. Parse
		// errors are caught and dropped.
		try {
			if (Common.IsLegalProtocolData(ByteDeal.byteStringTobyte(recData))) {
				
				ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));
				int commFlag = dataParse.getCommFlag();
				// Replies whose commFlag was not registered by the current request are ignored.
				// This includes late replies that arrive after ConfigThread's finally block has
				// removed its key.
				if (mReplyStatus.indexOfKey(commFlag) >= 0) {
					
					// 4 is the command number AddExtDevicePkgInfo puts in its header.
					if (dataParse.getCommandFlag() == 4) {
						
						mReplyStatus.put(commFlag, true);
						
						DealOOKData(senderIp,recData);
					}
					else {
						
						String masterUid = dataParse.getMasterUid();
						ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(true);			
						for(int i = 0; i < ojbectList.size(); i++ ) {						
							ProtocolBodyInfo bodyInfo = ojbectList.get(i);
							if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.ProtectList)) {	
								mReplyStatus.put(commFlag, true);
								String anFangList = bodyInfo.getObjectContent();
								DealAnFangList(senderIp,anFangList);
								
								SendUIMsg(1003, "查询成功");
							}
							else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.DeleteOOK)) {	
								mReplyStatus.put(commFlag, true);
								// The content is the device number in hex, for example "0a" is 10;
								// masterUid and number are enough for DataCommon to remove the
								// row.
								int deviceNum = Integer.valueOf(bodyInfo.getObjectContent(),16);
								
								DeviceInfo devInfo = new DeviceInfo();
								devInfo.setMasterUid(masterUid);
								devInfo.setDeviceNum((byte)deviceNum);
								DealDeleteOOKDevice(devInfo);
								
								SendUIMsg(1003, "删除成功");
							}
							else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.TriggerOOK)) {	
								mReplyStatus.put(commFlag, true);
                                SendUIMsg(1003, "触发成功");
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
	 * Deletes through DataCommon, then reloads the list and adapter from the database.
	 */
	private void DealDeleteOOKDevice(DeviceInfo ookDeviceInfo) {
		
		DataCommon.DeleteSlaveDeviceData(mSqldata, ookDeviceInfo);
		
        mOOKDeviceInfoList = GetOOKDeviceList(); 
		mAnFangAdapter.setOOKDeviceInfoList(mOOKDeviceInfoList);
		mAnFangAdapter.notifyDataSetChanged();	
	}
	
	//解析安防列表，同步到设备数据库
	private void DealAnFangList(String senderIp,String listStr) {
		
		// Content must be exactly 80 bytes: 20 slots of 4 bytes, held in listStr as hex, so slot i
		// is characters i*8 to i*8+8. Each slot holds device number, type, comm type and notice
		// flag; for example "0A040301" gives number 10, type 4, comm type 3 and notice on. Slots
		// with a notice flag other than 0 or 1, or a comm type outside 1–3, are skipped. Any other
		// length changes nothing.
		try {
			byte[] contentBytes = ByteDeal.byteStringTobyte(listStr);
		    List<DeviceInfo> ookDeviceInfoList = new ArrayList<DeviceInfo>();		
	    	Set<Byte> newAnFangSet = new HashSet<Byte>();	    	
    		if (contentBytes.length == 80) {
    			
    			for(int i=0; i < 20; i++) {
    				
                    // Reads the byte array while the fields below come from the string; both index
                    // the same slot because each byte is two hex characters.
                    if (contentBytes[i*4] == 0) {
                    	
                    	// A zero first byte marks the end of the list; the slots read so far are
                    	// synced and later slots are not read.
                    	UpdateDeviceInfoList(ookDeviceInfoList,newAnFangSet);
                    	return;
                    }	    				
	    			String perDevice = listStr.substring(i*8, (i+1)*8);
	    			DeviceInfo ookDev = new DeviceInfo();
	    			int extDeviceNo = Integer.valueOf(perDevice.substring(0, 2), 16);
	    			int deviceType = Integer.valueOf(perDevice.substring(2, 4), 16);
	    			int commType = Integer.valueOf(perDevice.substring(4, 6), 16);
	    			int isMsgNotice = Integer.valueOf(perDevice.substring(6, 8), 16);
	    			
	    			if (!((isMsgNotice == 0) || (isMsgNotice==1))) {
	    				
	    				continue;
	    			}
	    			
	    			if ((commType != 2) & (commType != 3)
	    					& (commType != 1)) {
	    				
	    				continue;
	    			}
	    			
	    			deviceType = deviceType & 0xFF; 
					ookDev.setDeviceNum((byte)extDeviceNo);
					ookDev.setDeviceType((byte)deviceType);
					ookDev.setCommType(commType);
					ookDev.setIsMsgNotice(isMsgNotice==1);						
					ookDev.setMasterUid(mDeviceInfo.getMasterUid());
					ookDev.setIpAddress(senderIp);
					ookDeviceInfoList.add(ookDev);
		    		// Holds every accepted number so UpdateDeviceInfoList can drop local devices
		    		// the master no longer reports.
		    		newAnFangSet.add((byte)extDeviceNo);
	    		}
    			//列表已满,没有结束标记
    			UpdateDeviceInfoList(ookDeviceInfoList,newAnFangSet);
    		}
		} catch(Exception e) {
    		e.printStackTrace();
    		Common.showToast(e.getMessage(),this);
    	}
	}
	
	/**
	 * First deletes each current row whose number is missing from newAnFangSet, then upserts each
	 * reported device. The first loop keeps iterating the list it started with, even though
	 * DealDeleteOOKDevice replaces mOOKDeviceInfoList. Existing rows get type, comm type and
	 * notice updated but keep their name; new rows get a default name from
	 * DataCommon.GetDeviceName.
	 */
	private void UpdateDeviceInfoList(List<DeviceInfo> ookDeviceInfoList,Set<Byte> newAnFangSet) {
		
		for(DeviceInfo devInfo : mOOKDeviceInfoList) {
			
			byte deviceNum = devInfo.getDeviceNum();
			if (!newAnFangSet.contains(deviceNum)) {

				DealDeleteOOKDevice(devInfo);
			}
		}
		
		SQLiteDatabase db = mSqldata.getWritableDatabase();
		try {		
			
			for(DeviceInfo devInfo : ookDeviceInfoList) {
				
				String deviceNumStr = String.valueOf(devInfo.getDeviceNum());
				String deviceName =  DataCommon.GetDeviceName(devInfo);
				int deviceType = devInfo.getDeviceType();
				// Stores the unsigned value, for example byte -1 becomes 255, matching
				// GetOOKDeviceList's deviceType=255 filter.
				deviceType = deviceType & 0xFF;
				ContentValues values = new ContentValues();
		    	values.put("masterUid", devInfo.getMasterUid());
		    	values.put("deviceNum", Integer.valueOf(devInfo.getDeviceNum()));
		    	values.put("deviceType", deviceType);
		    	values.put("commType", devInfo.getCommType());
		    	values.put("isMsgNotice", devInfo.getIsMsgNotice()?1:0);
		    	
				Cursor cursorOne = db.query("DeviceBaseInfo", null,"masterUid=? and deviceNum=?",new String[]{devInfo.getMasterUid(), deviceNumStr}, null, null, null);
				if (cursorOne != null) {
	    			
	                if (cursorOne.getCount() > 0){
	                	
	    		    	db.update("DeviceBaseInfo", values,"masterUid=? and deviceNum=?", new String[]{devInfo.getMasterUid(), deviceNumStr});
	                }	                
	                else {
	                	
	                	values.put("deviceName", deviceName);
	    		    	db.insert("DeviceBaseInfo", null, values);
	                }	
	    			cursorOne.close();
	    		}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}finally {
			db.close(); 
		}		
	}	
	
	/**
	 * Waits for the reply flag set by RecUdpData in up to three windows of Macro.UPGRADE_10000 ms
	 * each. The flag is read only when the elapsed milliseconds are an exact multiple of 800.
	 * Between windows the request is sent again, over UDP only. After the third window it returns
	 * the flag, and ConfigThread reports a timeout if it is false.
	 */
	private boolean CheckReplyStatus(int commFlag,String sendData) {
		
		boolean isReply = false;
		int tryCount = 3;
		while(tryCount > 0){
			
			long initTimeTickCount = Calendar.getInstance().getTimeInMillis();
			long startTimeTickCount = Calendar.getInstance().getTimeInMillis();
			while((startTimeTickCount - initTimeTickCount) < Macro.UPGRADE_10000) {
				
				startTimeTickCount = Calendar.getInstance().getTimeInMillis();
				// An interrupt from StartConfigThread ends the wait with false.
				if (Thread.currentThread().isInterrupted()) {
					return false;
				}
				if ((((startTimeTickCount - initTimeTickCount) % 800) == 0)) {
					if (mReplyStatus.get(commFlag)) {
						isReply = true;
						return isReply;
					}
				}				
			}
			// After the third window the flag is read once more, so a reply that landed between
			// polls still counts.
			if (--tryCount == 0) {
				
				if (!mReplyStatus.get(commFlag)) {
					
					isReply = false;
					break;
				}
				isReply = true;
			}
			else {
				
				// In cloud mode nothing is resent; the remaining windows just keep waiting.
				if (!mCloudControlSwitch) {
					SendUdpMsg(mDeviceInfo.getIpAddress(), sendData);
				}
			}
		}
		return isReply;
	}
	
	/**
	 * Builds the added device from the reply's DeviceType, DeviceNo and CommModule objects, each
	 * parsed as hex; type "FF" gives 255 and is stored as byte -1. The success message is queued
	 * before the write. Because this runs inside ExHandler on the main thread, UpdateDeviceInfo
	 * finishes before DealConfigResult handles that message and reloads the list.
	 */
	private void DealOOKData(String senderIp,String recData) {
		
		DeviceInfo ookDeviceInfo = new DeviceInfo();
		ProtocolParse dataParse = new ProtocolParse(ByteDeal.byteStringTobyte(recData));	
		ArrayList<ProtocolBodyInfo> ojbectList = dataParse.getObjectList(false);
		
		String masterUid = dataParse.getMasterUid();
		ookDeviceInfo.setMasterUid(masterUid);
		ookDeviceInfo.setIpAddress(senderIp);
		
		for(int i = 0; i < ojbectList.size(); i++ ) {
			
			ProtocolBodyInfo bodyInfo = ojbectList.get(i);
			if(Arrays.equals(bodyInfo.getObjectId(),ParamObject.DeviceType)) {
				
				int deviceType = Integer.valueOf(bodyInfo.getObjectContent(),16);
				ookDeviceInfo.setDeviceType((byte)deviceType);
			}
			else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.DeviceNo)) {
				
				String deviceNo = bodyInfo.getObjectContent();
				int extDeviceNo = Integer.valueOf(deviceNo,16);
				ookDeviceInfo.setDeviceNum((byte)extDeviceNo);
			}
			else if (Arrays.equals(bodyInfo.getObjectId(), ParamObject.CommModule)) {
				
				int commType = Integer.valueOf(bodyInfo.getObjectContent(),16);
				ookDeviceInfo.setCommType(commType);
			}
		}
		SendUIMsg(1003, "添加成功");
		
		DataCommon.UpdateDeviceInfo(mSqldata, ookDeviceInfo);		
	}
	
	 /**
	  * Reloads after returning from DeviceOOKActivity or any pause, so edits made elsewhere show;
	  * on first start it repeats onCreate's load.
	  */
	 protected void onResume() {
		 super.onResume(); 
		 
		 mOOKDeviceInfoList = GetOOKDeviceList(); 
		 mAnFangAdapter.setOOKDeviceInfoList(mOOKDeviceInfoList);
		 mAnFangAdapter.notifyDataSetChanged();
	 }
	 
	 //终止线程
	 protected void onDestroy() {
		
		if ((mUdpClientThread != null) && mUdpClientThread.isAlive()) {
			mUdpClientThread.interrupt(); 
		}
		super.onDestroy();
	 }
	 
	 /**
	  * Holds the Activity weakly so queued messages don't keep a finished Activity alive. Messages
	  * arriving after it is collected are dropped, and codes other than 291, 1003 and 1004 are
	  * ignored.
	  */
	 private static class ExHandler extends Handler {
		 
			private final WeakReference<AnFangActivity> mActivity; 

			public ExHandler(AnFangActivity activity) {
				mActivity = new WeakReference<AnFangActivity>(activity);
			}
			
			public void handleMessage(Message msg) {
				
				AnFangActivity activity = mActivity.get();
				if (activity != null) {
					
					// 291 carries received data in its Bundle under RecData and SenderIp.
					if (msg.what == 291) {
						String recData = msg.getData().getString("RecData");
						String senderIp =  msg.getData().getString("SenderIp");
						activity.RecUdpData(senderIp,recData);
					}
					else if ((msg.what == 1004)||(msg.what == 1003)) {
						activity.DealConfigResult(msg.obj.toString());
					}
				}
			}
	 }
}
