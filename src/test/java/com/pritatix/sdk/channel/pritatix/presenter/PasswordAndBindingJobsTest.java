/*
 * Exercises the password and binding jobs of the account screens: find, modify and set password,
 * bind phone, real-name binding with a session, a face step or a phone code, the captcha after the
 * daily code limit, and guest upgrade. Each job runs against a stub AccountServer whose stored
 * fields the tests read back to prove what was saved. Views are found through find, which searches
 * the newest showing dialog first, and tap moves the device clock 600 ms forward before each click
 * so the click throttle does not drop it. toastAfter counts the shown toasts before an action and
 * waits for a new one, so each assertion reads the toast that action caused rather than an older
 * one. The login helpers start the game and stop where each test goes on.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritatix.sdk.SdkTestBase;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.stub.server.AccountServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Find / modify / set password, bind phone, real-name binding, guest upgrade. */
public class PasswordAndBindingJobsTest extends SdkTestBase {

    @Test
    public void findPasswordResetsItAndTheNewOneLogsIn() {
        startGame();
        tap("account_login");
        tap("tv_forget_pwd");
        fill("item_username", "13800000001");
        tap("lt_common_submit");
        waitFor("phone step", () -> find("item_code") != null);
        fill("item_area_phone_num", "13800000001");
        // The code request must succeed before the server has a code to read back.
        assertEquals("验证码已发送", toastAfter(() -> tap("tv_code")));
        fill("item_code", server.lastCode("13800000001"));
        tap("lt_common_submit");
        fill("item_password", "newpass99");
        fill("item_password2", "newpass99");
        assertEquals("新密码设置成功，请重新登录", toastAfter(() -> tap("lt_common_submit")));
        // The server now stores the new password, before it is ever used.
        assertEquals("newpass99", server.account("13800000001").get("pwd"));
        // back on the account login: the new password logs in
        fill("item_username", "13800000001");
        fill("item_password", "newpass99");
        tap("btn_login");
        // Status 0 in the game result marks a successful login here and in the other tests.
        waitFor("login", () -> gameResult().contains("\"status\":\"0\""));
        assertTrue(gameResult().contains("13800000001"));
    }

    @Test
    public void findPasswordChecksAccountPhoneCodeAndPasswordRules() {
        startGame();
        tap("account_login");
        tap("tv_forget_pwd");
        // The account checks run in order: empty, then "abc12" at five characters under the
        // 6-to-32 length rule, then an unknown name.
        assertEquals("请输入要找回密码的账号", toastAfter(() -> tap("lt_common_submit")));
        fill("item_username", "abc12");
        assertEquals("请输入长度为6到32位的账号", toastAfter(() -> tap("lt_common_submit")));
        fill("item_username", "nobody99");
        assertEquals("账号不存在", toastAfter(() -> tap("lt_common_submit")));
        fill("item_username", "13800000001");
        tap("lt_common_submit");
        waitFor("phone step", () -> find("item_code") != null);
        fill("item_area_phone_num", "13800000002");
        // A number other than the one bound to the account is refused before any code is sent.
        assertEquals("手机号与账号绑定的手机不一致", toastAfter(() -> tap("tv_code")));
        fill("item_area_phone_num", "13800000001");
        assertEquals("验证码已发送", toastAfter(() -> tap("tv_code")));
        // A wrong code on purpose: every local password rule is checked before the code, and the
        // last row reaches the server only to be refused.
        fill("item_code", wrongCode("13800000001"));
        tap("lt_common_submit");
        // Each row is new password, repeat, expected toast; rows run in order on the same form, so
        // each one must fail at exactly its own rule.
        String[][] rules = {
                {"", "", "请输入新密码"},
                {"ab1", "ab1", "密码长度至少6位"},
                {"abcdefgh123456789", "abcdefgh123456789", "密码长度不能超过16位"},
                {"abc 12345", "abc 12345", "密码不能包含特殊字符"},
                {"abcdefgh", "abcdefgh", "密码至少包含数字、字母及标点符号中的2种"},
                {"abc123", "", "请再次输入新密码"},
                {"abc123", "abc124", "两次输入的密码不同"},
                // 16 characters pass the rules; the server rejects the wrong code
                {"abcdefgh1234567.", "abcdefgh1234567.", "验证码错误或已过期"}};
        for (String[] rule : rules) {
            fill("item_password", rule[0]);
            fill("item_password2", rule[1]);
            // The password is the assertion message, so a failing row names itself.
            assertEquals(rule[0], rule[2], toastAfter(() -> tap("lt_common_submit")));
        }
        // After all rows the stored password is still the seeded one.
        assertEquals("pass1234", server.account("13800000001").get("pwd"));
    }

