/*
 * Shows the stored appliances in a grid, opens a control screen chosen by each appliance's type,
 * and lets the user add, edit or delete appliances. onActivityCreated wires up the title bar, the
 * add link and the grid, and loads the list from the ApplianceInfo table. onResume reloads the
 * list each time the fragment comes back. Adding and editing both launch AddApplianceActivity with
 * request code 1 and a serialized ApplianceInfo, and a returned result code of 2304 upserts the
 * returned appliance and reloads. Each database method opens its own connection and closes it in
 * finally, and the list is cleared and refilled in place before notifyDataSetChanged is called on
 * the adapter.
 */
package com.dorlebex.smarthome.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.activity.AddApplianceActivity;
import com.dorlebex.smarthome.activity.AirConditionActivity;
import com.dorlebex.smarthome.activity.AlarmControlActivity;
import com.dorlebex.smarthome.activity.CurtainControlActivity;
import com.dorlebex.smarthome.activity.FanActivity;
import com.dorlebex.smarthome.activity.LEDControlActivity;
import com.dorlebex.smarthome.activity.STBControlActivity;
import com.dorlebex.smarthome.activity.SoundControlActivity;
import com.dorlebex.smarthome.activity.SwitchControlActivity;
import com.dorlebex.smarthome.activity.TvControlActivity;
import com.dorlebex.smarthome.adapter.ApplianceAdapter;
import com.dorlebex.smarthome.bean.ApplianceInfo;
import com.dorlebex.smarthome.util.Common;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.view.TitleView;

import java.util.ArrayList;

public class ApplianceFragment extends Fragment {
    private ApplianceAdapter mAdapter = null;
    /**
     * Rows read from the ApplianceInfo table. This same list object is handed to the adapter in
     * onActivityCreated and is only cleared and refilled, never reassigned. The click handlers
     * index it by grid position.
     */
    private ArrayList<ApplianceInfo> mApplianceInfoList = new ArrayList<ApplianceInfo>();

