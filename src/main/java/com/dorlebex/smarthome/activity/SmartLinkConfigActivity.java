/*
 * Configures a device onto the phone's current Wi-Fi network through the SmartConfigActivity base
 * class, which drives the configuration and calls the hooks overridden here. renderView reads the
 * connected SSID and prefills the password stored for it through DataCommon. It also hands the
 * base class its widgets, timeout and tip strings. On success the SSID and password are saved
 * back, so the next run prefills them, and the activity finishes with result code 2305.
 */
package com.dorlebex.smarthome.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.WifiAdmin;
import com.dorlebex.smarthome.view.TitleView;
import com.lsd.smartconfig.lib.ConfigStatus;
import com.lsd.smartconfig.lib.LoadingTipDialog;
import com.lsd.smartconfig.lib.SmartConfigActivity;

public class SmartLinkConfigActivity extends SmartConfigActivity {
	private TitleView mTitle;
	private Context mContext;

	private DataBaseHelper mSqldata;
	private WifiAdmin mWiFiAdmin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate and anything the base class sets up.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		mTitle = (TitleView) this.findViewById(R.id.titleViewSmartLinkConfig);
		mTitle.setTitle(R.string.smartlink_config);
		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {
					@Override
					public void onClick(View button) {
						finish();
					}
				});
		mTitle.setRightButton(R.string.network_config,
				new TitleView.OnRightButtonClickListener() {
					@Override
					public void onClick(View button) {
						// Uses mContext, which renderView assigns.
						Intent configIntent = new Intent(mContext,
								NetworkConfigActivity.class);
						startActivity(configIntent);
					}
				});
	}

	@Override
	protected void renderView(Bundle savedInstanceState) {
		setContentView(R.layout.smart_config);
		mContext = this;
		mSqldata = new DataBaseHelper(this);
		mWiFiAdmin = WifiAdmin.getInstance(mContext);

		// Any state other than 3 only shows a warning; setup continues regardless.
		if (mWiFiAdmin.checkState() != 3) {
			Common.showToast("WIFI不可用,请检查!", mContext);
		}

		mWiFiAdmin.getWifiConnectInfo();
		String ssid = mWiFiAdmin.getSSID();
		// RemoveDoubleMark is applied twice, and the stored password is looked up under the
		// result.
		ssid = Common.RemoveDoubleMark(Common.RemoveDoubleMark(ssid));
		String pass = DataCommon.GetWiFiPassword(mSqldata, ssid);
		// These assignments set fields of the base class, which it reads while configuring and
		// when showing its tips.
		SMART_CONFIG_TIMEOUT =30000;
		TIP_CONFIGURING_DEVICE = getString(R.string.tip_configuring_device);
		TIP_DEVICE_CONFIG_SUCCESS = getString(R.string.tip_device_config_success);
		TIP_WIFI_NOT_CONNECTED = getString(R.string.tip_wifi_not_connected);

		// The base class works with these widget fields, so each must be bound here to a view in
		// smart_config.
		connectBtn = (Button) findViewById(R.id.connect);
		ssidEt = (TextView) findViewById(R.id.ssid);
		pwdEt = (EditText) findViewById(R.id.pwd);
		pwdEt.setText(pass);
		showPwd = (CheckBox) findViewById(R.id.showPwd);
		// Selects which toast onSuccess shows: 1 gives the success message with the device MAC, -1
		// the timeout message.
		deviceCountMode = 1;
		deviceCountGroup = (RadioGroup) findViewById(R.id.deviceCountGroup);
	}

	@Override
	protected void onSuccess(ConfigStatus configStatus) {
		if (deviceCountMode == 1) {
			Toast.makeText(this,
					String.format(getString(R.string.tip_device_config_success),
							configStatus.mac), Toast.LENGTH_SHORT).show();
		} else if (deviceCountMode == -1) {
			Toast.makeText(this, getString(R.string.tip_timeout),
					Toast.LENGTH_LONG).show();
		}
		String ssid = ssidEt.getText().toString();
		String pass = pwdEt.getText().toString();
		// Saves the password under the SSID, so DataCommon.GetWiFiPassword can prefill it on the
		// next visit.
		DataCommon.UpdateWiFiInfo(mSqldata, Common.RemoveDoubleMark(ssid), pass);
		Intent intent = getIntent();
		// Hands back the launch intent with result code 2305, then closes.
		setResult(2305, intent);
		finish();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onSingleConfigTimeout() {
		Toast.makeText(this, getString(R.string.tip_timeout), Toast.LENGTH_LONG)
				.show();
	}

	@Override
	protected void onShowConfigDialog() {
		// The same getInstance(this) call is used in onDismissConfigDialog to close this dialog.
		LoadingTipDialog.getInstance(this).show(TIP_CONFIGURING_DEVICE);
	}

	@Override
	protected void onDismissConfigDialog() {
		LoadingTipDialog.getInstance(this).dismiss();
	}

	@Override
	protected void onShowDeviceConfigSuccessMsg(String mac) {
		Toast.makeText(this, String.format(TIP_DEVICE_CONFIG_SUCCESS, mac),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onShowWifiNotConnectedMsg() {
		Toast.makeText(this, TIP_WIFI_NOT_CONNECTED, Toast.LENGTH_SHORT).show();
	}

}
