package com.dorlebex.smarthome.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CompoundButton;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.TestSupport;
import com.dorlebex.smarthome.bean.DeviceInfo;
import com.dorlebex.smarthome.bean.ParamObject;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayStandIn;

/** The gateway screen's LAN timeout: 3 rounds of 10 s, so a class of its own. */
@RunWith(RobolectricTestRunner.class)
public class MasterDeviceTimeoutTest {

    private final GatewayStandIn gateway = GatewayStandIn.start();
    private final DataBaseHelper db = new DataBaseHelper(RuntimeEnvironment.getApplication());

    @After
    public void speak() {
        gateway.setSilent(false);
    }

    @Test
    public void unansweredSettingTimesOutClosesTheDialogAndPutsTheSwitchBack() throws Exception {
        DeviceInfo row = DeviceScreens.tabRow(db, 0, 0);
        // Storing lock status 00 makes the switch start unchecked, so the click below turns it on
        // and the timeout must turn it back off.
        DataCommon.SetParamObjectValue(db, row, ParamObject.LockStatus, "00");
        MasterDeviceActivity screen = DeviceScreens.open(MasterDeviceActivity.class, row);
        gateway.setSilent(true);

        CompoundButton lock = screen.findViewById(R.id.switch_lock);
        lock.performClick();
        Dialog configuring = ShadowDialog.getLatestDialog();
        // Right after the click the dialog is up and the switch already shows the new state,
        // before any answer.
        assertTrue(configuring.isShowing() && lock.isChecked());
        // Three rounds of 10 s, the command sent again before the second and third.
        TestSupport.waitFor("the timeout", 35000, () -> "通信超时".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(configuring.isShowing());
        assertFalse(lock.isChecked());
    }
}
