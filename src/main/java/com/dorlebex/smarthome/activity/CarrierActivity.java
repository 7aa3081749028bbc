/*
 * Shows the static carrier-update screen, whose only behavior is the title bar's back button,
 * which finishes the activity.
 */
package com.dorlebex.smarthome.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.view.TitleView;

public class CarrierActivity extends FragmentActivity {

	private TitleView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call must come before setContentView; Android throws if a window feature is
		// requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_carrier);
		mTitle = (TitleView) findViewById(R.id.titleViewCarrier);
		mTitle.setTitle(R.string.update_carrier);
		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {

					@Override
					public void onClick(View button) {
						finish();// 结束自己
					}
				});
	}

}
