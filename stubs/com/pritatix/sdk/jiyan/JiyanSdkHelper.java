// Stand-in: the outside carrier one-click login library (Jiyan). Without a ready SIM it answers
// failure (type "3") so the SDK falls back to the login home; with one it offers a plain dialog.
package com.pritatix.sdk.jiyan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pritatix.sdk.callback.Callable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One-click login stand-in. Answers a Map&lt;String, String&gt;: type "0" (token, carrier,
 * authCode), "1" (other way chosen), "2" (cancelled) or "3" (failed, with code and message).
 */
public class JiyanSdkHelper {

    /** Whether one-click login is offered; set from the settings (supportJiyan) at SDK init. */
    public static boolean supportJiyan = false;

    /** No SIM / carrier available on this device. */
    public static final String CODE_NO_CARRIER = "-20202";

    private JiyanSdkHelper() {
    }

    public static void jiyanLogin(Activity activity, Callable<Object> callback) {
        String carrier = readyCarrier(activity);
        if (TextUtils.isEmpty(carrier)) {
            Map<String, String> result = new HashMap<>();
            result.put("type", "3");
            result.put("code", CODE_NO_CARRIER);
            result.put("message", "未检测到可用的运营商网络");
            callback.call(result);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("一键登录")
                .setPositiveButton("本机号码一键登录", (dialog, which) -> {
                    Map<String, String> result = new HashMap<>();
                    result.put("type", "0");
                    // The carrier gateway is not here: the token is the SIM's number, the form the
                    // stand-in account server verifies.
                    result.put("token", lineNumber(activity));
                    result.put("carrier", carrier);
                    result.put("authCode", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
                    callback.call(result);
                })
                .setNegativeButton("其他方式登录", (dialog, which) -> {
                    Map<String, String> result = new HashMap<>();
                    result.put("type", "1");
                    callback.call(result);
                })
                .setOnCancelListener(dialog -> {
                    Map<String, String> result = new HashMap<>();
                    result.put("type", "2");
                    callback.call(result);
                })
                .show();
    }

    /** The SIM's phone number, or "" if it cannot be read. */
    private static String lineNumber(Activity activity) {
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            return number == null ? "" : number;
        } catch (Exception e) {
            return "";
        }
    }

    /** The SIM operator (MCC+MNC) when a SIM is ready, else null. */
    private static String readyCarrier(Activity activity) {
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
                return null;
            }
            String operator = tm.getSimOperator();
            return TextUtils.isEmpty(operator) ? null : operator;
        } catch (Exception e) {
            return null;
        }
    }
}