    private FragmentActivity mActivity = null;
    private TitleView mTitle = null;
    private View mParent = null;
    private GridView gridView = null;
    /**
     * Helper that yields a database for each load, upsert or delete. It is created in
     * onActivityCreated, so no database method may run before that callback.
     */
    private DataBaseHelper mSqlata = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment framework.
        View view = inflater.inflate(R.layout.fragment_applicance, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView only returns the inflated layout once onCreateView has returned, so the view
        // lookups below must stay in this callback.
        mActivity = this.getActivity();
        mParent = this.getView();
        mSqlata = new DataBaseHelper(mActivity);

        mTitle = (TitleView) mParent.findViewById(R.id.titleViewRemoteControl);
        mTitle.setTitle(R.string.title_home);
        // The exit button gets a listener that finishes the host activity, but it is hidden right
        // away, as is the help button, whose listener does nothing.
        mTitle.setLeftButton(R.string.exit, new TitleView.OnLeftButtonClickListener() {
            @Override
            public void onClick(View button) {
                mActivity.finish();
            }
        });
        mTitle.hiddenLeftButton();
        mTitle.setRightButton(R.string.help, new TitleView.OnRightButtonClickListener() {

            @Override
            public void onClick(View button) {
            }
        });
        mTitle.hiddenRightButton();

        // Looked up through the activity rather than mParent, so the search covers the whole
        // activity view hierarchy; the grid below is found the same way.
        TextView addRemoteControlTxt = (TextView) mActivity.findViewById(R.id.textViewAdd);
        addRemoteControlTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, AddApplianceActivity.class);
                Bundle mBundle = new Bundle();
                // An empty ApplianceInfo is sent under the same key and request code that the edit
                // path uses with an existing appliance, so both return through onActivityResult.
                ApplianceInfo applianceInfo = new ApplianceInfo();
                mBundle.putSerializable("ApplianceInfo", applianceInfo);
                intent.putExtras(mBundle);
                startActivityForResult(intent, 1);
            }
        });
        /**
         * 初始化界面
         */
        GetApplianceList();
        // The list is filled before the adapter is built, so the grid shows stored appliances on
        // first draw. mAdapter must exist before onResume, which calls notifyDataSetChanged on it.
        mAdapter = new ApplianceAdapter(mActivity, mApplianceInfoList);
        gridView = (GridView) mActivity.findViewById(R.id.gridViewDevice);
        gridView.setAdapter(mAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The appliance comes from the fragment's list, while the type comes from the
                // adapter's item at the same position; both lookups are by position.
                ApplianceInfo applianceInfo = mApplianceInfoList.get(position);
                int typeValue = mAdapter.getItem(position).getApplianceType();
                // Type values map to screens: 1 TV, 2 air conditioner, 3 alarm, 4 sound, 6 switch,
                // 7 fan, 8 LED, 9 curtain, 10 set-top box. Each case passes the tapped appliance
                // under the key ApplianceInfo. A value outside 1 to 10, such as 0 or 11, falls to
                // default.
                switch (typeValue) {
                    case 1:
                        /**
                         * 打开电视控制界面
                         */
                        Intent tvIntent = new Intent(mActivity, TvControlActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("ApplianceInfo", applianceInfo);
                        tvIntent.putExtras(mBundle);
                        startActivity(tvIntent);
                        break;
                    case 2:
                        /**
                         * 打开空调控制界面
                         */
                        Intent acIntent = new Intent(mActivity, AirConditionActivity.class);
                        mBundle = new Bundle();
                        mBundle.putSerializable("ApplianceInfo", applianceInfo);
                        acIntent.putExtras(mBundle);
                        startActivity(acIntent);
                        break;
                    case 3:
                        Intent alarmIntent = new Intent(mActivity, AlarmControlActivity.class);
                        mBundle = new Bundle();
                        mBundle.putSerializable("ApplianceInfo", applianceInfo);
                        alarmIntent.putExtras(mBundle);
                        startActivity(alarmIntent);
                        break;
                    case 4:
                        Intent intent = new Intent(mActivity, SoundControlActivity.class);
                        mBundle = new Bundle();
                        mBundle.putSerializable("ApplianceInfo", applianceInfo);
                        intent.putExtras(mBundle);
                        startActivity(intent);
                        break;
                    case 5:
                        // type 5 has no control screen
                        break;
                    case 6:
                        Intent intent1 = new Intent(mActivity, SwitchControlActivity.class);
                        mBundle = new Bundle();
                        mBundle.putSerializable("ApplianceInfo", applianceInfo);
                        intent1.putExtras(mBundle);
                        startActivity(intent1);
                        break;
                    case 10:
                        Intent stbIntent = new Intent(mActivity, STBControlActivity.class);
                        mBundle = new Bundle();
                        mBundle.putSerializable("ApplianceInfo", applianceInfo);
                        stbIntent.putExtras(mBundle);
                        startActivity(stbIntent);
                        break;
                    case 8:
                        Intent ledControlIntent = new Intent(mActivity, LEDControlActivity.class);
                        mBundle = new Bundle();
                        mBundle.putSerializable("ApplianceInfo", applianceInfo);
                        ledControlIntent.putExtras(mBundle);
                        startActivity(ledControlIntent);
                        break;
                    case 7:
                        Intent fanControlIntent = new Intent(mActivity, FanActivity.class);
                        mBundle = new Bundle();
                        mBundle.putSerializable("ApplianceInfo", applianceInfo);
                        fanControlIntent.putExtras(mBundle);
                        startActivity(fanControlIntent);
                        break;
                    case 9:
                        Intent curtainIntent = new Intent(mActivity, CurtainControlActivity.class);
                        mBundle = new Bundle();
                        mBundle.putSerializable("ApplianceInfo", applianceInfo);
                        curtainIntent.putExtras(mBundle);
                        startActivity(curtainIntent);
                        break;
                    default:
                        // An unknown type only shows a toast and opens nothing.
                        Common.showToast("未定义遥控类型", mActivity);
                        break;
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                showItemEditAlertDialog(position);
                // Returning true consumes the long press, so the item click listener does not also
                // fire and open a control screen.
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, not requestCode, so results from both the add and edit
        // launches arrive here. Only 2304 is acted on, and for it data must carry extras holding
        // an ApplianceInfo. Any other code, such as a cancel, leaves the list untouched.
        switch (resultCode) {
            case 2304:
                ApplianceInfo applianceInfo = (ApplianceInfo) data.getExtras().getSerializable(
                        "ApplianceInfo");
                // The order matters: write first, then reload so the new row is read, then refresh
                // the grid. Reloading before the write would show stale data.
                UpdateApplianceInfoData(applianceInfo);
                GetApplianceList();
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    private void showItemEditAlertDialog(final int itemPosition) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(R.string.rc_edit);
        // Index 0 is delete and index 1 is edit, matching the switch on which below.
        final String[] dataArray = {
                "删除遥控", "更改遥控"
        };

        dialog.setItems(dataArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The position was captured at the long press, and the appliance is fetched from
                // the list only after the user picks an action.
                final ApplianceInfo applianceInfo = mApplianceInfoList.get(itemPosition);
                switch (which) {
                    case 0:
                        /**
                         * 删除遥控界面
                         */
                        new AlertDialog.Builder(mActivity)
                                .setTitle("确认删除此遥控吗？")
                                .setIcon(R.drawable.confirm_48)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // These steps run only after confirmation: delete the
                                        // rows, reload the list, then refresh the grid. The
                                        // negative button has a null listener, so it just closes
                                        // the dialog.
                                        removeApplianceInfoData(applianceInfo);
                                        GetApplianceList();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton("返回", null)
                                .show();
                        break;
                    case 1:
                        /**
                         * 编辑遥控界面
                         */
                        Intent intent = new Intent(mActivity, AddApplianceActivity.class);
                        Bundle mBundle = new Bundle();
                        mBundle.putSerializable("ApplianceInfo", applianceInfo);
                        intent.putExtras(mBundle);
                        // Edit uses the same request code and extra key as add, so the result goes
                        // through the same upsert, which updates the existing row by its id.
                        startActivityForResult(intent, 1);
                        break;
                    default:
                        break;
                }
            }
        }).show();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the fragment resumes, including right after onActivityCreated and on
        // return from any control or add screen, so changes made there show up in the grid.
        GetApplianceList();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Upsert: queries by applianceId and, if any row matches, updates it with the seven fields;
     * otherwise it inserts a new row with those same values, which leave out applianceId. For
     * example, an id with an existing row is updated, while an id with no row produces an insert.
     */
    private void UpdateApplianceInfoData(ApplianceInfo applianceInfo) {
        SQLiteDatabase db = mSqlata.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("applianceName", applianceInfo.getApplianceName());
            values.put("applianceType", applianceInfo.getApplianceType());
            values.put("applianceBrand", applianceInfo.getApplianceBrand());
            values.put("commModule", applianceInfo.getCommModule());
            values.put("deviceNum", applianceInfo.getDeviceNum());
            values.put("commandType", applianceInfo.getCommandType());
            values.put("masterUid", applianceInfo.getMasterUid());

            Cursor cursor = db.query("ApplianceInfo", null, "applianceId=?",
                    new String[] {
                        String.valueOf(applianceInfo.getApplianceId())
                    },
                    null, null, null);
            // If the query returns null, neither the update nor the insert runs.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    db.update("ApplianceInfo", values, "applianceId=?",
                            new String[] {
                                String.valueOf(applianceInfo.getApplianceId())
                            });
                } else {
                    db.insert("ApplianceInfo", null, values);
                }
                cursor.close();
            }
        } catch (SQLException e) {
            // The exception is printed and swallowed, so the caller still reloads and refreshes as
            // if the write succeeded.
            e.printStackTrace();
        } finally {
            // The connection is closed on every call, and the next database method opens a new one
            // through the helper.
            db.close();
        }
    }

    /**
     * Deletes the rows for this id from ApplianceInfo, RemoteControl and ApplianceButtonInfo in
     * turn, with no transaction. An SQLException on one delete skips the deletes after it, while
     * the earlier ones stay done.
     */
    private void removeApplianceInfoData(ApplianceInfo applianceInfo) {
        SQLiteDatabase db = mSqlata.getWritableDatabase();
        try {
            db.delete("ApplianceInfo", "applianceId=?", new String[] {
                String.valueOf(applianceInfo.getApplianceId())
            });
            db.delete("RemoteControl", "applianceId=?", new String[] {
                String.valueOf(applianceInfo.getApplianceId())
            });
            db.delete("ApplianceButtonInfo", "applianceId=?", new String[] {
                String.valueOf(applianceInfo.getApplianceId())
            });
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    private void GetApplianceList() {
        // The list is cleared before the query, so if an SQLException occurs it holds only the
        // rows added before the failure, possibly none.
        mApplianceInfoList.clear();
        SQLiteDatabase db = mSqlata.getReadableDatabase();
        try {
            // All rows are read with no ordering, so the grid shows them in whatever order SQLite
            // returns.
            Cursor applianceCursor = db.query("ApplianceInfo", null, null, null, null, null, null);
            if (applianceCursor != null) {
                while (applianceCursor.moveToNext()) {
                    ApplianceInfo applianceInfo = new ApplianceInfo();
                    // Columns are read by index 0 to 7 as id, name, type, brand, comm module,
                    // device number, command type and master uid. This relies on the table's
                    // column order, and a different order would fill the wrong fields.
                    applianceInfo.setApplianceId(applianceCursor.getInt(0));
                    applianceInfo.setApplianceName(applianceCursor.getString(1));
                    applianceInfo.setApplianceType(applianceCursor.getInt(2));
                    applianceInfo.setApplianceBrand(applianceCursor.getInt(3));
                    applianceInfo.setCommModule(applianceCursor.getInt(4));
                    applianceInfo.setDeviceNum(applianceCursor.getInt(5));
                    applianceInfo.setCommandType(applianceCursor.getInt(6));
                    applianceInfo.setMasterUid(applianceCursor.getString(7));
                    mApplianceInfoList.add(applianceInfo);
                }
                applianceCursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The connection is closed even after a failure, and the next call reopens it through
            // the helper.
            db.close();
        }
    }
}
