/*
 * Shows a fixed-orientation screen with four question-and-answer entries whose heading and detail
 * texts are fetched at creation from MobclickAgent online config parameters. Each text is looked
 * up under its own key, such as faq_one_head or faq_one_detail, and written into a matching
 * TextView of the activity_faq layout. The title bar's back button closes the screen.
 */
package com.dorlebex.smarthome.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.view.TitleView;
import com.umeng.analytics.MobclickAgent;

public class FaqActivity extends FragmentActivity {
	private TitleView mTitle;
	/**
	 * Holds this activity as the Context for the config lookups; it is assigned before the lookups
	 * run.
	 */
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so this call
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_faq);
		// Fixes the orientation so the screen does not rotate with the device sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		mTitle = (TitleView) findViewById(R.id.titleViewFaq);
		mTitle.setTitle(R.string.faq);
		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {
					@Override
					public void onClick(View button) {
						FaqActivity.this.finish();
					}
				});
		mContext = this;

		// Views come in head/detail pairs, numbered one to four, each filled from the config key
		// of the same number below.
		final TextView mTextViewFaqOneHead = (TextView) findViewById(R.id.textViewOneHead);
		final TextView mTextViewFaqOneDetal = (TextView) findViewById(R.id.textViewOneDetal);
		final TextView mTextViewFaqTwoHead = (TextView) findViewById(R.id.textViewTwoHead);
		final TextView mTextViewFaqTwoDetal = (TextView) findViewById(R.id.textViewTwoDetal);
		final TextView mTextViewFaqThreeHead = (TextView) findViewById(R.id.textViewThreeHead);
		final TextView mTextViewFaqThreeDetal = (TextView) findViewById(R.id.textViewThreeDetal);
		final TextView mTextViewFaqFourHead = (TextView) findViewById(R.id.textViewFourHead);
		final TextView mTextViewFaqFourDetal = (TextView) findViewById(R.id.textViewFourDetal);

		// Adding a fifth entry needs a new key here, a view id above and a matching setText below.
		String faqOneHead = MobclickAgent.getConfigParams(mContext,
				"faq_one_head");
		String faqOneDetail = MobclickAgent.getConfigParams(mContext,
				"faq_one_detail");
		String faqTwoHead = MobclickAgent.getConfigParams(mContext,
				"faq_two_head");
		String faqTwoDetail = MobclickAgent.getConfigParams(mContext,
				"faq_two_detail");
		String faqThreeHead = MobclickAgent.getConfigParams(mContext,
				"faq_three_head");
		String faqThreeDetail = MobclickAgent.getConfigParams(mContext,
				"faq_three_detail");
		String faqFourHead = MobclickAgent.getConfigParams(mContext,
				"faq_four_head");
		String faqFourDetail = MobclickAgent.getConfigParams(mContext,
				"faq_four_detail");

		// Whatever each lookup returns is shown unchanged, with no default text supplied.
		mTextViewFaqOneHead.setText(faqOneHead);
		mTextViewFaqOneDetal.setText(faqOneDetail);
		mTextViewFaqTwoHead.setText(faqTwoHead);
		mTextViewFaqTwoDetal.setText(faqTwoDetail);
		mTextViewFaqThreeHead.setText(faqThreeHead);
		mTextViewFaqThreeDetal.setText(faqThreeDetail);
		mTextViewFaqFourHead.setText(faqFourHead);
		mTextViewFaqFourDetal.setText(faqFourDetail);

	}
}
