/*
 * Builds the home screen and switches its tabs. onCreate loads the app config, starts push,
 * analytics and MsgTimerService, and adds every tab fragment and device sub-fragment hidden in one
 * transaction, leaving the first tab visible. onClick maps the clicked view id to a top-level tab
 * or a device sub-tab with indexOf, then shows the chosen top-level fragment and at most one
 * device fragment. The device tab has no fragment of its own: its content is the
 * fragment_device_father container, which onClick shows or hides, and mDeviceTab remembers the
 * last device sub-tab between clicks.
 */
package com.dorlebex.smarthome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.fragment.ApplianceFragment;
import com.dorlebex.smarthome.fragment.DeviceCamerFragment;
import com.dorlebex.smarthome.fragment.DeviceFragment;
import com.dorlebex.smarthome.fragment.DeviceGroupManageFragment;
import com.dorlebex.smarthome.fragment.SceneFragment;
import com.dorlebex.smarthome.fragment.SettingsFragment;
import com.dorlebex.smarthome.util.MsgTimerService;
import com.umeng.analytics.MobclickAgent;

import cn.jpush.android.api.JPushInterface;

/**
 * The start: tabs for appliances, scenes, devices (all / group / camera) and settings. Each
 * fragment is added once and tabs switch with hide/show, because the fragments keep their UDP
 * threads and the camera SDK for as long as they live.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Top-level fragments in the same order as mTabIds; slot 2 stays null because the device tab
     * is drawn by the fragment_device_father container and mDeviceFragments.
     */
    private Fragment[] mTabFragments;
    /**
     * Device sub-fragments in the same order as mDeviceTabIds, all hosted in frame_content.
     */
    private Fragment[] mDeviceFragments;
    private int[] mTabIds = { R.id.tab_remote, R.id.tab_scene, R.id.tab_device, R.id.tab_settings };
    private int[] mDeviceTabIds = { R.id.frame_device_all, R.id.frame_device_group, R.id.frame_device_camera };
    /**
     * Index into mDeviceFragments of the last chosen sub-tab; clicking tab_device alone leaves it
     * unchanged, so returning to the device tab shows the previous sub-tab (DeviceFragment at
     * first).
     */
    private int mDeviceTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called first, with the application context, before the layout is set; its return value
        // is not kept.
        AppConfig.getAppConfig(getApplicationContext());
        setContentView(R.layout.activity_main);

        JPushInterface.init(getApplicationContext());
        MobclickAgent.updateOnlineConfig(this);
        // Runs on every onCreate; Android keeps one running instance of a started service, so a
        // repeat call only delivers another start command.
        startService(new Intent(this, MsgTimerService.class));

        mTabFragments = new Fragment[] { new ApplianceFragment(), new SceneFragment(), null, new SettingsFragment() };
        mDeviceFragments = new Fragment[] { new DeviceFragment(), new DeviceGroupManageFragment(), new DeviceCamerFragment() };
        // Adding everything hidden in one transaction creates each fragment exactly once; onClick
        // later only toggles hide/show on these same instances.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : mTabFragments) {
            // Skips the null device slot, which has no fragment to add.
            if (fragment != null) {
                transaction.add(R.id.fragment_home, fragment);
                transaction.hide(fragment);
            }
        }
        for (Fragment fragment : mDeviceFragments) {
            transaction.add(R.id.frame_content, fragment);
            transaction.hide(fragment);
        }
        transaction.show(mTabFragments[0]);
        transaction.commit();

        for (int id : mTabIds) {
            findViewById(id).setOnClickListener(this);
        }
        for (int id : mDeviceTabIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Example: clicking tab_scene gives tab 1 and deviceTab -1; clicking frame_device_group
        // gives tab -1 and deviceTab 1, which the next step turns into mDeviceTab 1 and tab 2.
        int tab = indexOf(mTabIds, v.getId());
        int deviceTab = indexOf(mDeviceTabIds, v.getId());
        if (deviceTab >= 0) {
            mDeviceTab = deviceTab;
            tab = 2;
        }
        // If the id matched neither array, tab stays -1 and every fragment is hidden; only the ids
        // registered in onCreate have this listener.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mTabFragments.length; i++) {
            if (mTabFragments[i] == null) {
                continue;
            }
            if (i == tab) {
                transaction.show(mTabFragments[i]);
            } else {
                transaction.hide(mTabFragments[i]);
            }
        }
        for (int i = 0; i < mDeviceFragments.length; i++) {
            // A device fragment is shown only while the device tab is active and only for the
            // remembered sub-tab; all others are hidden.
            if (tab == 2 && i == mDeviceTab) {
                transaction.show(mDeviceFragments[i]);
            } else {
                transaction.hide(mDeviceFragments[i]);
            }
        }
        transaction.commit();
        // The device container is visible only for tab 2, so leaving the device tab also hides its
        // sub-tab row.
        findViewById(R.id.fragment_device_father).setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Linear search over the id array; returns the first matching index, or -1 when the id is
     * absent.
     */
    private static int indexOf(int[] ids, int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }
}
