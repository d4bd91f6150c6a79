package com.pritatix.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IOnLoginListener;
import com.pritatix.sdk.channel.pritatix.PritatixSdkUser;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.dialog.AccountCenterDialog;
import com.pritatix.sdk.channel.pritatix.view.CommonDialogFactory;
import com.pritatix.sdk.channel.pritatix.view.WelcomeBar;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.jiyan.JiyanSdkHelper;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.FileUtil;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.view.CustomAlertDialog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's public API, the calls a game makes: init, login, fastRegister (guest), accountCenter,
 * switchAccount, logout, pay, helper, isAdult, quit, and the plug-in calls (record, share,
 * wakeTool). Every call is made on the UI thread; every answer comes back on it.
 *
 * <p>Answers are JSON texts. The account callback given to init hears
 * {"event":"login","status":"0",...user fields...,"isRegister":..,"isAuto":..} on a login,
 * {"event":"login","status":code,"message":..,"isAuto":..} on a failed or cancelled login and
 * {"event":"logout","status":"0","username":..} when the user is logged out. A pay callback hears
 * {"status":"0","pritatixNo":..,"money":..,"currency":..,"payChannel":..} or
 * {"status":"-1","message":..}.
 */
public class PritatixSDK {

    private static final String TAG = "PritatixSDK";

    private static final int MSG_LOGIN_SUCCESS = 0;
    private static final int MSG_LOGIN_FAIL = 2;
    private static final int MSG_PAY_SUCCESS = 5;
    private static final int MSG_PAY_FAIL = 6;
    private static final int MSG_QUIT = 8;

    private static PritatixSDK sInstance;

    private Activity mActivity;
    private Handler mHandler;
    private PritatixSdkUser mSdkUser;
    private Callable<String> mAccountCallback;
    private Callable<Object> mQuitCallback;
    private Callable<String> mPayCallback;
    private Map<String, Object> mPayOrder = new HashMap<>();

    /** A step of the login chain; it calls next.onLogin(null) when the login may go on. */
    private interface LoginStep {
        void run(IOnLoginListener next);
    }

    private PritatixSDK() {
    }

    public static synchronized PritatixSDK getInstance() {
        if (sInstance == null) {
            sInstance = new PritatixSDK();
        }
        return sInstance;
    }

