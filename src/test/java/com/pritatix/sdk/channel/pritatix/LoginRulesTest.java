/*
 * Drives the login screens end to end against a stub account server and checks their rule and
 * error branches: a saved user whose session was dropped, the phone-login checks, the uplink-SMS
 * login, account login with area prefixes, a guest whose trial is over, and one-click login
 * falling back to the login home. Every test starts the game, acts through view ids, and reads the
 * toasts and the game result string the login reports to the game.
 */
package com.pritatix.sdk.channel.pritatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.pritatix.sdk.channel.pritatix.dialog.LoginDialog;
import com.pritatix.sdk.dialog.DialogStack;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules and error branches the login flows rest on. */
public class LoginRulesTest extends LoginTestBase {

    @Test
    public void savedUserWhoseSessionIsGoneGetsTheLoginHome() {
        startGame();
        // The first start logs in and saves this user; dropping the server's sessions for that
        // phone makes the saved session stale, so the second start cannot log in automatically.
        loginByPhone("13800000001");
        server.dropSessions("13800000001");
        startGame();
        waitFor("login home", () -> findView("lt_next_step") != null);
        // No auto-login answer may reach the game; the stale user lands on the login home instead.
        assertFalse(gameResult().contains("\"isAuto\":true"));
    }

    @Test
    public void phoneLoginSaysWhatIsWrong() {
        startGame();
        // Seven digits fail the number format check before any request is made.
        type("item_area_phone_num", "1380000");
        click("lt_next_step");
        assertEquals("请输入正确的手机号码", toast());
        type("item_area_phone_num", "13800000001");
        // The second click on the same button comes a second later, so it is not dropped as a
        // double tap.
        idleSeconds(1);
        click("lt_next_step");
        assertEquals("请同意勾选：阅读并同意接受《用户协议》与《隐私政策》", toast());
        // The agreement check runs before any code request, so the server holds no code for this
        // number.
        assertNull("no code asked", server.lastCode("13800000001"));

        click("lt_agreement_btn");
        idleSeconds(1);
        click("lt_next_step");
        waitFor("code box", () -> findView("codeEditText") != null);
        String code = server.lastCode("13800000001");
        // Types a code that is sure to differ from the sent one: 111111 if the server sent 000000,
        // otherwise 000000.
        type("codeEditText", code.equals("000000") ? "111111" : "000000");
        waitFor("refused", () -> gameResult().contains("验证码错误或已过期"));
        assertEquals("验证码错误或已过期", toast());
        // A refused code empties the box, so the right code typed next is not appended to the
        // wrong one.
        assertEquals("code box cleared", "", text("codeEditText"));
        type("codeEditText", code);
        waitFor("login answer", () -> gameResult().contains(LOGGED_IN));
    }

    @Test
    public void uplinkLoginNeedsTheAgreementAndTheSentSms() {
        startGame();
        // With automatic delivery off, the server holds no uplink SMS until receiveMo is called,
        // so the first confirm finds none.
        server.setMoAutoDeliver(false);
        String phone = "17000000001";
        type("item_area_phone_num", phone);
        click("lt_agreement_btn");
        click("lt_next_step");
        waitFor("uplink dialog", () -> findView("verify_sms_content") != null);
        click("btn_positive");
        assertEquals("请同意勾选：阅读并同意接受《用户协议》与《隐私政策》", toast());
        // While the agreement is unchecked, no event of any kind reaches the game.
        assertFalse(gameResult().contains("event"));

        click("lt_agreement_btn");
        idleSeconds(1);
        click("btn_positive");
        waitFor("not received", () -> gameResult().contains("尚未收到您发送的短信"));
        // Delivers the text shown in the dialog as an SMS from this phone; the retry below can
        // only log in once this returns true.
        assertTrue(server.receiveMo(phone, text("verify_sms_content")));
        idleSeconds(1);
        click("btn_positive");
        finishNewAccountLogin();
    }

