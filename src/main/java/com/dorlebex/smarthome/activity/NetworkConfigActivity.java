/*
 * Lists the Wi-Fi hotspots found by a scan in a pull-to-refresh list and connects to the one the
 * user picks. Tapping a row stores its index in mSelectHotspotPosition and opens a dialog whose
 * password field becomes mEditTextPassword. The dialog's confirm button runs ConnectHotspot, which
 * reads that index and field, so a tap must come first. ConnectHotspot connects on a worker thread
 * and posts code 2048 or 2049 to ExHandler, which updates the UI on the main thread. Initial
 * loading and pull refreshes both replace mScanWiFiList and push it into mWiFiAdapter.
 */
package com.dorlebex.smarthome.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.adapter.WiFiAdapter;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.WifiAdmin;
import com.dorlebex.smarthome.view.TitleView;
import com.dorlebex.smarthome.view.TitleView.OnLeftButtonClickListener;
import com.dorlebex.smarthome.view.TitleView.OnRightButtonClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NetworkConfigActivity extends FragmentActivity {

	private TitleView mTitle;
	private EditText mEditTextPassword;
	private CheckBox mCheckBoxShow;

	/**
	 * Index into mScanWiFiList of the tapped hotspot. It stays -1 until the first tap, and is read
	 * later by the confirm button and by ConnectHotspot.
	 */
	private int mSelectHotspotPosition = -1;
	/**
	 * The adapter is built on this empty list. Later scans replace the reference, so each
	 * replacement must also be passed to mWiFiAdapter.setScanList.
	 */
	private List<ScanResult> mScanWiFiList = new ArrayList<ScanResult>();
	private PullToRefreshListView mListViewHotspot;
	private WiFiAdapter mWiFiAdapter;
	private WifiAdmin mWiFiAdmin;
	private ProgressDialog mConnectProgressDialog = null;
	/**
	 * Security code chosen in ConnectHotspot and passed to connectToHotpot: 2 when capabilities
	 * contain "wep", 3 for "wpa", otherwise 1.
	 */
	private int mWifiEnType = 0;
    /**
     * Receives the worker thread's 2048/2049 results and runs them on the main thread.
     */
    private final ExHandler mHandler = new ExHandler(this);
	private Context mActivity = this;
	private DataBaseHelper mSqldata;
	
	/* 网络状态广播接收器 */
	private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver(){ 
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction(); 
			    
			if (action != null){
				action.equals(ConnectivityManager.CONNECTIVITY_ACTION);
			} 
		} 
	};

	@Override
	public void onCreate( Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE|LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.network_config);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		mTitle = (TitleView) findViewById(R.id.titleViewNetworkConfig);
		mTitle.setTitle(R.string.network_config);
		mTitle.setLeftButton(R.string.back, new OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				NetworkConfigActivity.this.finish();

			}
		});
        //右边按钮的事件
        mTitle.setRightButton(R.string.refresh_hotspot, new OnRightButtonClickListener() {
            @Override
            public void onClick(View button) {
             
            }
        });
        // The refresh button is registered but then hidden, so the list rescans only through the
        // pull gesture.
        mTitle.hiddenRightButton();
		mSqldata = new DataBaseHelper(this);

		
		
		mListViewHotspot = (PullToRefreshListView)NetworkConfigActivity.this.findViewById(R.id.listViewHotspot);
		  mListViewHotspot.setOnRefreshListener(new OnRefreshListener() {

	            @Override
	            public void onRefresh() {
	    
	                // Each pull starts a new GetDataTask, which rescans and then ends the refresh
	                // animation.
	                new GetDataTask().execute();
	            }
	        });
		   
		  mWiFiAdmin = WifiAdmin.getInstance(NetworkConfigActivity.this);
		  mWiFiAdapter = new WiFiAdapter(NetworkConfigActivity.this, mScanWiFiList);
		
		// A null SSID becomes an empty string, so the adapter always gets a non-null value here.
		String ssid = (mWiFiAdmin.getSSID() == null) ? "" : mWiFiAdmin.getSSID().toString();
		mWiFiAdapter.setConnectSSID(ssid);
		ListView actualListView = mListViewHotspot.getRefreshableView();
		actualListView.setAdapter( mWiFiAdapter );
	
		// init Hotspot list
		InitHotspotList();

		final int selectColor = getResources().getColor(R.color.green_shadow);
		actualListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				//将之前选取item背景色清除
				if (((ListView) parent).getTag() != null){
					((View) ((ListView) parent).getTag()).setBackgroundColor(0);
				}
				//保存当前选取的item
				((ListView) parent).setTag(view);
				//设置当前选中item背景色
				
				view.setBackgroundColor(selectColor);
				
				// Converts the list row to a data index, so row 1 maps to mScanWiFiList index 0.
				mSelectHotspotPosition = position-1; //获得选取热点ID

				ScanResult scanRes = mScanWiFiList.get(mSelectHotspotPosition);
				// The password saved for this SSID in the database is filled into the dialog only
				// when it is non-empty.
				String prePassword = DataCommon.GetWiFiPassword(mSqldata,scanRes.SSID);

				LayoutInflater inflater = LayoutInflater.from(view.getContext());
				View connWiFiView = inflater.inflate(R.layout.connect_wifi, null);
				// The field is replaced each time a dialog opens, so ConnectHotspot reads the
				// password from the most recently opened dialog.
				mEditTextPassword = (EditText)connWiFiView.findViewById(R.id.pwd);
				if (!prePassword.equals("")){
					mEditTextPassword.setText(prePassword);
				}
				mCheckBoxShow = (CheckBox)connWiFiView.findViewById(R.id.showPwd);
				mCheckBoxShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            @Override
		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		                // Checked shows the password as plain text; unchecked masks it again.
		                if (mCheckBoxShow.isChecked()) {
		                	mEditTextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		                } else {
		                	mEditTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		                }
		            }
		        });
				//弹出密码连接配置信息		
				Builder configbuilder = new Builder(view.getContext());
				configbuilder.setCancelable(true);
				configbuilder.setIcon(R.drawable.rc_study);
				configbuilder.setTitle("请输入家庭路由器配置信息!");
				configbuilder.setView(connWiFiView);
				configbuilder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Reads the field at the moment the button is pressed, so the position
						// used is the latest tap.
						ConnectHotspot(mSelectHotspotPosition);
					}
				});
				configbuilder.setNegativeButton(" 取消 ", null);
				configbuilder.create();
				configbuilder.show();
		   }
		});

		
		// 长按菜单显示详细信息之类
		actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter,
					View view,
					int position,
					long id) {
				// Uses the same row-to-index shift as a tap, then offers a menu whose only entry
				// shows the hotspot's capabilities.
				showItemEditAlertDialog(position-1);
				return true;
			}
		});		   
		
	}
	  
	@Override
	public void onResume(){
		super.onResume();		
		IntentFilter filter=new IntentFilter();  
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
        // Registered here and unregistered in onPause, so the receiver is active only while the
        // activity is in the foreground. The two calls must stay paired.
        registerReceiver(mNetworkStateReceiver  , filter);  
	}
	@Override
	public void onPause(){
		super.onPause();
		unregisterReceiver(mNetworkStateReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void ConnectHotspot(int selectIndex)  {
		// "wep" is tested before "wpa", so a capabilities string containing both is treated as
		// code 2. A blank password stops a secured connection with a toast before any thread
		// starts.
		ScanResult scanResult = mScanWiFiList.get(mSelectHotspotPosition);
		String encryptType="";		
		if (scanResult != null){
			encryptType = scanResult.capabilities.toLowerCase(Locale.getDefault());
		}
		//安全识别
		if (encryptType.indexOf("wep")!= -1){
			mWifiEnType = 2;
			if ("".equals(mEditTextPassword.getText().toString().trim())){ 
				Common.showToast("请输入选中SSID对应密码，重试！", mActivity);
				return;
			}			
		}
		else if (encryptType.indexOf("wpa")!= -1){
			mWifiEnType = 3;
			if ("".equals(mEditTextPassword.getText().toString().trim())){ 
				Common.showToast("请输入选中SSID对应密码，重试！", mActivity);
				return;
			}
		}
		else {
			mWifiEnType = 1;
		}
		// Double quotes are stripped from both values, so an SSID of "\"Home\"" is passed as Home.
		final String wifiPassword = mEditTextPassword.getText().toString().trim().replaceAll("\"", "");
		final String ssidStr = scanResult.SSID.replaceAll("\"", "");
		mConnectProgressDialog = ProgressDialog.show(this, null, "正在连接热点", true);
		new Thread(){
			public void run() {
				try {
					boolean connRes;
					connRes = mWiFiAdmin.connectToHotpot(ssidStr, wifiPassword, mWifiEnType);
					// Waits a fixed 6000 ms after the connect call before reporting, whatever the
					// outcome.
					sleep(6000);
					if (connRes){
						 sendMessage(2048, ssidStr);
						 // The password is stored for this SSID only after a successful connect,
						 // which lets the next tap prefill it.
						 DataCommon.UpdateWiFiInfo(mSqldata,ssidStr, wifiPassword);
					}
					else{
						sendMsg(2049);
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMsg(2049);
					return;
				}
				finally{
					// Runs on every path, including the exception path.
					mConnectProgressDialog.dismiss();
				}
			};
		}.start();
	}
	
	/**
	 * Handles 2048: marks the newly connected SSID in the adapter and redraws the list.
	 */
	private void DealConnWiFiOk(String ssid){
		mConnectProgressDialog.dismiss();
		Common.showToast("热点连接成功！", this);
		mWiFiAdapter.setConnectSSID(ssid);
		mWiFiAdapter.notifyDataSetChanged();
	}
	
	private void DealConnWiFiNg(){
		mConnectProgressDialog.dismiss();
		Common.showToast("连接不成功，请检查密码！", this);
	}
	
    /**
     * send message
     * 
     * @param flag
     */
    private void sendMsg(int flag) {
        // Codes sent here are handled by ExHandler; 2049 needs no payload, while 2048 goes through
        // sendMessage to carry the SSID.
        Message myMessage = new Message();
        myMessage.what = flag;       
        mHandler.sendMessage(myMessage);
    }
    
    private void sendMessage(int flag, String value){
    	Message myMessage = new Message();
        myMessage.what = flag;  
        myMessage.obj = value;
        mHandler.sendMessage(myMessage);
    }
	
	/**
	 * 初始化热点列表
	 */
	private void InitHotspotList(){
		// 打开wifi
		if (mWiFiAdmin.checkState() == 1) {
			Common.showToast("WiFi即将打开！", this);
			mWiFiAdmin.openWifi();
		}
		if (mWiFiAdmin.checkState() == 3) {
			//获取当前连接wifi信息
			mWiFiAdmin.getWifiConnectInfo();			
			if(! (mWiFiAdmin.startScan())){
				Common.showToast("扫描出错!", this);
			}
			if (mWiFiAdmin != null) {
				// Takes the admin's list, removes duplicates in place, and hands it to the adapter
				// only when at least one entry remains.
				mScanWiFiList = mWiFiAdmin.getWifiList();
			}
			removeDuplicate(mScanWiFiList);
			if(mScanWiFiList!=null && mScanWiFiList.size()>0){
			   mWiFiAdapter.setScanList(mScanWiFiList);
			   String ssidStr = mWiFiAdmin.getSSID();
			   mWiFiAdapter.setConnectSSID(ssidStr);
			   mWiFiAdapter.notifyDataSetChanged();
		   }
		}
	}
	
	
	//去除重复项
	public static void removeDuplicate(List<ScanResult> list)  {    	
    	// Keeps the first entry for each SSID and drops entries whose SSID is blank, modifying the
    	// given list in place. The inner loop walks from the end down to i+1, so removals do not
    	// shift indices it has yet to visit. After a blank entry at i is removed, i is decremented
    	// so the entry shifted into that slot is checked. Example: [A, B, A, ""] loses index 2
    	// when i=0, becoming [A, B, ""], then loses "" at i=2, leaving [A, B].
    	int i,j;    
    	if (list == null || list.size() <= 1) {
    		return;
    	}
        //外循环是循环的次数   
        for ( i = 0 ; i <list.size() ; i ++) {   
        //内循环是 外循环一次比较的次数   
            for ( j = list.size() - 1 ; j >i; j--) {   
                if  ( list.get(j).SSID.equals(list.get(i).SSID)) {   
                    list.remove(j);
                 }   
        	}   
        	if(list.get(i).SSID.trim().equals("")){
        		list.remove(i);
        		i--;
        	}
		}   
    }
	
	
	
	/**
	 *  菜单弹出
	 */
	private void showItemEditAlertDialog(final int itemPosition) {
		// Index 0 in dataArray is the only entry, and it opens showItem.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.device_menu);
		final String[] dataArray = {"查看热点"};
		dialog.setItems(dataArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					showItem(itemPosition);
					break;
				}
			}
		}).show();
	}
	
	/**
	 * 弹出详细热点对话框
	 * 
	 * @param index
	 */
	private void showItem(int index) {
		
		String hotspotInfo;
		// The dialog's message is the hotspot's capabilities string, lowercased.
		final ScanResult scanRes = mScanWiFiList.get(index);
		 
		hotspotInfo = scanRes.capabilities.toLowerCase(Locale
				.getDefault());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(hotspotInfo);
		builder.setTitle("当前网络连接信息");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				return;
			}
		});
		builder.create().show();
	}
	
    /**
     * Holds the activity weakly and drops a message once the activity is no longer reachable.
     */
    private static class ExHandler extends Handler{
        private final WeakReference<NetworkConfigActivity> mActivity;
        public ExHandler(NetworkConfigActivity activity){
            mActivity = new WeakReference<NetworkConfigActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg){
        	NetworkConfigActivity activity = mActivity.get();
            if (activity != null){
                if (msg.what == 2048){
                	activity.DealConnWiFiOk(msg.obj.toString());
                }
                else if(msg.what == 2049){
                	activity.DealConnWiFiNg();
                }
            }
        }
    }
	
    /**
     * Waits 2000 ms in the background, then rescans and removes duplicates. A null or empty result
     * leaves the current list unchanged.
     */
    private class GetDataTask extends AsyncTask<Void, Void, List<ScanResult>> {

        @Override
        protected List<ScanResult> doInBackground(Void... params) {
            List<ScanResult> list = null;
            try {
                Thread.sleep(2000);
    			//获取当前连接wifi信息
    			mWiFiAdmin.getWifiConnectInfo();			
    			if(! (mWiFiAdmin.startScan())){
    				Common.showToast("扫描出错!", mActivity);
    			}
    			if (mWiFiAdmin != null) {
    				list = mWiFiAdmin.getWifiList();
    			}
    			// Returns at once on null, so a missing admin list is passed through to
    			// onPostExecute unchanged.
    			removeDuplicate(list);
            } catch (InterruptedException e) {
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<ScanResult> result) {

    		if((result!=null ) && (result.size()>0)){
    		   mScanWiFiList = result;
    		   mWiFiAdapter.setScanList(mScanWiFiList);	
    		   mWiFiAdapter.setConnectSSID(mWiFiAdmin.getSSID());
    		   mWiFiAdapter.notifyDataSetChanged();
    		}
            // Call onRefreshComplete when the list has been refreshed.
            mListViewHotspot.onRefreshComplete();

            super.onPostExecute(result);
        }
    }

}
