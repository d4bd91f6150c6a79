/*
 * Runs the SDK's after-login flows end to end against the stub account server, through the demo
 * game activity. Each test logs in through the account form, answers the dialogs that come up, and
 * checks the JSON answer the game activity shows, the views on screen, and the account state the
 * server keeps. The helpers poll with waitFor until a view, an alert or an answer is there. They
 * then press a button on the latest Robolectric alert or dialog, and call settle() or idle()
 * before the next step. PritatixPay.paidForTest is static state that some tests set to true, so it
 * is reset after every test.
 */
package com.pritatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.pritatix.sdk.activity.SdkActivity;
import com.pritatix.sdk.pay.PritatixPay;
import com.pritatix.sdk.util.ResUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Predicate;

/** After login: account center, guardian check, face check, pay, notice and the login reminders. */
public class AfterLoginJobsTest extends SdkTestBase {

    /**
     * Runs after each test, so a test that turned paying on does not make a later test's pay
     * succeed.
     */
    @After
    public void unpaid() {
        PritatixPay.paidForTest = false;
    }

    // ------------------------------------------------------------------ account center

    @Test
    public void accountCenterShowsTheUserAndItsServices() {
        // A verified account with a bound phone: the center should show it as already verified and
        // bound.
        login("13800000001", "pass1234");
        waitAnswer("账号", "\"status\":\"0\"");
        clickGameButton("用户中心");
        // The username is masked to its first three and last four characters: "13800000001" shows
        // as 138****0001, and "player01" as pla****er01.
        assertEquals("当前账号：138****0001", text("tv_username"));
        assertEquals("已实名认证", text("account_center_bind_id_card"));
        // Once the real name is verified, the real-name entry can no longer be tapped.
        assertFalse(view("account_center_bind_id_card").isEnabled());
        assertEquals("查看已绑定手机", text("account_center_bind_phone"));
        assertEquals("修改密码", itemText("item_alter_pwd"));
        click("account_center_bind_phone");
        // Polled, because the bound phone toast does not appear at once after the tap.
        waitFor("bound phone", () -> "已绑手机号：138****0001".equals(toast()));
        // Changing the password replaces the account center: the code field is shown and the
        // username view is gone.
        click("item_alter_pwd");
        assertNotNull(view("item_code"));
        assertNull(findView("tv_username"));
        click("lt_iv_dialog_back");

        click("item_contact_help");
        assertEquals("400-800-0000", text("lt_tel_num_txt"));
        click("lt_iv_dialog_back");
        assertNull(findView("lt_tel_num_txt"));

        // The privacy page of the center offers no call-helper entry, unlike the help center of
        // the login form.
        click("account_center_privacy_policy");
        assertNull(findView("lt_call_helper"));
        // Each link opens PrivacyPolicyDialog without agree mode, so its only button is "关闭";
        // pageUrl reads the URL last loaded into the dialog's WebView.
        click("lt_user_agreement");
        assertTrue(pageUrl().endsWith("/terrace/news/news_detail_ff8080816f6510d4016f9e532924003e.html"));
        clickInLatestDialog("关闭");
        click("lt_privacy_policy");
        assertTrue(pageUrl().endsWith("/terrace/news/news_detail_ff80808171a5bad00171a64e53870006.html"));
        clickInLatestDialog("关闭");
        click("lt_iv_dialog_back");

        // Four taps on the username do nothing visible. The fifth makes the SDK tell the game to
        // exit, and the activity finishes.
        for (int i = 0; i < 4; i++) {
            click("tv_username");
        }
        assertFalse(activity.isFinishing());
        click("tv_username");
        assertEquals("SDK 返回（退出）：SDK 通知游戏退出", gameResult());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountCenterOfUnverifiedUserBindsAndSwitches() {
        // player01 has no real name yet, so the login first shows the real-name form. Backing out
        // of it leads on to the privacy consent alert.
        login("player01", "pass1234");
        waitShown("item_idCard"); // the real-name reminder of the login (17)
        click("lt_iv_dialog_back");
        answerAlert("同意");
        waitAnswer("账号", "\"status\":\"0\"");
        clickGameButton("用户中心");
        assertEquals("当前账号：pla****er01", text("tv_username"));
        assertEquals("去实名认证", text("account_center_bind_id_card"));
        assertEquals("去绑定手机", text("account_center_bind_phone"));
        // The "去实名认证" entry opens the same real-name form as the login reminder.
        click("account_center_bind_id_card");
        waitShown("item_idCard");
        click("lt_iv_dialog_back");
        // Switching account reports a logout event that carries the old username, and it clears
        // the logged-in user.
        click("item_switch_account");
        JSONObject out = answer("账号");
        assertEquals("logout", out.optString("event"));
        assertEquals("player01", out.optString("username"));
        assertNull(PritatixSDK.getInstance().getLoginUser());
        // the help center of the account form also offers the service page
        click("account_login");
        click("lt_tv_dialog_help");
        click("lt_call_helper");
        // The service entry starts SdkActivity with the server's service page in its "url" extra,
        // rather than showing a dialog.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(SdkActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.getUrl() + "/help/service.html", page.getStringExtra("url"));
    }

    @Test
    public void deletionPendingIsToldAtLoginAndInTheCenter() {
        // destroy01 is in the deletion cooling-off period. The tip after login shows only its
        // second line, and the account center later repeats the same text.
        login("destroy01", "pass1234");
        answerAlert("同意");
        waitShown("lt_text_tip2");
        String tip = text("lt_text_tip2");
        assertTrue(tip, tip.startsWith("账号注销冷静期："));
        assertNull(findView("lt_text_tip1"));
        waitAnswer("账号", "\"status\":\"0\"");
        // Submitting closes the tip; the login answer has already come before that.
        click("lt_common_submit");
        assertNull(findView("lt_text_tip2"));
        clickGameButton("用户中心");
        assertEquals(tip, text("lt_tv_destroy_time"));
    }

    // ------------------------------------------------------------------ guardian check

    @Test
    public void guardianCheckLetsTheChildLogIn() {
        login("child01", "pass1234");
        // The guardian tip of a minor account: its agreement tick must be set before the positive
        // button opens the guardian form.
        waitShown("parent_btn_positive");
        click("parent_agreement_btn");
        click("parent_btn_positive");
        // DatePicker months count from zero, so (1980, 0, 1) is shown as 1980-01-01.
        pickBirthDate(1980, 0, 1);
        assertEquals("1980-01-01", text("item_birth_date_et"));
        type("item_phone_num", "13900000001");
        click("tv_code");
        // The code is sent by the server, so the test waits until the stub records one for this
        // phone and then types it in.
        waitFor("guardian code", () -> server.lastCode("13900000001") != null);
        type("item_code", server.lastCode("13900000001"));
        click("lt_common_submit");
        // Only after the guardian check passes does the privacy consent come, and then the answer
        // with adult "0".
        waitAlertTitle("用户协议与隐私政策");
        answerAlert("同意");
        JSONObject out = waitAnswer("账号", "\"status\":\"0\"");
        assertEquals("child01", out.optString("username"));
        assertEquals("0", out.optString("adult"));
        assertEquals("13900000001", server.account("child01").get("guardianPhone"));
    }

    @Test
    public void guardianCheckRefusesUntilAllIsRight() {
        login("child01", "pass1234");
        waitShown("parent_btn_positive");
        // Without the tick, the button only toasts and no birth-date form opens.
        click("parent_btn_positive");
        assertEquals("请先阅读协议并勾选同意。", toast());
        assertNull(findView("item_birth_date_et"));
        click("parent_agreement_btn");
        // The positive button was already pressed once, so time must pass before a second press
        // counts.
        later();
        click("parent_btn_positive");
        // A parent born in 2015 is refused. Month 5 is June, since the picker's months count from
        // zero.
        pickBirthDate(2015, 5, 1);
        type("item_phone_num", "13900000001");
        click("lt_common_submit");
        assertEquals("请选择正确的家长生日", toast());
        pickBirthDate(1980, 0, 1);
        // Seven digits is not a valid phone, so the submit is refused before any code is checked.
        type("item_phone_num", "1390000");
        click("lt_common_submit");
        assertEquals("请输入正确的手机号码", toast());
        type("item_phone_num", "13900000001");
        // A wrong code is refused by the server, and no guardian phone is stored.
        type("item_code", "000000");
        click("lt_common_submit");
        waitFor("code refused", () -> "验证码错误或已过期".equals(toast()));
        assertNull(server.account("child01").get("guardianPhone"));
        // Leaving both the form and the tip goes back to the login home, with no user logged in.
        click("lt_iv_dialog_back");
        click("parent_btn_negative");
        assertNotNull(view("item_area_phone_num"));
        assertNull(PritatixSDK.getInstance().getLoginUser());

        loginInForm("child01", "pass1234"); // a new tip after the refusal: unticked, one tick agrees
        waitShown("parent_btn_positive");
        // Let the click guard pass before the tip's button is pressed again in this new login.
        later();
        click("parent_btn_positive");
        assertEquals("请先阅读协议并勾选同意。", toast());
        click("parent_agreement_btn");
        later();
        click("parent_btn_positive");
        assertNotNull(view("item_birth_date_et"));
    }

    // ------------------------------------------------------------------ face check

    @Test
    public void faceCheckOnLoginGivesTheFaceToken() {
        login("face01", "pass1234");
        // face01 is asked for a face check first. After it passes, the real-name form comes, then
        // the consent.
        waitAlertTitle("人脸验证");
        answerAlert("认证");
        waitShown("item_idCard"); // face01 has no real name yet
        click("lt_iv_dialog_back");
        answerAlert("同意");
        JSONObject out = waitAnswer("账号", "\"status\":\"0\"");
        assertEquals("face01", out.optString("username"));
        // the face check is done on the account server, and the game gets its session token
        assertEquals("false", server.account("face01").get("facePending"));
        assertEquals(server.account("face01").get("token"), out.optString("token"));
    }

    @Test
    public void cancelledFaceCheckFailsUnlessTheStrategyAllowsIt() {
        // For face01, cancelling the face check fails the login with status -1, and no user is
        // kept.
        login("face01", "pass1234");
        waitAlertTitle("人脸验证");
        answerAlert("取消");
        JSONObject out = waitAnswer("账号", "\"status\":\"-1\"");
        assertEquals("用户取消了人脸认证", out.optString("message"));
        assertNull(PritatixSDK.getInstance().getLoginUser());

        clickGameButton("登录");
        // face02 goes on to the consent after the same cancel, and it logs in.
        loginInForm("face02", "pass1234");
        waitAlertTitle("人脸验证");
        answerAlert("取消");
        answerAlert("同意");
        assertEquals("face02", waitAnswer("账号", "\"status\":\"0\"").optString("username"));
    }

    // ------------------------------------------------------------------ pay

    @Test
    public void payOfVerifiedUserEndsUnpaidOrPaid() {
        login("13800000001", "pass1234");
        waitAnswer("账号", "\"status\":\"0\"");
        clickGameButton("支付 6 元");
        // With paidForTest false, the pay ends with -1 because no pay channel is found on the
        // device.
        JSONObject out = waitAnswer("支付", "status");
        assertEquals("-1", out.optString("status"));
        assertEquals("支付未完成：当前设备没有可用的支付渠道", out.optString("message"));

        // With paidForTest true, the pay succeeds. The answer echoes the amount and currency, and
        // gives an order number that starts with "PT".
        PritatixPay.paidForTest = true;
        clickGameButton("支付 6 元");
        out = waitAnswer("支付", "\"status\":\"0\"");
        assertEquals("6", out.optString("money"));
        assertEquals("CNY", out.optString("currency"));
        assertTrue(out.optString("pritatixNo").startsWith("PT"));
    }

    @Test
    public void payIsHeldBackForGuestUnverifiedAndPausedUsers() {
        startGame();
        // Before any login, the pay is refused at once with "请先登录".
        clickGameButton("支付 6 元");
        assertEquals("请先登录", answer("支付").optString("message"));

        // A guest login goes through the single-text tip and the consent; its answer is marked
        // isFast "1".
        click("guest_login");
        waitShown("lt_common_single_text");
        click("lt_common_bottom_tv");
        answerAlert("同意");
        waitAnswer("账号", "\"isFast\":\"1\"");
        clickGameButton("支付 6 元");
        // A guest is asked to bind an account first. "下次再说" closes the pay.
        assertEquals(getString("lt_fast_login_pay_toast_msg"), alertText());
        answerAlert("下次再说");
        assertEquals("支付已关闭", answer("支付").optString("message"));

        clickGameButton("切换账号");
        loginInForm("player01", "pass1234");
        waitShown("item_idCard");
        click("lt_iv_dialog_back");
        answerAlert("同意");
        waitAnswer("账号", "\"status\":\"0\"");
        clickGameButton("支付 6 元");
        // An account without a real name gets the real-name alert instead of the pay.
        assertEquals(getString("lt_realname_auth_toast_msg1"), alertText());
        answerAlert("下次再说");
        assertEquals("支付已关闭", answer("支付").optString("message"));

        clickGameButton("切换账号");
        loginInForm("minor02", "pass1234"); // a minor whose play time of today is used up
        answerAlert("同意");
        waitAnswer("账号", "\"status\":\"0\"");
        clickGameButton("支付 6 元");
        assertEquals("您今日的游戏时长已用完，请合理安排游戏时间", alertText());
        // A minor with no play time left gets an alert with only "确定"; the negative button is
        // hidden.
        assertEquals(View.GONE, alert().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        answerAlert("确定");
        assertEquals("支付已关闭", answer("支付").optString("message"));
    }

    @Test
    public void payLoginUnpaidFailsTheLogin() {
        login("payuser", "pass1234");
        // payuser must pass a pay check at login. Pressing "确定" while unpaid fails the login with
        // status 10019.
        waitAlertTitle("充值验证");
        assertEquals(getString("lt_pay_login_tip"), alertText());
        answerAlert("确定");
        JSONObject out = waitAnswer("账号", "\"status\":\"10019\"");
        assertEquals("支付验证未完成，登录失败", out.optString("message"));
        assertNull(PritatixSDK.getInstance().getLoginUser());
    }

    @Test
    public void payLoginPaidGoesOnAndCancelFails() {
        login("payuser", "pass1234");
        waitAlertTitle("充值验证");
        // Cancelling the pay check also fails the login with 10019.
        answerAlert("取消");
        assertEquals("10019", waitAnswer("账号", "10019").optString("status"));

        clickGameButton("登录");
        loginInForm("payuser", "pass1234");
        waitAlertTitle("充值验证");
        // Both the flag and the server's confirmation are set before "确定" is pressed, so the check
        // that runs on that press finds the account paid.
        PritatixPay.paidForTest = true;
        server.confirmPayLogin("payuser"); // what the billing back end tells the account server
        answerAlert("确定");
        answerAlert("同意");
        assertEquals("payuser", waitAnswer("账号", "\"status\":\"0\"").optString("username"));
    }

    // ------------------------------------------------------------------ notice

    @Test
    public void noticeAfterLoginIsShownBeforeTheGameHearsIt() {
        // notice01 gets a notice after the consent. The game must not get the login answer while
        // the notice is open.
        login("notice01", "pass1234");
        answerAlert("同意");
        waitShown("notice_know_btn");
        assertEquals("系统公告", text("notice_title"));
        assertFalse(gameResult().contains("\"status\":\"0\""));
        // "更多" opens the notice link in a browser intent, and the notice stays open.
        click("notice_more_btn");
        assertEquals(server.getUrl() + "/terrace/news/notice.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertNotNull(findView("notice_know_btn"));
        // Only closing the notice lets the login answer reach the game, and the notice view is
        // then gone.
        click("notice_know_btn");
        assertEquals("notice01", waitAnswer("账号", "\"status\":\"0\"").optString("username"));
        assertNull(findView("notice_know_btn"));
    }

    @Test
    public void noticeSeenOnThisDeviceComesFromTheCache() throws Exception {
        // addNotice returns the id of the notice it stores on the server for the "demo" game.
        String id = server.addNotice("demo", "维护公告", "<p>今晚维护</p>", "");
        login("13800000001", "pass1234");
        waitShown("notice_know_btn");
        assertEquals("维护公告", text("notice_title"));
        click("notice_more_btn"); // no link: closes like "know"
        waitAnswer("账号", "\"status\":\"0\"");

        clickGameButton("切换账号");
        // A different account on the same device is shown the notice that was seen before, without
        // a new server request.
        loginInForm("notice01", "pass1234");
        answerAlert("同意");
        waitShown("notice_know_btn");
        assertEquals("维护公告", text("notice_title"));
        click("notice_know_btn");
        waitAnswer("账号", "notice01");
        // the server was not asked, and still has the notice for notice01
        assertTrue(post("/api/notice!getNotice.action", "username=notice01").contains(id));

        clickGameButton("切换账号");
        loginInForm("13800000001", "pass1234"); // seen once: no notice on the next login
        // The next login of the first account ends in a plain login answer, with no notice view.
        assertEquals("login", waitAnswer("账号", "\"username\":\"13800000001\"").optString("event"));
        assertNull(findView("notice_know_btn"));
    }

    // ------------------------------------------------------------------ reminders

    @Test
    public void realNameReminderAndHelpTelephone() {
        login("player01", "pass1234");
        waitShown("item_idCard");
        // The real-name reminder shows the account tip text from the SDK's string resources.
        assertEquals(getString("lt_realname_account_toast"), text("bind_idcard_tip_tv"));
        click("lt_tv_top_tip");
        // The top tip opens the help telephone view; its back button closes only that view.
        assertEquals("400-800-0000", text("lt_tel_num_txt"));
        click("lt_iv_dialog_back");
        assertNull(findView("lt_tel_num_txt"));
        // While the reminder is open, the game has not yet received any answer with a status.
        assertFalse(gameResult().contains("status"));
        click("lt_iv_dialog_back");
        answerAlert("同意");
        assertEquals("player01", waitAnswer("账号", "\"status\":\"0\"").optString("username"));
    }

    @Test
    public void requiredRealNameRefusedFailsTheLogin() {
        // For force01 the real name is required, so backing out of the form fails the login with
        // -1.
        login("force01", "pass1234");
        waitShown("item_idCard");
        click("lt_iv_dialog_back");
        JSONObject out = waitAnswer("账号", "\"status\":\"-1\"");
        assertEquals("用户取消实名认证", out.optString("message"));
    }

    @Test
    public void timeLeftAndPasswordLeakReminders() {
        login("minor01", "pass1234");
        answerAlert("同意");
        // A minor with time left sees only the first tip line, with the minutes left.
        waitShown("lt_text_tip1");
        assertEquals("您今日的剩余游戏时长还有60分钟", text("lt_text_tip1"));
        assertNull(findView("lt_text_tip2"));
        waitAnswer("账号", "\"status\":\"0\"");
        click("lt_common_submit");

        clickGameButton("切换账号");
        loginInForm("leak01", "pass1234");
        answerAlert("同意");
        // leak01 gets a password-leak alert with only "确定".
        waitAlertTitle("提示");
        assertEquals(getString("lt_password_leak_toast_msg"), alertText());
        assertEquals(View.GONE, alert().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The login answer is awaited before the alert is pressed, so it comes while the alert is
        // still open.
        assertEquals("leak01", waitAnswer("账号", "\"status\":\"0\"").optString("username"));
        answerAlert("确定");
    }

    // ------------------------------------------------------------------ helpers

    private void login(String username, String password) {
        startGame();
        loginInForm(username, password);
    }

    /** From the login home: account login with this name and password. */
    private void loginInForm(String username, String password) {
        // Waits first, because the login home is not shown at once after startGame or a logout.
        waitShown("account_login");
        click("account_login");
        type("item_username", username);
        type("item_password", password);
        click("btn_login");
    }

    private void waitShown(String id) {
        waitFor(id, () -> findView(id) != null);
    }

    private JSONObject waitAnswer(String what, String containing) {
        // Both conditions must hold, so an earlier answer of another kind or another status does
        // not end the wait. For example, ("账号", "\"status\":\"0\"") waits for a text that starts
        // with "SDK 返回（账号）：" and contains "status":"0".
        waitFor(what + " answer " + containing, () -> gameResult().startsWith("SDK 返回（" + what + "）：")
                && gameResult().contains(containing));
        return answer(what);
    }

    private void waitAlertTitle(String title) {
        waitFor("alert " + title, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest alert is looked at, and it must be showing with exactly this title.
            return d != null && d.isShowing() && title.contentEquals(shadowOf(d).getTitle());
        });
    }

    private String getString(String name) {
        return ResUtil.getString(activity, name);
    }

    private void pickBirthDate(int year, int month, int day) {
        // The first click opens the picker, and updateDate sets it. The second click on the same
        // view applies the date. The guardian test shows it as "1980-01-01" in the field.
        click("item_choose_birth_date");
        ((DatePicker) view("date_picker")).updateDate(year, month, day);
        // Both waits let the click guard pass, so the second click and any next click are not
        // dropped.
        later();
        click("item_choose_birth_date");
        later();
    }

    private String post(String path, String form) throws Exception {
        // A plain HTTP POST of a form body straight to the stub server, so the SDK and its device
        // cache play no part. The response is read as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The JSON of GameActivity's last answer of this kind ("账号", "支付"). */
    private JSONObject answer(String what) {
        String prefix = "SDK 返回（" + what + "）：";
        String shown = gameResult();
        assertTrue(shown, shown.startsWith(prefix));
        try {
            // Strips the prefix and parses the rest. A parse failure becomes an AssertionError
            // that carries the whole shown text.
            return new JSONObject(shown.substring(prefix.length()));
        } catch (Exception e) {
            throw new AssertionError(shown, e);
        }
    }

    private String itemText(String item) {
        // The menu items keep their label in a child view with the id tv_desc.
        return ((TextView) view(item).findViewById(ResUtil.getResId(activity, "id", "tv_desc"))).getText().toString();
    }

    private AlertDialog alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no alert shown", d != null && d.isShowing());
        return d;
    }

    private String alertText() {
        // String.valueOf turns a missing message into the text "null", so a failure message is
        // still built.
        return String.valueOf(shadowOf(alert()).getMessage());
    }

    private void answerAlert(String button) {
        // The wait ends only when the latest alert is showing and has a visible button with this
        // label. This skips an older alert that is still on top.
        waitFor("alert with " + button, () -> {
            AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
            return a != null && a.isShowing() && (labelled(a.getButton(DialogInterface.BUTTON_POSITIVE), button)
                    || labelled(a.getButton(DialogInterface.BUTTON_NEGATIVE), button));
        });
        AlertDialog d = alert();
        // The positive button is tried before the negative one. fail is reached only if the alert
        // changed between the wait and the click.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button b = d.getButton(which);
            if (labelled(b, button)) {
                b.performClick();
                settle();
                return;
            }
        }
        fail("no button " + button + " in alert " + alertText());
    }

    private static boolean labelled(Button b, String label) {
        // A hidden button never matches, even when its text is the label; the minor's negative
        // button is one.
        return b != null && b.getVisibility() == View.VISIBLE && label.contentEquals(b.getText());
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lets the 500 ms double-tap guard of ClickProxy pass. */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A depth-first walk that tests the view itself before its children, and returns the first
     * match or null.
     */
    private View findIn(View v, Predicate<View> p) {
        if (p.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findIn(((ViewGroup) v).getChildAt(i), p);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View latestDialogView(Predicate<View> p) {
        // Any dialog, not only alerts; PrivacyPolicyDialog is a plain Dialog, so it is found here.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        View v = findIn(d.getWindow().getDecorView(), p);
        assertNotNull(v);
        return v;
    }

    private String pageUrl() {
        return shadowOf((WebView) latestDialogView(v -> v instanceof WebView)).getLastLoadedUrl();
    }

    private void clickInLatestDialog(String label) {
        // Any TextView with exactly this text matches. A Button is a TextView, so this finds the
        // dialog's "关闭" button.
        latestDialogView(v -> v instanceof TextView && label.contentEquals(((TextView) v).getText())).performClick();
        idle();
    }
}
