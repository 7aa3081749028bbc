/*
 * Builds a title bar in code: a left button, a weighted centred title and a right button. Both
 * buttons start hidden. Each click is forwarded to whatever listener field is set when it happens,
 * so calling a setter again replaces the handler without touching the Button. A hidden button
 * keeps its listener.
 */
package com.dorlebex.smarthome.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 标题栏：左按钮、居中标题、右按钮，子控件在代码中创建。
 * The buttons stay hidden until setLeftButton / setRightButton gives them a text and a listener.
 */
public class TitleView extends LinearLayout {

	/**
	 * Both buttons are GONE, not INVISIBLE, so the title takes their space until a setter shows
	 * them.
	 */
	private Button mLeftButton;
	private Button mRightButton;
	private TextView mTitleText;

	private OnLeftButtonClickListener mLeftButtonClickListener;
	private OnRightButtonClickListener mRightButtonClickListener;

	public interface OnLeftButtonClickListener {
		void onClick(View button);
	}

	public interface OnRightButtonClickListener {
		void onClick(View button);
	}

	public TitleView(Context context) {
		this(context, null);
	}

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.rgb(0x2B, 0x6C, 0xB0));

		mLeftButton = new Button(context);
		mLeftButton.setVisibility(View.GONE);
		mLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener makes the click do nothing.
				if (mLeftButtonClickListener != null) {
					mLeftButtonClickListener.onClick(v);
				}
			}
		});

		mTitleText = new TextView(context);
		mTitleText.setGravity(Gravity.CENTER);
		mTitleText.setTextColor(Color.WHITE);
		mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mTitleText.setSingleLine(true);

		mRightButton = new Button(context);
		mRightButton.setVisibility(View.GONE);
		mRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRightButtonClickListener != null) {
					mRightButtonClickListener.onClick(v);
				}
			}
		});

		addView(mLeftButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Width 0 with weight 1 gives the title all the space left between the two buttons.
		addView(mTitleText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(mRightButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setTitle(String title) {
		mTitleText.setText(title);
	}

	public void setTitle(int resId) {
		mTitleText.setText(resId);
	}

	/**
	 * Takes a string resource id, then makes the button visible and stores the listener.
	 */
	public void setLeftButton(int resId, OnLeftButtonClickListener listener) {
		mLeftButton.setText(resId);
		mLeftButton.setVisibility(View.VISIBLE);
		mLeftButtonClickListener = listener;
	}

	public void setRightButton(int resId, OnRightButtonClickListener listener) {
		mRightButton.setText(resId);
		mRightButton.setVisibility(View.VISIBLE);
		mRightButtonClickListener = listener;
	}

	/**
	 * Changes only the text; it does not make a hidden button visible.
	 */
	public void setRightButtonText(String text) {
		mRightButton.setText(text);
	}

	public void hiddenLeftButton() {
		// The listener is kept, so a later setLeftButton shows the button with the new listener.
		mLeftButton.setVisibility(View.GONE);
	}

	public void hiddenRightButton() {
		mRightButton.setVisibility(View.GONE);
	}
}
