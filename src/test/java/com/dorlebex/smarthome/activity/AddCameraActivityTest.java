/*
 * Robolectric tests of the camera-adding flow. MainActivity's camera tab starts AddCameraActivity
 * for a result, the test types or scans a UID and saves through the title bar, and the returned
 * intent is handed back to MainActivity by hand. The tests then check the camera list row, the
 * connect dialog, the status and the cloud upload. Before each test the camera list is reset with
 * the fragment test's helpers, and after each test login is switched off. The third test adds a
 * LAN search in ScanCameraActivity, and its result is passed up one activity at a time.
 */
package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.fragment.DeviceCamerFragmentTest.openCameraTab;
import static com.dorlebex.smarthome.fragment.DeviceCamerFragmentTest.resetCameras;
import static com.dorlebex.smarthome.fragment.DeviceCamerFragmentTest.row;
import static com.dorlebex.smarthome.fragment.DeviceCamerFragmentTest.storeCamera;
import static com.dorlebex.smarthome.fragment.DeviceCamerFragmentTest.text;
import static com.dorlebex.smarthome.fragment.DeviceCamerFragmentTest.waitForConnectDialog;
import static com.dorlebex.smarthome.fragment.DeviceCamerFragmentTest.waitForStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.TestSupport;
import com.dorlebex.smarthome.bean.CamerInfo;
import com.dorlebex.smarthome.fragment.DeviceCamerFragment;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.view.TitleView;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.CloudStandIn;
import vstc2.nativecaller.NativeCaller;

@RunWith(RobolectricTestRunner.class)
public class AddCameraActivityTest {

