/*
 * Drives each login flow end to end on GameActivity. Tests find SDK dialog views by resource id
 * name, type and click in them, wait on the main looper for the server's answers, and check the
 * JSON text GameActivity shows. LoginTestBase holds the shared steps: phone-code login, finishing
 * a new account, advancing the clock, pressing alert buttons and finding popup views. It also
 * seeds config flags and SIM state through reflection and Robolectric shadows, which must happen
 * before startGame reads them.
 */
package com.pritatix.sdk.channel.pritatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.SdkTestBase;
import com.pritatix.sdk.channel.pritatix.view.WelcomeBar;
import com.pritatix.sdk.util.ResUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The login flows, each from GameActivity through the dialogs to the stand-in server: auto login, phone code, uplink SMS, account, guest, one-click, and logout / switch / quit. */
public class LoginJobsTest extends LoginTestBase {

    @Test
    public void savedUserLogsInByItselfAndTheWelcomeBarShows() {
        startGame();
        // loginByPhone leaves the user saved. The second startGame builds a new GameActivity that
        // finds that user and logs in without any dialog.
        loginByPhone("13800000001");
        startGame(); // the game starts again with the saved user
        // This new activity's answer arrives from the network thread, hence the wait. isAuto true
        // tells it apart from a manual login.
        waitFor("auto login", () -> gameResult().contains("\"isAuto\":true"));
        assertTrue(gameResult().contains(LOGGED_IN));
        // lt_next_step belongs to the login home, so its absence shows no login dialog opened.
        assertNull("no login home", findView("lt_next_step"));
        WelcomeBar bar = null;
        // The loop keeps the last WelcomeBar in the shown-dialogs list, so if several exist the
        // newest is checked.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof WelcomeBar) {
                bar = (WelcomeBar) d;
            }
        }
        assertNotNull("welcome bar", bar);
        TextView welcome = bar.findViewById(ResUtil.getResId(activity, "id", "welcome_text"));
        // The number is masked: the first three and last four digits are kept and the middle four
        // are starred, so 13800000001 becomes 138****0001.
        assertEquals("欢迎回来，138****0001", welcome.getText().toString());
    }

    @Test
    public void phoneCodeLoginAnswersTheGame() {
        startGame();
        type("item_area_phone_num", "13800000001");
        click("lt_agreement_btn");
        click("lt_next_step");
        // The code box opens only after the server answers the code request.
        waitFor("code box", () -> findView("codeEditText") != null);
        assertEquals("138****0001", text("tv_phone_num"));
        // Right after the code is sent, the resend control is disabled while its countdown runs.
        assertFalse("resend counts down", view("tv_send_code").isEnabled());
        // lastCode reads the code the server generated for this phone. Typing it is enough to log
        // in; no submit click follows.
        type("codeEditText", server.lastCode("13800000001"));
        waitFor("login answer", () -> gameResult().contains(LOGGED_IN));
        assertTrue(gameResult().contains("\"username\":\"13800000001\""));
        assertTrue(gameResult().contains("\"isAuto\":false"));
        assertNull("login dialogs closed", findView("codeEditText"));
    }

    @Test
    public void uplinkSmsLogin() {
        startGame();
        String phone = "17012345678";
        type("item_area_phone_num", phone);
        click("lt_agreement_btn");
        click("lt_next_step");
        // This number leads to the uplink dialog instead of the code box. The dialog shows the
        // code the user must text and the number to text it to.
        waitFor("uplink dialog", () -> findView("verify_sms_content") != null);
        assertTrue(text("verify_sms_text").contains("170****5678"));
        assertEquals(server.lastCode(phone), text("verify_sms_content"));
        assertEquals("1069012345", text("verify_sms_phone"));

        click("verify_sms_send");
        // The send button only starts an SMS intent. Robolectric records it, and
        // getNextStartedActivity reads it back.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:1069012345", sms.getDataString());
        assertEquals(server.lastCode(phone), sms.getStringExtra("sms_body"));

        assertFalse("re-fetch waits", view("btn_negative").isEnabled());
        // Advancing the looper clock by 61 seconds lets the re-fetch countdown finish, which
        // re-enables the button.
        idleSeconds(61);
        click("btn_negative");
        // The button turns disabled again once the re-fetch is answered and a new countdown
        // starts.
        waitFor("re-fetch answered", () -> !view("btn_negative").isEnabled());
        assertEquals(server.lastCode(phone), text("verify_sms_content"));

        // The agreement is ticked again, this time in the uplink dialog, before logging in.
        click("lt_agreement_btn");
        click("btn_positive"); // login with mode "mo"
        // A new number has no ID on record, so the real-name step and the privacy consent follow.
        finishNewAccountLogin();
        assertTrue(gameResult().contains("\"username\":\"" + phone + "\""));
    }

    @Test
    public void accountLoginSavedAccountsAndForgottenPassword() {
        startGame();
        click("account_login");
        type("item_username", "13800000001");
        type("item_password", "pass1234");
        EditText pwd = edit("item_password");
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The row's option icon toggles the password transformation. A second click hides the text
        // again.
        option("item_password").performClick();
        assertFalse("shown", pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        option("item_password").performClick();
        assertTrue("hidden again", pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        click("btn_login");
        waitFor("login answer", () -> gameResult().contains(LOGGED_IN));

        // Logging out and back in opens the login home with the saved account list available.
        clickGameButton("登出");
        clickGameButton("登录");
        click("account_login");
        // The account dropdown is not inside a dialog, so popupView searches every window's views
        // instead.
        option("item_username").performClick();
        idle();
        ListView list = (ListView) popupView("lt_lv_user");
        // One saved account gives one row. Picking it fills both the username and the saved
        // password.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        assertEquals("13800000001", edit("item_username").getText().toString());
        assertEquals("pass1234", edit("item_password").getText().toString());

        option("item_username").performClick();
        idle();
        list = (ListView) popupView("lt_lv_user");
        // user_del asks for confirmation first, so the count stays 1 until the positive alert
        // button is pressed.
        list.getChildAt(0).findViewById(ResUtil.getResId(activity, "id", "user_del")).performClick();
        idle();
        assertEquals(1, list.getCount()); // asks first
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getCount());
        // Deleting the row also empties the history kept by the user manager.
        assertTrue(PritatixUserManager.getInstance().getUserHistoryList(activity).isEmpty());

        click("tv_forget_pwd");
        assertEquals("找回密码", text("lt_common_title"));
    }

    @Test
    public void guestLoginIsSavedRemindedAndHasItsCenter() throws Exception {
        startGame();
        click("guest_login");
        // A guest login first shows a reminder. Its bottom text dismisses it, and the privacy
        // consent comes next.
        waitFor("guest reminder", () -> findView("lt_common_single_text") != null);
        assertTrue(text("lt_common_single_text").startsWith("您当前使用的是游客账号"));
        click("lt_common_bottom_tv"); // 下次再说
        agreePrivacy();
        waitFor("login answer", () -> gameResult().contains(LOGGED_IN));
        // isFast "1" in the answer marks the guest login.
        assertTrue(gameResult().contains("\"isFast\":\"1\""));
        String guest = PritatixUserManager.getInstance().getLoginUser().getUsername();
        // The guest is also stored on its own, so loadGuestUser returns the same username.
        assertEquals(guest, PritatixUserManager.getInstance().loadGuestUser().getUsername());

        // After the login, a time-left tip shows. Its submit button closes it.
        click("lt_common_submit"); // time left tip
        // Writing the private texts JSON on the config singleton makes the user centre show this
        // game text under the key lt_fast_login_toast_msg1.
        Field texts = SdkConfigManager.class.getDeclaredField("texts"); // the game's own guest text
        texts.setAccessible(true);
        texts.set(SdkConfigManager.getInstanse(), new JSONObject().put("lt_fast_login_toast_msg1", "请尽快注册正式账号"));
        clickGameButton("用户中心");
        assertEquals("游客账号：" + guest, text("lt_common_title"));
        assertEquals("请尽快注册正式账号", text("guest_account_content"));

        clickGameButton("切换账号");
        // The saved guest logs in again with the same username. No agreePrivacy call is made here;
        // the login answer arrives without one.
        click("guest_login"); // the saved guest logs in again
        waitFor("guest reminder", () -> findView("lt_common_single_text") != null);
        click("lt_common_bottom_tv");
        waitFor("login answer", () -> gameResult().contains(LOGGED_IN));
        assertEquals(guest, PritatixUserManager.getInstance().getLoginUser().getUsername());
    }

    @Test
    public void oneClickLogin() throws Exception {
        // The one-click flag and a ready SIM together make the game start open the 一键登录 alert
        // instead of the login home.
        supportOneClick();
        simReady("13800000001");
        startGame();
        // The alert is read straight after startGame, with no wait.
        AlertDialog oneClick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("一键登录", shadowOf(oneClick).getTitle().toString());
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor("login answer", () -> gameResult().contains(LOGGED_IN));
        assertTrue(gameResult().contains("\"username\":\"13800000001\""));
    }

    @Test
    public void logoutSwitchAccountAndQuit() {
        startGame();
        loginByPhone("13800000001");
        clickGameButton("登出");
        // The logout answer carries the logged-out username, and the manager's login user becomes
        // null.
        assertTrue(gameResult().contains("\"event\":\"logout\""));
        assertTrue(gameResult().contains("\"username\":\"13800000001\""));
        assertNull(PritatixUserManager.getInstance().getLoginUser());
        clickGameButton("登录");
        // After a logout, login opens the home screen even though the user is still saved.
        assertNotNull("no auto login after logout", view("lt_next_step"));

        loginByPhone("13800000001");
        // Switching account also sends a logout event, then reopens the login home.
        clickGameButton("切换账号");
        assertTrue(gameResult().contains("\"event\":\"logout\""));
        assertNotNull("login home", view("lt_next_step"));

        clickGameButton("退出");
        // The quit answer replaces the shown text entirely, and the activity finishes.
        assertEquals("SDK 返回（退出）：SDK 通知游戏退出", gameResult());
        assertTrue(activity.isFinishing());
    }
}

