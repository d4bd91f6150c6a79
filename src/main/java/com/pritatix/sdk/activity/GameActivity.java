/*
 * A demo game screen built entirely in code: a scrolling column whose top line shows the latest
 * SDK answer, followed by one button per SDK call. onCreate initialises the SDK with this
 * activity's account and quit handlers, then posts the first login so it runs after onCreate
 * returns. Account, pay and adult-check answers are written into the top line. Record, share and
 * WakeTool answers go to toasts or the debug log. A record answer with status "2" starts a share
 * of the returned video uri, and the SDK's quit answer finishes the activity.
 */
package com.pritatix.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.JsonUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's demo game screen and launcher activity: it initialises the SDK, logs in, and offers
 * one button per SDK call a game makes; the text at the top shows what the SDK answers.
 */
public class GameActivity extends Activity {

    private TextView mResultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels for the padding; at a density of 2.0 this gives 32 px on each
        // side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mResultView = new TextView(this);
        mResultView.setText("SDK 返回：");
        content.addView(mResultView);

        // Passing this activity lets the SDK bind to it; checkInit replaces the login adapter
        // whenever a different activity is passed.
        addButton(content, "登录", v -> PritatixSDK.getInstance().login(this));
        addButton(content, "用户中心", v -> PritatixSDK.getInstance().accountCenter(this));
        // IgnoreResultCallback drops the logout JSON here. The account callback given to init
        // still hears the logout when a user was logged in.
        addButton(content, "切换账号", v -> PritatixSDK.getInstance().switchAccount(new IgnoreResultCallback()));
        addButton(content, "登出", v -> PritatixSDK.getInstance().logout(new IgnoreResultCallback()));
        // The order is built at click time, so userId is the sid of whoever is logged in at that
        // moment, or "" if nobody is.
        addButton(content, "支付 6 元", v -> PritatixSDK.getInstance().pay(this, demoOrder(), this::onPayResult));
        addButton(content, "开始录屏", v -> PritatixSDK.getInstance().record("start", new RecordCallback()));
        addButton(content, "停止录屏并分享", v -> PritatixSDK.getInstance().record("stop", new RecordCallback()));
        addButton(content, "WakeTool 屏幕常亮", v -> PritatixSDK.getInstance().wakeTool("keepOn", "", new WakeToolCallback()));
        addButton(content, "WakeTool 取消常亮", v -> PritatixSDK.getInstance().wakeTool("release", "", new WakeToolCallback()));
        addButton(content, "WakeTool 常亮状态", v -> PritatixSDK.getInstance().wakeTool("state", "", new WakeToolCallback()));
        addButton(content, "WakeTool 亮度 0.8", v -> PritatixSDK.getInstance().wakeTool("brightness", "0.8", new WakeToolCallback()));
        addButton(content, "是否成年", v -> PritatixSDK.getInstance().isAdult(this::onAdultResult));
        addButton(content, "退出", v -> PritatixSDK.getInstance().quit());

        setContentView(scrollView);

        // Must run before any other SDK call, because checkInit refuses every call until the
        // handler exists and the settings file is loaded. A settings file that cannot be read
        // makes init throw IllegalStateException.
        PritatixSDK.getInstance().init(this, this::onAccountResult, this::onQuit);
        // Log in once the screen is up (auto login with a saved user, else the login home).
        new Handler(Looper.getMainLooper()).post(this::startLogin);
    }

    private void startLogin() {
        // The posted runnable can run after the activity has started finishing, and logging in
        // then would open dialogs on a dying window.
        if (!isFinishing()) {
            PritatixSDK.getInstance().login(this);
        }
    }

    private void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** A demo order of the logged-in user. */
    private String demoOrder() {
        UserBean user = PritatixSDK.getInstance().getLoginUser();
        try {
            JSONObject order = new JSONObject();
            // The millisecond timestamp gives each click its own order id, for example "demo"
            // followed by the current time.
            order.put("orderId", "demo" + System.currentTimeMillis());
            order.put("money", "6");
            order.put("productName", "60钻石");
            order.put("productId", "diamond_60");
            order.put("userId", user != null ? user.getSid() : "");
            order.put("roleId", "1");
            order.put("zoneId", "1");
            order.put("notifyUri", "");
            order.put("extInfo", "demo");
            order.put("currency", "CNY");
            return order.toString();
        } catch (Exception e) {
            // If building fails, "{}" still reaches pay, which checks the login state before it
            // looks at the order.
            return "{}";
        }
    }

    /**
     * Hears every login, failed login and logout JSON from the SDK, because this is the account
     * callback registered in init.
     */
    private void onAccountResult(String result) {
        showResult("账号", result);
    }

    private void onPayResult(String result) {
        showResult("支付", result);
    }

    private void onAdultResult(String result) {
        showResult("成年查询", result);
    }

    /**
     * The SDK calls this with null when it handles its quit message. The activity then shows a
     * notice and finishes.
     */
    private void onQuit(Object ignored) {
        showResult("退出", "SDK 通知游戏退出");
        finish();
    }

    private void showResult(String what, String result) {
        mResultView.setText("SDK 返回（" + what + "）：" + result);
    }

    private static class IgnoreResultCallback implements Callable<Object> {
        public void call(Object result) {
        }
    }

    private static class RecordCallback implements Callable<Object> {
        public void call(Object result) {
            try {
                // Any failure while parsing or casting the answer lands in the catch below and is
                // only printed, so no share is attempted.
                Map resultMap = JsonUtil.getInstance().fromJson(String.valueOf(result), Map.class);
                String status = (String)resultMap.get("status");
                String message = (String)resultMap.get("message");
                ToastUtils.show("录屏结果：" + message);
                // With status "2" the message holds the video uri, which is shared
                if (!"1".equals(status) && "2".equals(status)) {
                    JSONObject shareParams = new JSONObject();
                    shareParams.put("videoUri", message);
                    PritatixSDK.getInstance().share("bilicut", shareParams.toString(), new ShareCallback());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Only reports the bilicut share answer, as a toast and a debug-log line.
     */
    private static class ShareCallback implements Callable<String> {
        public void call(String result) {
            ToastUtils.show("分享 返回：" + result);
            BaseUtil.logDebugMsg("com.pritatix.sdk", "bilicut 返回：" + result);
        }
    }

    /**
     * Logs each WakeTool answer for keepOn, release, state or brightness, without changing the
     * screen.
     */
    private static class WakeToolCallback implements Callable<Object> {
        public void call(Object result) {
            BaseUtil.logDebugMsg("ZJM", "WakeTool返回：" + result.toString());
        }
    }
}