    @Test
    public void modifyPasswordInAccountCenterLogsOutAndTheNewOneLogsIn() {
        loginWithPassword("13800000001", "pass1234");
        waitFor("login", () -> gameResult().contains("\"status\":\"0\""));
        clickGameButton("用户中心");
        // An account that has a password shows the modify label on this row.
        assertEquals("修改密码", textIn("item_alter_pwd", "tv_desc"));
        tap("item_alter_pwd");
        fill("item_area_phone_num", "13800000001");
        assertEquals("验证码已发送", toastAfter(() -> tap("tv_code")));
        fill("item_code", server.lastCode("13800000001"));
        tap("lt_common_submit");
        fill("item_password", "changed88");
        fill("item_password2", "changed88");
        assertEquals("修改密码成功，请重新登录", toastAfter(() -> tap("lt_common_submit")));
        // A successful modify sends a logout event to the game.
        assertTrue(gameResult().contains("\"event\":\"logout\""));
        assertEquals("changed88", server.account("13800000001").get("pwd"));
        clickGameButton("登录");
        // After logout the login button reopens the home, where the account login uses the new
        // password.
        loginOnHome("13800000001", "changed88");
        waitFor("login", () -> gameResult().contains("\"status\":\"0\""));
    }

    @Test
    public void mustSetPasswordAfterPhoneLoginAsksAgreementThenLogsInWithIt() {
        loginWithPhone("13800000009");
        waitFor("set password tip", () -> find("lt_common_single_text") != null);
        // The must-set-password tip has no bottom link, so the step cannot be skipped.
        assertNull(find("lt_common_bottom_tv"));
        tap("lt_common_submit");
        fill("item_password", "firstpw1");
        fill("item_password2", "firstpw1");
        // The set-password form checks the agreement before submitting anything.
        assertEquals("请同意勾选：阅读并同意接受《用户协议》与《隐私政策》", toastAfter(() -> tap("lt_common_submit")));
        tap("lt_agreement_btn");
        tap("lt_common_submit");
        agreePrivacy(); // the first login was restarted before its consent step
        // Matches the start of the login event itself, not just any status 0.
        waitFor("login", () -> gameResult().contains("{\"event\":\"login\",\"status\":\"0\""));
        assertTrue(gameResult().contains("13800000009"));
        assertEquals("firstpw1", server.account("13800000009").get("pwd"));
    }

    @Test
    public void setPasswordInAccountCenterLogsInWithIt() {
        loginWithPhone("13800000004");
        settle();
        // The alert after this phone login is the privacy consent; its positive button completes
        // the login.
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor("login", () -> gameResult().contains("\"status\":\"0\""));
        clickGameButton("用户中心");
        // An account without a password shows the set label instead of the modify one.
        assertEquals("设置密码", textIn("item_alter_pwd", "tv_desc"));
        tap("item_alter_pwd");
        fill("item_password", "mypass12");
        fill("item_password2", "mypass12");
        tap("lt_agreement_btn");
        // Keeps the result before submitting, so the wait ends on any new answer from the login
        // that follows.
        String before = gameResult();
        tap("lt_common_submit");
        waitFor("login again", () -> !gameResult().equals(before));
        assertTrue(gameResult().contains("\"status\":\"0\""));
        assertEquals("mypass12", server.account("13800000004").get("pwd"));
    }

