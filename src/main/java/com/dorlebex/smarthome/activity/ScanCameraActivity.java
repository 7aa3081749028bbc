/*
 * Lists cameras found on the local network by a native search and lets the user pick one,
 * returning it to the caller as the activity result. Each search runs NativeCaller.StartSearch on
 * a worker thread while a progress dialog shows. A delayed runnable on the handler stops the
 * search after 6000 ms, then sends message 1007, whose handling refreshes the list. Results arrive
 * through the BridgeService callback and are de-duplicated by MAC into the list the adapter reads.
 * Each result is marked added when DeviceCamerFragment already holds a camera with that MAC.
 */
package com.dorlebex.smarthome.activity;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.adapter.SearchListAdapter;
import com.dorlebex.smarthome.bean.CamerInfo;
import com.dorlebex.smarthome.fragment.DeviceCamerFragment;
import com.dorlebex.smarthome.util.BridgeService;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.view.TitleView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import vstc2.nativecaller.NativeCaller;

public class ScanCameraActivity extends FragmentActivity implements
		BridgeService.AddCameraInterface {
	private ListView mListViewCameraInfo;
	/**
	 * Shared with the adapter by reference, so entries added here appear on screen only once
	 * DealStopSearchCamera calls notifyDataSetChanged; it is never cleared, so a refresh appends
	 * to earlier results.
	 */
	private List<CamerInfo> mCamerInfoList = new ArrayList<CamerInfo>();
	private SearchListAdapter mCamerListAdapter = null;
	/**
	 * MACs seen so far, kept for the life of the activity, so a camera found in an earlier search
	 * is not listed again after a refresh.
	 */
	private Set<String> mCamerMacSet = new HashSet<String>();
	private TitleView mTitle;
	private Context mActivity;
	private ProgressDialog mProgressLoading;
	/**
	 * Created while the activity object is constructed, so the stop runnable and the 1007 message
	 * are handled on the thread that constructs the activity.
	 */
	private final ExHandler mHandler = new ExHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this line has to stay above
		// it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_camera);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		mTitle = (TitleView) this.findViewById(R.id.titleView);
		mTitle.setTitle(R.string.add_camera);
		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {
					@Override
					public void onClick(View button) {
						finish();
					}
				});
		mTitle.setRightButton(R.string.scan_refresh,
				new TitleView.OnRightButtonClickListener() {
					@Override
					public void onClick(View button) {
						SearchCamera();
					}
				});

		mActivity = this;
		// Registers for search-result callbacks; onDestroy clears the registration with null, so
		// later results no longer reach this activity.
		BridgeService.setAddCameraInterface(this);
		// Must run before SearchCamera below, which calls isShowing on the dialog created here.
		InitProgressDialog();

		mListViewCameraInfo = (ListView) findViewById(R.id.listViewCamera);
		mCamerListAdapter = new SearchListAdapter(this, this.mCamerInfoList);
		mListViewCameraInfo.setAdapter(mCamerListAdapter);
		mListViewCameraInfo
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// The position indexes mCamerInfoList directly because the adapter was
						// built on that same list.
						CamerInfo camerInfo = mCamerInfoList.get(position);
						if (camerInfo.getIsAdded() == false)
							ShowAddCameraInfoDialog(camerInfo);
						else {
							Common.showToast("摄像机已经添加", ScanCameraActivity.this);
						}
					}
				});
		// 长按弹出操作菜单
		mListViewCameraInfo
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						final CamerInfo selectedCamer = mCamerInfoList
								.get(position);
						showItemEditAlertDialog(selectedCamer);
						// Returning true consumes the long press, so the ordinary item click
						// handler does not also run.
						return true;
					}
				});

		SearchCamera();
	}

	private void showItemEditAlertDialog(final CamerInfo selectedCamer) {
		AlertDialog.Builder dialog;
		String[] dataArray;
		dialog = new AlertDialog.Builder(mActivity);
		dialog.setTitle(R.string.camera_option);
		// A camera already added gets only the view entry, so which == 1 (add) can only be chosen
		// for a camera not yet added.
		if (selectedCamer.getIsAdded() == false)
			dataArray = new String[] { "查看摄像机", "添加摄像机" };
		else
			dataArray = new String[] { "查看摄像机" };
		dialog.setItems(dataArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					DeviceCamerFragment.ShowCamerInfo(selectedCamer,
							mActivity);
					break;
				case 1:
					ShowAddCameraInfoDialog(selectedCamer);

					break;
				default:
					break;
				}

			}
		}).show();
	}

	/**
	 * Holds the activity weakly so a queued message does not keep a finished activity reachable;
	 * if it has been collected, the message is dropped.
	 */
	private static class ExHandler extends Handler {
		private final WeakReference<ScanCameraActivity> mActivity;

		public ExHandler(ScanCameraActivity activity) {
			mActivity = new WeakReference<ScanCameraActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ScanCameraActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 1007:
					activity.DealStopSearchCamera();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Posted through mHandler, so it runs on the handler's thread after the delay: it stops the
	 * native search, closes the progress dialog and sends 1007, which leads to
	 * DealStopSearchCamera.
	 */
	Runnable stopSearchThread = new Runnable() {
		@Override
		public void run() {
			NativeCaller.StopSearch();
			if (mProgressLoading != null)
				mProgressLoading.dismiss();
			Message msg = new Message();
			msg.what = 1007;
			mHandler.sendMessage(msg);
		}
	};

	private void SearchCamera() {
		if (mProgressLoading.isShowing() == false)
			mProgressLoading.show();
		// 开启搜索
		new Thread(new SearchThread()).start();
		// Removing a pending stop first restarts the window on each refresh: a refresh at 4 s
		// moves the stop from 6 s to 10 s.
		mHandler.removeCallbacks(stopSearchThread);
		mHandler.postDelayed(stopSearchThread, 6000);
	}

	private class SearchThread implements Runnable {
		@Override
		public void run() {
			// An exception from the native start is printed and swallowed; the scheduled stop
			// still runs and still closes the dialog.
			try {
				NativeCaller.StartSearch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void ShowAddCameraInfoDialog(final CamerInfo camerInfo) {
		final View cameraInfoView = LayoutInflater.from(this).inflate(
				R.layout.add_camera_info, null);
		final EditText nameText = (EditText) cameraInfoView.findViewById(R.id.editTextName);
		final EditText uidText = (EditText) cameraInfoView.findViewById(R.id.editTextUid);
		final EditText passText = (EditText) cameraInfoView.findViewById(R.id.editTextPass);
		nameText.setText(camerInfo.getCamerName());
		uidText.setText(camerInfo.getCamerId());
		passText.setText(camerInfo.getCamerPass());
		// The UID is shown but cannot be focused or edited, so only the name and password can
		// change.
		uidText.setCursorVisible(false);
		uidText.setFocusable(false);
		uidText.setFocusableInTouchMode(false);
		// Places the cursor after the prefilled password.
		passText.setSelection(camerInfo.getCamerPass().length());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setIcon(R.drawable.rc_study);
		builder.setTitle("添加摄像机");
		builder.setView(cameraInfoView);
		builder.create();
		builder.setPositiveButton(" 确 定 ",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty name or password only shows a toast; as with any AlertDialog
						// button, the dialog still closes and no camera is returned.
						if (nameText.getText().toString().length() <= 0)
							Common.showToast("名字不能为空", ScanCameraActivity.this);
						else {
							if (passText.getText().toString().length() <= 0) {
								Common.showToast("密码不能为空",
										ScanCameraActivity.this);
							} else {
								// Edits the list entry in place, so the list also shows the new
								// name and password.
								camerInfo.setCamerName(nameText.getText()
										.toString());
								camerInfo.setCamerPass(passText.getText()
										.toString());
								// Puts the camera under key "CamerInfo" on the activity's own
								// launch intent and sets result code 1009 before finishing, so the
								// caller receives it in onActivityResult.
								Intent saveIntent = getIntent();
								Bundle mBundle = new Bundle();
								mBundle.putSerializable("CamerInfo", camerInfo);
								saveIntent.putExtras(mBundle);
								setResult(1009, saveIntent);
								finish();
							}
						}
					}
				});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	private void InitProgressDialog() {
		mProgressLoading = new ProgressDialog(this);
		mProgressLoading.setTitle("摄像机搜索");
		mProgressLoading.setMessage("正在搜索可用摄像机,请稍候!");
		mProgressLoading.setIcon(R.drawable.search);
		mProgressLoading.setIndeterminate(true);
		// Back cannot close the dialog; the cancel button only hides it, while the search keeps
		// running until the scheduled stop.
		mProgressLoading.setCancelable(false);
		mProgressLoading.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	// 搜索结果回调
	@Override
	public void callBackSearchResultData(int cameraType, String strMac,
			String strName, String strDeviceID, String strIpAddr, int port) {
		CamerInfo camerInfo;
		// A MAC already in the set is ignored, whether it repeats within one search or across
		// refreshes.
		if (mCamerMacSet.contains(strMac) == false) {
			mCamerMacSet.add(strMac);
			camerInfo = new CamerInfo();
			camerInfo.setCamerType(cameraType);
			camerInfo.setCamerId(strDeviceID);
			camerInfo.setCamerMac(strMac);
			camerInfo.setCamerName(strName);
			camerInfo.setCamerIpAddr(strIpAddr);
			camerInfo.setCamerPort(port);
			// Every new entry starts with the same fixed login; the add dialog lets the user
			// change the password before it is returned.
			camerInfo.setCamerUser("admin");
			camerInfo.setCamerPass("888888");
			// Decides whether a tap opens the add dialog or only shows the already-added toast.
			camerInfo.setIsAdded(getIsAddStatus(strMac));
			mCamerInfoList.add(camerInfo);
		}

	}

	/**
	 * True when the MAC is already in DeviceCamerFragment.mCamerInfoList, compared ignoring case.
	 * Cameras added by hand or by QR code have no MAC and never match.
	 */
	private boolean getIsAddStatus(String cameraMac) {
		boolean isAdded = false;
		for (CamerInfo cameraInfo : DeviceCamerFragment.mCamerInfoList) {
			// Stops at the first match.
			if (cameraMac.equalsIgnoreCase(cameraInfo.getCamerMac())) {
				isAdded = true;
				break;
			}
		}
		return isAdded;
	}

	// 搜索结束后刷新列表
	private void DealStopSearchCamera() {
		// The only place where new results become visible; the toast appears when no camera was
		// found at all.
		mCamerListAdapter.notifyDataSetChanged();
		if (mCamerInfoList.size() == 0) {
			Common.showToast("搜索不到可用摄像机", mActivity);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drops the pending stop runnable and message so neither runs after destruction, then
		// stops the native search directly.
		mHandler.removeCallbacks(stopSearchThread);
		mHandler.removeMessages(1007);
		NativeCaller.StopSearch();
		BridgeService.setAddCameraInterface(null);
		super.onDestroy();
	}

}
