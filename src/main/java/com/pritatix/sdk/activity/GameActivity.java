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

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.bean.UserBean;

import org.json.JSONObject;

/**
 * The SDK's demo game screen and launcher activity: it initialises the SDK, logs in, and offers
 * one button per SDK call a game makes; the text at the top shows what the SDK answers.
 *
 * <p>No anonymous or inner classes here: their javac names (GameActivity$1, $2...) would clash
 * with the existing callback classes GameActivity$2, $4, $5..$8. Lambdas and method references
 * are used instead.
 */
public class GameActivity extends Activity {

    private TextView mResultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mResultView = new TextView(this);
        mResultView.setText("SDK 返回：");
        content.addView(mResultView);

        addButton(content, "登录", v -> PritatixSDK.getInstance().login(this));
        addButton(content, "用户中心", v -> PritatixSDK.getInstance().accountCenter(this));
        addButton(content, "切换账号", v -> PritatixSDK.getInstance().switchAccount(new GameActivity$2(this)));
        addButton(content, "登出", v -> PritatixSDK.getInstance().logout(new GameActivity$2(this)));
        addButton(content, "支付 6 元", v -> PritatixSDK.getInstance().pay(this, demoOrder(), this::onPayResult));
        addButton(content, "开始录屏", v -> PritatixSDK.getInstance().record("start", new GameActivity$4(this)));
        addButton(content, "停止录屏并分享", v -> PritatixSDK.getInstance().record("stop", new GameActivity$4(this)));
        addButton(content, "WakeTool 屏幕常亮", v -> PritatixSDK.getInstance().wakeTool("keepOn", "", new GameActivity$5(this)));
        addButton(content, "WakeTool 取消常亮", v -> PritatixSDK.getInstance().wakeTool("release", "", new GameActivity$6(this)));
        addButton(content, "WakeTool 常亮状态", v -> PritatixSDK.getInstance().wakeTool("state", "", new GameActivity$7(this)));
        addButton(content, "WakeTool 亮度 0.8", v -> PritatixSDK.getInstance().wakeTool("brightness", "0.8", new GameActivity$8(this)));
        addButton(content, "是否成年", v -> PritatixSDK.getInstance().isAdult(this::onAdultResult));
        addButton(content, "退出", v -> PritatixSDK.getInstance().quit());

        setContentView(scrollView);

        PritatixSDK.getInstance().init(this, this::onAccountResult, this::onQuit);
        // Log in once the screen is up (auto login with a saved user, else the login home).
        new Handler(Looper.getMainLooper()).post(this::startLogin);
    }

    private void startLogin() {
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
            return "{}";
        }
    }

    private void onAccountResult(String result) {
        showResult("账号", result);
    }

    private void onPayResult(String result) {
        showResult("支付", result);
    }

    private void onAdultResult(String result) {
        showResult("成年查询", result);
    }

    private void onQuit(Object ignored) {
        showResult("退出", "SDK 通知游戏退出");
        finish();
    }

    private void showResult(String what, String result) {
        mResultView.setText("SDK 返回（" + what + "）：" + result);
    }
}