    @Test
    public void bindPhoneInAccountCenterThenViewTheBoundPhone() {
        loginSkippingRealName("player01");
        clickGameButton("用户中心");
        // The row's label tells whether a phone is bound yet.
        assertEquals("去绑定手机", textOf("account_center_bind_phone"));
        tap("account_center_bind_phone");
        fill("item_area_phone_num", "13900000011");
        assertEquals("验证码已发送", toastAfter(() -> tap("tv_code")));
        fill("item_code", server.lastCode("13900000011"));
        assertEquals("绑定成功", toastAfter(() -> tap("lt_common_submit")));
        assertEquals("13900000011", server.account("player01").get("phone"));
        clickGameButton("用户中心");
        assertEquals("查看已绑定手机", textOf("account_center_bind_phone"));
        // The bound number is shown masked, keeping the first three and last four digits:
        // 13900000011 becomes 139****0011.
        assertEquals("已绑手机号：139****0011", toastAfter(() -> tap("account_center_bind_phone")));
    }

    @Test
    public void bindPhoneRejectsBadNumberTakenNumberAndWrongCode() {
        loginSkippingRealName("player01");
        clickGameButton("用户中心");
        tap("account_center_bind_phone");
        // Five digits fail the format check; a number bound to another account is refused next;
        // only a free number gets a code.
        fill("item_area_phone_num", "12345");
        assertEquals("请输入正确的手机号码", toastAfter(() -> tap("tv_code")));
        fill("item_area_phone_num", "13800000002");
        assertEquals("该手机号已被其他账号绑定", toastAfter(() -> tap("tv_code")));
        fill("item_area_phone_num", "13900000012");
        assertEquals("验证码已发送", toastAfter(() -> tap("tv_code")));
        // Submitting with the code box empty is caught before any request.
        assertEquals("请输入短信验证码", toastAfter(() -> tap("lt_common_submit")));
        fill("item_code", wrongCode("13900000012"));
        assertEquals("验证码错误或已过期", toastAfter(() -> tap("lt_common_submit")));
        // After all the refusals no phone is stored on the account.
        assertNull(server.account("player01").get("phone"));
    }

    @Test
    public void realNameWithBoundPhoneBindsWithTheSession() {
        loginWithPassword("player02", "pass1234");
        waitFor("real-name form", () -> find("item_idCard") != null);
        // player02 already has a bound phone, shown masked in the title, so binding goes through
        // without a phone-code step.
        assertEquals("实名认证账号：138****0002", textOf("lt_common_title"));
        fill("item_reaName", "李四");
        // idCardFor builds an ID card number with this birth date.
        fill("item_idCard", AccountServer.idCardFor("19950101"));
        assertEquals("绑定身份证成功", toastAfter(() -> tap("lt_common_submit")));
        agreePrivacy();
        waitFor("login", () -> gameResult().contains("\"realNameAuth\":\"1\""));
        assertEquals(AccountServer.idCardFor("19950101"), server.account("player02").get("idCard"));
    }

    @Test
    public void realNameWithFaceStepBindsAfterTheFaceCheck() {
        loginWithPassword("face03", "pass1234");
        waitFor("real-name form", () -> find("item_idCard") != null);
        fill("item_reaName", "赵六");
        fill("item_idCard", AccountServer.idCardFor("19920202"));
        tap("lt_common_submit");
        waitFor("face check", () -> alertTitled("人脸验证"));
        // Cancelling the face check shows the cancel toast, and nothing is stored.
        assertEquals("用户取消了人脸认证", toastAfter(() -> answerAlert(DialogInterface.BUTTON_NEGATIVE)));
        assertNull("not bound without the face check", server.account("face03").get("idCard"));
        // Submitting again reopens the face check; passing it binds the card.
        tap("lt_common_submit");
        waitFor("face check", () -> alertTitled("人脸验证"));
        assertEquals("绑定身份证成功", toastAfter(() -> answerAlert(DialogInterface.BUTTON_POSITIVE)));
        agreePrivacy();
        waitFor("login", () -> gameResult().contains("\"realNameAuth\":\"1\""));
        assertEquals(AccountServer.idCardFor("19920202"), server.account("face03").get("idCard"));
    }

