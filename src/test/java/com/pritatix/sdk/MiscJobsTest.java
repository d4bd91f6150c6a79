/*
 * Tests the SDK jobs around login: the privacy consent record kept on the device and its report to
 * the server, the adult query and the real-name event logs, area phone login through the country
 * list, the demo's record, share and wake callbacks, and the event list PlugManager keeps. Each
 * test starts the demo game, drives the forms, and checks the game's answer text, the stub
 * server's logs, the device record, or the PlugManager events. PlugManager's singleton is cleared
 * before every test, so events of an earlier test are not counted. One test also clears the SDK
 * and user manager singletons, to start the app again within a test.
 */
package com.pritatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.dialog.CountryListPopup;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.DesUtil;
import com.pritatix.sdk.util.FileUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.stub.server.AccountServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** The privacy record, the adult query and real-name log, overseas login, the demo callbacks and the events. */
public class MiscJobsTest extends SdkTestBase {

    /**
     * The name under which FileUtil saves the consent record. The expired-record test writes it
     * directly, encrypted with DesUtil.
     */
    private static final String PRIVACY_FILE = "demo_PrivacyPolicyData.txt";

    @Before
    public void resetPlugins() throws Exception {
        // Setting the static sInstance to null makes the next getInstance build a new PlugManager
        // with an empty event list.
        Field f = PlugManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    // ------------------------------------------------------------------ privacy record

    @Test
    public void privacyAgreementIsRecordedAndReported() throws Exception {
        startGame();
        accountLogin("frozen01", "pass1234");
        answerPrivacy(DialogInterface.BUTTON_POSITIVE);
        waitLogin("0");
        // Agreeing sends one log with agree "1", the session id and the username. Its end date is
        // today plus two years, in yyyy-MM-dd.
        waitFor("gdpr log", () -> server.gdprLogs().size() == 1);
        JSONObject log = new JSONObject(server.gdprLogs().get(0));
        String sid = server.account("frozen01").get("sid");
        String endDate = inYears(2);
        assertEquals("1", log.getString("agree"));
        assertEquals(sid, log.getString("sid"));
        assertEquals("frozen01", log.getString("username"));
        assertEquals(endDate, log.getString("endDate"));

        PritatixUserManager manager = PritatixUserManager.getInstance();
        // A bean that holds only the sid is valid, and it gets its end date from the device
        // record.
        UserBean fresh = userWithSid(sid);
        assertTrue(manager.isPrivacyPolicyValid(fresh));
        assertEquals(endDate, fresh.getPrivacyEndDate());
        manager.cancelPrivacyPolicyPermission(sid);
        assertFalse(manager.isPrivacyPolicyValid(userWithSid(sid)));
        // Records are matched on the whole sid. "90000" is a prefix of "900001" but is not valid,
        // and cancelling "90000" leaves "900001" valid.
        manager.addAgreePrivacyPolicyRecord(userWithSid("900001")); // a session id of six digits
        assertTrue(manager.isPrivacyPolicyValid(userWithSid("900001")));
        assertFalse(manager.isPrivacyPolicyValid(userWithSid("90000"))); // the record of a longer sid
        manager.cancelPrivacyPolicyPermission("90000");
        assertTrue(manager.isPrivacyPolicyValid(userWithSid("900001")));
    }

    @Test
    public void expiredRecordAsksAgainAndRefusalLogsOut() throws Exception {
        String sid = server.account("frozen01").get("sid");
        String other = server.account("leak01").get("sid");
        FileUtil.init(RuntimeEnvironment.getApplication());
        // Each entry is the sid followed at once by its end date, and entries are joined by
        // commas. frozen01's entry has a date already past; leak01's runs one more year.
        FileUtil.savePritatixData(DesUtil.encrypt(sid + "2020-01-01," + other + inYears(1)), PRIVACY_FILE);
        startGame();
        accountLogin("frozen01", "pass1234");
        // The expired record makes the login ask again. Refusing logs out with status -2 and sends
        // a log with agree "0".
        answerPrivacy(DialogInterface.BUTTON_NEGATIVE);
        waitLogin("-2");
        assertNull(PritatixSDK.getInstance().getLoginUser());
        waitFor("gdpr log", () -> server.gdprLogs().size() == 1);
        assertEquals("0", new JSONObject(server.gdprLogs().get(0)).getString("agree"));
        PritatixUserManager manager = PritatixUserManager.getInstance();
        // The refusal removes only frozen01's record; leak01's entry stays valid.
        assertFalse(manager.isPrivacyPolicyValid(userWithSid(sid)));
        assertTrue(manager.isPrivacyPolicyValid(userWithSid(other)));

        clickGameButton("登录");
        // A refused consent is not kept as an answer, so the next login asks again.
        accountLogin("frozen01", "pass1234"); // the refused consent is asked again
        answerPrivacy(DialogInterface.BUTTON_POSITIVE);
        waitLogin("0");
    }

    // ------------------------------------------------------------------ adult query, real-name log

    @Test
    public void realNameBindingLogsAndAdultQueryAnswers() throws Exception {
        startGame();
        accountLogin("player02", "pass1234");
        waitFor("real-name form", () -> findView("item_idCard") != null);
        // Showing the real-name form sends an event whose tracking is "4". Submitting it later
        // sends tracking "5".
        waitFor("open event log", () -> trackings().contains("4"));
        type("item_reaName", "李四");
        // The ID number made by AccountServer.idCardFor for 19900101 leads to the answer adult
        // "1".
        type("item_idCard", AccountServer.idCardFor("19900101"));
        click("lt_common_submit");
        answerPrivacy(DialogInterface.BUTTON_POSITIVE);
        waitLogin("0");
        waitFor("done event log", () -> trackings().contains("5"));
        JSONObject log = new JSONObject(server.eventLogs().get(0));
        // The first event log has type "8" and names the "demo" game.
        assertEquals("8", log.getString("type"));
        assertEquals("demo", log.getString("game"));
        clickGameButton("是否成年");
        waitFor("adult answer", () -> gameResult().contains("成年查询"));
        assertEquals("{\"adult\":\"1\"}", answer());
    }

    @Test
    public void adultQueryStatuses() {
        startGame();
        clickGameButton("是否成年");
        // Before login, the adult query answers "-1".
        assertEquals("{\"adult\":\"-1\"}", answer());
        accountLogin("minor01", "pass1234");
        answerPrivacy(DialogInterface.BUTTON_POSITIVE);
        waitLogin("0");
        clickGameButton("是否成年");
        waitFor("minor answer", () -> gameResult().contains("成年查询"));
        // A minor answers "0". A logged-in account without a real name, still on the real-name
        // form, answers "2".
        assertEquals("{\"adult\":\"0\"}", answer());
        clickGameButton("切换账号");
        accountLogin("player01", "pass1234");
        waitFor("real-name form", () -> findView("item_idCard") != null);
        clickGameButton("是否成年");
        waitFor("no-ID answer", () -> gameResult().contains("成年查询"));
        assertEquals("{\"adult\":\"2\"}", answer());
    }

    // ------------------------------------------------------------------ overseas

    @Test
    public void overseasPhoneLoginThroughCountryList() throws Exception {
        startGame();
        // The phone form starts with +86.
        assertEquals("+86", text("country_area_choose"));
        click("country_area_choose");
        // Searching "香港" leaves one row. Picking it sets +852 and closes the list.
        ListView list = pickCountry("香港", 1);
        assertEquals("+852", text("country_area_choose"));
        assertFalse(list.isShown());
        type("item_area_phone_num", "91234567");
        click("lt_agreement_btn");
        click("lt_next_step");
        waitFor("code dialog", () -> findView("codeEditText") != null);
        // The code dialog shows the area, two spaces, then the number with its middle four digits
        // masked.
        assertEquals("+852  912****4567", text("tv_phone_num"));
        // The server keys the code by the area in brackets before the number; the same string is
        // the username of the answer.
        type("codeEditText", server.lastCode("(852)91234567"));
        answerPrivacy(DialogInterface.BUTTON_POSITIVE);
        waitLogin("0");
        assertEquals("(852)91234567", new JSONObject(answer()).getString("username"));
    }

    @Test
    public void pickedAreaBecomesTheDefaultCountryOfTheNextStart() throws Exception {
        startGame();
        click("country_area_choose");
        // A search with no match gives no rows and picks nothing. Searching "+852" gives one row.
        pickCountry("无此地区", 0);
        pickCountry("+852", 1);
        type("item_area_phone_num", "91234567");
        click("lt_agreement_btn");
        click("lt_next_step");
        waitFor("code dialog", () -> findView("codeEditText") != null);

        // the app starts again: the area the code went to is its default country on both forms
        DialogStack.getInstance().clear();
        for (Class<?> c : new Class<?>[]{PritatixSDK.class, PritatixUserManager.class}) {
            Field f = c.getDeclaredField(c == PritatixSDK.class ? "sInstance" : "_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        startGame();
        // After the restart, the area the code was sent to is the default country: +852 on the
        // phone form, and "中国香港" on the account form.
        assertEquals("+852", text("country_area_choose"));
        click("account_login");
        assertEquals("中国香港", text("country_name"));
    }

    @Test
    public void countryListOpenedAgainTakesTyping() {
        startGame();
        // The popup is built directly on the area view. Each show toggles it, so the third call
        // opens it again.
        CountryListPopup popup = new CountryListPopup(activity, view("country_area_choose"), null);
        popup.show();
        popup.show(); // closes it
        popup.show();
        // The popup opened again must still be focusable, or its search field would take no
        // typing.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isFocusable());
    }

    // ------------------------------------------------------------------ demo callbacks

    @Test
    public void demoRecordShareAndWakeToolCallbacks() {
        startGame();
        // Stopping when no recording runs only toasts; no share screen is started.
        clickGameButton("停止录屏并分享");
        assertEquals("录屏结果：当前没有在录屏", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "tv.share";
        share.activityInfo.name = "tv.share.Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("video/*"), share);
        clickGameButton("开始录屏");
        assertEquals("录屏结果：录屏开始", ShadowToast.getTextOfLatestToast());
        clickGameButton("停止录屏并分享");
        // The chooser wraps the send intent, and the send intent's stream is a file ending in
        // .mp4.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri clip = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(clip.toString().endsWith(".mp4"));
        assertEquals("分享 返回：{\"status\":\"0\",\"message\":\"已打开分享\"}", ShadowToast.getTextOfLatestToast());

        clickGameButton("WakeTool 屏幕常亮");
        clickGameButton("WakeTool 常亮状态");
        clickGameButton("WakeTool 亮度 0.8");
        // Keep-on sets FLAG_KEEP_SCREEN_ON, and brightness 0.8 sets the window's screenBrightness.
        // Cancelling clears the flag again.
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0.8f, attrs.screenBrightness, 0.001f);
        clickGameButton("WakeTool 取消常亮");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        List<String> wake = new ArrayList<>();
        // The four WakeTool presses each log one message under the tag "ZJM", in press order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZJM")) {
            wake.add(item.msg);
        }
        assertEquals(4, wake.size());
        assertTrue(wake.get(1).contains("\"message\":\"on\""));
        assertTrue(wake.get(2).contains("亮度已设为0.8"));
        assertTrue(wake.get(3).contains("屏幕常亮已关闭"));
    }

    // ------------------------------------------------------------------ event reports

    @Test
    public void loginWindowEventReports() {
        startGame();
        // Opening the login home logs open_login_window with no action.
        assertTrue(events().contains("open_login_window:"));
        click("lt_next_step");
        type("item_area_phone_num", "13912345678");
        // The same button is pressed twice, so the clock is moved past the click guard between the
        // presses.
        nextClick();
        click("lt_next_step");
        // "Next" without a phone and "next" with a phone but no tick each log login with action 1.
        assertEquals(List.of("open_login_window:", "login:1", "login:1"), events());
        click("lt_agreement_btn");
        nextClick();
        click("lt_next_step");
        waitFor("code dialog", () -> findView("codeEditText") != null);
        click("lt_iv_dialog_back");
        click("account_login");
        click("tv_forget_pwd");
        // The ticked "next", the code dialog and the forgot-password link add login:1, login:4,
        // login:2 and passcode:5, in that order.
        assertEquals(List.of("open_login_window:", "login:1", "login:1", "login:1", "login:4", "login:2",
                "passcode:5"), events());
        clickGameButton("支付 6 元");
        // The eighth event is a failed charge from paying before login. Its data carries the
        // charge action "fail" and the message.
        Map<String, String> last = PlugManager.getInstance().getEvents().get(7);
        assertEquals("charge", last.get("event"));
        assertTrue(last.get("data").contains("\"charge_action\":\"fail\""));
        assertTrue(last.get("data").contains("请先登录"));
    }

    // ------------------------------------------------------------------ helpers

    private void accountLogin(String name, String pwd) {
        // Waits, because the login home is not shown at once after startGame or a logout.
        waitFor("login home", () -> findView("account_login") != null);
        click("account_login");
        type("item_username", name);
        type("item_password", pwd);
        click("btn_login");
    }

    /** Waits for the privacy consent the login asks for and presses a button of it. */
    private void answerPrivacy(int button) {
        // Any alert that is showing is taken as the consent. The button is chosen by its
        // DialogInterface constant.
        waitFor("privacy consent", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing();
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private void waitLogin(String status) {
        // Both the login event and the status must be in the answer, so an earlier answer of
        // another kind does not end the wait.
        waitFor("login status " + status, () -> gameResult().contains("\"event\":\"login\"")
                && gameResult().contains("\"status\":\"" + status + "\""));
    }

    /** The JSON part of GameActivity's answer text. */
    private String answer() {
        String r = gameResult();
        // Everything from the first '{' is taken as the JSON, so the text must contain one.
        return r.substring(r.indexOf('{'));
    }

    /** Searches the shown country list and picks its first row when rows are expected. */
    private ListView pickCountry(String key, int rows) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        ((EditText) content.findViewById(ResUtil.getId(activity, "country_search_edit"))).setText(key);
        ListView list = content.findViewById(ResUtil.getId(activity, "country_list"));
        assertEquals(rows, list.getAdapter().getCount());
        if (rows > 0) {
            // Clicks row 0 with a view taken from the adapter, as a tap on the first row would.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        }
        idle();
        return list;
    }

    private List<String> trackings() {
        List<String> out = new ArrayList<>();
        for (String log : server.eventLogs()) {
            try {
                // Each log's data field is itself a JSON string holding the tracking value. A log
                // that does not parse is added raw, so contains() still sees it.
                out.add(new JSONObject(new JSONObject(log).getString("data")).getString("tracking"));
            } catch (Exception e) {
                out.add(log);
            }
        }
        return out;
    }

    /** The ShushuLog events as "event:action" ("event:" when there is no action). */
    private static List<String> events() {
        List<String> out = new ArrayList<>();
        for (Map<String, String> e : PlugManager.getInstance().getEvents()) {
            String data = e.get("data");
            String action = "";
            // Null data, or data that does not start with "{", leaves the action empty. Data that
            // does not parse is used raw.
            if (data != null && data.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(data);
                    // The action key is the event name plus "_action". For example, event "charge"
                    // reads "charge_action".
                    action = json.optString(e.get("event") + "_action");
                } catch (Exception ignored) {
                    action = data;
                }
            }
            out.add(e.get("event") + ":" + action);
        }
        return out;
    }

    /** Lets the click guard's 500 ms pass before the same button is clicked again. */
    private static void nextClick() {
        // The click guard goes by the system clock, so the clock is moved one second ahead.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    private static UserBean userWithSid(String sid) {
        // A bean with only the sid set is enough for the consent record checks.
        UserBean bean = new UserBean();
        bean.setSid(sid);
        return bean;
    }

    private static String inYears(int years) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, years);
        // Formats today plus the years as yyyy-MM-dd, the form the logs and the record use for the
        // end date.
        return DateUtil.getTimeFormat(c.getTime(), "yyyy-MM-dd");
    }
}
