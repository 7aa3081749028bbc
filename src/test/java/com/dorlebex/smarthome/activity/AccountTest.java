/*
 * Drives the account screens against CloudStandIn, which keeps a map from each user name to the
 * MD5 of the password. Each test clears the stored credentials first, fills fields with setText
 * and presses buttons with performClick. Network calls run on other threads, so waitFor polls a
 * condition while running the main looper. Results are checked through toasts, result codes, the
 * cloud's user map and the values saved in AppConfig. A result passed between activities is
 * delivered by hand with receiveResult, as the system would do.
 */
package com.dorlebex.smarthome.activity;

import static com.dorlebex.smarthome.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlebex.smarthome.AppConfig;
import com.dorlebex.smarthome.R;
import com.dorlebex.smarthome.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudStandIn;

/** Register, log in (from the settings tab), auto-login, log out and change password against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Adds a counter so that two names made in the same millisecond still differ.
     */
    private static int sCount;
    private CloudStandIn mCloud;
    private AppConfig mConfig;

    @Before
    public void setUp() {
        mCloud = CloudStandIn.start();
        mConfig = AppConfig.getAppConfig(RuntimeEnvironment.getApplication());
        // Starts every test logged out, with no saved user, password or auto-login flag.
        mConfig.remove(AppConfig.CONF_User, AppConfig.CONF_Pass, AppConfig.CONF_Auto_Login, AppConfig.CONF_Is_Login);
    }

    /** A user name the stand-in has not seen in this JVM (an e-mail address, as Register wants). */
    private static String newUser() {
        return "u" + (System.currentTimeMillis() % 100000000) + (sCount++) + "@ex.com";
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void waitForToast(String text) throws Exception {
        // Only the most recent toast is compared, for up to 15 seconds.
        waitFor("toast " + text, 15000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void logIn(LoginActivity login, String user, String pwd) throws Exception {
        type(login, R.id.username, user);
        type(login, R.id.password, pwd);
        // performClick runs the click listener synchronously; the login request itself completes
        // later on another thread.
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void registerKeepsTheUserAndOffersToLogInAtOnce() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_register).performClick();
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // 2307 is the request code LoginActivity uses to start registration.
        assertEquals(2307, started.requestCode);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();
        String user = newUser();
        type(register, R.id.user_name_edit, user);
        type(register, R.id.password_edit, "secret1");
        // The mismatched confirmation must be refused locally with a toast before anything is
        // sent.
        type(register, R.id.confirm_password_edit, "secret2");
        register.findViewById(R.id.register_button).performClick();
        waitForToast("密码输入不一致!");
        type(register, R.id.confirm_password_edit, "secret1");
        register.findViewById(R.id.register_button).performClick();
        // isFinishing turns true once the activity has called finish after a successful
        // registration.
        waitFor("registered", 5000, register::isFinishing);
        // The cloud stores the MD5 of the password, not the plain text.
        assertEquals(Common.getMD5("secret1"), mCloud.users().get(user));
        // 2309 is the result code RegisterActivity returns after registering.
        assertEquals(2309, shadowOf(register).getResultCode());

        // Handing the register result back to LoginActivity makes it offer an immediate login.
        shadowOf(login).receiveResult(started.intent, 2309, shadowOf(register).getResultIntent());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否立即登陆?", shadowOf(ask).getTitle().toString());
        // Confirming logs in with the name just registered, without retyping it.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("logged in", 5000, login::isFinishing);
        // 2310 is the result code LoginActivity returns after a login.
        assertEquals(2310, shadowOf(login).getResultCode());
        assertEquals(user, mConfig.getUserName());
    }

    @Test
    public void registeringATakenNameShowsTheServersRefusal() throws Exception {
        String user = newUser();
        // The name is taken beforehand with a different hash, so the server's refusal text should
        // appear as a toast.
        mCloud.users().put(user, Common.getMD5("other12"));
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.user_name_edit, user);
        type(register, R.id.password_edit, "secret1");
        type(register, R.id.confirm_password_edit, "secret1");
        register.findViewById(R.id.register_button).performClick();
        waitForToast("User name already registered");
        assertFalse(register.isFinishing());
        // The refused registration must leave the existing user's hash unchanged.
        assertEquals(Common.getMD5("other12"), mCloud.users().get(user));
    }

    @Test
    public void loginFromMyAccountShowsTheUserAndLogoutClearsIt() throws Exception {
        String user = newUser();
        mCloud.users().put(user, Common.getMD5("secret1"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_settings).performClick();
        // The My Account entry on the settings tab launches LoginActivity for a result.
        main.findViewById(R.id.my_account).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();

        logIn(login, user, "wrong12");
        waitForToast("密码错误");
        // A wrong password must save nothing locally.
        assertNull(mConfig.getUserName());
        assertFalse(login.isFinishing());

        logIn(login, user, "secret1");
        waitFor("logged in", 5000, login::isFinishing);
        // The plain password, not its hash, is what AppConfig keeps locally.
        assertEquals("secret1", mConfig.getPassword());
        // Passing LoginActivity's result back to MainActivity makes the settings tab show the
        // user.
        shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        TextView account = main.findViewById(R.id.account_number);
        assertEquals(user, account.getText().toString());
        assertTrue(main.findViewById(R.id.logout).isShown());

        main.findViewById(R.id.logout).performClick();
        // After logout, the account field falls back to the login prompt and the logout button is
        // hidden.
        assertEquals("点击登陆", account.getText().toString());
        assertFalse(main.findViewById(R.id.logout).isShown());
        assertFalse(mConfig.getIsLogin());
    }

    @Test
    public void autoLoginTickedBeforeAnyLoginThenFillsTheFormAndShowPasswordShowsIt() throws Exception {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The auto-login flag is saved even before any login, and the next LoginActivity reads it
        // back.
        first.findViewById(R.id.auto_login).performClick();
        assertTrue(mConfig.getIsAutoLogin());
        String user = newUser();
        mCloud.users().put(user, Common.getMD5("secret1"));
        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(((CheckBox) second.findViewById(R.id.auto_login)).isChecked());
        logIn(second, user, "secret1");
        waitFor("logged in", 5000, second::isFinishing);

        // With auto-login on, a new LoginActivity fills both fields from the saved credentials.
        LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = third.findViewById(R.id.password);
        assertEquals(user, ((TextView) third.findViewById(R.id.username)).getText().toString());
        assertEquals("secret1", password.getText().toString());
        // The password starts masked; show_password switches it to plain text.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        third.findViewById(R.id.show_password).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
    }

    @Test
    public void changePasswordIsRefusedLoggedOutAndTakenWithTheRightOldOne() throws Exception {
        String user = newUser();
        mCloud.users().put(user, Common.getMD5("secret1"));
        ChangePwdActivity change = Robolectric.buildActivity(ChangePwdActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePwdActivity.class)).setup().get();
        type(change, R.id.old_password, "secret1");
        type(change, R.id.new_password, "secret2");
        change.findViewById(R.id.update_password_confirm).performClick();
        // Without a logged-in user, the change is refused locally and nothing reaches the server.
        waitForToast("用户未登陆");

        // The logged-in state is set directly in AppConfig rather than through a login.
        mConfig.setUserName(user);
        mConfig.setIsLogin(true);
        type(change, R.id.old_password, "wrong12");
        change.findViewById(R.id.update_password_confirm).performClick();
        waitForToast("Old password is wrong");
        // A wrong old password must leave the stored hash unchanged.
        assertEquals(Common.getMD5("secret1"), mCloud.users().get(user));

        type(change, R.id.old_password, "secret1");
        change.findViewById(R.id.update_password_confirm).performClick();
        waitFor("changed", 5000, change::isFinishing);
        // The success toast is read after the activity finishes, so it is the latest one.
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Common.getMD5("secret2"), mCloud.users().get(user));
        // The new plain password is also saved locally, replacing the old one.
        assertEquals("secret2", mConfig.getPassword());
    }
}