    @Test
    public void realNameWithPhoneCodeChecksTheFormAndBindsThePhone() {
        loginWithPassword("player01", "pass1234");
        waitFor("real-name form", () -> find("item_idCard") != null);
        // The empty name is checked first.
        assertEquals("请输入真实姓名", toastAfter(() -> tap("lt_common_submit")));
        fill("item_reaName", "王五");
        String id = AccountServer.idCardFor("19880808");
        // Keeps the first 17 characters and changes the last one (to 1 if it was 0, otherwise to
        // 0), so the number no longer passes the form's ID check.
        fill("item_idCard", id.substring(0, 17) + (id.endsWith("0") ? "1" : "0"));
        assertEquals("请输入正确的身份证号码", toastAfter(() -> tap("lt_common_submit")));
        fill("item_idCard", id);
        // player01 has no bound phone, so a valid form leads to a phone-code step.
        tap("lt_common_submit");
        fill("item_area_phone_num", "13900000022");
        assertEquals("验证码已发送", toastAfter(() -> tap("tv_code")));
        fill("item_code", wrongCode("13900000022"));
        assertEquals("验证码错误或已过期", toastAfter(() -> tap("lt_common_submit")));
        fill("item_code", server.lastCode("13900000022"));
        assertEquals("绑定身份证成功", toastAfter(() -> tap("lt_common_submit")));
        agreePrivacy();
        waitFor("login", () -> gameResult().contains("\"realNameAuth\":\"1\""));
        assertEquals(id, server.account("player01").get("idCard"));
        // The phone from the code step is bound together with the ID card.
        assertEquals("13900000022", server.account("player01").get("phone"));
    }

    @Test
    public void realNameCodeAfterTheDailyLimitGoesThroughTheCaptcha() {
        loginWithPassword("player01", "pass1234");
        waitFor("real-name form", () -> find("item_idCard") != null);
        fill("item_reaName", "王五");
        fill("item_idCard", AccountServer.idCardFor("19880808"));
        tap("lt_common_submit");
        // an overseas number: the limit flag is kept under "(852)91234567"
        chooseArea("852");
        // The number goes in after the area is chosen, so the area stays set for every send below.
        fill("item_area_phone_num", "91234567");
        // Ten sends; after each, 61 s on the device clock ends the resend countdown, as the retry
        // label checked next shows.
        for (int i = 0; i < 10; i++) {
            assertEquals("验证码已发送", toastAfter(() -> tap("tv_code")));
            pass(Duration.ofSeconds(61));
            assertEquals("重新获取", textOf("tv_code"));
        }
        // the 10th answer carried the limit: the next send asks for the captcha first
        int toasts = ShadowToast.shownToastCount();
        // This send opens the captcha page instead of sending at once.
        tap("tv_code");
        settle();
        // Closing the captcha sends nothing and removes its page.
        captcha("onClose");
        settle();
        assertNull(find("ali_verify_webview"));
        tap("tv_code");
        settle();
        // Neither the closed captcha nor the reopened one has shown a toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Completing the captcha carries the send through, and the server answers with the
        // daily-limit toast.
        assertEquals("今日验证码发送次数已达上限", toastAfter(() -> captcha("onComplete",
                "{\"_ltcaptcha_mode\":1,\"_ltcaptcha_captchaCode\":\"c1\",\"_ltcaptcha_captchaId\":\"i1\"}")));
        // The captcha page closes after the answer.
        waitFor("captcha closed", () -> find("ali_verify_webview") == null);
    }

    @Test
    public void guestRegistersAndVerifiesAsAPhoneAccount() {
        // The guest's name is kept to prove the guest account is removed after the upgrade.
        String guest = guestOnUpgradeForm();
        assertEquals("注册并认证", textOf("lt_common_title"));
        fill("item_reaName", "赵六");
        fill("item_idCard", AccountServer.idCardFor("19920202"));
        tap("lt_common_submit");
        fill("item_area_phone_num", "13900000055");
        assertEquals("验证码已发送", toastAfter(() -> tap("tv_code")));
        fill("item_code", server.lastCode("13900000055"));
        // The upgrade form checks the agreement only once the code is filled in.
        assertEquals("请同意勾选：阅读并同意接受《用户协议》与《隐私政策》", toastAfter(() -> tap("lt_common_submit")));
        tap("lt_agreement_btn");
        tap("lt_common_submit");
        agreePrivacy();
        waitFor("login", () -> gameResult().contains("\"username\":\"13900000055\""));
        assertTrue(gameResult().contains("\"realNameAuth\":\"1\""));
        // The guest account is gone from the server, and the new phone account is not marked as a
        // guest.
        assertNull(server.account(guest));
        assertEquals("false", server.account("13900000055").get("guest"));
    }