    /**
     * Application context used by setup, teardown and the stored-camera helper.
     */
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Resets the cameras before each test, so that row indexes such as row 2 in the LAN test
        // count only this test's cameras.
        resetCameras();
    }

    @After
    public void tearDown() {
        // The first test logs in to reach the cloud, and clearing the flag here keeps later tests
        // from starting as a logged-in user.
        AppConfig.getAppConfig(mContext).setIsLogin(false);
    }

    /**
     * Clicks the title bar's third child, which these tests use as the save button; this depends
     * on the TitleView's child order.
     */
    private static void save(AddCameraActivity activity) {
        ((TitleView) activity.findViewById(R.id.titleView)).getChildAt(2).performClick();
    }

    private static void set(AddCameraActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void cameraAddedByHandIsStoredConnectedAndSentToTheCloud() throws Exception {
        CloudStandIn cloud = CloudStandIn.start();
        cloud.cameraLists().clear();
        AppConfig.getAppConfig(mContext).setIsLogin(true);
        AppConfig.getAppConfig(mContext).setUserName("tester@example.com");
        ContentValues master = new ContentValues();
        master.put("masterUid", "0102030405060708090A0B0C");
        master.put("deviceNum", 0);
        master.put("deviceType", 0);
        new DataBaseHelper(mContext).getWritableDatabase().insert("DeviceBaseInfo", null, master);
        // Registers a camera with the same UID and password that the form will receive, so that
        // the connection after saving can report online.
        NativeCaller.AddCamera("VSTC200001AAAAA", "IPCAM", "AC:CF:23:00:01:01", "192.168.1.21", 81,
                "admin", "654321", true, "Home", 0, "");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openCameraTab(main);
        main.findViewById(R.id.textViewAddCamera).performClick();
        // Takes the intent MainActivity started for a result and builds AddCameraActivity from it,
        // so the result can be routed back to main by hand.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        AddCameraActivity activity = Robolectric.buildActivity(AddCameraActivity.class, started.intent)
                .setup().get();
        set(activity, R.id.edtNickName, "Garage");
        set(activity, R.id.edtUID, "VSTC200001AAAAA");
        set(activity, R.id.edtSecurityCode, "654321");
        save(activity);
        // Saving ends the screen with result code 1009, and that code with the result intent is
        // then delivered to MainActivity.
        assertEquals(1009, shadowOf(activity).getResultCode());

        shadowOf(main).receiveResult(started.intent, 1009, shadowOf(activity).getResultIntent());
        assertEquals("Garage", text(row(list, 0), R.id.deviceIdTextView));
        // Waits in order for the connect dialog, then the online status in the list, then the
        // cloud upload, each with its own timeout.
        waitForConnectDialog();
        waitForStatus(list, R.string.pppp_status_online);
        TestSupport.waitFor("camera list in the cloud", 5000, () -> !cloud.cameraLists().isEmpty());
        String sent = cloud.cameraLists().get(0);
        // The JSON sent to the cloud is checked by substring, so field order and any extra fields
        // do not matter.
        assertTrue(sent, sent.contains("\"DevSubUID\":\"VSTC200001AAAAA\""));
        assertTrue(sent, sent.contains("\"DevSubName\":\"Garage\""));
        assertTrue(sent, sent.contains("\"UserID\":\"tester@example.com\""));
    }

    @Test
    public void qrCodeFillsTheUidAndDefaultPasswordAndANameIsNeeded() throws Exception {
        AddCameraActivity activity = Robolectric.buildActivity(AddCameraActivity.class).setup().get();
        activity.findViewById(R.id.btnScanBarCode).performClick();
        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Answers the scanner with result code 1005 and a dashed UID. The asserts below show the
        // dashes removed, VSTC-200002-BBBBB becoming VSTC200002BBBBB, and the password 888888
        // filled in.
        shadowOf(activity).receiveResult(scan.intent, 1005, new Intent().putExtra("UID", "VSTC-200002-BBBBB"));

        // Saving with an empty name only shows a toast, and the screen stays open until a name is
        // set.
        save(activity);
        TestSupport.waitFor("toast", 5000, () -> ShadowToast.showedToast("名字不能为空"));
        assertFalse(activity.isFinishing());
        set(activity, R.id.edtNickName, "Porch");
        save(activity);
        CamerInfo camera = (CamerInfo) shadowOf(activity).getResultIntent().getSerializableExtra("CamerInfo");
        assertEquals("VSTC200002BBBBB", camera.getCamerId());
        assertEquals("888888", camera.getCamerPass());
    }

    @Test
    public void lanSearchTicksAddedCamerasEvenBesideOnesWithoutMacAndAddsANewOne() throws Exception {
        // One stored camera has no MAC and one has a MAC, and the native layer also knows a third
        // camera that is not stored.
        storeCamera(mContext, "VSTC200003CCCCC", "Hand", null, false);
        storeCamera(mContext, "VSTC200004DDDDD", "Shed", "AC:CF:23:00:01:04", true);
        NativeCaller.AddCamera("VSTC200005EEEEE", "IPCAM", "AC:CF:23:00:01:05", "192.168.1.25", 81,
                "admin", "888888", true, "Home", 0, "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView cameras = openCameraTab(main);
        main.findViewById(R.id.textViewAddCamera).performClick();
        IntentForResult added = shadowOf(main).getNextStartedActivityForResult();
        AddCameraActivity add = Robolectric.buildActivity(AddCameraActivity.class, added.intent).setup().get();
        add.findViewById(R.id.btnNetSearch).performClick();
        IntentForResult searched = shadowOf(add).getNextStartedActivityForResult();
        ScanCameraActivity scan = Robolectric.buildActivity(ScanCameraActivity.class, searched.intent)
                .setup().get();

        ListView list = (ListView) scan.findViewById(R.id.listViewCamera);
        // The search must list exactly two cameras: the stored one with a MAC at row 0 and the new
        // one at row 1.
        TestSupport.waitFor("search results", 3000, () -> list.getAdapter().getCount() == 2);
        // Runs six seconds of main-looper time so that delayed updates of the search list happen
        // before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ImageView shed = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewAdd);
        ImageView other = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.imageViewAdd);
        // The row of the camera that is already added shows the tick, and the new camera shows the
        // add icon.
        assertEquals(R.drawable.tick, shadowOf(shed.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.camera_add_32, shadowOf(other.getDrawable()).getCreatedFromResId());

        // Clicking the ticked row only shows a toast, while clicking the new row opens a naming
        // dialog whose OK ends ScanCameraActivity with 1009.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestSupport.waitFor("toast", 5000, () -> ShadowToast.showedToast("摄像机已经添加"));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("Porch");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1009, shadowOf(scan).getResultCode());

        // The result passes up two levels: the add screen finishes with the same 1009 code, and
        // its result is then given to MainActivity.
        shadowOf(add).receiveResult(searched.intent, 1009, shadowOf(scan).getResultIntent());
        assertEquals(1009, shadowOf(add).getResultCode());
        shadowOf(main).receiveResult(added.intent, 1009, shadowOf(add).getResultIntent());
        // The new camera becomes row 2 after the two stored ones and keeps the MAC found by the
        // search.
        assertEquals("Porch", text(row(cameras, 2), R.id.deviceIdTextView));
        waitForConnectDialog();
        assertEquals("AC:CF:23:00:01:05", DeviceCamerFragment.mCamerInfoList.get(2).getCamerMac());
    }
}
