package com.dorlebex.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.TestSupport;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.util.ByteDeal;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.UdpClientThread;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import standin.GatewayStandIn;

/** Opening a device screen as the device tab does, and the user's steps on it. */
final class DeviceScreens {

    static final String UID = GatewayStandIn.DEFAULT_UID;

    private DeviceScreens() {
    }

    /**
     * Stores the gateway row (127.0.0.2) and, for num > 0, the slave row as the device tab does
     * after a scan on the home Wi-Fi, and returns the row of device num as the tab reads it back.
     */
    static DeviceInfo tabRow(DataBaseHelper db, int num, int type) {
        store(db, 0, 0);
        if (num != 0) {
            store(db, num, type);
        }
        for (DeviceInfo row : DataCommon.GetDeviceInfoList(db)) {
            if (row.getDeviceNum() == (byte) num) {
                return row;
            }
        }
        throw new AssertionError("no row " + num);
    }

    private static void store(DataBaseHelper db, int num, int type) {
        DeviceInfo row = new DeviceInfo();
        row.setMasterUid(UID);
        row.setDeviceNum((byte) num);
        row.setDeviceType((byte) type);
        row.setIpAddress(GatewayStandIn.DEFAULT_IP);
        row.setIsAvailable(true);
        row.setHomeSSID("\"home\"|ac:cf:23:00:00:01");
        DataCommon.UpdateDeviceInfo(db, row);
    }

    /** The screen started with the "DeviceInfo" extra, once its UDP socket is bound. */
    static <T extends Activity> T open(Class<T> screen, DeviceInfo device) throws Exception {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("DeviceInfo", device));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The gateway's answers reach the screen once its own socket is bound.
        final UdpClientThread udp = ReflectionHelpers.getField(activity, "mUdpClient");
        TestSupport.waitFor("the screen's UDP socket", 3000, () -> {
            DatagramSocket socket = ReflectionHelpers.getField(udp, "mSocket");
            return udp.revHandler != null && socket != null && socket.isBound();
        });
        return activity;
    }

    /** Does one user action and waits for its toast and, as a user waits for the dialog, for the screen's worker to end. */
    static String step(Activity screen, String toast, Runnable action) throws Exception {
        return step(screen, toast::equals, action);
    }

    static String step(Activity screen, Predicate<String> toast, Runnable action) throws Exception {
        final int shown = ShadowToast.shownToastCount();
        action.run();
        TestSupport.waitFor("the toast", 5000,
                () -> ShadowToast.shownToastCount() > shown && toast.test(ShadowToast.getTextOfLatestToast()));
        awaitWorker(screen);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the screen's worker thread of the last command to end. */
    static void awaitWorker(Activity screen) throws Exception {
        final Thread worker = ReflectionHelpers.getField(screen, "mConfigThread");
        TestSupport.waitFor("the screen's worker", 5000, () -> !worker.isAlive());
    }

    static Runnable click(Activity screen, int id) {
        return () -> screen.findViewById(id).performClick();
    }

    /** The title's right button ("refresh"). */
    static Runnable refresh(Activity screen, int titleId) {
        return () -> ((ViewGroup) screen.findViewById(titleId)).getChildAt(2).performClick();
    }

    /** The user drags the bar to progress and lets go. */
    static Runnable slide(Activity screen, int id, int progress) {
        return () -> {
            SeekBar bar = screen.findViewById(id);
            bar.setProgress(progress);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        };
    }

    /** Broadcasts a frame to the app's port from the given address, as the gateway's answers arrive. */
    static void broadcastToTheApp(byte[] frame, String fromIp) throws Exception {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(fromIp, 0));
        socket.setBroadcast(true);
        socket.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.255.255.255"), 40000));
        socket.close();
    }

    /** Sends the gateway a request as another phone would (objects as on the wire; the stand-in does not check the CRC). */
    static void fromAnotherPhone(int dev, int cmd, String objects) {
        GatewayStandIn.start().answer(ByteDeal.byteStringTobyte(String.format("7E%s%02X%02XFFFFFF%02X00%s00007F",
                ByteDeal.byteStringInvert(UID), dev, cmd, objects.length() / 2, objects)));
    }

    /** Clicks "参数" and returns the rows of the dialog it shows as "name value". */
    static List<String> parameterRows(Activity screen) {
        screen.findViewById(R.id.textViewParamList).performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listViewDeviceInfo);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.deviceParmNameTextView)).getText() + " "
                    + ((TextView) row.findViewById(R.id.deviceParamValueTextView)).getText());
        }
        return rows;
    }

    /** Clicking the view starts the screen cls for the same device. */
    static void assertOpens(Activity screen, int id, Class<?> cls) {
        screen.findViewById(id).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        DeviceInfo device = (DeviceInfo) started.getSerializableExtra("DeviceInfo");
        DeviceInfo own = (DeviceInfo) screen.getIntent().getSerializableExtra("DeviceInfo");
        assertEquals(own.getMasterUid() + own.getDeviceNum(), device.getMasterUid() + device.getDeviceNum());
    }
}
