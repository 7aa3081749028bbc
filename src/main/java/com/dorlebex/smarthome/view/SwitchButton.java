package com.dorlebex.smarthome.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

/**
 * 开关按钮。CompoundButton calls the OnCheckedChangeListener inside setChecked, and only when the
 * state changes. The state shows as the background colour: green on, grey off.
 */
public class SwitchButton extends CompoundButton {

	private static final int COLOR_ON = Color.rgb(0x4C, 0xAF, 0x50);
	private static final int COLOR_OFF = Color.rgb(0xBD, 0xBD, 0xBD);

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setMinWidth(120);
		setPadding(16, 8, 16, 8);
		setBackgroundColor(isChecked() ? COLOR_ON : COLOR_OFF);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		setBackgroundColor(checked ? COLOR_ON : COLOR_OFF);
	}
}