    @Test
    public void guestBindsAnExistingAccount() {
        String guest = guestOnUpgradeForm();
        // The bottom link switches the upgrade to binding an existing account.
        tap("lt_common_bottom_tv");
        fill("item_username", "13800000004");
        assertEquals("验证码已发送", toastAfter(() -> tap("tv_code")));
        fill("item_code", wrongCode("13800000004"));
        tap("lt_common_submit");
        // A wrong code fails the login, and the failure shows up in the game result.
        waitFor("failed login", () -> gameResult().contains("验证码错误或已过期"));
        fill("item_code", server.lastCode("13800000004"));
        tap("lt_common_submit");
        settle();
        // Positive answer to the consent alert finishes the login.
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor("login", () -> gameResult().contains("\"username\":\"13800000004\""));
        assertNull(server.account(guest));
    }

    @Test
    public void guestUpgradeShowsTheRegisteredAndTheConflictTips() {
        guestOnUpgradeForm();
        fill("item_reaName", "赵六");
        fill("item_idCard", AccountServer.idCardFor("19920202"));
        tap("lt_common_submit");
        fill("item_area_phone_num", "13800000002");
        tap("tv_code");
        // A number that is already registered brings up a tip instead of sending a code.
        waitFor("registered tip", () -> find("lt_text_tip1") != null);
        assertEquals("此手机号已被注册，若确认号码无误可尝试绑定已有账号。", textOf("lt_text_tip1"));
        // Two backs leave the tip and the phone step, so the upgrade form's bottom link is shown
        // again.
        tap("lt_iv_dialog_back");
        tap("lt_iv_dialog_back");
        tap("lt_common_bottom_tv");
        // An empty name is checked before any lookup, then an unknown name.
        assertEquals("请输入账号绑定的手机号码", toastAfter(() -> tap("tv_code")));
        fill("item_username", "nobody99");
        assertEquals("账号不存在", toastAfter(() -> tap("tv_code")));
        fill("item_username", "13800000001");
        tap("tv_code");
        waitFor("conflict tip", () -> find("account_tip_content") != null);
        assertEquals("提醒：绑定数据冲突", textOf("lt_common_title"));
        // The conflict text starts with the masked phone of the chosen account.
        assertTrue(textOf("account_tip_content").startsWith("138****0001"));
        // Confirming the conflict logs the guest out and returns to the login home.
        tap("btn_positive");
        assertTrue(gameResult().contains("\"event\":\"logout\""));
        assertNotNull(find("lt_next_step"));
    }

    // ------------------------------------------------------------------------------ helpers

    /** Logs in an account without a real name and without a bound phone, closing the real-name form. */
    private void loginSkippingRealName(String name) {
        loginWithPassword(name, "pass1234");
        waitFor("real-name form", () -> find("item_idCard") != null);
        // Closing the real-name form brings an alert whose positive answer lets the login finish
        // without a real name.
        tap("lt_iv_dialog_back");
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        waitFor("login", () -> gameResult().contains("\"status\":\"0\""));
    }

    private String textOf(String idName) {
        // Throws a NullPointerException, not a clean failure, if no such view is shown.
        return ((TextView) find(idName)).getText().toString();
    }

