/*
 * Shows the networks from a camera's Wi-Fi scan. getCount, getItem and getView read only
 * mScanList; addWifiScan stages entries in mNewList under its lock, and notifyDataSetChanged moves
 * them across before the list redraws. Entries are appended as reported, so a network reported
 * twice appears twice. clearWifi empties both lists but does not refresh the view.
 */
package com.dorlebex.smarthome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.WifiScanBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 摄像机WiFi扫描结果列表.
 * addWifiScan is called from the camera SDK's thread while the list is on screen, so new
 * entries wait in mNewList and are shown from notifyDataSetChanged (called on the UI thread).
 */
public class WifiScanListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Rows actually displayed; changed only in notifyDataSetChanged and clearWifi.
	 */
	private List<WifiScanBean> mScanList = new ArrayList<WifiScanBean>();
	/**
	 * Staging list; every access is inside synchronized (mNewList).
	 */
	private List<WifiScanBean> mNewList = new ArrayList<WifiScanBean>();

	public WifiScanListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mScanList.size();
	}

	@Override
	public Object getItem(int position) {
		return mScanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view each call; convertView is not reused.
		View view = inflater.inflate(R.layout.settingwifi_list_item, null);
		WifiScanBean wifiScan = mScanList.get(position);

		TextView ssidText = (TextView) view.findViewById(R.id.wifi_scan_listitem_tv_ssid);
		ssidText.setText(wifiScan.getSsid());

		TextView safeText = (TextView) view.findViewById(R.id.wifi_scan_listitem_tv_safe);
		// Example: security 0 shows "未加密", 1 shows "WEP", 2 or any other value shows "WPA/WPA2".
		if (wifiScan.getSecurity() == 0) {
			safeText.setText("安全性: 未加密");
		} else if (wifiScan.getSecurity() == 1) {
			safeText.setText("安全性: WEP");
		} else {
			safeText.setText("安全性: WPA/WPA2");
		}

		TextView signalText = (TextView) view.findViewById(R.id.wifi_scan_listitem_tv_signal_strong);
		// dbm0 is printed as a percentage, so 75 reads "信号强度: 75%".
		signalText.setText("信号强度: " + wifiScan.getDbm0() + "%");
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		synchronized (mNewList) {
			// Moves staged entries under the lock before super notifies, so the ListView sees the
			// new count.
			mScanList.addAll(mNewList);
			mNewList.clear();
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Does not notify; the view keeps its old rows until notifyDataSetChanged runs.
	 */
	public void clearWifi() {
		synchronized (mNewList) {
			mScanList.clear();
			mNewList.clear();
		}
	}

	public void addWifiScan(WifiScanBean wifiScan) {
		synchronized (mNewList) {
			mNewList.add(wifiScan);
		}
	}
}