/** Shared steps of the login tests. */
abstract class LoginTestBase extends SdkTestBase {

    /** The start of a successful login answer. */
    protected static final String LOGGED_IN = "{\"event\":\"login\",\"status\":\"0\"";

    /** Logs in from the login home with the SMS code the server sent. */
    protected void loginByPhone(String phone) {
        // This works only from the login home and for a number that gets a code box. A number such
        // as 17012345678 opens the uplink dialog instead, and the code-box wait would time out.
        type("item_area_phone_num", phone);
        click("lt_agreement_btn");
        click("lt_next_step");
        waitFor("code box", () -> findView("codeEditText") != null);
        type("codeEditText", server.lastCode(phone));
        waitFor("login answer", () -> gameResult().contains(LOGGED_IN));
    }

    /** A new account without ID: leave the real-name step, agree to the privacy policy. */
    protected void finishNewAccountLogin() {
        waitFor("real-name step", () -> findView("item_reaName") != null);
        // The back arrow leaves the real-name step without entering an ID, and the flow moves on
        // to privacy consent.
        click("lt_iv_dialog_back");
        agreePrivacy();
        waitFor("login answer", () -> gameResult().contains(LOGGED_IN));
    }

    /** Lets the clock run (the buttons ignore a second tap within 500 ms). */
    protected static void idleSeconds(int seconds) {
        // idleFor advances the main looper's clock and runs every task due within that span. This
        // lets countdowns finish without real waiting and gets past the 500 ms tap guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void clickAlert(int which) {
        // There is no null check, so an alert must be showing when this is called.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    protected EditText edit(String row) {
        // Form rows are compound views; the text itself lives in their et_content child.
        return (EditText) view(row).findViewById(ResUtil.getResId(activity, "id", "et_content"));
    }

