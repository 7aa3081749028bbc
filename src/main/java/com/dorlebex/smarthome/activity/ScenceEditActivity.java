/*
 * Edits one scene: its name, enable switch, picture type, gateway, per-device actions and timer.
 * The scene arrives as a serialized SceneInfoItem under SCENE_KEY. Each dialog writes its
 * confirmed choices straight into mSceneInfo and a few shared fields (mMasterDeviceUid,
 * mWeekValue, mHour, mMinute and the spinner values). Saving then returns the edited object to the
 * caller through the same intent, with result code 1006. A gateway must be chosen before the
 * device panel opens. The device panel must build mSceneDeviceAdapter before any action dialog,
 * because those dialogs read its selection array by position. Changing the gateway and confirming
 * the device panel both delete stored action rows through DataCommon at once, not on save.
 */
package com.dorlebex.smarthome.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.adapter.SceneDeviceAdapter;
import com.dorlebex.smarthome.adapter.ScenePictureAdapter;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.bean.SceneDeviceActionInfo;
import com.dorlebex.smarthome.bean.SceneInfoItem;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.view.SwitchButton;
import com.dorlebex.smarthome.view.TitleView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScenceEditActivity extends FragmentActivity {

	private Context mActivity;
	private DataBaseHelper mSqldata;
	private EditText mSceneNameText;
	private TitleView mTitle;
	/**
	 * Replaced by the item from the launching intent in onCreate; the default instance is used
	 * only when no intent is present.
	 */
	private SceneInfoItem mSceneInfo = new SceneInfoItem();

	private TextView mSelectScenePicText;
	private TextView mSelectSceneDeviceText;
	private TextView mSelectSceneTimerText;

	/**
	 * Key for the serialized SceneInfoItem, both in the incoming extras and in the result intent.
	 */
	public static final String SCENE_KEY = "SceneInfo";
	/**
	 * Picture type: 1 to 6 select the pictures in SetScenePic, and any other value (-1 included)
	 * selects the generic one. The Temp copy holds the grid choice while the picture dialog is
	 * open, so cancelling leaves this field untouched.
	 */
	private int mSelectSceceType = -1;
	private int mSelectSceceTypeTemp = -1;
	/**
	 * Uid of the gateway whose devices are listed; an empty string means none is chosen yet, and
	 * the device panel refuses to open.
	 */
	private String mMasterDeviceUid = "";
	/**
	 * Gateway uid to display name, loaded once from the database in onCreate and used by both the
	 * label and the gateway chooser.
	 */
	private Map<String, String> mDeviceUidNameMap = new HashMap<String, String>();

	private SceneDeviceAdapter mSceneDeviceAdapter;
	private TextView mMasterDeviceText;

	/**
	 * Weekday mask produced by Common.GetWeekDayRepeat. It is shared between the timer dialog and
	 * the weekday dialog and persists across openings of either.
	 */
	private byte mWeekValue = 0x00;
	/**
	 * Time as "hour-minute" without zero padding; empty until a weekly timer is loaded or a time
	 * is confirmed in the picker.
	 */
	private String mDateTimeValue = "";
	/**
	 * -1 in either field means no time is known, so the picker starts at the current clock time
	 * instead.
	 */
	private int mHour = -1;
	private int mMinute = -1;
	/**
	 * Spinner-derived values shared by every action dialog: light level is index*2, colour
	 * temperature index*10, sound sensitivity index*20. Whichever dialog last reported a spinner
	 * selection owns the value.
	 */
	private int mLightLevelValue = 0;
	private int mColorTempValue = 0;
	private int mSoundSensor = 0;

	private TextView mSceneTimerTypeText;
	private TextView mSceneTimerContentText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; Android rejects window features requested after content
		// is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scence_edit);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		mActivity = this;
		mSqldata = new DataBaseHelper(mActivity);
		mSceneNameText = (EditText) findViewById(R.id.scene_name);

		// Loaded before the scene is read, because the gateway label below looks its name up in
		// this map.
		mDeviceUidNameMap = DataCommon.GetMasterUidNameMap(mSqldata);

		mTitle = (TitleView) this.findViewById(R.id.titleViewAddScence);

		Intent oIntent = this.getIntent();
		if (oIntent != null) {
			// The caller must put the scene under SCENE_KEY. Its name is shown with the cursor
			// placed at the end.
			mSceneInfo = (SceneInfoItem) oIntent.getExtras().getSerializable(
					SCENE_KEY);
			mSceneNameText.setText(mSceneInfo.getSceneItemName());
			mSceneNameText.setSelection(mSceneInfo.getSceneItemName().length());
		}

		// A non-empty name is taken to mean an existing scene, which picks the update title over
		// the add title.
		if (mSceneInfo.getSceneItemName().length() > 0) {
			mTitle.setTitle(R.string.update_scene);
		} else {
			mTitle.setTitle(R.string.add_scence);
		}

		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {
					@Override
					public void onClick(View button) {
						finish();
					}
				});

		mTitle.setRightButton(R.string.save,

		new TitleView.OnRightButtonClickListener() {
			@Override
			public void onClick(View button) {
				// A blank name keeps the screen open with its edits.
				if (SaveSceneInfo()) {
					finish();
				}
			}
		});

		RelativeLayout masterDeviceLy = (RelativeLayout) findViewById(R.id.maseterDeviceLayout);
		LinearLayout deviceLy = (LinearLayout) findViewById(R.id.deviceLayout);
		RelativeLayout timerLy = (RelativeLayout) findViewById(R.id.timerLayout);
		// A negative id marks a scene not yet stored, so the gateway, device and timer sections
		// are hidden. Otherwise the stored enable flag is loaded into the switch; for a new scene
		// the switch keeps its layout default.
		if (mSceneInfo.getSceneItemId() < 0) {
			masterDeviceLy.setVisibility(View.GONE);
			deviceLy.setVisibility(View.GONE);
			timerLy.setVisibility(View.GONE);
		} else {
			((SwitchButton) findViewById(R.id.switch_scene)).setChecked(mSceneInfo.getIsEnable());
		}

		mSelectScenePicText = (TextView) findViewById(R.id.textViewAddScencePicture);
		// Only a positive stored type restores a picture; otherwise the text keeps its layout look
		// until a picture is chosen.
		if (mSceneInfo.getSceneType() > 0) {
			mSelectSceceType = mSceneInfo.getSceneType();
			SetScenePic();
		}

		mSelectScenePicText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowSelectScenePicPanel();
			}
		});

		TextView selectMasterDeviceText = (TextView) findViewById(R.id.textViewSelectMasterDevice);

		mMasterDeviceText = (TextView) findViewById(R.id.textViewMasterDevice);
		// The gateway comes from the first action's device only; the other actions are not
		// checked. With no actions the gateway stays empty and so does its label.
		if (mSceneInfo.getSceneDeviceActionInfoList().size() > 0) {
			SceneDeviceActionInfo action = mSceneInfo
					.getSceneDeviceActionInfoList().get(0);
			mMasterDeviceUid = action.getDeviceInfo().getMasterUid();
			mMasterDeviceText.setText(mDeviceUidNameMap.get(mMasterDeviceUid));
		} else {
			mMasterDeviceText.setText("");
		}

		selectMasterDeviceText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowSelectMasterDevicePanel();
			}
		});

		mSelectSceneDeviceText = (TextView) findViewById(R.id.textViewAddScenceDevice);
		mSelectSceneDeviceText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMasterDeviceUid.length() <= 0) {
					Common.showToast("请先选择智能网关", mActivity);
				} else {
					ShowSelectSceneDevicePanel();
				}
			}
		});

		mSelectSceneTimerText = (TextView) findViewById(R.id.textViewAddScenceTimer);
		mSelectSceneTimerText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowTimerTaskEditPanel();
			}
		});

		mSceneTimerTypeText = (TextView) findViewById(R.id.textViewTimerType);
		mSceneTimerContentText = (TextView) findViewById(R.id.textViewTimerContent);

		// Runs last because it writes into the two timer TextViews found just above.
		InitSceneTimer();
	}

	/**
	 * Fills the timer labels from the stored string. For example "1|5-8-30" gives index 1, subArgs
	 * ["5","8","30"] and weekday mask 5. "2|3" falls to the else branch and shows 3 hours. An
	 * empty string clears both labels.
	 */
	private void InitSceneTimer() {
		String sceneTimer = mSceneInfo.getSceneTimer();
		if (sceneTimer.length() <= 0) {
			mSceneTimerTypeText.setText("");
			mSceneTimerContentText.setText("");
		} else {
			int index = -1;
			String[] args = new String[] {};
			// Strings of length 1, or without a '|' part, leave index at -1.
			if (sceneTimer.length() > 1) {
				args = sceneTimer.split("\\|");
				if (args.length > 1) {
					index = Integer.valueOf(args[0]);
				}
			}

			if (index == 1) {
				mSceneTimerTypeText.setText("每周重复");
				String[] subArgs = args[1].split("-");
				byte byteValue = Byte.valueOf(subArgs[0]);

				// A zero mask has no days to list, so the content label is cleared.
				if (byteValue > 0) {

					boolean[] arraySelectStatus = Common
							.GetWeekDayRepeatValue(byteValue);
					String contentStr = Common
							.GetWeekDayRepeatShow(arraySelectStatus);
					mSceneTimerContentText.setText(contentStr);
				} else {
					mSceneTimerContentText.setText("");
				}
			} else {
				// Every index other than 1 lands here and reads args[1] as a whole number of
				// hours.
				mSceneTimerTypeText.setText("倒计小时");
				int hour = Integer.valueOf(args[1]);
				mSceneTimerContentText.setText(hour + "小时");
			}
		}
	}

	/**
	 * Returns false, with a toast, when the name is empty or only whitespace. Otherwise it stores
	 * the untrimmed name, the switch state and the picture type into mSceneInfo. The timer and
	 * device actions were already written there by their dialogs. Nothing is written to the
	 * database here.
	 */
	private boolean SaveSceneInfo() {
		String sSceneName = mSceneNameText.getText().toString();
		if (sSceneName.trim().length() < 1) {
			Common.showToast("情景名称不能为空", mActivity);
			return false;
		} else {

			mSceneInfo.setSceneItemName(sSceneName);

			SwitchButton button = (SwitchButton) findViewById(R.id.switch_scene);
			boolean status = button.isChecked();
			mSceneInfo.setIsEnable(status);
			mSceneInfo.setSceneType(mSelectSceceType);
			// The scene is returned in the same intent that launched this screen, replacing the
			// extras under SCENE_KEY.
			Intent intent = this.getIntent();

			Bundle mBundle = new Bundle();
			mBundle.putSerializable(SCENE_KEY, mSceneInfo);
			intent.putExtras(mBundle);

			// The caller tells this result apart by code 1006.
			this.setResult(1006, intent);
			return true;
		}
	}

	/**
	 * Shows every known gateway as a single-choice list, with the current one preselected.
	 */
	private void ShowSelectMasterDevicePanel() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setIcon(R.drawable.rc_study);
		builder.setTitle("请选择智能网关");

		// Names and uids are filled in the same loop, so position i in items matches position i in
		// deviceUidList, whatever order the HashMap yields.
		final String[] items = new String[mDeviceUidNameMap.size()];
		final List<String> deviceUidList = new ArrayList<String>();

		int i = 0;
		// Stays 0 when the current uid is empty or unknown, so the first gateway is preselected.
		int index = 0;
		for (String key : mDeviceUidNameMap.keySet()) {
			String value = mDeviceUidNameMap.get(key);
			items[i] = value;
			deviceUidList.add(key);
			if (mMasterDeviceUid.equalsIgnoreCase(key)) {
				index = i;
			}

			i++;
		}

		builder.setSingleChoiceItems(items, index, null);

		builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				ListView lw = ((AlertDialog) dialog).getListView();
				int pos = lw.getCheckedItemPosition();
				String uid = deviceUidList.get(pos);
				// Picking a different gateway deletes this scene's stored actions for the old
				// gateway from the database immediately and empties the in-memory list; leaving
				// the screen without saving does not bring them back. Re-picking the same gateway
				// keeps everything.
				if (!uid.equalsIgnoreCase(mMasterDeviceUid)) {
					DataCommon.DeleteDeviceActionInfo(mSqldata,
							mSceneInfo.getSceneItemId(), mMasterDeviceUid);
					mSceneInfo.setSceneDeviceActionInfoList(new ArrayList<SceneDeviceActionInfo>());

					mMasterDeviceUid = uid;
				}

				mMasterDeviceText.setText(mDeviceUidNameMap
						.get(mMasterDeviceUid));

			}
		});
		builder.setNegativeButton("取消", null);
		builder.create();
		builder.show();
	}

	/**
	 * Opens the timer editor, prefilled from the stored timer string rather than from the labels.
	 * The tab host and the radio group are kept in step both ways: a tab change checks the
	 * matching radio, and a radio change switches the tab.
	 */
	private void ShowTimerTaskEditPanel() {
		String sceneTimer = mSceneInfo.getSceneTimer();
		int index = -1;
		String[] args = new String[] {};
		if (sceneTimer.length() > 1) {
			args = sceneTimer.split("\\|");
			if (args.length > 1) {
				index = Integer.valueOf(args[0]);
			}
		}

		final View view = LayoutInflater.from(this).inflate(
				R.layout.scene_timer_task, null);
		final RadioGroup timeRadioGroup = (RadioGroup) view
				.findViewById(R.id.radioGroupTimerType);
		final RadioGroup hourRadioGroup = (RadioGroup) view
				.findViewById(R.id.radioGroupHourCount);
		final RadioButton radioWeekRepeat = (RadioButton) view
				.findViewById(R.id.radioWeekRepeat);
		final RadioButton radioHourCount = (RadioButton) view
				.findViewById(R.id.radioHourCount);

		final TabHost tabHost = (TabHost) view.findViewById(R.id.timer_tabhost);
		// Required before addTab when the TabHost is not hosted by a TabActivity.
		tabHost.setup();
		TabHost.TabSpec spec = tabHost.newTabSpec("tabWeekRepeat").setIndicator("每周重复")
				.setContent(R.id.tab1);

		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("tabHourCount").setIndicator("倒计小时")
				.setContent(R.id.tab2);
		tabHost.addTab(spec);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equalsIgnoreCase("tabWeekRepeat")) {
					radioWeekRepeat.setChecked(true);
				} else if (tabId.equalsIgnoreCase("tabHourCount")) {
					radioHourCount.setChecked(true);
				}
			}
		});

		timeRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						if (checkedId == radioWeekRepeat.getId()) {
							tabHost.setCurrentTab(0);
						} else if (checkedId == radioHourCount.getId()) {
							tabHost.setCurrentTab(1);
						}
					}
				});

		String[] subArgs = new String[] {};
		// A stored weekly timer reloads mWeekValue, discarding days picked in an earlier,
		// unconfirmed opening. With any other timer, mWeekValue keeps its previous value.
		if (index == 1) {
			tabHost.setCurrentTab(0);
			subArgs = args[1].split("-");
			mWeekValue = Byte.valueOf(subArgs[0]);
		} else if (index == 2) {
			// A stored countdown preselects the radio whose label matches its hour count.
			tabHost.setCurrentTab(1);
			int hour = Integer.valueOf(args[1]);

			InitHourCountRadioButton(hour, view);
		}

		final TextView textViewWeekDayRepeat = (TextView) view
				.findViewById(R.id.textViewWeekDayRepeat);

		final TextView textSelectWeekDay = (TextView) view
				.findViewById(R.id.textSelectWeekDay);

		// This array is shared with the weekday dialog, which edits it in place. The summary
		// written on confirm is built from mWeekValue.
		final boolean[] arraySelectStatus = Common
				.GetWeekDayRepeatValue(mWeekValue);
		// The summary text is filled only when at least one day is set.
		if (mWeekValue > 0) {

			String sContent = Common.GetWeekDayRepeatText(arraySelectStatus);
			textSelectWeekDay.setText(sContent);
		}

		textViewWeekDayRepeat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowWeekDayRepeatPanel(view, arraySelectStatus);
			}
		});

		final TextView textViewDateTime = (TextView) view
				.findViewById(R.id.textViewDateTime);
		final TextView textSelectDateTime = (TextView) view
				.findViewById(R.id.textSelectDateTime);

		// For a weekly timer the time is restored from subArgs, or set to 12:12 when it is
		// missing. For example "1|5-" splits to ["5"] (trailing empty parts are dropped), so
		// mDateTimeValue becomes "12-12". For other timers mHour and mMinute keep their earlier
		// values.
		if (index == 1) {
			if (subArgs.length == 3) {
				mHour = Integer.valueOf(subArgs[1]);
				mMinute = Integer.valueOf(subArgs[2]);
			} else {
				mHour = 12;
				mMinute = 12;
			}
			mDateTimeValue = mHour + "-" + mMinute;
			textSelectDateTime.setText(mHour + "时" + mMinute + "分");
		}

		textViewDateTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowDateTimePanel(view);
			}
		});

		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setCancelable(true); // 是否能用回退钮关闭窗口
		build.setIcon(R.drawable.rc_study);
		build.setTitle("定时编辑");
		build.setView(view);
		build.create();
		build.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The checked type radio, which is kept in step with the tab, decides which format
				// is written.
				if (radioWeekRepeat.isChecked()) {
					// Saved as "1|week-hour-minute", e.g. week 5 and time "8-30" give "1|5-8-30".
					// If no time was stored or picked, mDateTimeValue is empty and the result is
					// "1|5-".
					String timer = String.valueOf(1) + "|" + mWeekValue + "-"
							+ mDateTimeValue;
					mSceneInfo.setSceneTimer(timer);

					mSceneTimerTypeText.setText("每周重复");
					String contentStr = Common
							.GetWeekDayRepeatShow(Common.GetWeekDayRepeatValue(mWeekValue));
					mSceneTimerContentText.setText(contentStr);
				} else {
					// Only the first character of the checked radio's label is kept, so labels
					// must begin with a single digit. For example "3小时" gives "2|3" and the
					// content "3小时".
					int k = hourRadioGroup.getCheckedRadioButtonId();
					RadioButton rb = (RadioButton) view.findViewById(k);
					String s = rb.getText().toString();

					String timer = String.valueOf(2) + "|" + s.substring(0, 1);
					mSceneInfo.setSceneTimer(timer);

					mSceneTimerTypeText.setText("倒计小时");
					mSceneTimerContentText.setText(s.substring(0, 1) + "小时");
				}
			}
		});
		build.setNegativeButton("取消", null);
		build.show();

	}

	/**
	 * Checks the radio whose label equals the hour followed by the hour suffix, for example 4
	 * matches "4小时". If no label matches, none is checked; the radio group keeps at most one
	 * checked.
	 */
	private void InitHourCountRadioButton(int hour, final View view) {
		String h = String.valueOf(hour) + "小时";
		RadioButton radio1 = (RadioButton) view.findViewById(R.id.radioButton1);
		RadioButton radio2 = (RadioButton) view.findViewById(R.id.radioButton2);
		RadioButton radio3 = (RadioButton) view.findViewById(R.id.radioButton3);
		RadioButton radio4 = (RadioButton) view.findViewById(R.id.radioButton4);
		RadioButton radio5 = (RadioButton) view.findViewById(R.id.radioButton5);
		RadioButton radio6 = (RadioButton) view.findViewById(R.id.radioButton6);
		RadioButton radio7 = (RadioButton) view.findViewById(R.id.radioButton7);
		RadioButton radio8 = (RadioButton) view.findViewById(R.id.radioButton8);

		if (radio1.getText().toString().equals(h)) {
			radio1.setChecked(true);
		}
		if (radio2.getText().toString().equals(h)) {
			radio2.setChecked(true);
		}
		if (radio3.getText().toString().equals(h)) {
			radio3.setChecked(true);
		}
		if (radio4.getText().toString().equals(h)) {
			radio4.setChecked(true);
		}
		if (radio5.getText().toString().equals(h)) {
			radio5.setChecked(true);
		}
		if (radio6.getText().toString().equals(h)) {
			radio6.setChecked(true);
		}
		if (radio7.getText().toString().equals(h)) {
			radio7.setChecked(true);
		}
		if (radio8.getText().toString().equals(h)) {
			radio8.setChecked(true);
		}
	}

	/**
	 * Lets the user toggle weekdays. The dialog reads and writes arraySelectStatus in place;
	 * positions 0 to 6 line up with the names in arrayWeekDay.
	 */
	private void ShowWeekDayRepeatPanel(final View view,
			final boolean[] arraySelectStatus) {

		final String[] arrayWeekDay = new String[] { "星期一", "星期二", "星期三", "星期四",
				"星期五", "星期六", "星期日", };

		final TextView textSelectWeekDay = (TextView) view
				.findViewById(R.id.textSelectWeekDay);

		Dialog dialog = new AlertDialog.Builder(this)

				.setTitle("请选择每周重复")
				// dialog标题

				.setIcon(R.drawable.rc_study)
				// 设置dialog的icon

				.setMultiChoiceItems(arrayWeekDay, arraySelectStatus,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {

								// Each tap is mirrored into the shared array at once, so cancel
								// has to undo it.
								arraySelectStatus[which] = isChecked;

							}
						})

				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								StringBuilder stringBuilder = new StringBuilder();
								for (int i = 0; i < arraySelectStatus.length; i++) {
									if (arraySelectStatus[i]) {
										stringBuilder.append(arrayWeekDay[i]
												+ "、");
									}
								}

								// Removes the trailing separator, so Monday and Wednesday give
								// "星期一、星期三". Only then are the text and mWeekValue updated. With
								// nothing selected, only a toast is shown and mWeekValue keeps its
								// previous value.
								if (stringBuilder.length() > 0) {
									stringBuilder.deleteCharAt(stringBuilder
											.length() - 1);

									Common.showToast(stringBuilder.toString(),
											mActivity);

									textSelectWeekDay.setText(stringBuilder
											.toString());

									mWeekValue = Common
											.GetWeekDayRepeat(arraySelectStatus);

								} else {
									Common.showToast("请选择每周重复", mActivity);
								}

							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Rebuilds the array from the last confirmed mask, so the next
								// opening shows confirmed days rather than cancelled taps.
								boolean[] saved = Common.GetWeekDayRepeatValue(mWeekValue);
								System.arraycopy(saved, 0, arraySelectStatus, 0, saved.length);
							}
						}).create();
		dialog.show();
	}

	/**
	 * Shows a 24-hour picker starting at the stored mHour and mMinute, or at the current clock
	 * time when either is -1. Its label follows the picker live, and only confirm writes the time
	 * back.
	 */
	private void ShowDateTimePanel(View taskEditView) {

		final TextView selectDateTimeText = (TextView) taskEditView
				.findViewById(R.id.textSelectDateTime);

		View view = LayoutInflater.from(this).inflate(R.layout.date_time_select,
				null);
		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.timePickerTimer);
		timePicker.setIs24HourView(true);// 设置24小时制

		Calendar c = Calendar.getInstance();
		int h = c.get(Calendar.HOUR_OF_DAY);
		int m = c.get(Calendar.MINUTE);

		if (mHour >= 0 && mMinute >= 0) {
			h = mHour;
			m = mMinute;
		}

		final TextView showNowDateTimeText = (TextView) view
				.findViewById(R.id.textViewNowDateTime);

		String mDateTimeStr = h + "时" + m + "分";
		showNowDateTimeText.setText(mDateTimeStr);

		timePicker.setCurrentHour(h);
		timePicker.setCurrentMinute(m);
		timePicker
				.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

					@Override
					public void onTimeChanged(TimePicker view, int hour,
							int minute) {
						String dateTStr = hour + "时" + minute + "分";
						showNowDateTimeText.setText(dateTStr);
					}
				});

		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setCancelable(true); // 是否能用回退钮关闭窗口
		build.setIcon(R.drawable.rc_study);
		build.setTitle("设置时间");
		build.setView(view);
		build.create();
		build.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The time the picker shows, moved or not. Stored without zero padding, e.g. 8:05
				// becomes "8-5".
				mDateTimeValue = timePicker.getCurrentHour() + "-" + timePicker.getCurrentMinute();
				mHour = timePicker.getCurrentHour();
				mMinute = timePicker.getCurrentMinute();
				// Both parts are non-negative ints, so the split always yields two elements here;
				// the guard never skips the label.
				String[] args = mDateTimeValue.split("-");
				if (args.length > 1) {
					selectDateTimeText.setText(args[0] + "时" + args[1] + "分");
				}
			}
		});
		build.setNegativeButton("取消", null);
		build.show();
	}

	/**
	 * Copies the current type into the temp field before the grid can change it, so cancel keeps
	 * the old picture.
	 */
	private void ShowSelectScenePicPanel() {
		mSelectSceceTypeTemp = mSelectSceceType;
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.activity_scene_picture, null);
		InitScenePicWidget(view);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setCancelable(true); // 是否能用回退钮关闭窗口
		builder.setIcon(R.drawable.rc_study);
		builder.setTitle("情景模式图片选择");
		builder.setView(view);
		builder.create();
		builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// If no picture was tapped, the temp value still holds the current type, and -1
				// shows the generic picture.
				mSelectSceceType = mSelectSceceTypeTemp;
				SetScenePic();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Maps the type to its picture and sets it as the left drawable of the picture label. The name
	 * field gets the matching default name only when it is empty, so a typed name is never
	 * overwritten.
	 */
	private void SetScenePic() {
		Drawable drawable = null;

		// Measured once before the switch, so only the field's state on entry decides whether a
		// default name is filled in.
		int len = mSceneNameText.getText().toString().length();

		switch (mSelectSceceType) {
		case 1:
			drawable = mActivity.getResources().getDrawable(
					R.drawable.scene_home_in_72);

			if (len <= 0) {
				mSceneNameText.setText("在家模式");
			}
			break;
		case 2:
			drawable = mActivity.getResources().getDrawable(
					R.drawable.scene_home_out_72);
			if (len <= 0) {
				mSceneNameText.setText("离家模式");
			}
			break;
		case 3:
			drawable = mActivity.getResources().getDrawable(
					R.drawable.scene_timer_72);
			if (len <= 0) {
				mSceneNameText.setText("定时模式");
			}
			break;
		case 4:
			drawable = mActivity.getResources().getDrawable(
					R.drawable.scene_user_72);
			if (len <= 0) {
				mSceneNameText.setText("会客模式");
			}
			break;
		case 5:
			drawable = mActivity.getResources().getDrawable(
					R.drawable.scene_rest_72);
			if (len <= 0) {
				mSceneNameText.setText("休息模式");
			}
			break;
		case 6:
			drawable = mActivity.getResources().getDrawable(
					R.drawable.scene_study_72);
			if (len <= 0) {
				mSceneNameText.setText("学习模式");
			}
			break;
		default:
			drawable = mActivity.getResources().getDrawable(
					R.drawable.scene_72);
			if (len <= 0) {
				mSceneNameText.setText("通用模式");
			}
			break;
		}

		mSelectScenePicText.setCompoundDrawablesWithIntrinsicBounds(drawable,
				null, null, null);
	}

	/**
	 * Lists the gateway's devices and, on confirm, reconciles each one against the adapter's
	 * selection flags. An unselected device has its action map cleared and its row deleted. A
	 * selected device with an empty map is also deleted. Deletions reach the database at once.
	 * Cancelling still leaves mSceneInfo holding the merged list built by InitSceneDeviceWidget.
	 */
	private void ShowSelectSceneDevicePanel() {

		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.activity_scene_device, null);
		InitSceneDeviceWidget(view);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setCancelable(true); // 是否能用回退钮关闭窗口
		builder.setIcon(R.drawable.rc_study);
		builder.setTitle("情景设备选择");
		builder.setView(view);
		builder.create();
		builder.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (int i = 0; i < mSceneInfo.getSceneDeviceActionInfoList()
						.size(); i++) {
					SceneDeviceActionInfo action = mSceneInfo
							.getSceneDeviceActionInfoList().get(i);

					// The flags array is indexed like the action list, because
					// InitSceneDeviceWidget builds both from the same actionInfoList.
					if (mSceneDeviceAdapter.mSelectStatusArray[i] == false) {
						Map<String, String> actionMap = new HashMap<String, String>();
						action.setDeviceActionMap(actionMap);

						mSceneInfo.getSceneDeviceActionInfoList().set(i,
								action);

						DataCommon.DeleteDeviceActionInfo(mSqldata, action,
								mSceneInfo.getSceneItemId());
					} else {
						if (action.getDeviceActionMap().size() <= 0) {
							DataCommon.DeleteDeviceActionInfo(mSqldata, action,
									mSceneInfo.getSceneItemId());
						}
					}
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Loads every device of the current gateway and copies in the action map of any existing
	 * action whose gateway uid and device number both match. The merged list then replaces the
	 * scene's action list, so positions used later with set(position) line up with the adapter.
	 */
	private void InitSceneDeviceWidget(View view) {

		ListView deviceInfoListView = (ListView) view
				.findViewById(R.id.listViewSceneDevice);

		final ArrayList<SceneDeviceActionInfo> actionInfoList = DataCommon
				.GetSceneDeviceInfoList(mSqldata, mMasterDeviceUid);

		for (SceneDeviceActionInfo device : actionInfoList) {
			for (SceneDeviceActionInfo deviceInfo : mSceneInfo
					.getSceneDeviceActionInfoList()) {

				if (device.getDeviceInfo().getMasterUid()
						.equalsIgnoreCase(deviceInfo.getDeviceInfo().getMasterUid())) {
					if (device.getDeviceInfo().getDeviceNum() == deviceInfo
							.getDeviceInfo().getDeviceNum()) {
						device.setDeviceActionMap(deviceInfo
								.getDeviceActionMap());
					}
				}
			}
		}

		mSceneInfo.setSceneDeviceActionInfoList(actionInfoList);

		mSceneDeviceAdapter = new SceneDeviceAdapter(mActivity, actionInfoList);

		// Devices already used by this scene id are handed to the adapter alongside the list.
		mSceneDeviceAdapter.setUsedSceneDeviceList((DataCommon
				.GetUsedSceneDeviceList(mSqldata, mSceneInfo.getSceneItemId())));

		deviceInfoListView.setAdapter(mSceneDeviceAdapter);

		deviceInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {

				// A tap marks the device selected before its action editor opens; the editors save
				// only while this flag is true.
				mSceneDeviceAdapter.mSelectStatusArray[position] = true;

				mSceneDeviceAdapter.notifyDataSetChanged();

				SceneDeviceActionInfo deviceItem = actionInfoList
						.get(position);

				ShowSceneDeviceActionEdit(position, deviceItem);
			}
		});
	}

	/**
	 * Opens the action editor matching the device type code; other codes open nothing.
	 */
	private void ShowSceneDeviceActionEdit(final int position,
			final SceneDeviceActionInfo deviceItem) {

		LayoutInflater inflater = LayoutInflater.from(mActivity);
		switch (deviceItem.getDeviceInfo().getDeviceType()) {
		case 0: { // gateway
			View view = inflater.inflate(R.layout.action_master, null);
			DealDeviceMasterAction(view, position, deviceItem);
			break;
		}
		case 7: { // LED light
			View view = inflater.inflate(R.layout.action_led, null);
			DealDeviceLedAction(view, position, deviceItem);
			break;
		}
		case 6: { // socket
			View view = inflater.inflate(R.layout.action_socket, null);
			DealDeviceSocketAction(view, position, deviceItem);
			break;
		}
		case 1: { // infrared
			View view = inflater.inflate(R.layout.action_infrared, null);
			DealDeviceInfraredAction(view, position, deviceItem);
			break;
		}
		case 3: { // baby watch
			View view = inflater.inflate(R.layout.action_beixi, null);
			DealDeviceBeiXiAction(view, position, deviceItem);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Edits the gateway's Protect action. Map keys are ByteDeal.byteTobyteString(param, false)
	 * strings, and on/off values are "1" or "0". checkBoxSwitch decides whether the action is
	 * included and cb holds its value; both are prefilled from the existing map. The dialog is not
	 * cancelable, so only its buttons close it.
	 */
	private void DealDeviceMasterAction(View view, final int position,
			final SceneDeviceActionInfo oDevice) {
		final CheckBox cb = (CheckBox) view
				.findViewById(R.id.master_switch);

		final CheckBox checkBoxSwitch = (CheckBox) view
				.findViewById(R.id.checkBoxSwitch);
		final Map<String, String> actionMap = oDevice.getDeviceActionMap();

		String key = ByteDeal.byteTobyteString(ParamObject.Protect, false);
		if (actionMap.containsKey(key)) {
			String value = actionMap.get(key);

			checkBoxSwitch.setChecked(true);

			if (value.equals("1")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		}

		final AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
		build.setCancelable(false);
		build.setIcon(R.drawable.rc_study);
		build.setTitle("情景动作选择");
		build.setView(view);
		build.create();
		build.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if ((checkBoxSwitch.isChecked())
						&& (mSceneDeviceAdapter.mSelectStatusArray[position])) {

					// The new map is replaced at once, so the put below goes into the device's own
					// map object.
					Map<String, String> actionMap = new HashMap<String, String>();

					actionMap = oDevice.getDeviceActionMap();

					String key = ByteDeal
							.byteTobyteString(ParamObject.Protect,
									false);

					String status = "0";
					if (cb.isChecked()) {
						status = "1";
					}

					actionMap.put(key, status);

					oDevice.setDeviceActionMap(actionMap);
					mSceneInfo.getSceneDeviceActionInfoList().set(
							position, oDevice);
				} else if (!checkBoxSwitch.isChecked()) {
					Map<String, String> actionMap = new HashMap<String, String>();

					oDevice.setDeviceActionMap(actionMap);
					mSceneInfo.getSceneDeviceActionInfoList().set(
							position, oDevice);
				}
			}
		});
		build.setNegativeButton("取消", null);
		build.show();
	}

	/**
	 * Same flow as DealDeviceMasterAction, for the socket's SocketSwitch key: included values are
	 * put into the device's map, and an unticked include empties it.
	 */
	private void DealDeviceSocketAction(View view, final int position,
			final SceneDeviceActionInfo oDevice) {
		final CheckBox cb = (CheckBox) view
				.findViewById(R.id.socket_switch);

		final CheckBox checkBoxSwitch = (CheckBox) view
				.findViewById(R.id.checkBoxSwitch);
		final Map<String, String> actionMap = oDevice.getDeviceActionMap();

		String key = ByteDeal.byteTobyteString(ParamObject.SocketSwitch, false);
		if (actionMap.containsKey(key)) {
			String value = actionMap.get(key);

			checkBoxSwitch.setChecked(true);

			if (value.equals("1")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		}

		final AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
		build.setCancelable(false);
		build.setIcon(R.drawable.rc_study);
		build.setTitle("情景动作选择");
		build.setView(view);
		build.create();
		build.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if ((checkBoxSwitch.isChecked())
						&& (mSceneDeviceAdapter.mSelectStatusArray[position])) {

					Map<String, String> actionMap = new HashMap<String, String>();

					actionMap = oDevice.getDeviceActionMap();

					String key = ByteDeal
							.byteTobyteString(ParamObject.SocketSwitch,
									false);

					String status = "0";
					if (cb.isChecked()) {
						status = "1";
					}

					actionMap.put(key, status);

					oDevice.setDeviceActionMap(actionMap);
					mSceneInfo.getSceneDeviceActionInfoList().set(
							position, oDevice);
				} else if (!checkBoxSwitch.isChecked()) {
					Map<String, String> actionMap = new HashMap<String, String>();

					oDevice.setDeviceActionMap(actionMap);
					mSceneInfo.getSceneDeviceActionInfoList().set(
							position, oDevice);
				}
			}
		});
		build.setNegativeButton("取消", null);
		build.show();
	}

	/**
	 * Edits up to five optional actions. BabyLook, LedSenseEnable and LedSwitch are "1"/"0"
	 * switches, LedFix is the light spinner index*2, and SoundSensibility is the sound spinner
	 * index*20. Each include box is prefilled when its key exists. Confirm only adds or overwrites
	 * keys; clearing an include box leaves any key already in the map.
	 */
	private void DealDeviceBeiXiAction(View view, final int position,
			final SceneDeviceActionInfo oDevice) {
		final Map<String, String> actionMap = oDevice.getDeviceActionMap();

		final CheckBox cb = (CheckBox) view
				.findViewById(R.id.look_switch);

		final CheckBox checkBoxSwitch = (CheckBox) view
				.findViewById(R.id.checkBoxLook);

		final String lookSwitch = ByteDeal.byteTobyteString(ParamObject.BabyLook,
				false);

		if (actionMap.containsKey(lookSwitch)) {
			String value = actionMap.get(lookSwitch);

			checkBoxSwitch.setChecked(true);

			if (value.equals("1")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		}

		final CheckBox cbSensor = (CheckBox) view
				.findViewById(R.id.sensor_switch);

		final CheckBox checkBoxSensorSwitch = (CheckBox) view
				.findViewById(R.id.checkBoxSensor);

		final String sensorSwitch = ByteDeal.byteTobyteString(
				ParamObject.LedSenseEnable, false);
		if (actionMap.containsKey(sensorSwitch)) {
			String value = actionMap.get(sensorSwitch);

			checkBoxSensorSwitch.setChecked(true);

			if (value.equals("1")) {
				cbSensor.setChecked(true);
			} else {
				cbSensor.setChecked(false);
			}
		}

		final CheckBox cbLedSwitch = (CheckBox) view
				.findViewById(R.id.led_switch);

		final CheckBox checkBoxLedSwitch = (CheckBox) view
				.findViewById(R.id.checkBoxLed);

		final String ledSwitch = ByteDeal.byteTobyteString(ParamObject.LedSwitch,
				false);

		if (actionMap.containsKey(ledSwitch)) {
			String value = actionMap.get(ledSwitch);

			checkBoxLedSwitch.setChecked(true);

			if (value.equals("1")) {
				cbLedSwitch.setChecked(true);
			} else {
				cbLedSwitch.setChecked(false);
			}
		}

		final CheckBox checkBoxLightAdjust = (CheckBox) view
				.findViewById(R.id.checkBoxAdjust);
		Spinner spinner = (Spinner) view.findViewById(R.id.spinnerLightLevel);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int index, long arg3) {
				// A spinner reports its shown selection once laid out, so opening this dialog
				// resets the shared field to what is shown here. Index 3 gives 6.
				mLightLevelValue = index * 2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		final String lightAdjust = ByteDeal
				.byteTobyteString(ParamObject.LedFix, false);

		if (actionMap.containsKey(lightAdjust)) {
			String value = actionMap.get(lightAdjust);

			checkBoxLightAdjust.setChecked(true);

			// Reverse of index*2: a stored "6" selects index 3.
			spinner.setSelection(Integer.valueOf(value) / 2);
		}

		final CheckBox checkBoxSenseAdjust = (CheckBox) view
				.findViewById(R.id.checkBoxSense);
		Spinner spinnerSoundSensor = (Spinner) view
				.findViewById(R.id.spinnerSoundSensor);
		spinnerSoundSensor
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int index, long arg3) {
						mSoundSensor = index * 20;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		final String sensorBaby = ByteDeal.byteTobyteString(
				ParamObject.SoundSensibility, false);

		if (actionMap.containsKey(sensorBaby)) {
			String value = actionMap.get(sensorBaby);

			checkBoxSenseAdjust.setChecked(true);

			// Reverse of index*20: a stored "60" selects index 3.
			spinnerSoundSensor.setSelection(Integer.valueOf(value) / 20);
		}

		final AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
		build.setCancelable(false);
		build.setIcon(R.drawable.rc_study);
		build.setTitle("情景动作选择");
		build.setView(view);
		build.create();
		build.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Map<String, String> actionMap = new HashMap<String, String>();
				actionMap = oDevice.getDeviceActionMap();
				String key;
				// Nothing is written unless the device is still marked selected in the adapter.
				if (mSceneDeviceAdapter.mSelectStatusArray[position]) {

					if (checkBoxSwitch.isChecked()) {

						key = ByteDeal.byteTobyteString(ParamObject.BabyLook,
								false);

						String status = "0";
						if (cb.isChecked()) {
							status = "1";
						}

						actionMap.put(key, status);
					}

					if (checkBoxSensorSwitch.isChecked()) {

						key = ByteDeal.byteTobyteString(
								ParamObject.LedSenseEnable, false);

						String status = "0";
						if (cbSensor.isChecked()) {
							status = "1";
						}

						actionMap.put(key, status);
					}

					if (checkBoxLedSwitch.isChecked()) {

						key = ByteDeal.byteTobyteString(ParamObject.LedSwitch,
								false);

						String status = "0";
						if (cbLedSwitch.isChecked()) {
							status = "1";
						}

						actionMap.put(key, status);
					}

					if (checkBoxLightAdjust.isChecked()) {

						key = ByteDeal
								.byteTobyteString(ParamObject.LedFix, false);
						actionMap.put(key, String.valueOf(mLightLevelValue));
					}

					if (checkBoxSenseAdjust.isChecked()) {

						key = ByteDeal.byteTobyteString(
								ParamObject.SoundSensibility, false);
						actionMap.put(key, String.valueOf(mSoundSensor));
					}

					oDevice.setDeviceActionMap(actionMap);
					mSceneInfo.getSceneDeviceActionInfoList().set(
							position, oDevice);
				}
			}
		});
		build.setNegativeButton("取消", null);
		build.show();
	}

	/**
	 * Edits the LED's LedSwitch on/off, its LedFix level (spinner index*2) and its LedColorTemp
	 * (spinner index*10), each behind its own include box. Like the other multi-action editors,
	 * confirm only adds or overwrites keys, and only while the device is selected.
	 */
	private void DealDeviceLedAction(View view, final int position,
			final SceneDeviceActionInfo oDevice) {
		final Map<String, String> actionMap = oDevice.getDeviceActionMap();
		final CheckBox cbSwitch = (CheckBox) view
				.findViewById(R.id.led_switch);

		final CheckBox checkBoxSwitch = (CheckBox) view
				.findViewById(R.id.checkBoxSwitch);

		final String swParam = ByteDeal.byteTobyteString(ParamObject.LedSwitch,
				false);

		if (actionMap.containsKey(swParam)) {
			String value = actionMap.get(swParam);

			checkBoxSwitch.setChecked(true);

			if (value.equals("1")) {
				cbSwitch.setChecked(true);
			} else {
				cbSwitch.setChecked(false);
			}
		}

		final CheckBox checkBoxLightAdjust = (CheckBox) view
				.findViewById(R.id.checkBoxAdjust);
		Spinner spinner = (Spinner) view.findViewById(R.id.spinnerLightLevel);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int index, long arg3) {
				mLightLevelValue = index * 2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		final String lightParam = ByteDeal.byteTobyteString(ParamObject.LedFix,
				false);
		if (actionMap.containsKey(lightParam)) {
			String value = actionMap.get(lightParam);

			checkBoxLightAdjust.setChecked(true);

			spinner.setSelection(Integer.valueOf(value) / 2);
		}

		final CheckBox checkBoxTempAdjust = (CheckBox) view
				.findViewById(R.id.checkBoxAdjustColorTemp);
		Spinner spinnerTemp = (Spinner) view
				.findViewById(R.id.spinnerColorTemp);

		spinnerTemp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int index, long arg3) {
				// Index 4 gives 40; a stored "40" is restored to index 4 by the division below.
				mColorTempValue = index * 10;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		final String tempParam = ByteDeal.byteTobyteString(
				ParamObject.LedColorTemp, false);
		if (actionMap.containsKey(tempParam)) {
			String value = actionMap.get(tempParam);
			checkBoxTempAdjust.setChecked(true);

			spinnerTemp.setSelection(Integer.valueOf(value) / 10);
		}

		final AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
		build.setCancelable(false);
		build.setIcon(R.drawable.rc_study);
		build.setTitle("情景动作选择");
		build.setView(view);
		build.create();
		build.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Map<String, String> actionMap = new HashMap<String, String>();
				actionMap = oDevice.getDeviceActionMap();
				String key;
				if (mSceneDeviceAdapter.mSelectStatusArray[position]) {

					if (checkBoxSwitch.isChecked()) {

						key = swParam;

						String status = "0";
						if (cbSwitch.isChecked()) {
							status = "1";
						}

						actionMap.put(key, status);
					}

					if (checkBoxLightAdjust.isChecked()) {

						key = lightParam;
						actionMap.put(key, String.valueOf(mLightLevelValue));
					}

					if (checkBoxTempAdjust.isChecked()) {

						key = tempParam;
						actionMap.put(key, String.valueOf(mColorTempValue));
					}

					oDevice.setDeviceActionMap(actionMap);
					mSceneInfo.getSceneDeviceActionInfoList().set(
							position, oDevice);
				}
			}
		});
		build.setNegativeButton("取消", null);
		build.show();
	}

	/**
	 * Same flow as DealDeviceLedAction without colour temperature; it uses the same LedSwitch and
	 * LedFix keys.
	 */
	private void DealDeviceInfraredAction(View view, final int position,
			final SceneDeviceActionInfo oDevice) {
		final Map<String, String> actionMap = oDevice.getDeviceActionMap();
		final CheckBox cbSwitch = (CheckBox) view
				.findViewById(R.id.led_switch);

		final CheckBox checkBoxSwitch = (CheckBox) view
				.findViewById(R.id.checkBoxSwitch);

		final String swParam = ByteDeal.byteTobyteString(ParamObject.LedSwitch,
				false);

		if (actionMap.containsKey(swParam)) {
			String value = actionMap.get(swParam);

			checkBoxSwitch.setChecked(true);

			if (value.equals("1")) {
				cbSwitch.setChecked(true);
			} else {
				cbSwitch.setChecked(false);
			}
		}

		final CheckBox checkBoxLightAdjust = (CheckBox) view
				.findViewById(R.id.checkBoxAdjust);
		Spinner spinner = (Spinner) view.findViewById(R.id.spinnerLightLevel);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int index, long arg3) {
				mLightLevelValue = index * 2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		final String lightParam = ByteDeal.byteTobyteString(ParamObject.LedFix,
				false);
		if (actionMap.containsKey(lightParam)) {
			String value = actionMap.get(lightParam);

			checkBoxLightAdjust.setChecked(true);

			spinner.setSelection(Integer.valueOf(value) / 2);
		}

		final AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
		build.setCancelable(false);
		build.setIcon(R.drawable.rc_study);
		build.setTitle("情景动作选择");
		build.setView(view);
		build.create();
		build.setPositiveButton(" 确 定 ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Map<String, String> actionMap = new HashMap<String, String>();
				actionMap = oDevice.getDeviceActionMap();
				String key;
				if (mSceneDeviceAdapter.mSelectStatusArray[position]) {

					if (checkBoxSwitch.isChecked()) {

						key = swParam;

						String status = "0";
						if (cbSwitch.isChecked()) {
							status = "1";
						}

						actionMap.put(key, status);
					}

					if (checkBoxLightAdjust.isChecked()) {

						key = lightParam;
						actionMap.put(key, String.valueOf(mLightLevelValue));
					}

					oDevice.setDeviceActionMap(actionMap);
					mSceneInfo.getSceneDeviceActionInfoList().set(
							position, oDevice);
				}
			}
		});
		build.setNegativeButton("取消", null);
		build.show();
	}

	/**
	 * Shows the pictures in a grid. Grid position p holds type p+1, so an existing type is
	 * highlighted at type-1. A tap only updates the highlight and the temp type; the dialog's
	 * confirm applies it.
	 */
	private void InitScenePicWidget(View view) {

		GridView gridView = (GridView) view.findViewById(R.id.gridViewScenePic);

		final List<Integer> scenePicList = GetScenePictureList();

		final ScenePictureAdapter adapter = new ScenePictureAdapter(mActivity,
				scenePicList);
		if (mSelectSceceType >= 1) {
			adapter.setSeclection(mSelectSceceType - 1);
		}

		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				adapter.setSeclection(position);
				adapter.notifyDataSetChanged();
				mSelectSceceTypeTemp = scenePicList.get(position);
			}

		});
	}

	/**
	 * Types 1 to 6 in order, matching the cases in SetScenePic, so list position plus one equals
	 * the type.
	 */
	private List<Integer> GetScenePictureList() {
		List<Integer> list = new ArrayList<Integer>();

		list.add(1);
		list.add(2);
		list.add(3);
		list.add(4);
		list.add(5);
		list.add(6);

		return list;
	}	
}
