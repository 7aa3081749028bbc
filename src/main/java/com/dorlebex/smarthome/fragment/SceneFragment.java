/*
 * Lists the stored scenes, runs a tapped scene at once, and lets a long press edit or delete one.
 * Adding and editing both open ScenceEditActivity; a returned scene is written to the database,
 * its alarms are rebuilt and the list is reloaded from the database. Deleting removes the row,
 * cancels all of the scene's alarms and reloads. A tap and a timer alarm deliver the same
 * broadcast, built by GetSceneActionIntent. onActivityCreated must run before any other method,
 * because it sets mActivity, mSqldata and mAdapter.
 */
package com.dorlebex.smarthome.fragment;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.activity.ScenceEditActivity;
import com.dorlebex.smarthome.adapter.SceneInfoAdapter;
import com.dorlebex.smarthome.bean.SceneInfoItem;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.view.TitleView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Scene tab: the stored scenes. A tap runs a scene through MsgTimerService.SceneActionReceiver, a
 * long press edits or deletes it, and a saved scene with a timer is scheduled with AlarmManager.
 */
public class SceneFragment extends Fragment {

    /**
     * Set in onActivityCreated and used as the Context for the database, the dialogs, the
     * broadcasts and the AlarmManager.
     */
    private FragmentActivity mActivity;
    private DataBaseHelper mSqldata;
    /**
     * The list the adapter is built with, and the list the click and long-press handlers index by
     * row position.
     */
    private List<SceneInfoItem> mSceneList = new ArrayList<SceneInfoItem>();
    private SceneInfoAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_scene, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        mSqldata = new DataBaseHelper(mActivity);
        View parent = getView();

        TitleView title = (TitleView) parent.findViewById(R.id.titleViewScene);
        title.setTitle("情景");
        title.hiddenLeftButton();
        title.setRightButton(R.string.add_scence, new TitleView.OnRightButtonClickListener() {
            @Override
            public void onClick(View button) {
                // A fresh SceneInfoItem makes the editor create a scene; the result comes back
                // through the same onActivityResult path as an edit.
                EditScene(new SceneInfoItem());
            }
        });

