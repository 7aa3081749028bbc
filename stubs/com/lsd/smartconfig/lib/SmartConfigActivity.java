package com.lsd.smartconfig.lib;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Stand-in for lsd smartconfig's SmartConfigActivity: the screen that hands the phone's Wi-Fi
 * name and password to devices waiting to be set up. The subclass sets the content view and the
 * widgets in renderView; this class fills in the current SSID and runs the "connect" button.
 * No device listens for smartconfig here, so nothing is sent: the stand-in's device answers
 * {@link #ANSWER_DELAY_MS} after "connect" with the MAC {@link #DEVICE_MAC}.
 * With one device (deviceCountMode 1, the first radio button) that answer ends the set-up
 * through onSuccess; with several (-1, any other radio button) each answer is shown with
 * onShowDeviceConfigSuccessMsg and the set-up ends SMART_CONFIG_TIMEOUT ms after "connect"
 * through onSuccess with the last answer.
 */
public abstract class SmartConfigActivity extends Activity {
    private static final String TAG = "SmartConfig";
    static final long ANSWER_DELAY_MS = 2000;
    static final String DEVICE_MAC = "ACCF23A0B1C2";

    protected int SMART_CONFIG_TIMEOUT;
    protected String TIP_CONFIGURING_DEVICE;
    protected String TIP_DEVICE_CONFIG_SUCCESS;
    protected String TIP_WIFI_NOT_CONNECTED;

    protected Button connectBtn;
    protected TextView ssidEt;
    protected EditText pwdEt;
    protected CheckBox showPwd;
    protected RadioGroup deviceCountGroup;
    protected int deviceCountMode;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        renderView(savedInstanceState);
        ssidEt.setText(currentSsid());
        showPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                pwdEt.setTransformationMethod(isChecked
                        ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
            }
        });
        deviceCountGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int index = group.indexOfChild(group.findViewById(checkedId));
                deviceCountMode = index == 0 ? 1 : -1;
            }
        });
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startConfig();
            }
        });
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** The SSID the phone is connected to, without quotes; "" when it is on no Wi-Fi. */
    private String currentSsid() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        return ssid.replace("\"", "");
    }

    private void startConfig() {
        final String ssid = ssidEt.getText().toString();
        if (ssid.length() == 0) {
            onShowWifiNotConnectedMsg();
            return;
        }
        Log.i(TAG, "sending Wi-Fi \"" + ssid + "\" with a password of "
                + pwdEt.getText().length() + " characters, mode " + deviceCountMode);
        onShowConfigDialog();
        final ConfigStatus status = new ConfigStatus();
        status.mac = DEVICE_MAC;
        if (deviceCountMode == 1) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onDismissConfigDialog();
                    onSuccess(status);
                }
            }, ANSWER_DELAY_MS);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onShowDeviceConfigSuccessMsg(status.mac);
                }
            }, ANSWER_DELAY_MS);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onDismissConfigDialog();
                    onSuccess(status);
                }
            }, SMART_CONFIG_TIMEOUT);
        }
    }

    /** Sets the content view and assigns the widgets, tips, timeout and mode fields. */
    protected abstract void renderView(Bundle savedInstanceState);

    /** The set-up has ended with a device's answer. */
    protected abstract void onSuccess(ConfigStatus configStatus);

    /**
     * One device was asked for and none answered within SMART_CONFIG_TIMEOUT. The stand-in's
     * device always answers, so the stand-in does not call it.
     */
    protected abstract void onSingleConfigTimeout();

    protected abstract void onShowConfigDialog();

    protected abstract void onDismissConfigDialog();

    protected abstract void onShowDeviceConfigSuccessMsg(String mac);

    protected abstract void onShowWifiNotConnectedMsg();
}
