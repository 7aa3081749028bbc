/*
 * Lists Wi-Fi scan results, one row per network. Each row shows the SSID, a signal-strength icon,
 * a lock for encrypted networks, and a tick on the network whose SSID matches mConnectSSID. Rows
 * read from the list passed to the constructor, which setScanList refills in place, and the tick
 * follows whatever setConnectSSID last stored.
 */
package com.dorlebex.smarthome.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlebex.smarthome.R;

import java.util.List;
import java.util.Locale;

public class WiFiAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private List<ScanResult> mScanList;
	private String mConnectSSID="";
	
	public WiFiAdapter(Context context,List<ScanResult> scanList){
		this.inflater=LayoutInflater.from(context);  
		mScanList=scanList;
		mContext=context;
	}
	
	@Override
	public int getCount() {
		
		return mScanList.size();
	}


	@Override
	public Object getItem(int position) {
		
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=null;
		// A new row is inflated on every call, so each icon below is set or cleared explicitly.
		view=inflater.inflate(R.layout.item_wifi_list, null);
		ScanResult scanResult=mScanList.get(position);
		String ssidStr=scanResult.SSID.toString();
		
		TextView textView=(TextView) view.findViewById(R.id.ssidTextView);
		textView.setText(ssidStr);
		
		ImageView hotspotImageView=(ImageView) view.findViewById(R.id.wifiImageView);
		hotspotImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.hotspot));
		
		ImageView signalImageView=(ImageView) view.findViewById(R.id.wifiSignalImageView);
		// The level is a negative dBm value, so its absolute value grows as the signal weakens.
		// The checks run from weakest down and the first match wins: for example, -75 gives 75,
		// which passes the >70 test and shows level_three, while -45 falls through to level_full.
		if(Math.abs(scanResult.level)>100){
			signalImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.level_one));
		}else if(Math.abs(scanResult.level)>80){
			signalImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.level_two));
		}else if(Math.abs(scanResult.level)>70){
			signalImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.level_three));
		}else if(Math.abs(scanResult.level)>60){
			signalImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.level_four));
		}else if(Math.abs(scanResult.level)>50){
			signalImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.level_four));
		}else{
			signalImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.level_full));
		}
		
		ImageView encryptImageView=(ImageView) view.findViewById(R.id.wifiLockImageView);
		// Lowercasing lets one substring test match the capability flags in any case. The test for
		// "wpa" also matches WPA2 entries such as "[WPA2-PSK-CCMP]".
		String encryptType=scanResult.capabilities.toLowerCase(Locale.getDefault());
		if(encryptType.indexOf("wep")!=-1 || encryptType.indexOf("wpa")!=-1){
			encryptImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.wifi_lock));
		}else{
			// Open networks get no lock icon, and any drawable left from inflation is cleared.
			encryptImageView.setImageDrawable(null);
		}
		
		ImageView tickImageView=(ImageView) view.findViewById(R.id.wifiTickImageView);
		if(mConnectSSID==""||mConnectSSID==null){
			tickImageView.setImageDrawable(null);
		}else{
			// Double quotes are stripped from both sides before a case-insensitive compare, so a
			// quoted SSID such as "\"Home\"" still matches the scan entry Home.
			if(mConnectSSID.replaceAll("\"", "").equalsIgnoreCase(ssidStr.replaceAll("\"", ""))){
				tickImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.tick));
			}else{
				tickImageView.setImageDrawable(null);
			}
		}
		
		return view;
	}

	/**
	 * The tick moves only on the next getView for each row, so the caller must redraw after
	 * changing it.
	 */
	public void setConnectSSID(String connectSSID) {
		mConnectSSID=connectSSID;
	}

	/**
	 * Refills the constructor's list in place. The argument must be a different list object, since
	 * clear runs first.
	 */
	public void setScanList(List<ScanResult> scanList) {
		mScanList.clear();
		mScanList.addAll(scanList);
	}

}