        ListView listView = (ListView) parent.findViewById(R.id.listViewScene);
        mAdapter = new SceneInfoAdapter(mActivity, mSceneList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tap runs the scene right away, whatever its timer or enabled flag says.
                mActivity.sendBroadcast(GetSceneActionIntent(mActivity, mSceneList.get(position)));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                ShowSceneMenu(mSceneList.get(position));
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                return true;
            }
        });
        LoadSceneList();
    }

    private void ShowSceneMenu(final SceneInfoItem sceneItem) {
        new AlertDialog.Builder(mActivity).setTitle(sceneItem.getSceneItemName())
                .setItems(new String[] { "编辑情景", "删除情景" }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the first menu entry (edit); any other index is taken as
                        // delete.
                        if (which == 0) {
                            EditScene(sceneItem);
                        } else {
                            DataCommon.DeleteSceneData(mSqldata, sceneItem);
                            // Cancelling needs only the scene's id, so it can still run after the
                            // row is deleted.
                            CancelScene(sceneItem);
                            LoadSceneList();
                        }
                    }
                }).show();
    }

    private void EditScene(SceneInfoItem sceneItem) {
        Intent intent = new Intent(mActivity, ScenceEditActivity.class);
        intent.putExtra(ScenceEditActivity.SCENE_KEY, sceneItem);
        // The request code 1 is not checked on return; only the result code decides what happens.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, or a null Intent, leaves the database and the alarms as they
        // were.
        if (resultCode == 1006 && data != null) {
            SceneInfoItem sceneItem = (SceneInfoItem) data.getSerializableExtra(ScenceEditActivity.SCENE_KEY);
            DataCommon.UpdateSceneInfoData(mSqldata, sceneItem);
            ScheduleScene(sceneItem);
            LoadSceneList();
        }
    }

    private void LoadSceneList() {
        // The whole list is re-read from the database on every add, edit or delete.
        mAdapter.setSceneInfoItemList(DataCommon.GetSceneInfoList(mSqldata));
        mAdapter.notifyDataSetChanged();
    }

    /** The broadcast that MsgTimerService.SceneActionReceiver handles. */
    private static Intent GetSceneActionIntent(Context context, SceneInfoItem sceneItem) {
        Intent intent = new Intent("SceneAction");
        // Restricting the broadcast to this package keeps other apps from receiving the scene.
        intent.setPackage(context.getPackageName());
        intent.putExtra("SceneItemInfo", sceneItem);
        return intent;
    }

    /** Slots 0..6 are the weekdays of a weekly timer (0 Monday), slot 7 the countdown. */
    private PendingIntent GetScenePendingIntent(SceneInfoItem sceneItem, int slot) {
        // Android treats intents that differ only in their extras as the same PendingIntent, so
        // the request code keeps the alarms apart: 8 per scene. For example, scene id 3 uses codes
        // 24 to 31, and its countdown (slot 7) uses 31. FLAG_UPDATE_CURRENT puts the latest saved
        // scene into the extras of an existing PendingIntent.
        return PendingIntent.getBroadcast(mActivity, sceneItem.getSceneItemId() * 8 + slot,
                GetSceneActionIntent(mActivity, sceneItem),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private AlarmManager GetAlarmManager() {
        return (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
    }

    private void CancelScene(SceneInfoItem sceneItem) {
        // All 8 slots are cancelled whatever the timer type. As a result, switching between weekly
        // and countdown, or removing weekdays, leaves no old alarm behind.
        for (int slot = 0; slot < 8; slot++) {
            GetAlarmManager().cancel(GetScenePendingIntent(sceneItem, slot));
        }
    }

    /**
     * Sets the alarms of a saved scene, if enabled and with a timer: "1|week-hour-minute" repeats
     * weekly on every chosen weekday (bit 0 Monday) at that time, "2|hours" runs once that many
     * hours after saving.
     */
    private void ScheduleScene(SceneInfoItem sceneItem) {
        // Cancelling first means a disabled scene, or one with its timer cleared, ends up with no
        // alarms at all.
        CancelScene(sceneItem);
        // The pipe has to be escaped because split takes a regex. For example, "2|3" gives
        // ["2","3"]. An empty timer gives one element, so the next check returns.
        String[] args = sceneItem.getSceneTimer().split("\\|");
        if (!sceneItem.getIsEnable() || args.length < 2) {
            return;
        }
        if (args[0].equals("2")) {
            // The int hour count is promoted to long by INTERVAL_HOUR. For example, "2|3" fires
            // once at now + 3 × 3,600,000 ms. A non-numeric count throws NumberFormatException.
            GetAlarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + Integer.parseInt(args[1]) * AlarmManager.INTERVAL_HOUR, GetScenePendingIntent(sceneItem, 7));
            return;
        }
        // Any first field other than "2" is treated as a weekly timer.
        String[] subArgs = args[1].split("-");
        if (subArgs.length < 3) {
            return;
        }
        // A bitmask of weekdays: for example, 5 (binary 101) selects Monday (bit 0) and Wednesday
        // (bit 2).
        int week = Integer.parseInt(subArgs[0]);
        Calendar now = Calendar.getInstance();
        for (int day = 0; day < 7; day++) {
            if ((week & (1 << day)) == 0) {
                continue;
            }
            // A new Calendar for each weekday starts from today's date at the chosen hour and
            // minute.
            Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(subArgs[1]));
            time.set(Calendar.MINUTE, Integer.parseInt(subArgs[2]));
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            // Calendar counts Sunday as 1, so Monday (day 0) is (DAY_OF_WEEK + 5) % 7 == 0
            while (!time.after(now) || (time.get(Calendar.DAY_OF_WEEK) + 5) % 7 != day) {
                // The date moves forward one day at a time until it is strictly in the future and
                // on the right weekday. For example, on Wednesday at 10:00 with a Monday 08:00
                // target, today's 08:00 is past, so the loop steps through Thursday to Monday and
                // stops there.
                time.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Each selected weekday gets its own alarm in slot day, repeating every 7 days from
            // its first trigger.
            GetAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY * 7, GetScenePendingIntent(sceneItem, day));
        }
    }
}
