// Stand-in: the outside billing library (the cashier that takes the money). This device has no
// billing channel, so every order ends unpaid; only test code may switch it to paid.
package com.pritatix.sdk.pay;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Billing stand-in: keeps the pay info of the last order (getPayInfo()) and answers it.
 */
public class PritatixPay {

    private static final String TAG = "PritatixPay";

    /**
     * Test-only switch: when true an order is answered as paid. Main and stand-in code never set
     * it; without it every order is answered unpaid through IPayCallback.fail.
     */
    public static boolean paidForTest = false;

    private static PritatixPay sInstance;

    private Map<String, Object> mPayInfo = new HashMap<>();

    private PritatixPay() {
    }

    public static synchronized PritatixPay getInstance() {
        if (sInstance == null) {
            sInstance = new PritatixPay();
        }
        return sInstance;
    }

    /**
     * Takes an order (the map PritatixSdkUser.getPayParams builds) and answers the callback.
     */
    public void pay(Activity activity, Map<String, Object> data, IPayCallback callback) {
        if (data == null) {
            mPayInfo = new HashMap<>();
            callback.fail("支付参数错误");
            return;
        }
        Map<String, Object> info = new HashMap<>(data);
        info.put("pritatixNo", "PT" + UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        info.put("userId", data.get("sid"));
        mPayInfo = info;
        Log.d(TAG, "order " + info.get("pritatixNo") + " money " + info.get("money"));
        if (paidForTest) {
            info.put("chargeChannel", "test");
            callback.success();
        } else {
            callback.fail("支付未完成：当前设备没有可用的支付渠道");
        }
    }

    /**
     * The pay info of the last order (empty before any order).
     */
    public Map<String, Object> getPayInfo() {
        return mPayInfo;
    }
}