    @Test
    public void accountLoginChecksAreaPrefixAndPasswordOnlyNotice() {
        startGame();
        type("item_area_phone_num", "13800000008"); // frozen01: password login only
        click("lt_agreement_btn");
        click("lt_next_step");
        waitFor("notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该账号已开启密码保护，请使用账号密码登录", shadowOf(notice).getMessage().toString());
        // The negative button opens the account form with the phone already filled in as the name.
        clickAlert(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("13800000008", edit("item_username").getText().toString());
        type("item_password", "pass1234");
        click("btn_login"); // the bound phone names the account
        agreePrivacy();
        waitFor("login answer", () -> gameResult().contains(LOGGED_IN));
        assertTrue(gameResult().contains("\"username\":\"13800000008\""));

        clickGameButton("切换账号");
        click("account_login");
        // An empty name is checked first; a name with an empty password then hits the password
        // check.
        type("item_username", "");
        click("btn_login");
        assertEquals("请输入账号", toast());
        type("item_username", "91234567");
        type("item_password", "");
        idleSeconds(1);
        click("btn_login");
        assertEquals("请输入密码", toast());
        type("item_password", "wrong123");
        idleSeconds(1);
        click("btn_login");
        // Without an area prefix this eight-digit name is not found.
        waitFor("refused", () -> gameResult().contains("账号不存在"));

        click("choose_country_ly");
        ((EditText) popupView("country_search_edit")).setText("852");
        idle();
        ListView countries = (ListView) popupView("country_list");
        countries.performItemClick(countries.getChildAt(0), 0, 0);
        idle();
        assertEquals("中国香港", text("country_name"));
        idleSeconds(1);
        click("btn_login");
        // With the area chosen the name now resolves, so only the password is refused.
        waitFor("refused", () -> gameResult().contains("账号或密码错误"));
        assertEquals("账号或密码错误", toast());
        type("item_password", "pass1234");
        idleSeconds(1);
        click("btn_login");
        agreePrivacy();
        waitFor("login answer", () -> gameResult().contains(LOGGED_IN));
        // The reported username carries the chosen area in brackets.
        assertTrue(gameResult().contains("\"username\":\"(852)91234567\""));
    }

    @Test
    public void accountFormKeepsTheAreaOfTheNameItIsHanded() {
        startGame();
        PritatixUserManager.getInstance().setSupportOversea(false); // a form without the area chooser
        // The dialog is handed a name with an area prefix; the form shows only the number but
        // still sends the full name.
        DialogStack.getInstance().push(new LoginDialog(activity, "(852)91234567"), activity);
        idle();
        assertEquals("91234567", edit("item_username").getText().toString());
        type("item_password", "pass1234");
        click("btn_login");
        agreePrivacy();
        waitFor("login answer", () -> gameResult().contains(LOGGED_IN));
        assertTrue(gameResult().contains("\"username\":\"(852)91234567\""));
    }

    @Test
    public void guestWhoseTrialIsOverMustUpgradeOrLogIn() {
        startGame();
        click("account_login");
        type("item_username", "g10000017");
        type("item_password", "guest123");
        click("btn_login");
        waitFor("guest reminder", () -> findView("lt_common_single_text") != null);
        assertEquals("您的游客体验时长已用完，请升级为正式账号后继续游戏", text("lt_common_single_text"));
        assertEquals("登录已有账号", text("lt_common_bottom_tv"));
        // The bottom link goes back to the login home without logging the guest in.
        click("lt_common_bottom_tv");
        assertNotNull("login home", view("lt_next_step"));
        assertFalse(gameResult().contains(LOGGED_IN));
    }

    @Test
    public void oneClickFallsBackToTheLoginHome() throws Exception {
        supportOneClick();
        simReady(null);
        startGame();
        // With no number from the SIM, the one-click attempt at start fails at once and the login
        // home is shown.
        assertEquals("一键登录失败，已帮您切换为其他方式登录（-20202）", toast());
        assertNotNull(view("lt_next_step"));

        simReady("13800000001");
        clickGameButton("登录");
        // With a number, the one-click alert appears; its negative button opens the other login
        // ways.
        clickAlert(DialogInterface.BUTTON_NEGATIVE); // 其他方式登录
        assertNotNull(view("lt_next_step"));

        simReady("");
        clickGameButton("登录");
        clickAlert(DialogInterface.BUTTON_POSITIVE); // the carrier does not vouch for a number
        // The check against the carrier fails with a different code in its toast, and the login
        // home is shown again.
        waitFor("fall-back", () -> "一键登录校验失败，已帮您切换为其他方式登录（10020）".equals(toast()));
        assertNotNull(view("lt_next_step"));
        assertFalse(gameResult().contains(LOGGED_IN));
    }
}
