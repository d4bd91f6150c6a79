package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;

import com.pritatix.sdk.callback.Callable;

import java.util.Map;

/**
 * Builds the phone-and-SMS-code dialog of each flow. The dialogs are returned, not shown: the
 * presenters push them on the DialogStack and start their countdown after a code was sent.
 */
public class PhoneCodeDialogManager {

    /** Milliseconds before another code may be asked for. */
    private static final long CODE_INTERVAL_MS = 60 * 1000;

    private static volatile PhoneCodeDialogManager sInstance;

    private PhoneCodeDialogManager() {
    }

    public static PhoneCodeDialogManager getInstanse() {
        if (sInstance == null) {
            synchronized (PhoneCodeDialogManager.class) {
                if (sInstance == null) {
                    sInstance = new PhoneCodeDialogManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Real-name step 2 ("实名认证"): the phone that goes with the ID card.
     */
    public PhoneAndCodeDialog createBindIdCardDialog(Activity activity, Callable<Map<String, String>> callable) {
        return new PhoneAndCodeDialog(activity, PhoneAndCodeDialog.bindIdcard, "提交认证",
                "请输入手机号码", false, CODE_INTERVAL_MS, callable);
    }

    /**
     * Binding a phone to the account ("绑定手机").
     */
    public PhoneAndCodeDialog createBindPhoneDialog(Activity activity, Callable<Map<String, String>> callable) {
        return new PhoneAndCodeDialog(activity, PhoneAndCodeDialog.bindPhone, "立即绑定",
                "请输入要绑定的手机号码", false, CODE_INTERVAL_MS, callable);
    }

    /**
     * Guest upgrade step 2 ("注册并认证"): the phone becomes the new account, so the user agreement
     * must be accepted.
     */
    public PhoneAndCodeDialog createGuestBindDialog(Activity activity, Callable<Map<String, String>> callable) {
        return new PhoneAndCodeDialog(activity, PhoneAndCodeDialog.guestBind, "注册并认证",
                "请输入手机号码", true, CODE_INTERVAL_MS, callable);
    }

    /**
     * Password flows: title PhoneAndCodeDialog.findPwd ("找回密码") or modifyPwd ("修改登录密码").
     * Submit leads on to the new-password dialog.
     */
    public PhoneAndCodeDialog createPassWordDialog(Activity activity, String title, Callable<Map<String, String>> callable) {
        return new PhoneAndCodeDialog(activity, title, "下一步",
                "请输入账号绑定的手机号码", false, CODE_INTERVAL_MS, callable);
    }
}