    /** Calls the script bridge ("jsObject") of the shown captcha page the way its page does. */
    private void captcha(String method, String... args) {
        WebView web = (WebView) find("ali_verify_webview");
        assertNotNull("no captcha", web);
        // The page's bridge is registered on the WebView under "jsObject".
        Object bridge = shadowOf(web).getJavascriptInterface("jsObject");
        try {
            Class<?>[] types = new Class<?>[args.length];
            // Every bridge method takes only Strings, so the parameter types are args.length
            // copies of String.class.
            java.util.Arrays.fill(types, String.class);
            java.lang.reflect.Method m = bridge.getClass().getMethod(method, types);
            // Lets the call reach a public method on a class that is not public itself.
            m.setAccessible(true);
            m.invoke(bridge, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes an assertion error, so the test fails at this call.
            throw new AssertionError(e);
        }
        // Runs the work the bridge call posted to the main looper.
        idle();
    }

    /** Logs in as a new guest and opens the guest upgrade from the guest reminder; the guest's name. */
    private String guestOnUpgradeForm() {
        startGame();
        tap("guest_login");
        waitFor("guest reminder", () -> find("lt_common_single_text") != null);
        tap("lt_common_submit");
        waitFor("upgrade form", () -> find("item_idCard") != null);
        // The current login user is the new guest.
        return PritatixUserManager.getInstance().getLoginUser().getUsername();
    }

    /** Picks the country with this area code in the shown form's country list. */
    private void chooseArea(String area) {
        tap("country_area_choose");
        // The country list is in the latest popup window, not a dialog, so find cannot reach it.
        ListView list = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(ResUtil.getResId(activity, "id", "country_list"));
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by area code, not by position, so list order does not matter.
            if (area.equals(((CountryBean) list.getItemAtPosition(i)).getArea())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Fails the test if no row has this area.
        throw new AssertionError("no area " + area);
    }

    /** Starts the game and logs in with an SMS code on the login home. */
    private void loginWithPhone(String phone) {
        startGame();
        fill("item_area_phone_num", phone);
        tap("lt_agreement_btn");
        tap("lt_next_step");
        waitFor("code box", () -> find("codeEditText") != null);
        // Filling the code box is the last step; callers wait for the outcome themselves.
        fill("codeEditText", server.lastCode(phone));
    }

    /** Starts the game and logs in on the account login page of the login home. */
    private void loginWithPassword(String name, String pwd) {
        startGame();
        loginOnHome(name, pwd);
    }

    private void loginOnHome(String name, String pwd) {
        tap("account_login");
        fill("item_username", name);
        fill("item_password", pwd);
        tap("btn_login");
        settle();
    }

    /** A 6-digit code that is not the one the server sent to phone. */
    private String wrongCode(String phone) {
        // If the server has no code for the phone, lastCode's null does not equal "111111", so
        // 111111 is returned.
        return "111111".equals(server.lastCode(phone)) ? "222222" : "111111";
    }

    /** The shown view with this id in the newest showing dialog that has one. */
    private View find(String idName) {
        // The id is looked up by name at run time through the resources.
        int id = ResUtil.getResId(activity, "id", idName);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest first, so a dialog on top wins over one below that has the same id.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            // Dialogs that are hidden or have no window are skipped.
            if (d.isShowing() && d.getWindow() != null) {
                View v = shownIn(d.getWindow().getDecorView(), id);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    private static View shownIn(View v, int id) {
        // Depth-first; isShown needs the view and all its parents visible, so views in hidden
        // parts of the layout are never returned.
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = shownIn(g.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets this much time pass on the device's clock, then runs what is due. */
    private static void pass(Duration time) {
        // Moves the shadowed SystemClock forward; idle then runs the tasks that have come due.
        ShadowSystemClock.advanceBy(time);
        idle();
    }

    /** Clicks like a user: a moment after the last click (ClickProxy drops double taps). */
    private void tap(String idName) {
        // The 600 ms wait comes before the click, so two taps in a row are always spaced.
        pass(Duration.ofMillis(600));
        View v = find(idName);
        assertNotNull("no shown view " + idName, v);
        v.performClick();
        idle();
    }

    /** The text of the TextView child inside the shown row. */
    private String textIn(String row, String child) {
        // Fails with a NullPointerException if the row is not shown.
        return ((TextView) find(row).findViewById(ResUtil.getResId(activity, "id", child))).getText().toString();
    }

    private void fill(String idName, String text) {
        View v = find(idName);
        assertNotNull("no shown view " + idName, v);
        // Takes either an EditText id or a row whose EditText has the id et_content.
        EditText edit = v instanceof EditText ? (EditText) v
                : (EditText) v.findViewById(ResUtil.getResId(activity, "id", "et_content"));
        edit.setText(text);
        // Runs the work that the text change posted before the next step.
        idle();
    }

    /** Runs the action and waits for the toast it leads to. */
    private static String toastAfter(Runnable action) {
        // Counts first, so a toast already on screen cannot satisfy the wait.
        int before = ShadowToast.shownToastCount();
        action.run();
        waitFor("a toast", () -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks the button of the newest alert (the privacy consent). */
    private static void answerAlert(int which) {
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no alert", alert);
        // which is one of the DialogInterface button constants.
        alert.getButton(which).performClick();
        idle();
    }
}
