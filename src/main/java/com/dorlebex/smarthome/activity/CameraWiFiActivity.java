/*
 * Lets the user move a camera onto a different Wi‑Fi network. onCreate registers this activity
 * with BridgeService as its Wi‑Fi listener and asks the camera through NativeCaller for parameter
 * types 4 and 22. StartScanCameraWiFi then requests type 20, and BridgeService calls back with the
 * current settings and with scan entries, the last one flagged by bEnd. The callbacks only fill
 * mWifiBean, the adapter or mWiFiConfigResult, and post codes 2050–2052 to ExHandler, which runs
 * the matching Deal method on the thread that built the activity. Picking a network opens a
 * password dialog whose OK button sends the whole mWifiBean back with PPPPWifiSetting; a result of
 * 1 then reboots the camera.
 */
package com.dorlebex.smarthome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.adapter.WifiScanListAdapter;
import com.dorlebex.smarthome.bean.CamerInfo;
import com.dorlebex.smarthome.bean.WifiBean;
import com.dorlebex.smarthome.bean.WifiScanBean;
import com.dorlebex.smarthome.util.BridgeService;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.view.TitleView;

import java.lang.ref.WeakReference;

import vstc2.nativecaller.NativeCaller;

public class CameraWiFiActivity extends FragmentActivity implements
		BridgeService.WifiInterface {

	private ListView mListViewWiFi;
	private WifiScanListAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	/**
	 * Replaced by the CamerInfo extra in onCreate when an intent is present. Its id addresses
	 * every NativeCaller request here except PPPPWifiSetting, which uses the did stored in
	 * mWifiBean.
	 */
	private CamerInfo mCamerDevInfo = new CamerInfo();
	private Context mActivity;
	/**
	 * Single bean holding the settings to be sent. callBackWifiParams fills it from the camera, a
	 * list tap overwrites ssid, authtype, channel and dbm0, and ConfigWiFiInfo adds the password
	 * before sending it.
	 */
	private WifiBean mWifiBean;
	private TitleView mTitle;

	/**
	 * Created during construction on the thread that builds the activity, so the Deal methods run
	 * on that thread whatever thread the callbacks arrive on.
	 */
	private final ExHandler mHandler = new ExHandler(this);

	/**
	 * Last result from callBackSetSystemParamsResult, read by DealWiFiConfigResult after message
	 * 2052: 1 means success, 0 means failure, and any other value shows nothing.
	 */
	private int mWiFiConfigResult = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_wifi_setting);
		mActivity = this;
		mWifiBean = new WifiBean();
		Intent intent = getIntent();
		if (intent != null)
			mCamerDevInfo = (CamerInfo) intent.getExtras().getSerializable(
					"CamerInfo");
		InitProgressDialog();
		mListViewWiFi = (ListView) findViewById(R.id.listViewWiFi);
		mAdapter = new WifiScanListAdapter(mActivity);
		mListViewWiFi.setAdapter(mAdapter);

		// Registered before any request is sent, so callbacks that arrive afterwards reach this
		// activity; onDestroy clears the registration again.
		BridgeService.setWifiInterface(this);
		NativeCaller.PPPPGetSystemParams(mCamerDevInfo.getCamerId(), 4);
		NativeCaller.PPPPGetSystemParams(mCamerDevInfo.getCamerId(), 22);
		mTitle = (TitleView) findViewById(R.id.titleView);
		mTitle.setTitle(R.string.setting);
		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {

					@Override
					public void onClick(View button) {
						finish();
					}
				});
		mTitle.setRightButton(R.string.save,
				new TitleView.OnRightButtonClickListener() {

					@Override
					public void onClick(View button) {

					}
				});
		mTitle.hiddenRightButton();
		TextView scanWiFiTxt = (TextView) findViewById(R.id.textViewScanWiFi);
		scanWiFiTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				StartScanCameraWiFi();
			}
		});
		mListViewWiFi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The tapped row replaces the network fields in mWifiBean but keeps did and the
				// other values last set by callBackWifiParams; its security value becomes the auth
				// type that ConfigWiFiInfo branches on.
				WifiScanBean wifiBean = (WifiScanBean) mAdapter.getItem(position);
				// 认证类型设置成SSID已有的认证类型,
				mWifiBean.setSsid(wifiBean.getSsid());
				mWifiBean.setAuthtype(wifiBean.getSecurity());
				mWifiBean.setChannel(wifiBean.getChannel());
				mWifiBean.setDbm0(wifiBean.getDbm0());
				// Message 2050 runs DealWiFiParams, which only dismisses the progress dialog, so a
				// scan dialog still showing is closed before the password panel opens.
				mHandler.sendEmptyMessage(2050);
				ShowConfigWiFiInfoPanel(arg1, wifiBean);
			}
		});

		// Initial scan: the dialog stays up until callBackWifiScanResult reports bEnd == 1 or the
		// user presses Cancel.
		StartScanCameraWiFi();
	}

	private void StartScanCameraWiFi() {
		// Clearing first keeps a rescan from duplicating rows, since callBackWifiScanResult only
		// appends.
		mAdapter.clearWifi();
		mAdapter.notifyDataSetChanged();
		NativeCaller.PPPPGetSystemParams(mCamerDevInfo.getCamerId(), 20);
		if (mProgressDialog != null)
			mProgressDialog.show();
	}

	private void ShowConfigWiFiInfoPanel(View view, final WifiScanBean wifiBean) {
		View connWiFiView = LayoutInflater.from(view.getContext()).inflate(
				R.layout.connect_wifi, null);
		final EditText editTextPassword = (EditText) connWiFiView
				.findViewById(R.id.pwd);
		final CheckBox checkBoxShow = (CheckBox) connWiFiView
				.findViewById(R.id.showPwd);
		checkBoxShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (checkBoxShow.isChecked()) {
					editTextPassword
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					editTextPassword
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
			}
		});

		AlertDialog.Builder configbuilder = new AlertDialog.Builder(view
				.getContext());
		configbuilder.setCancelable(true);
		configbuilder.setIcon(R.drawable.rc_study);
		configbuilder.setTitle(new StringBuilder()
				.append(wifiBean.getSsid()).append("配置信息").toString());
		configbuilder.setView(connWiFiView);
		configbuilder.setPositiveButton(" 确 定 ",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Surrounding spaces and every double quote are removed, e.g. the input '
						// "pa"ss ' becomes 'pass'.
						String wifiPassword = editTextPassword.getText()
								.toString().trim().replaceAll("\"", "");
						ConfigWiFiInfo(wifiPassword);
					}
				});
		configbuilder.setNegativeButton(" 取消 ", null);
		configbuilder.create();
		configbuilder.show();
	}

	private void ConfigWiFiInfo(String pwd) {
		// Auth type 0 sends both key fields empty and skips the empty-password check. Type 1
		// stores the password in key1 and any other type stores it in wpa_psk, leaving the other
		// field with its earlier value; e.g. type 2 with abc sends wpa_psk abc plus whatever key1
		// callBackWifiParams recorded.
		if (mWifiBean.getAuthtype() == 0) {
			mWifiBean.setWpa_psk("");
			mWifiBean.setKey1("");
		} else {
			if (TextUtils.isEmpty(pwd)) {
				Common.showToast(getResources().getString(R.string.pwd_no_empty), mActivity);
				return;
			}
			if (mWifiBean.getAuthtype() == 1) {
				mWifiBean.setKey1(pwd);
			} else {
				mWifiBean.setWpa_psk(pwd);
			}
		}
		// Only an exception from the native call is reported here, using the wifi_scan_failed
		// text; DealWiFiConfigResult reacts separately to whatever callBackSetSystemParamsResult
		// reports.
		try {
			NativeCaller.PPPPWifiSetting(mWifiBean.getDid(),
					mWifiBean.getEnable(), mWifiBean.getSsid(),
					mWifiBean.getChannel(), mWifiBean.getMode(),
					mWifiBean.getAuthtype(), mWifiBean.getEncryp(),
					mWifiBean.getKeyformat(), mWifiBean.getDefkey(),
					mWifiBean.getKey1(), mWifiBean.getKey2(),
					mWifiBean.getKey3(), mWifiBean.getKey4(),
					mWifiBean.getKey1_bits(), mWifiBean.getKey2_bits(),
					mWifiBean.getKey3_bits(), mWifiBean.getKey4_bits(),
					mWifiBean.getWpa_psk());
		} catch (Exception e) {
			Common.showToast(getResources().getString(R.string.wifi_scan_failed),
					mActivity);
			e.printStackTrace();
		}
	}

	private void InitProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("扫描WiFi");
		mProgressDialog.setMessage("正在,请稍候!");
		mProgressDialog.setIcon(R.drawable.search);
		mProgressDialog.setIndeterminate(false);
		// Back cannot dismiss it, so apart from the scan finishing the only way out is the Cancel
		// button, which just dismisses the dialog and sends nothing to the camera.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	@Override
	public void callBackWifiParams(String did, int enable, String ssid,
			int channel, int mode, int authtype, int encryp, int keyformat,
			int defkey, String key1, String key2, String key3, String key4,
			int key1_bits, int key2_bits, int key3_bits, int key4_bits,
			String wpa_psk) {
		Log.d("tag", "did:" + did + " enable:" + enable + " ssid:" + ssid
				+ " channel:" + channel + " authtype:" + authtype + " encryp:"
				+ encryp);
		// 记录当前配置的参数信息
		mWifiBean.setDid(did);
		mWifiBean.setEnable(1);
		mWifiBean.setSsid(ssid);
		mWifiBean.setChannel(channel);
		mWifiBean.setMode(0);
		mWifiBean.setAuthtype(authtype);
		mWifiBean.setEncryp(0);
		mWifiBean.setKeyformat(0);
		mWifiBean.setDefkey(0);
		mWifiBean.setKey1(key1);
		mWifiBean.setKey2("");
		mWifiBean.setKey3("");
		mWifiBean.setKey4("");
		mWifiBean.setKey1_bits(0);
		mWifiBean.setKey2_bits(0);
		mWifiBean.setKey3_bits(0);
		mWifiBean.setKey4_bits(0);
		mWifiBean.setWpa_psk(wpa_psk);
		mHandler.sendEmptyMessage(2050);
	}

	@Override
	public void callBackWifiScanResult(String did, String ssid, String mac,
			int security, int dbm0, int dbm1, int mode, int channel, int bEnd) {
		// Each entry before the end flag is appended without refreshing the view. The entry
		// carrying bEnd == 1 is not added; it only posts message 2051, whose handler dismisses the
		// dialog and redraws the list once.
		if (bEnd != 1) {
			WifiScanBean bean = new WifiScanBean();
			bean.setDid(did);
			bean.setSsid(ssid);
			bean.setChannel(channel);
			bean.setSecurity(security);
			bean.setDbm0(dbm0);
			bean.setMac(mac);
			bean.setMode(mode);
			bean.setDbm1(dbm1);
			mAdapter.addWifiScan(bean);
		} else {
			mHandler.sendEmptyMessage(2051);
		}
	}

	@Override
	public void callBackSetSystemParamsResult(String did, int paramType,
			int result) {
		// Kept in a field because empty messages carry no payload. paramType is ignored, so any
		// set-params result drives the Wi‑Fi outcome toast.
		mWiFiConfigResult = result;
		mHandler.sendEmptyMessage(2052);
	}

	@Override
	public void callBackPPPPMsgNotifyData(String did, int type, int param) {

	}

	private void DealScanWiFiResult() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mAdapter.notifyDataSetChanged();
	}

	private void DealWiFiParams() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	private void DealWiFiConfigResult() {
		if (mWiFiConfigResult == 1) {
			// Success first reboots the camera by its CamerInfo id, then shows the toast.
			NativeCaller.PPPPRebootDevice(mCamerDevInfo.getCamerId());
			Common.showToast(getResources().getString(R.string.wifi_set_success), mActivity);
		} else if (mWiFiConfigResult == 0) {
			Common.showToast(getResources().getString(R.string.wifi_set_failed), mActivity);
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing the registration before super.onDestroy keeps this activity from remaining
		// BridgeService's Wi‑Fi listener after it is gone.
		BridgeService.setWifiInterface(null);
		super.onDestroy();
	}

	// 通过弱引用持有Activity的Handler
	private static class ExHandler extends Handler {
		private final WeakReference<CameraWiFiActivity> mActivity;

		private ExHandler(CameraWiFiActivity activity) {
			mActivity = new WeakReference<CameraWiFiActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			// Messages that arrive after the activity has been collected are dropped, and codes
			// other than 2050–2052 are ignored.
			CameraWiFiActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {

				case 2050:
					activity.DealWiFiParams();
					break;
				case 2051:
					activity.DealScanWiFiResult();
					break;
				case 2052:
					activity.DealWiFiConfigResult();
					break;
				}
			}
	}
	}
}
