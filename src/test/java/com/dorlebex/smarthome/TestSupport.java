package com.dorlebex.smarthome;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.AdapterView;

import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.ProtocolBodyInfo;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ConcurrentModificationException;
import java.util.concurrent.Callable;

import standin.GatewayStandIn;

/** Waits for the app's threads, running the main looper meanwhile. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for a while, for things that must not happen. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Whether a toast with this text was shown; the app shows toasts from threads of its own. */
    public static boolean toasted(String text) {
        try {
            return ShadowToast.showedToast(text);
        } catch (ConcurrentModificationException e) {
            return false;
        }
    }

    /** A device row as the device tab stores it, read back as the tab passes it on. */
    public static DeviceInfo storeDevice(DataBaseHelper db, GatewayStandIn gateway, int num, int type) {
        DeviceInfo d = new DeviceInfo();
        d.setMasterUid(gateway.uid());
        d.setDeviceNum((byte) num);
        d.setDeviceType((byte) type);
        d.setIpAddress(gateway.ip());
        d.setIsAvailable(true);
        DataCommon.UpdateDeviceInfo(db, d);
        for (DeviceInfo stored : DataCommon.GetDeviceInfoList(db)) {
            if (stored.getDeviceNum() == num) {
                d = stored;
            }
        }
        return d;
    }

    /** One A-type or B-type body object. */
    public static ProtocolBodyInfo object(int length, byte[] id, String content) {
        ProtocolBodyInfo body = new ProtocolBodyInfo();
        body.setObjectLength(length);
        body.setObjectId(id);
        body.setObjectContent(content);
        return body;
    }

    /** Long-presses a list row and returns the menu. */
    public static AlertDialog longPress(AdapterView<?> list, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
