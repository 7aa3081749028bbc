/*
 * Starts the main screen and checks that it launches MsgTimerService and that each tab or sub-tab
 * click leaves exactly one of six views shown.
 */
package com.dorlebex.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.util.MsgTimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Index i here is the value assertShown takes: 0 the device grid, 1 scenes, 2 and 3 the two
     * expandable lists, 4 cameras, 5 the account view.
     */
    private static final int[] TAB_VIEWS = { R.id.gridViewDevice, R.id.listViewScene,
            R.id.expandableListViewDevice, R.id.expandableListViewDeviceGroup, R.id.listViewCamerInfo,
            R.id.my_account };

    /** Only the view of the given index is shown. */
    private static void assertShown(MainActivity activity, int shown) {
        // Idles the main looper so that view changes posted by the click are applied before
        // isShown is read; every view other than the one given must report hidden.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < TAB_VIEWS.length; i++) {
            assertEquals("view " + i, i == shown, activity.findViewById(TAB_VIEWS[i]).isShown());
        }
    }

    @Test
    public void startShowsTheTabsAndSwitchesBetweenThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(MsgTimerService.class.getName(), service.getComponent().getClassName());
        assertShown(activity, 0);

        activity.findViewById(R.id.tab_scene).performClick();
        assertShown(activity, 1);
        activity.findViewById(R.id.tab_device).performClick();
        assertShown(activity, 2);
        activity.findViewById(R.id.frame_device_group).performClick();
        assertShown(activity, 3);
        activity.findViewById(R.id.frame_device_camera).performClick();
        assertShown(activity, 4);
        activity.findViewById(R.id.tab_settings).performClick();
        assertShown(activity, 5);
        // Pressing the device tab again returns to the camera view (4) chosen last, not to view 2,
        // while the remote tab goes back to the grid.
        activity.findViewById(R.id.tab_device).performClick();
        assertShown(activity, 4);
        activity.findViewById(R.id.tab_remote).performClick();
        assertShown(activity, 0);
    }
}
