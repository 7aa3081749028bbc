/*
 * Fills the message table with five messages of report types 3, 4, 3, 6 and 2 on one gateway, then
 * checks the three list screens against it. Each screen is opened the way the alarm screen opens
 * it. shown() renders the rows as info text plus a read mark, and menu() drives the title bar's
 * popup. The tests cover marking messages read, reloads from a gateway report and from a pull,
 * clearing, and which report types each screen lists.
 */
package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.TestSupport.storeDevice;
import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.bean.AlarmMsgInfo;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.dorlebex.smarthome.util.MsgTimerServiceTest;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.GatewayStandIn;

@RunWith(RobolectricTestRunner.class)
public class MessageListActivitiesTest {

    private GatewayStandIn gw;
    private DataBaseHelper db;

    @Before
    public void setUp() {
        gw = GatewayStandIn.start();
        db = new DataBaseHelper(RuntimeEnvironment.getApplication());
        storeDevice(db, gw, 0, 0);
        store(3, 1, "门磁一");
        store(4, 2, "看护一");
        store(3, 3, "门磁二");
        store(6, 4, "切换");
        store(2, 5, "门铃");
    }

    /**
     * The comm flag also sets the minute, so flags 1 to 5 give 10:31 to 10:35 and a higher flag is
     * a later message.
     */
    private void store(int type, int commFlag, String info) {
        AlarmMsgInfo msg = new AlarmMsgInfo();
        msg.setMasterUid(gw.uid());
        msg.setReportType((byte) type);
        msg.setCommFlag(commFlag);
        msg.setAlarmName("消息");
        msg.setAlarmInfo(info);
        msg.setAlarmTime("2024-01-15 10:3" + commFlag);
        DataCommon.UpdateAlarmMsgInfoData(db, msg);
    }

    /** As AlarmActivity opens the lists. */
    private static <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ListView list(Activity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.listViewAlarmMsgInfo)).getRefreshableView();
    }

    /** The info texts of the rows shown, after the pull header at position 0. */
    private static String shown(Activity screen) {
        ListView list = list(screen);
        StringBuilder res = new StringBuilder();
        // Starting at 1 skips the pull header. Each row reads as its info text followed by + when
        // the read drawable is shown and - otherwise, e.g. "门磁二- 门磁一+".
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            boolean read = shadowOf(((ImageView) row.findViewById(R.id.alarmImageView)).getDrawable())
                    .getCreatedFromResId() == R.drawable.alarm_msg_read;
            res.append(((TextView) row.findViewById(R.id.textViewAlarmInfo)).getText()).append(read ? "+" : "-").append(' ');
        }
        return res.toString().trim();
    }

    private static void menu(Activity screen, int item) {
        ((ViewGroup) screen.findViewById(R.id.titleViewAlarmMsgInfo)).getChildAt(2).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.listViewPopMenu);
        menu.performItemClick(null, item, item);
    }

    @Test
    public void alarmListShowsMarksReadReloadsAndClears() throws Exception {
        AlarmMsgInfoActivity screen = open(AlarmMsgInfoActivity.class);
        // Only type 3 rows appear, newest first: flag 3 before flag 1.
        assertEquals("门磁二- 门磁一-", shown(screen));

        // Position 2 is the second row after the header, 门磁一. The database list comes back in the
        // same order, so element 1 is the one marked read.
        list(screen).performItemClick(null, 2, 1);
        assertEquals("门磁二- 门磁一+", shown(screen));
        List<AlarmMsgInfo> stored = DataCommon.GetAlarmMsgInfoList(db, 3);
        assertFalse(stored.get(0).getAlarmMsgReaded());
        assertTrue(stored.get(1).getAlarmMsgReaded());

        // A new message from the gateway reloads the list; the service runs once MainActivity has
        // started it (created here as the system would).
        Robolectric.buildActivity(MainActivity.class).setup();
        MsgTimerServiceTest.createService();
        // The reported message must appear at the top of the open list, unread, without the screen
        // being reopened.
        MsgTimerServiceTest.report(gw, 3, 4, 0xA1);
        waitFor("the new message", 3000, () -> shown(screen).startsWith("局域网消息:A1防区-"));

        // A message stored directly in the database shows only after the pull has reloaded the
        // list.
        store(3, 6, "门磁三");
        ((PullToRefreshListView) screen.findViewById(R.id.listViewAlarmMsgInfo)).setRefreshing();
        waitFor("the pulled reload", 4000, () -> shown(screen).startsWith("门磁三-"));

        // Marking all read covers every type 3 row, including the one that came from the report.
        menu(screen, 1); // 批量确认
        assertEquals("门磁三+ 局域网消息:A1防区+ 门磁二+ 门磁一+", shown(screen));
        assertTrue(DataCommon.GetAlarmMsgInfoList(db, 3).stream().allMatch(AlarmMsgInfo::getAlarmMsgReaded));

        // Clearing empties type 3 only; the type 4 message survives.
        menu(screen, 0); // 清除消息
        assertEquals("", shown(screen));
        assertTrue(DataCommon.GetAlarmMsgInfoList(db, 3).isEmpty());
        assertEquals(1, DataCommon.GetAlarmMsgInfoList(db, 4).size());
    }

    @Test
    public void babyWatchAndGeneralListsShowTheirOwnTypes() throws Exception {
        // The watch screen lists only the type 4 message, and clicking it marks it read in the
        // database.
        BeiXiMsgActivity beiXi = open(BeiXiMsgActivity.class);
        assertEquals("看护一-", shown(beiXi));
        list(beiXi).performItemClick(null, 1, 0);
        assertTrue(DataCommon.GetAlarmMsgInfoList(db, 4).get(0).getAlarmMsgReaded());

        // The general screen lists types 2 and 6, newest first; marking all read there leaves the
        // type 3 messages unread.
        GeneralMsgActivity general = open(GeneralMsgActivity.class);
        assertEquals("门铃- 切换-", shown(general));
        menu(general, 1);
        assertEquals("门铃+ 切换+", shown(general));
        assertFalse(DataCommon.GetAlarmMsgInfoList(db, 3).get(0).getAlarmMsgReaded());
    }
}