    protected View option(String row) {
        // iv_option is the row's trailing icon. Tests use it on the password row to toggle
        // visibility and on the username row to open the saved-account list.
        return view(row).findViewById(ResUtil.getResId(activity, "id", "iv_option"));
    }

    /** The settings offer one-click login. */
    protected static void supportOneClick() throws Exception {
        // This writes the private supportJiyan field on the config singleton. It must run after
        // @Before has rebuilt that singleton and before startGame reads it.
        Field f = SdkConfigManager.class.getDeclaredField("supportJiyan");
        f.setAccessible(true);
        f.set(SdkConfigManager.getInstanse(), true);
    }

    /** A ready SIM (carrier 46000) with this number; null: no SIM. */
    protected static void simReady(String number) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // A null number gives an absent SIM with an empty operator; any other number gives a ready
        // SIM with operator 46000. The line number is set to the argument in both cases.
        shadowOf(tm).setSimState(number == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator(number == null ? "" : "46000");
        shadowOf(tm).setLine1Number(number);
    }

    /** The shown view with this id in a popup window, newest first. */
    protected View popupView(String idName) {
        try {
            // WindowManagerGlobal is reached by reflection. Its mViews list holds the root view of
            // every added window, popups included, in the order they were added, so walking from
            // the end finds the newest first.
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            List<?> views = (List<?>) f.get(global);
            int id = ResUtil.getResId(activity, "id", idName);
            for (int i = views.size() - 1; i >= 0; i--) {
                View v = ((View) views.get(i)).findViewById(id);
                if (v != null && v.isShown()) {
                    return v;
                }
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure is turned into an assertion error, so the test fails rather
            // than erroring.
            throw new AssertionError(e);
        }
        // Reached when no window has a shown view with this id.
        throw new AssertionError("no popup view " + idName);
    }
}
