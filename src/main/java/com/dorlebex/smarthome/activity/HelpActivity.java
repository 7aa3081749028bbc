/*
 * Shows the static help screen from its layout, under a title bar whose left button closes it. The
 * class keeps no state beyond the title view.
 */
package com.dorlebex.smarthome.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.view.TitleView;
import com.dorlebex.smarthome.view.TitleView.OnLeftButtonClickListener;

public class HelpActivity extends FragmentActivity {
	private TitleView mTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window feature requests once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		mTitle = (TitleView) findViewById(R.id.titleViewHelp);
		mTitle.setTitle(R.string.help);
		mTitle.setLeftButton(R.string.back, new OnLeftButtonClickListener() {
			@Override
			public void onClick(View button) {
				HelpActivity.this.finish();
			}
		});
	}
	
}
