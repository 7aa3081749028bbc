/*
 * Shows the feedback screen from the activity_feedback layout, with a title bar whose back button
 * closes the activity.
 */
package com.dorlebex.smarthome.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.view.TitleView;

public class FeedbackActivity extends FragmentActivity {
	private TitleView mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);

		// The title bar is found under the id titleViewRemoteControl within activity_feedback.
		mTitle = (TitleView) findViewById(R.id.titleViewRemoteControl);
		mTitle.setTitle(R.string.feedback);
		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {
					@Override
					public void onClick(View button) {
						FeedbackActivity.this.finish();
					}
				});

	}
}