    /**
     * Initialises the SDK on the game's activity: settings, toasts, files, the overseas country
     * list, one-click login support and the login adapter.
     *
     * @param accountCallback hears logins, failed logins and logouts (see the class comment)
     * @param quitCallback    called (with null) when the SDK asks the game to quit; may be null
     */
    public void init(Activity activity, Callable<String> accountCallback, Callable<Object> quitCallback) {
        Context app = activity.getApplicationContext();
        ToastUtils.init(app);
        FileUtil.init(app);
        PropertiesUtil.init(app);
        SdkConfigManager.getInstanse().init(app);
        JiyanSdkHelper.supportJiyan = SdkConfigManager.getInstanse().isSupportJiyan();
        mAccountCallback = accountCallback;
        mQuitCallback = quitCallback;
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper(), msg -> {
                handleSdkMessage(msg);
                return true;
            });
        }
        mActivity = null;
        bind(activity);
        PritatixUserManager.getInstance().checkSupportOversea(activity);
        BaseUtil.logDebugMsg(TAG, "init game=" + SdkConfigManager.getInstanse().getGame()
                + " channelNo=" + SdkConfigManager.getInstanse().getChannelNo());
    }

    public boolean isInited() {
        return mSdkUser != null;
    }

    /**
     * Logs in: the saved user logs in by itself (auto login), else the login home opens.
     */
    public void login(Activity activity) {
        if (!checkInit(activity)) {
            return;
        }
        PritatixUserManager manager = PritatixUserManager.getInstance();
        UserBean saved = manager.getAutoLoginUser(activity);
        if (saved != null && !PreCheck.isAnyBlank(saved.getUsername())) {
            BaseUtil.logDebugMsg(TAG, "auto login " + saved.getUsername());
            manager.autoLogin(saved);
        } else {
            manager.showLoginHome(activity);
        }
    }

    /**
     * Guest login: registers (or logs in) this device's guest account.
     *
     * @param accountCallback if not null, it becomes the account callback (see init)
     */
    public void fastRegister(Callable<String> accountCallback) {
        if (!checkInit(mActivity)) {
            return;
        }
        if (accountCallback != null) {
            mAccountCallback = accountCallback;
        }
        UserBean guest = PritatixUserManager.getInstance().loadGuestUser();
        if (guest != null) {
            mSdkUser.doSdkLogin(guest, false, false);
        } else {
            mSdkUser.fastRegister();
        }
    }

    /**
     * Opens the account center of the logged-in user (the guest center for a guest).
     */
    public void accountCenter(Activity activity) {
        if (!checkInit(activity)) {
            return;
        }
        PritatixUserManager manager = PritatixUserManager.getInstance();
        UserBean user = manager.getLoginUser();
        if (user == null || !manager.isUserLogin()) {
            ToastUtils.show("请先登录");
            return;
        }
        if (isGuest(user)) {
            manager.showGuestCenterDialog(activity, user);
        } else {
            DialogStack.getInstance().push(new AccountCenterDialog(activity), activity);
        }
    }

    /**
     * Logs the user out and opens the login home for another account.
     *
     * @param callback hears the logout answer; may be null
     */
    public void switchAccount(Callable<Object> callback) {
        if (!checkInit(mActivity)) {
            return;
        }
        DialogStack.getInstance().clear();
        logout(callback);
        PritatixUserManager.getInstance().showLoginHome(mActivity);
    }

    /**
     * Logs the user out (the saved auto-login user is forgotten; the account list stays).
     *
     * @param callback hears {"event":"logout","status":"0","username":..}; may be null
     */
    public void logout(Callable<Object> callback) {
        if (!checkInit(mActivity)) {
            return;
        }
        PritatixUserManager manager = PritatixUserManager.getInstance();
        UserBean user = manager.getLoginUser();
        manager.userLogout(mActivity);
        JSONObject answer = json("event", "logout", "status", "0",
                "username", user != null ? user.getUsername() : "");
        if (callback != null) {
            callback.call(answer.toString());
        }
        if (user != null) {
            answerAccount(answer);
        }
    }

    /**
     * Pays an order of the logged-in user. payJson: {"orderId","money","productName","productId",
     * "userId" (the sid),"roleId","zoneId","notifyUri","extInfo","currency"}. The reminders the
     * user's state calls for (guest, no real name, paused pay) come first and end the order.
     *
     * @param callback hears the pay answer (see the class comment)
     */
    public void pay(Activity activity, String payJson, Callable<String> callback) {
        mPayCallback = callback;
        if (!checkInit(activity)) {
            return;
        }
        Map<?, ?> order = JsonUtil.getInstance().fromJson(payJson, Map.class);
        mPayOrder = new HashMap<>();
        if (order != null) {
            mPayOrder.put("orderId", order.get("orderId"));
            mPayOrder.put("money", order.get("money"));
        }
        PritatixUserManager manager = PritatixUserManager.getInstance();
        UserBean user = manager.getLoginUser();
        if (user == null || !manager.isUserLogin()) {
            answerPayFail("请先登录");
            return;
        }
        if (isGuest(user)) {
            manager.remindGuestUserPay(activity, mHandler);
            return;
        }
        if (!"1".equals(user.getRealNameAuth())) {
            manager.remindUnAuthUserPay(activity, mHandler);
            return;
        }
        if ("0".equals(user.getAdult()) && !PreCheck.isAnyBlank(user.getTip())) {
            manager.remindPayWallow(activity, user.getTip(), false, user, mHandler);
            return;
        }
        Map<String, Object> params = order == null ? null : mSdkUser.getPayParams(payJson);
        if (params == null) {
            answerPayFail("支付参数错误");
            return;
        }
        mSdkUser.doSdkPay(params);
    }

    /**
     * Customer service. With a page key (e.g. "lt_sdk_helper") or a url: the service / help page in
     * SdkActivity (the settings' urlApi of the key, on the account server); with neither: the help
     * telephone dialog with the settings' service number (getResValue "lt_service_tel").
     *
     * @param objectName the name the page's script bridge gets in SdkActivity; may be blank
     * @param callback   hears {"status":"0","message":url or number}; may be null
     */
    public void helper(String pageKey, String objectName, String url, Callable<String> callback) {
        if (!checkInit(mActivity)) {
            return;
        }
        String page = url;
        if (PreCheck.isAnyBlankOrNull(page) && PreCheck.isAnyBlankOrNull(pageKey)) {
            String tel = SdkConfigManager.getInstanse().getResValue(mActivity, "lt_service_tel");
            DialogStack.getInstance().push(
                    CommonDialogFactory.getInstance().createHelpTelDialog(mActivity, tel), mActivity);
            page = tel;
        } else {
            if (PreCheck.isAnyBlankOrNull(page)) {
                page = SdkConfigManager.getInstanse().getUrlApi(pageKey);
                if (!page.startsWith("http")) {
                    page = SdkConfigManager.getInstanse().getAccountUrl() + page;
                }
            }
            PritatixUserManager.getInstance().openSDKActivity(mActivity, objectName,
                    PritatixUserManager.getInstance().getLoginUser(), page);
        }
        if (callback != null) {
            callback.call(json("status", "0", "message", page).toString());
        }
    }

    /**
     * Asks the account server whether the logged-in user is an adult; answers {"adult":..}
     * ("-1" when unknown or nobody is logged in).
     */
    public void isAdult(Callable<String> callback) {
        if (!checkInit(mActivity)) {
            return;
        }
        UserBean user = PritatixUserManager.getInstance().getLoginUser();
        if (user == null || PreCheck.isAnyBlank(user.getSid())) {
            callback.call("{\"adult\":\"-1\"}");
            return;
        }
        PritatixUserManager.getInstance().isAdult(mActivity, user.getSid(), callback);
    }

    /** The SDK asks the game to quit: the quit callback given to init is called. */
    public void quit() {
        PritatixUserManager.getInstance().initiativeQuit();
    }

    /** The logged-in user, or null. */
    public UserBean getLoginUser() {
        return PritatixUserManager.getInstance().getLoginUser();
    }

    /**
     * Screen record through the clip plug-in: action "start" or "stop"; the answer of "stop" is
     * {"status":"2","message":video uri}.
     */
    public void record(String action, Callable<Object> callback) {
        if (checkInit(mActivity)) {
            PlugManager.getInstance().record(mActivity, action, callback);
        }
    }

    /**
     * Shares through a plug-in, e.g. type "bilicut" with params {"videoUri": ...}.
     */
    public void share(String type, String params, Callable<String> callback) {
        if (checkInit(mActivity)) {
            PlugManager.getInstance().share(mActivity, type, params, callback);
        }
    }

    /**
     * The WakeTool plug-in: action "keepOn", "release", "state" or "brightness" (params 0..1).
     */
    public void wakeTool(String action, String params, Callable<Object> callback) {
        if (checkInit(mActivity)) {
            PlugManager.getInstance().wakeTool(mActivity, action, params, callback);
        }
    }

    // ---------------------------------------------------------------------------------------

    /** Uses activity from now on (a new login adapter when it changes); false if not inited. */
    private boolean checkInit(Activity activity) {
        if (mHandler == null || !SdkConfigManager.getInstanse().isLoaded()) {
            BaseUtil.logErrorMsg(TAG, "PritatixSDK.init has not been called");
            return false;
        }
        if (activity != null) {
            bind(activity);
        }
        return mActivity != null;
    }

    private void bind(Activity activity) {
        if (activity == mActivity) {
            return;
        }
        mActivity = activity;
        mSdkUser = new PritatixSdkUser(activity, mHandler);
        PritatixUserManager.getInstance().setPritatixSdkUser(mSdkUser);
    }

    private void handleSdkMessage(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case MSG_LOGIN_SUCCESS:
                onLoginSuccess((UserBean) msg.obj, data.getBoolean("isRegister"), data.getBoolean("isAuto"));
                break;
            case MSG_LOGIN_FAIL:
                ToastUtils.show(data.getString("memo"));
                answerLoginFail(data.getString("status"), data.getString("memo"), data.getBoolean("isAuto"));
                break;
            case MSG_PAY_SUCCESS:
                onPaySuccess(data);
                break;
            case MSG_PAY_FAIL:
                String resultMsg = data.getString("resultMsg");
                answerPayFail(TextUtils.isEmpty(resultMsg) ? "支付已关闭" : resultMsg);
                break;
            case MSG_QUIT:
                BaseUtil.logDebugMsg(TAG, "quit");
                if (mQuitCallback != null) {
                    mQuitCallback.call(null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the user, runs the reminders the user's fields call for, one after the other, and only
     * then answers the game.
     */
    private void onLoginSuccess(final UserBean user, final boolean isRegister, final boolean isAuto) {
        final Activity activity = mActivity;
        final PritatixUserManager manager = PritatixUserManager.getInstance();
        final String username = user.getUsername();
        final boolean guest = isGuest(user);
        // The login is done: the login dialogs close (the reminders below open their own).
        DialogStack.getInstance().clear();

        // The server's warnEndDate is the end date of a password-leak warning.
        final String leakEndDate = user.getWarnEndDate();
        manager.saveNewUser(activity, user);
        manager.saveLoginUser(activity, user);
        if (!guest && isPhoneName(username)) {
            manager.saveLoginUsername(activity, username);
        }

        List<LoginStep> steps = new ArrayList<>();
        if (guest) {
            steps.add(next -> manager.remindFastRegister(activity, next, user, isAuto, mHandler));
        } else {
            if (!"1".equals(user.getRealNameAuth())) {
                steps.add(next -> manager.toRealNameAuth(activity, next, user, isAuto, false));
            }
            if (user.getIsSetPwd() == 2 || user.getIsSetPwd() == 3) {
                steps.add(next -> manager.remindSetPwdAuth(activity, next, user, isAuto));
            }
        }
        if ("1".equals(user.getShowProtocol()) && !manager.isPrivacyPolicyValid(user)) {
            steps.add(next -> askPrivacyPolicy(activity, user, isAuto, next));
        }
        if (!guest && !PreCheck.isAnyBlankOrNull(leakEndDate)) {
            steps.add(next -> {
                try {
                    manager.passwordLeakReminder(activity, username, leakEndDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                next.onLogin(null);
            });
        }
        if (!PreCheck.isAnyBlankOrNull(user.getNoticeId())) {
            steps.add(next -> manager.checkNotice(activity, user, o -> next.onLogin(null)));
        }
        runSteps(steps, 0, () -> {
            if (isAuto) {
                showWelcome(activity, username);
            }
            if ((user.getUsableTime() != null && user.getUsableTime() > 0)
                    || !PreCheck.isAnyBlank(user.getDestroyTip())) {
                DialogStack.getInstance().push(
                        CommonDialogFactory.getInstance().createTimeLeftTipDialog(activity, user), activity);
            }
            answerLoginSuccess(user, isRegister, isAuto);
        });
    }

    private void runSteps(final List<LoginStep> steps, final int index, final Runnable done) {
        if (index >= steps.size()) {
            done.run();
            return;
        }
        steps.get(index).run(result -> runSteps(steps, index + 1, done));
    }

    /**
     * The user agreement / privacy policy consent the server asks for (showProtocol "1") when this
     * device has no valid record of it.
     */
    private void askPrivacyPolicy(final Activity activity, final UserBean user, final boolean isAuto,
                                  final IOnLoginListener next) {
        final PritatixUserManager manager = PritatixUserManager.getInstance();
        new CustomAlertDialog(activity)
                .setTitle("用户协议与隐私政策")
                .setMessage("请阅读并同意《用户协议》与《隐私政策》后继续游戏")
                .setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> {
                    manager.addAgreePrivacyPolicyRecord(user);
                    reportPrivacy(user, "1");
                    next.onLogin(null);
                })
                .setNegativeButton("不同意", (dialog, which) -> {
                    manager.cancelPrivacyPolicyPermission(user.getSid());
                    reportPrivacy(user, "0");
                    manager.userLogout(activity);
                    answerLoginFail("-2", "未同意用户协议与隐私政策", isAuto);
                })
                .create()
                .show();
    }

    private void reportPrivacy(UserBean user, String agree) {
        Map<String, String> data = new HashMap<>();
        data.put("game", SdkConfigManager.getInstanse().getGame());
        data.put("channelNo", SdkConfigManager.getInstanse().getChannelNo());
        data.put("sid", user.getSid());
        data.put("username", user.getUsername());
        data.put("agree", agree);
        data.put("endDate", user.getPrivacyEndDate() == null ? "" : user.getPrivacyEndDate());
        mSdkUser.reportPrivacyPolicyPermission(data, null);
    }

    private void showWelcome(Activity activity, String username) {
        try {
            String mimiId = PritatixUserManager.getInstance().getMimiId(activity, username);
            new WelcomeBar(activity).show(username, mimiId);
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "welcome bar: " + e);
        }
    }

    private void answerLoginSuccess(UserBean user, boolean isRegister, boolean isAuto) {
        JSONObject answer = json("event", "login", "status", "0", "message", "登录成功",
                "username", user.getUsername(), "sid", user.getSid(), "token", user.getToken(),
                "timestamp", user.getTimestamp(), "isFast", user.getIsFast(),
                "realNameAuth", user.getRealNameAuth(), "adult", user.getAdult(), "age", user.getAge(),
                "isRegister", isRegister, "isAuto", isAuto);
        answerAccount(answer);
    }

    private void answerLoginFail(String status, String message, boolean isAuto) {
        answerAccount(json("event", "login", "status", status, "message", message, "isAuto", isAuto));
    }

    private void answerAccount(JSONObject answer) {
        BaseUtil.logDebugMsg(TAG, "account: " + answer);
        if (mAccountCallback != null) {
            mAccountCallback.call(answer.toString());
        }
    }

    private void onPaySuccess(Bundle data) {
        JSONObject answer = json("status", "0", "message", "支付成功",
                "pritatixNo", data.getString("pritatixNo"), "money", data.getString("money"),
                "currency", data.getString("currency"), "payChannel", data.getString("payChannel"));
        PritatixUserManager.getInstance().ssChargeReport(mActivity, "success", data.getString("pritatixNo"), "",
                data.getString("money"), data.getString("payChannel"));
        answerPay(answer);
    }

    private void answerPayFail(String message) {
        PritatixUserManager.getInstance().ssChargeReport(mActivity, "fail",
                String.valueOf(mPayOrder.get("orderId")), message, String.valueOf(mPayOrder.get("money")), "");
        answerPay(json("status", "-1", "message", message));
    }

    private void answerPay(JSONObject answer) {
        BaseUtil.logDebugMsg(TAG, "pay: " + answer);
        Callable<String> callback = mPayCallback;
        mPayCallback = null;
        if (callback != null) {
            callback.call(answer.toString());
        }
    }

    private boolean isGuest(UserBean user) {
        return "1".equals(user.getIsFast())
                || (user.getUsername() != null && PritatixUserManager.getInstance().isGuestUser(user.getUsername()));
    }

    /** A phone login name: a mainland number, or "(area)digits". */
    private static boolean isPhoneName(String username) {
        return username != null && (PreCheck.isPhoneNum(username) || username.matches("^\\(\\d{1,4}\\)\\d{5,}$"));
    }

    /** A JSON object of key, value pairs (null values left out). */
    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                json.put(String.valueOf(pairs[i]), pairs[i + 1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
