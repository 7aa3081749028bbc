/*
 * Lists the cameras stored in the local SQLite table CamerInfo in a pull-to-refresh list and
 * drives their peer-to-peer connections through NativeCaller. onActivityCreated loads the rows
 * into the static shared list, binds the adapter, then starts native init and a worker thread that
 * calls StartPPPP for each camera, recording each return code in mInitStatus. BridgeService
 * reports connection states to BSMsgNotifyData, which posts them to a weakly-referencing handler;
 * DealPPPStatus writes the state into the table and reloads the list. A tap checks both the stored
 * status and the recorded StartPPPP result before opening playback, a long press offers view,
 * edit, refresh, delete and WiFi actions, and a newly added camera is also uploaded as JSON when
 * the user is logged in.
 */
package com.dorlebex.smarthome.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.activity.AddCameraActivity;
import com.dorlebex.smarthome.activity.CameraWiFiActivity;
import com.dorlebex.smarthome.activity.PlayActivity;
import com.dorlebex.smarthome.adapter.CameraInfoAdapter;
import com.dorlebex.smarthome.bean.CamerInfo;
import com.dorlebex.smarthome.bean.CloudApiUrl;
import com.dorlebex.smarthome.bean.CloudRes;
import com.dorlebex.smarthome.util.BridgeService;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vstc2.nativecaller.NativeCaller;

/**
 * Implements BridgeService.IpcamClientInterface so the bridge service can deliver callbacks; it is
 * registered in StartInitCamera and StartSingleInitCamera and cleared again in onDestroy.
 */
public class DeviceCamerFragment extends Fragment implements BridgeService.IpcamClientInterface {
	private static final String STR_MSG_PARAM = "msgparam";
	private static final String STR_DID = "did";
	/**
	 * Static and set in onActivityCreated; every dialog, service start and the database helper use
	 * it as their Context, so nothing here works before that method runs.
	 */
	public static Context mActivity;
	private DataBaseHelper mSqldata;
	private PullToRefreshListView mListViewCamer;
	private View mParent;
	/**
	 * The adapter is built on this same list object, so GetCamerInfoList clears and refills it in
	 * place, and callers must call notifyDataSetChanged afterwards.
	 */
	public static List<CamerInfo> mCamerInfoList = new ArrayList<CamerInfo>();
	private final ExHandler mHandler = new ExHandler(this);
	private static AppConfig mAppConfig;
	private CameraInfoAdapter mCamerListAdapter = null;
	private Thread mCameraInitThread;
	private Thread mStartPPPThread;
	private Thread mStartSinglePPPThread;
	/**
	 * Maps camera id to the StartPPPP return code. It is written from worker threads and read by
	 * the UI click handler. A missing key means no StartPPPP call has completed for that camera
	 * since the last full clear.
	 */
	private Map<String, Integer> mInitStatus = Collections.synchronizedMap(new HashMap<String, Integer>());
	/**
	 * Shown only by StartSingleInitCamera and dismissed in the finally block of both worker
	 * runnables.
	 */
	private ProgressDialog mProgressLoading;
 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_camer, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mParent = getView();
		// mActivity must be set first, because the database helper, the config and the progress
		// dialog below are all built from it.
		mActivity = this.getActivity();
		mSqldata = new DataBaseHelper(mActivity);
		mAppConfig = AppConfig.getAppConfig(mActivity);

		InitProgressDialog();

