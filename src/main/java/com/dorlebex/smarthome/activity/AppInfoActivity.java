/*
 * Shows the app's version name and lets the user start an update check. onCreate gives the title
 * bar a back button that finishes the activity. It makes the check-new-version row call
 * UmengUpdateAgent.forceUpdate, and fills the version text from Common.getVersionName.
 */
package com.dorlebex.smarthome.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.view.TitleView;
import com.umeng.update.UmengUpdateAgent;

public class AppInfoActivity extends FragmentActivity{
	private TitleView mTitle;
	/**
	 * Kept so the anonymous click listener passes the activity, not itself, as the context.
	 */
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_appinfo);
		mContext = this;
		mTitle = (TitleView) findViewById(R.id.titleViewAppInfo);
		mTitle.setTitle(R.string.app_info);
		mTitle.setLeftButton(R.string.back, new TitleView.OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				finish();
			}
		});
		RelativeLayout checkNewVerLy = (RelativeLayout) findViewById(R.id.check_new_version);
		checkNewVerLy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				UmengUpdateAgent.forceUpdate(mContext);
			}
		});	
		String appVer = Common.getVersionName(this.mContext);
		TextView appVerText = (TextView) findViewById(R.id.version_num);
		appVerText.setText(appVer);
	}
}
