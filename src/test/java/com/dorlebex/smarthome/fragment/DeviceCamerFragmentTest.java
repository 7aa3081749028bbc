package com.dorlebex.smarthome.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.TestSupport;
import com.dorlebex.smarthome.activity.MainActivity;
import com.dorlebex.smarthome.activity.PlayActivity;
import com.dorlebex.smarthome.bean.CamerInfo;
import com.dorlebex.smarthome.util.BridgeService;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vstc2.nativecaller.NativeCaller;

@RunWith(RobolectricTestRunner.class)
public class DeviceCamerFragmentTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        resetCameras();
    }

    @After
    public void tearDown() {
        NativeCaller.ClearCameras(); // ends the picture stream
    }

    /**
     * Cuts off the camera screens of earlier tests in this JVM, whose threads go on calling back:
     * BridgeService's listeners are cleared, the stand-in forgets its cameras and finishes the
     * callbacks under way, and what those left on the main looper runs now (an earlier camera list
     * reloads the shared list from its own database then, not after this test's list is read).
     */
    public static void resetCameras() {
        BridgeService.setIpcamClientInterface(null);
        BridgeService.setAddCameraInterface(null);
        BridgeService.setWifiInterface(null);
        BridgeService.setPlayInterface(null);
        NativeCaller.ClearCameras();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Stores a camera as the app does and gives the stand-in one with the same id and password. */
    public static void storeCamera(Context context, String did, String name, String mac, boolean online) {
        CamerInfo camerInfo = new CamerInfo();
        camerInfo.setCamerId(did);
        camerInfo.setCamerName(name);
        camerInfo.setCamerMac(mac);
        camerInfo.setCamerPass("888888");
        DataCommon.UpdateCamerInfo(new DataBaseHelper(context), camerInfo);
        NativeCaller.AddCamera(did, name, mac, "192.168.1.20", 81, "admin", "888888", online, "Home", 3,
                "homekey", new NativeCaller.WifiNet("Home", "00:11:22:33:44:01", 3, 80, 6),
                new NativeCaller.WifiNet("Office", "00:11:22:33:44:02", 3, 60, 11));
    }

    /** Opens the device tab's camera list. */
    public static ListView openCameraTab(MainActivity main) {
        main.findViewById(R.id.tab_device).performClick();
        main.findViewById(R.id.frame_device_camera).performClick();
        return ((PullToRefreshListView) main.findViewById(R.id.listViewCamerInfo)).getRefreshableView();
    }

    /** The row of the camera at index (the list's first row is the refresh header). */
    public static View row(ListView list, int index) {
        return list.getAdapter().getView(index + 1, null, list);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    public static void waitForStatus(ListView list, int status) throws Exception {
        String text = list.getContext().getString(status);
        TestSupport.waitFor(text, 5000, () -> text.equals(text(row(list, 0), R.id.textViewStatus)));
    }

    /**
     * Waits for the "摄像机连接" dialog of a single camera's connection to close (its thread closes
     * it; a close left for after the test would reach the next test's main looper).
     */
    public static void waitForConnectDialog() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("摄像机连接", shadowOf((AlertDialog) dialog).getTitle());
        TestSupport.waitFor("connection dialog closed", 3000, () -> !dialog.isShowing());
    }

    public static AlertDialog longPress(ListView list, int index) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, index), index + 1, index + 1);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void clickOnItem(AlertDialog dialog, int which) {
        shadowOf(dialog).clickOnItem(which);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void onlineCameraIsListedAndATapShowsItsPicture() throws Exception {
        storeCamera(mContext, "VSTC100001AAAAA", "Door", "AC:CF:23:00:00:01", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openCameraTab(main);
        waitForStatus(list, R.string.pppp_status_online);
        assertEquals("Door", text(row(list, 0), R.id.deviceIdTextView));

        list.performItemClick(row(list, 0), 1, 1);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
        assertEquals("Door", text(activity.getWindow().getDecorView(), R.id.textViewCameraName));
        ImageView picture = (ImageView) activity.findViewById(R.id.imageViewPlay);
        TestSupport.waitFor("picture", 3000, () -> picture.getDrawable() != null);
    }

    @Test
    public void offlineCameraSaysSoAndATapReconnectsIt() throws Exception {
        storeCamera(mContext, "VSTC100002BBBBB", "Yard", "AC:CF:23:00:00:02", false);
        // Online at the last start (a new row says 设备不在线 before any connection is tried).
        ContentValues online = new ContentValues();
        online.put("status", 2);
        SQLiteDatabase db = new DataBaseHelper(mContext).getWritableDatabase();
        db.update("CamerInfo", online, "deviceId=?", new String[] { "VSTC100002BBBBB" });
        db.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openCameraTab(main);
        waitForStatus(list, R.string.device_not_on_line);

        // Wi-Fi set-up is only for an online camera.
        clickOnItem(longPress(list, 0), 4);
        String offline = mContext.getString(R.string.device_not_on_line);
        TestSupport.waitFor("status toast", 5000, () -> ShadowToast.showedToast(offline));
        assertNull(shadowOf(main).getNextStartedActivity());

        NativeCaller.GetCamera("VSTC100002BBBBB").online = true;
        list.performItemClick(row(list, 0), 1, 1);
        waitForConnectDialog();
        waitForStatus(list, R.string.pppp_status_online);
        TestSupport.waitFor("toast", 5000, () -> ShadowToast.showedToast("摄像机不在线"));
    }

    @Test
    public void longPressViewsEditsRefreshesAndDeletes() throws Exception {
        storeCamera(mContext, "VSTC100003CCCCC", "Hall", "AC:CF:23:00:00:03", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openCameraTab(main);
        waitForStatus(list, R.string.pppp_status_online);

        clickOnItem(longPress(list, 0), 0);
        CharSequence[] info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("设备ID:  VSTC100003CCCCC", info[0].toString());
        assertEquals("设备MAC :AC:CF:23:00:00:03", info[2].toString());

        // Edit: the new name and password are stored; refresh connects with them.
        clickOnItem(longPress(list, 0), 1);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.editTextName)).setText("Gate");
        ((EditText) edit.findViewById(R.id.editTextPass)).setText("123456");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Gate", text(row(list, 0), R.id.deviceIdTextView));
        clickOnItem(longPress(list, 0), 2);
        waitForConnectDialog();
        waitForStatus(list, R.string.pppp_status_pwd_error);

        clickOnItem(longPress(list, 0), 3);
        assertEquals(1, list.getAdapter().getCount()); // the list is read again from the table
    }
}