		// Loads the rows before the adapter is created, so the first draw already shows the stored
		// cameras.
		GetCamerInfoList();
		mListViewCamer = (PullToRefreshListView) mParent
				.findViewById(R.id.listViewCamerInfo);
		mListViewCamer
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Pulling down runs GetDataTask, which re-initialises the native layer and
						// reconnects every camera.
						new GetDataTask().execute();
					}
				});

		mCamerListAdapter = new CameraInfoAdapter(mActivity, mCamerInfoList);
		ListView actualListView = mListViewCamer.getRefreshableView();
		actualListView.setAdapter(mCamerListAdapter);
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The refreshable list reports positions one higher than the data index, so
				// position 1 maps to camera 0.
				int index = position - 1;
				CamerInfo camerInfo = mCamerInfoList.get(index);
				// Playback needs three things: a recorded StartPPPP result, a stored status of 2,
				// and a result of 1. For example, status 2 with result 0 gives the connect-failed
				// toast, and status 5 gives the offline toast plus a reconnect attempt.
				if (mInitStatus.containsKey(camerInfo.getCamerId())) {
					if (camerInfo.getStatus() == 2) {
						if (mInitStatus.get(camerInfo.getCamerId()) == 1) {
							DealStartCamerPlay(camerInfo);
						} else {
							Common.showToast("连接失败", mActivity);
						}
					} else {
						Common.showToast("摄像机不在线", mActivity);
						StartSingleInitCamera(camerInfo);
					}
				} else {
					Common.showToast("摄像机未初始化", mActivity);
				}
			}
		});
		actualListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int index = position - 1;
				showItemEditAlertDialog(index);
				return true;
			}
		});
		TextView addCameraTxt = (TextView) mParent.findViewById(R.id.textViewAddCamera);
		addCameraTxt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent faqIntent = new Intent(mActivity, AddCameraActivity.class);
				// Request code 1 is passed here, but onActivityResult switches only on the result
				// code.
				startActivityForResult(faqIntent, 1);
			}
		});
		// Runs only after the list and its listeners exist, so status callbacks that reload the
		// list find the adapter set.
		StartInitCamera();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Interrupting a previous run makes its sleep throw, which ends its loop through the catch
	 * before the replacement thread starts.
	 */
	private void StartInitCamera() {
		InitCamer();
		BridgeService.setIpcamClientInterface(this);
		if (mStartPPPThread != null && mStartPPPThread.isAlive()) {
			mStartPPPThread.interrupt();
		}
		mStartPPPThread = new Thread(new StartPPPPThread());
		mStartPPPThread.start();
	}

	private void StartSingleInitCamera(CamerInfo camerInfo) {
		InitCamer();
		BridgeService.setIpcamClientInterface(this);
		// The dialog stays up until StartSinglePPPPThread dismisses it in its finally block.
		if (mProgressLoading != null) {
			mProgressLoading.show();
		}
		if (mStartSinglePPPThread != null && mStartSinglePPPThread.isAlive()) {
			mStartSinglePPPThread.interrupt();
		}
		mStartSinglePPPThread = new Thread(new StartSinglePPPPThread(camerInfo));
		mStartSinglePPPThread.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1009 is handled. In that case the returned Intent must carry a
		// Serializable CamerInfo under the key "CamerInfo".
		switch (resultCode) {
		case 1009:
			CamerInfo cameraInfo = (CamerInfo) data.getExtras().getSerializable("CamerInfo");
			// Saves the camera, reloads and redraws the list, connects just this camera, then
			// uploads the camera list on a separate thread.
			DataCommon.UpdateCamerInfo(mSqldata, cameraInfo);
			GetCamerInfoList();
			mCamerListAdapter.notifyDataSetChanged();
			StartSingleInitCamera(cameraInfo);
			new Thread(new SendCameraInfoThread()).start();
			break;
		default:
			break;
		}
	}

	private void InitProgressDialog() {
		mProgressLoading = new ProgressDialog(mActivity);
		mProgressLoading.setTitle("摄像机连接");
		mProgressLoading.setMessage("正在连接,请稍候!");
		mProgressLoading.setIcon(R.drawable.connect_48);
		mProgressLoading.setIndeterminate(true);
		// Not cancelable by back or an outside touch; only the negative button dismisses it early.
		mProgressLoading.setCancelable(false);

		mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Connects all cameras on the task's background thread and within that thread, so the refresh
	 * indicator stays until every camera has been tried. With three cameras that is about 1 s + 3
	 * × 4 s = 13 s before onPostExecute ends the refresh on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<String>> {
		@Override
		protected List<String> doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
				InitCamer();
				StartCameraPPPP();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<String> res) {
			mListViewCamer.onRefreshComplete();
			super.onPostExecute(res);
		}

	}

	@Override
	public void BSMsgNotifyData(String did, int type, int param) {
		// Called by the bridge service. The message type becomes msg.what, while the camera id and
		// parameter travel in the bundle, so ExHandler handles them on its own thread.
		Bundle bd = new Bundle();
		Message msg = mHandler.obtainMessage();
		msg.what = type;
		bd.putInt(STR_MSG_PARAM, param);
		bd.putString(STR_DID, did);
		msg.setData(bd);
		mHandler.sendMessage(msg);
	}

	/**
	 * Required by the interface; snapshot, user-parameter and status callbacks are ignored here.
	 */
	@Override
	public void BSSnapshotNotify(String did, byte[] bImage, int len) {
	}

	@Override
	public void callBackUserParams(String did, String user1, String pwd1, String user2,
			String pwd2, String user3, String pwd3) {
	}

	@Override
	public void CameraStatus(String did, int status) {
	}

	/**
	 * itemPosition is already the data index. The menu entries map in order to which values 0 to
	 * 4.
	 */
	private void showItemEditAlertDialog(final int itemPosition) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
		dialog.setTitle(R.string.camera_option);
		String[] dataArray = { "查看摄像机", "编辑摄像机", "刷新摄像机", "删除摄像机", "WiFi设置" };
		dialog.setItems(dataArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The camera is looked up when the menu item is clicked, not when the long press
				// happened, so it reads whatever the list holds at that moment.
				CamerInfo selectedCamer = mCamerInfoList.get(itemPosition);
				switch (which) {
				case 0:
					ShowCamerInfo(selectedCamer, mActivity);
					break;
				case 1:
					ShowCameraInfoEditDialog(selectedCamer);
					break;
				case 2:
					StartSingleInitCamera(selectedCamer);
					break;
				case 3:
					DeleteCamerData(selectedCamer);
					// Deleting changes only the table; reloading and notifying make the row
					// disappear from the list.
					GetCamerInfoList();
					mCamerListAdapter.notifyDataSetChanged();
					break;
				case 4:
					// WiFi setup opens only for status 2. Any other status is turned into a
					// message by Common.GetCameraWiFiResult and shown as a toast.
					if (selectedCamer.getStatus() == 2) {
						StartCameraWiFiConfig(selectedCamer);
					} else {
						String pppStatus = Common.GetCameraWiFiResult(mActivity,
								selectedCamer.getStatus());
						Common.showToast(pppStatus, mActivity);
					}
					break;
				default:
					break;
				}
			}
		}).show();
	}
	
	private void StartCameraWiFiConfig(CamerInfo selectedCamer)
	{
		Intent intent = new Intent(mActivity, CameraWiFiActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("CamerInfo", selectedCamer);
		intent.putExtras(mBundle);
		startActivity(intent);
		
	}

	private void ShowCameraInfoEditDialog(final CamerInfo camerInfo) {
		ViewGroup vg = null;
		View cameraInfoView = LayoutInflater.from(mActivity).inflate(R.layout.add_camera_info, vg, false);
		final EditText nameText = (EditText) cameraInfoView.findViewById(R.id.editTextName);
		final EditText uidText = (EditText) cameraInfoView.findViewById(R.id.editTextUid);
		final EditText passText = (EditText) cameraInfoView.findViewById(R.id.editTextPass);

		nameText.setText(camerInfo.getCamerName());
		uidText.setText(camerInfo.getCamerId());
		passText.setText(camerInfo.getCamerPass());

		// The UID is shown but cannot be edited, so the camera keeps its id when saved.
		uidText.setCursorVisible(false);
		uidText.setFocusable(false);
		uidText.setFocusableInTouchMode(false);

		// Puts the cursor at the end of the existing password; getCamerPass must not be null here.
		passText.setSelection(camerInfo.getCamerPass().length());

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.rc_study);
		builder.setTitle("编辑摄像机");
		builder.setView(cameraInfoView);
		builder.create();
		builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty name or password only shows a toast. Since the positive button closes
				// the dialog, nothing is saved in that case.
				if (nameText.getText().toString().length() <= 0) {
					Common.showToast("名字不能为空", mActivity);
				} else {
					if (passText.getText().toString().length() <= 0) {
						Common.showToast("密码不能为空", mActivity);
					} else {
						camerInfo.setCamerName(nameText.getText().toString());
						camerInfo.setCamerPass(passText.getText().toString());
						DataCommon.UpdateCamerInfo(mSqldata, camerInfo);
						GetCamerInfoList();
						mCamerListAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Static so that callers with another Context can show the same information list.
	 */
	public static void ShowCamerInfo(CamerInfo camerInfo, Context context) {
		new AlertDialog.Builder(context).setTitle("摄像机信息")
				.setItems(new String[] { "设备ID:  " + camerInfo.getCamerId(),
						"设备IP:  " + camerInfo.getCamerIpAddr(),
						"设备MAC :" + camerInfo.getCamerMac(),
						"设备名称 :" + camerInfo.getCamerName() }, null)
				.setNegativeButton("确定", null).show();
	}

	/**
	 * Removes every row whose deviceId matches and always closes the database, even after an
	 * SQLException.
	 */
	private void DeleteCamerData(CamerInfo camerInfo) {
		SQLiteDatabase db = mSqldata.getWritableDatabase();
		try {
			db.delete("CamerInfo", "deviceId=?", new String[]{camerInfo.getCamerId()});
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * A copy of the shared list for worker threads, taken under the lock that GetCamerInfoList
	 * holds while it rebuilds the list.
	 */
	private synchronized List<CamerInfo> CopyCamerInfoList() {
		return new ArrayList<CamerInfo>(mCamerInfoList);
	}

	/**
	 * Holds the same monitor as CopyCamerInfoList, so worker threads never copy a half-rebuilt
	 * list. If the query throws, the list stays empty after the clear.
	 */
	private synchronized void GetCamerInfoList() {
		mCamerInfoList.clear();
		SQLiteDatabase db = mSqldata.getReadableDatabase();
		// Polls in 10 ms steps while this thread still holds the database lock, before the query
		// runs.
		while (db.isDbLockedByCurrentThread()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			// Reads all rows in table order. Column 0 is skipped, and columns 1 to 9 fill the
			// CamerInfo fields in the order below.
			Cursor cursor = db.query("CamerInfo", null, null, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					CamerInfo camerInfo = new CamerInfo();
					camerInfo.setCamerId(cursor.getString(1));
					camerInfo.setCamerMac(cursor.getString(2));
					camerInfo.setCamerType(cursor.getInt(3));
					camerInfo.setCamerName(cursor.getString(4));
					camerInfo.setCamerIpAddr(cursor.getString(5));
					camerInfo.setCamerPort(cursor.getInt(6));
					camerInfo.setCamerUser(cursor.getString(7));
					camerInfo.setCamerPass(cursor.getString(8));
					camerInfo.setStatus(cursor.getInt(9));
					mCamerInfoList.add(camerInfo);
				}
				cursor.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	/**
	 * 向云平台发送摄像机列表信息
	 * */

	class SendCameraInfoThread implements Runnable {
		/**
		 * Runs only when AppConfig reports a login. A failure at any step, including the network
		 * call, is printed and dropped, and a success is logged only on HTTP 200.
		 */
		@Override
		public void run() {
			try {
				if (mAppConfig.getIsLogin() == true) {
					String updateCameraJsonInfo = GetCameraDeviceJsonInfo();
					if (updateCameraJsonInfo != null) {
						CloudRes controlRes = Common.CloudSendDeviceInfoData(
								CloudApiUrl.SendCameraDeviceInfoDataUrl, "listJson",
								updateCameraJsonInfo);
						if (controlRes.getStatusCode() == 200) {
							Log.i("CameraInfo", "CameraInfo Cloud Send Success!");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 转化摄像机列表信息为JSON格式数据
	 * */

	private String GetCameraDeviceJsonInfo() {
		try {
			List<String> masterUidList = DataCommon.GetMasterUidList(mSqldata);
			JSONArray array = new JSONArray();
			for (CamerInfo camerInfo : CopyCamerInfoList()) {
				for (String masterUid : masterUidList) {
					JSONObject deviceObject = new JSONObject();
					deviceObject.put("DevUID", masterUid);
					deviceObject.put("UserID", mAppConfig.getUserName());
					deviceObject.put("DevSubUID", camerInfo.getCamerId());
					deviceObject.put("DevSubName", camerInfo.getCamerName());
					deviceObject.put("UserName", camerInfo.getCamerUser());
					deviceObject.put("UserPwd", camerInfo.getCamerPass());
					deviceObject.put("DevSubType", camerInfo.getCamerType());
					array.put(deviceObject);
				}
			}
			return array.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Clears every recorded result first, then connects cameras one at a time with a 4 s pause. An
	 * interrupt during a pause ends the loop through the catch, so later cameras stay out of
	 * mInitStatus and a tap on them shows the not-initialised toast.
	 */
	private void StartCameraPPPP() {
		try {
			mInitStatus.clear();
			List<CamerInfo> camerInfoList = CopyCamerInfoList();
			for (int i = 0; i < camerInfoList.size(); i++) {
				CamerInfo camerInfo = camerInfoList.get(i);
				int result = NativeCaller.StartPPPP(camerInfo.getCamerId(), camerInfo.getCamerUser(), camerInfo.getCamerPass());
				mInitStatus.put(camerInfo.getCamerId(), result);
				Thread.sleep(4000); // wait for Init
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces only this camera's entry and leaves the other recorded results untouched.
	 */
	private void StartSingleCameraPPPP(CamerInfo camerInfo) {
		int result = NativeCaller.StartPPPP(camerInfo.getCamerId(), camerInfo.getCamerUser(),
				camerInfo.getCamerPass());
		mInitStatus.put(camerInfo.getCamerId(), result);
	}

	/**
	 * Hands the camera to PlayActivity under the same "CamerInfo" key the other screens use.
	 */
	private void DealStartCamerPlay(CamerInfo camerInfo) {
		Intent intent = new Intent(mActivity, PlayActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("CamerInfo", camerInfo);
		intent.putExtras(mBundle);
		startActivity(intent);
	}

	/**
	 * Frees the native layer, unregisters the callback so no further messages are posted, stops
	 * the bridge service, then interrupts any live worker thread. Any exception is printed so
	 * super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		try {
			NativeCaller.Free();
			BridgeService.setIpcamClientInterface(null);
			Intent intent = new Intent();
			intent.setClass(mActivity, BridgeService.class);
			mActivity.stopService(intent);
			if (mStartPPPThread != null && mStartPPPThread.isAlive()) {
				mStartPPPThread.interrupt();
			}
			if (mStartSinglePPPThread != null && mStartSinglePPPThread.isAlive()) {
				mStartSinglePPPThread.interrupt();
			}
			if (mCameraInitThread != null && mCameraInitThread.isAlive()) {
				mCameraInitThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Starts the native layer and the bridge service, then restarts the init thread. Nothing shown
	 * waits for that thread, so connection attempts can begin before it finishes.
	 */
	private void InitCamer() {
		NativeCaller.Init();
		Intent intent = new Intent();
		intent.setClass(mActivity, BridgeService.class);
		mActivity.startService(intent);
		if (mCameraInitThread != null && mCameraInitThread.isAlive()) {
			mCameraInitThread.interrupt();
		}
		mCameraInitThread = new Thread(new CameraInitThread());
		mCameraInitThread.start();
		mCameraInitThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable ex) {
				System.out.println(ex.getLocalizedMessage());
			}
		});
	}

	/**
	 * Times the network detection. If it returned within 1000 ms, the thread sleeps another 3 s;
	 * for example, a 400 ms detect keeps this thread alive for about 3.4 s in total.
	 */
	private class CameraInitThread implements Runnable {
		@Override
		public void run() {
			try {
				NativeCaller.PPPPInitial("ABC");
				long lStartTime = new Date().getTime();
				NativeCaller.PPPPNetworkDetect();
				long lEndTime = new Date().getTime();
				if ((lEndTime - lStartTime) <= (1000)) {
					Thread.sleep(3000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Waits 100 ms, then connects every camera. It dismisses the progress dialog in finally, even
	 * though StartInitCamera never shows it.
	 */
	class StartPPPPThread implements Runnable {
		@Override
		public void run() {
			try {
				Thread.sleep(100);
				StartCameraPPPP();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mProgressLoading != null)
					mProgressLoading.dismiss();
			}
		}
	}
	
	/**
	 * Holds the single camera passed in by StartSingleInitCamera, so the run uses that object even
	 * if the shared list is rebuilt meanwhile.
	 */
	class StartSinglePPPPThread implements Runnable {
		private CamerInfo mCamerInfo;
		private StartSinglePPPPThread(CamerInfo camerInfo){
			mCamerInfo = camerInfo;
		}
		@Override
		public void run() {
			try {
				Thread.sleep(100);
				StartSingleCameraPPPP(mCamerInfo);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (mProgressLoading != null)
					mProgressLoading.dismiss();
			}
		}
	}

	private static class ExHandler extends Handler {

		// 持有弱引用DeviceCamerFragment,GC回收时会被回收掉.
		private final WeakReference<DeviceCamerFragment> mActivity;

		public ExHandler(DeviceCamerFragment activity) {
			mActivity = new WeakReference<DeviceCamerFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceCamerFragment fragment = mActivity.get();
			if (fragment == null) {
				// Fragment已经回收，无需再处理UI了
				return;
			}

			// 在这里进行UI操作，不会造成内存泄露
			switch (msg.what) {
			// Only message type 0 is handled; every other type from the bridge is dropped.
			case 0:
				fragment.DealPPPStatus(msg);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Stores the reported state, asks for system parameters (type 4) when the state is 2, and
	 * stops the session for states 3, 5, 6, 7 and 8. It then reloads the list. For example, a
	 * state of 5 for a camera sets its row to 5, stops its session and redraws it as not online.
	 */
	private void DealPPPStatus(Message msg) {
		try {
			Bundle bd = msg.getData();
			int msgParam = bd.getInt(STR_MSG_PARAM);
			String did = bd.getString(STR_DID);
			UpdateCameraStatus(did, msgParam);
			if (msgParam == 2) {
				NativeCaller.PPPPGetSystemParams(did, 4);
			}
			// 以下状态码时停止P2P连接
			if (msgParam == 5 || msgParam == 3 || msgParam == 6 || msgParam == 7 || msgParam == 8) {
				NativeCaller.StopPPPP(did);
			}
			GetCamerInfoList();
			mCamerListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates every row with the given deviceId. An unknown id updates zero rows without error,
	 * and the database is closed either way.
	 */
	private void UpdateCameraStatus(String did, int initStatus) {
		SQLiteDatabase db = mSqldata.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", initStatus);
		try {
			db.update("CamerInfo", values, "deviceId=?", new String[]{did});
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

}
