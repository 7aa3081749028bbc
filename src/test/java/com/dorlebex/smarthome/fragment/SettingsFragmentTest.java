/*
 * Checks the settings tab: backing the app's database up to the cloud and restoring it, and the
 * FAQ, feedback, share and app info rows. setUp clears the stored login, so the first upload is
 * refused, then opens the main screen on the settings tab. open clicks a row, checks which screen
 * it started and builds that screen.
 */
package com.dorlebex.smarthome.fragment;

import static com.dorlebex.smarthome.TestSupport.toasted;
import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.activity.AppInfoActivity;
import com.dorlebex.smarthome.activity.FaqActivity;
import com.dorlebex.smarthome.activity.MainActivity;
import com.dorlebex.smarthome.util.DataBaseHelper;
import com.dorlebex.smarthome.util.DataCommon;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudStandIn;

/** The settings tab's cloud backup and restore and its FAQ, feedback, share and app info rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private CloudStandIn mCloud;
    private AppConfig mConfig;
    private MainActivity mMain;

    @Before
    public void setUp() {
        mCloud = CloudStandIn.start();
        mConfig = AppConfig.getAppConfig(RuntimeEnvironment.getApplication());
        // Without these keys the user counts as logged out, which the first upload click relies
        // on.
        mConfig.remove(AppConfig.CONF_User, AppConfig.CONF_Pass, AppConfig.CONF_Auto_Login, AppConfig.CONF_Is_Login);
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mMain.findViewById(R.id.tab_settings).performClick();
    }

    private Activity open(int row, Class<? extends Activity> screen) {
        mMain.findViewById(row).performClick();
        // Takes the next started intent; a row that starts nothing fails here on the null intent.
        Intent started = shadowOf(mMain).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void backupUploadsTheDatabaseAndRestoreBringsItBackAndRestarts() throws Exception {
        DataBaseHelper db = new DataBaseHelper(mMain);
        DataCommon.UpdateWiFiInfo(db, "HomeNet", "saved-pw");
        File file = mMain.getDatabasePath("eqlink.db");
        // The name varies between runs. The restore before the first upload expects nothing stored
        // under it.
        String user = "backup" + System.nanoTime() % 100000 + "@ex.com";

        mMain.findViewById(R.id.upload_data).performClick();
        // Until login, the upload only shows the login toast.
        waitFor("login needed", 3000, () -> "请先登录个人账号!".equals(ShadowToast.getTextOfLatestToast()));
        mConfig.setUserName(user);
        mConfig.setIsLogin(true);
        mMain.findViewById(R.id.download_data).performClick(); // nothing backed up yet
        waitFor("restore failed", 5000, () -> toasted("数据恢复失败!"));
        // A failed restore must not restart the app.
        assertNull(shadowOf(mMain).peekNextStartedActivity());
        mMain.findViewById(R.id.upload_data).performClick();
        waitFor("uploaded", 5000, () -> mCloud.backups().containsKey(user));
        // The uploaded bytes are the database file as it is on disk, holding the saved password.
        assertArrayEquals(Files.readAllBytes(file.toPath()), mCloud.backups().get(user));

        // Changing the password after the upload makes the restore visible: the restore must bring
        // back saved-pw.
        DataCommon.UpdateWiFiInfo(db, "HomeNet", "changed-pw");
        mMain.findViewById(R.id.download_data).performClick();
        // The restart is only peeked at, so it is still queued to be taken and checked next.
        waitFor("restarted", 5000, () -> shadowOf(mMain).peekNextStartedActivity() != null);
        Intent restart = shadowOf(mMain).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The file on disk equals the backup again, and a fresh read through the same helper sees
        // the restored row.
        assertArrayEquals(mCloud.backups().get(user), Files.readAllBytes(file.toPath()));
        assertEquals("saved-pw", DataCommon.GetWiFiPassword(db, "HomeNet"));
    }

    @Test
    public void faqFeedbackShareAndAppInfoRowsShowWhatTheyAreHanded() throws Exception {
        Activity faq = open(R.id.FAQ_setting, FaqActivity.class);
        // The FAQ screen shows the remote config values in its fields; two of them are compared.
        assertEquals(MobclickAgent.getConfigParams(faq, "faq_one_head"),
                ((TextView) faq.findViewById(R.id.textViewOneHead)).getText().toString());
        assertEquals(MobclickAgent.getConfigParams(faq, "faq_four_detail"),
                ((TextView) faq.findViewById(R.id.textViewFourDetal)).getText().toString());

        mMain.findViewById(R.id.question).performClick();
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        // The feedback dialog's custom view is the text field itself.
        EditText text = (EditText) shadowOf(feedback).getView();
        text.setText("灯不亮");
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last sent feedback is compared, so entries sent earlier do not matter.
        assertEquals("灯不亮", FeedbackAgent.getSentFeedback().get(FeedbackAgent.getSentFeedback().size() - 1));

        mMain.findViewById(R.id.social_share).performClick();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        // The share dialog's message must include the configured share text.
        assertTrue(shadowOf(share).getMessage().toString()
                .contains(MobclickAgent.getConfigParams(mMain, "share_content")));

        Activity info = open(R.id.soft_info, AppInfoActivity.class);
        assertEquals("1.0", ((TextView) info.findViewById(R.id.version_num)).getText().toString());
        info.findViewById(R.id.check_new_version).performClick();
        // With no newer version, the check shows the up-to-date toast.
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }
}
