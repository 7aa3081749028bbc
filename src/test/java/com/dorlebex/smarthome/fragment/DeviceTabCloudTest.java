/*
 * Checks that launching the main screen tags the push service with the UID of every stored gateway
 * and then rewrites each gateway's availability from the cloud's answer. Both gateways start with
 * the flag opposite to the one expected, so the final wait passes only once the app has changed
 * both.
 */
package com.dorlebex.smarthome.fragment;

import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.dorlebex.smarthome.activity.MainActivity;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import standin.CloudStandIn;
import standin.GatewayStandIn;

/** The device tab asks the cloud which gateways are online and tags the push service with their UIDs. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabCloudTest {

    private static final String GONE_UID = "0A0B0C0D0E0F101112131415";

    private static void addGateway(DataBaseHelper db, String uid, boolean available) {
        DeviceInfo master = new DeviceInfo();
        master.setMasterUid(uid);
        master.setIpAddress("127.0.0.99");
        master.setIsAvailable(available);
        DataCommon.UpdateDeviceInfo(db, master);
    }

    /**
     * Returns the flag of the gateway entry for this UID, the one with device number 0. A missing
     * entry throws, so it fails the test rather than reading as offline.
     */
    private static boolean available(DataBaseHelper db, String uid) {
        for (DeviceInfo info : DataCommon.GetDeviceInfoList(db)) {
            if (info.getMasterUid().equals(uid) && info.getDeviceNum() == 0) {
                return info.getIsAvailable();
            }
        }
        throw new AssertionError("no gateway " + uid);
    }

    @Test
    public void startAsksTheCloudWhichGatewaysAreOnlineAndTagsPushWithTheirUids() throws Exception {
        CloudStandIn.start();
        GatewayStandIn.start();
        DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        addGateway(db, GatewayStandIn.DEFAULT_UID, false);
        addGateway(db, GONE_UID, true);

        Robolectric.buildActivity(MainActivity.class).setup();
        // A set, since the order of the tags is not part of the check.
        Set<String> uids = new HashSet<String>(Arrays.asList(GatewayStandIn.DEFAULT_UID, GONE_UID));
        assertEquals(uids, JPushInterface.getTags());
        // The status lands in the database some time after setup, so it is polled for up to 5000
        // ms.
        waitFor("online status", 5000, () -> available(db, GatewayStandIn.DEFAULT_UID) && !available(db, GONE_UID));
    }
}
