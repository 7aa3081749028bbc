/*
 * Lists the alarm messages that DataCommon returns for the arguments 2, 5 and 6 in one
 * pull-to-refresh list, backed by DataBaseHelper. The list, its adapter and the database helper
 * are static, so every path that reloads data replaces mAlarmMsgList and hands the new reference
 * to the adapter before notifying it. Data is reloaded from a pull gesture through GetDataTask,
 * from the title-bar menu, and from an UPDATE_GENERAL_ACTION broadcast. Tapping an unread row
 * marks it read in memory and in the database.
 */
package com.dorlebex.smarthome.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.adapter.AlarmMsgInfoAdapter;
import com.dorlebex.smarthome.bean.AlarmMsgInfo;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.PopMenu;
import com.dorlebex.smarthome.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public class GeneralMsgActivity extends FragmentActivity {
	private TitleView mTitle;

	private static AlarmMsgInfoAdapter mAlarmMsgAdapter;
	private static List<AlarmMsgInfo> mAlarmMsgList = new ArrayList<AlarmMsgInfo>();
	private PullToRefreshListView mListViewGeneralMsg;
	private static DataBaseHelper mSqldata;

	private PopMenu mPopMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alarm_msg);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		mTitle = (TitleView) findViewById(R.id.titleViewAlarmMsgInfo);
		mTitle.setTitle(R.string.all_info);
		mTitle.setLeftButton(R.string.back,
				new TitleView.OnLeftButtonClickListener() {
					@Override
					public void onClick(View button) {
						GeneralMsgActivity.this.finish();
					}
				});

		mPopMenu = new PopMenu(this);
		// Menu position 0 clears all three message groups and position 1 marks them all read,
		// matching the switch cases below.
		mPopMenu.addItems(new String[] { "清除消息", "批量确认" });
		mPopMenu.getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						switch (position) {
						// 清除消息
						case 0:
							DataCommon.ClearMessageInfo(mSqldata, 2);
							DataCommon.ClearMessageInfo(mSqldata, 5);
							DataCommon.ClearMessageInfo(mSqldata, 6);
							// After clearing the database the in-memory list is emptied too, so
							// the adapter shows nothing without a reload.
							mAlarmMsgList.clear();
							mAlarmMsgAdapter.setAlarmMsgInfoList(mAlarmMsgList);
							mAlarmMsgAdapter.notifyDataSetChanged();
							break;
						// 全部标记为已读
						case 1:
							DataCommon.UpdateAlarmMsgReadedStatus(mSqldata, 2);
							DataCommon.UpdateAlarmMsgReadedStatus(mSqldata, 5);
							DataCommon.UpdateAlarmMsgReadedStatus(mSqldata, 6);
							// GetAllMsgInfo returns a new list object, so the adapter has to be
							// given the new reference.
							mAlarmMsgList = GetAllMsgInfo();
							mAlarmMsgAdapter.setAlarmMsgInfoList(mAlarmMsgList);
							mAlarmMsgAdapter.notifyDataSetChanged();
							break;
						default:
							break;
						}
						// The menu closes after any selection, including unknown positions.
						mPopMenu.dismiss();
					}
				});
		mTitle.setRightButton(R.string.function_option,
				new TitleView.OnRightButtonClickListener() {
					@Override
					public void onClick(View button) {
						mPopMenu.showAsDropDown(button);
					}
				});

		// The helper must exist before GetAllMsgInfo runs on the next line, since every DataCommon
		// call uses it.
		mSqldata = new DataBaseHelper(this);
		mAlarmMsgList = GetAllMsgInfo();
		mListViewGeneralMsg = (PullToRefreshListView) findViewById(R.id.listViewAlarmMsgInfo);
		mListViewGeneralMsg
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						new GetDataTask().execute();
					}
				});

		mAlarmMsgAdapter = new AlarmMsgInfoAdapter(this, mAlarmMsgList);
		ListView actualListView = mListViewGeneralMsg.getRefreshableView();
		actualListView.setAdapter(mAlarmMsgAdapter);
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, final View arg1,
					final int position, final long arg3) {
				// the pull-to-refresh header occupies position 0
				int index = position - 1;
				AlarmMsgInfo mAlarmMsgInfo = mAlarmMsgList.get(index);
				// Only unread rows change, so tapping an already-read message leaves the list and
				// database untouched.
				if (!mAlarmMsgInfo.getAlarmMsgReaded()) {
					mAlarmMsgInfo.setAlarmMsgReaded(true);

					mAlarmMsgList.set(index, mAlarmMsgInfo);
					mAlarmMsgAdapter.UpdateAlarmMsgInfoList(index,
							mAlarmMsgInfo);
					mAlarmMsgAdapter.notifyDataSetChanged();
					// The message id links the row to its database record, so the read flag
					// persists across reloads.
					DataCommon.UpdateAlarmMsgReadStatus(mSqldata,
							mAlarmMsgInfo.getAlarmMsgId(), true);
				}
			}
		});
		// Registration here pairs with unregisterReceiver in onDestroy; a receiver left registered
		// would outlive the activity.
		registerMessageReceiver();

	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	public static final String UPDATE_GENERAL_ACTION = "com.dorlebex.smarthome.UPDATE_GENERAL_ACTION";
	private UpdateNewReceiver mMessageReceiver;

	public void registerMessageReceiver() {
		mMessageReceiver = new UpdateNewReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority matters only for ordered broadcasts, where receivers with higher values get the
		// intent first.
		filter.setPriority(1000);
		filter.addAction(UPDATE_GENERAL_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	public class UpdateNewReceiver extends BroadcastReceiver {
		public UpdateNewReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Checks the action again even though the filter admits only this one.
			if (UPDATE_GENERAL_ACTION.equals(intent.getAction())) {
				DealUpdateMsg();
			}
		}
	}

	/**
	 * Concatenates the groups in a fixed order, 2 then 5 then 6, so the list shows all group-2
	 * messages first. For example, three, one and two messages give a five-row list with the
	 * group-6 rows at indices 3 and 4.
	 */
	private List<AlarmMsgInfo> GetAllMsgInfo() {
		List<AlarmMsgInfo> allMsgList = DataCommon.GetAlarmMsgInfoList(mSqldata, 2);
		List<AlarmMsgInfo> mUpdateMsgList = DataCommon.GetAlarmMsgInfoList(
				mSqldata, 5);
		allMsgList.addAll(mUpdateMsgList);
		List<AlarmMsgInfo> mAlarmSwitchMsgList = DataCommon
				.GetAlarmMsgInfoList(mSqldata, 6);
		allMsgList.addAll(mAlarmSwitchMsgList);
		return allMsgList;
	}

	private void DealUpdateMsg() {
		// Any failure during the reload is printed and swallowed, leaving the previously shown
		// list in place.
		try {
			mAlarmMsgList = GetAllMsgInfo();
			mAlarmMsgAdapter.setAlarmMsgInfoList(mAlarmMsgList);
			mAlarmMsgAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * doInBackground does the delay and the database read off the UI thread, and onPostExecute
	 * swaps the list in on the UI thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<AlarmMsgInfo>> {
		@Override
		protected List<AlarmMsgInfo> doInBackground(Void... params) {
			try {
				// The 2-second delay keeps the refresh indicator visible; an interrupt skips the
				// reload and leaves the current list in place.
				Thread.sleep(2000);
				return GetAllMsgInfo();
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<AlarmMsgInfo> result) {
			if (result != null) {
				mAlarmMsgList = result;
				mAlarmMsgAdapter.setAlarmMsgInfoList(result);
				mAlarmMsgAdapter.notifyDataSetChanged();
			}
			// Runs whether or not data arrived, so the refresh indicator always stops.
			mListViewGeneralMsg.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

}
