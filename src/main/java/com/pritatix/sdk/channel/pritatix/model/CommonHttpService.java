package com.pritatix.sdk.channel.pritatix.model;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixConstant;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.DesUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The account server calls of the pritatix channel. Every call posts a URL-encoded form to
 * {@code accountUrl + path} on a new thread, parses the answer as a {@link BaseBean} and hands it
 * to the callable on the UI thread; a failed request (no answer, non-2xx, unparsable) gives null.
 * Every form carries the game and channel number of the settings.
 */
public class CommonHttpService {

    static final String PATH_JIYAN_LOGIN = "/login/mobile!jiyanLogin.action";
    static final String PATH_PHONE_CODE_LOGIN = "/login/mobile!phoneCodeLogin.action";
    static final String PATH_GUEST_BIND_ACCOUNT = "/login/mobile!guestBindAccount.action";
    static final String PATH_GUEST_BIND_IDCARD = "/login/mobile!guestBindIdcard.action";
    static final String PATH_BIND_PHONE_CLOUD = "/terrace/cloud/getPhoneBindMessage.do";
    static final String PATH_NOTICE = "/api/notice!getNotice.action";
    static final String PATH_SEND_MT_CODE = "/message/send_mt_code";
    static final String PATH_SEND_OVERSEA_MT_CODE = "/message/send_oversea_mt_code";
    static final String PATH_SEND_CODE = "/message/send_phone_code";
    static final String PATH_SEND_OVERSEA_CODE = "/message/send_oversea_code";
    static final String PATH_BIND_IDCARD = "/api/user!bindIdCard.action";
    static final String PATH_BIND_IDCARD_NEW = "/api/user!bindIdCardNew.action";
    static final String PATH_BIND_IDCARD_CLOUD = "/api/cloud!bindIdCard.action";
    static final String PATH_BIND_PHONE = "/api/user!bindPhone.action";
    static final String PATH_CHECK_USER = "/api/user!checkUserExists.action";
    static final String PATH_SET_PWD = "/api/user!setPwd.action";
    static final String PATH_RESET_PWD = "/api/user!resetPwdByPhone.action";
    static final String PATH_BIND_PARENT = "/api/user!bindParentInfo.action";

    private CommonHttpService() {
    }

    /** Auto login: checks the saved session (username, sid, token). */
    public static void checkLogin(Activity activity, UserBean userBean, boolean isPayLogin, Callable<BaseBean> callable) {
        post(activity, PritatixConstant.PRITATIX_CHECKLOGIN, params(
                "username", userBean.getUsername(),
                "sid", userBean.getSid(),
                "token", userBean.getToken(),
                "timestamp", userBean.getTimestamp(),
                "isPayLogin", isPayLogin ? "1" : "0"), callable);
    }

    /** Account login; userBean's userpwd is already DES-encrypted. */
    public static void userNamePwdLogin(Activity activity, UserBean userBean, boolean isPayLogin, Callable<BaseBean> callable) {
        post(activity, PritatixConstant.PRITATIX_LOGIN, params("username", userBean.getUsername(),
                "userpwd", userBean.getUserpwd(), "isPayLogin", isPayLogin ? "1" : "0"), callable);
    }

    /** One-click (carrier) login with the token, carrier and auth code of the one-click SDK. */
    public static void verifyJiyanLogin(Activity activity, String token, String carrier, String authCode, Callable<BaseBean> callable) {
        post(activity, PATH_JIYAN_LOGIN, params("token", token, "carrier", carrier, "authCode", authCode), callable);
    }

    /** Registers a new guest account; data is its UserBean (with the DES-encrypted userpwd). */
    public static void guestRegister(Activity activity, Callable<BaseBean> callable) {
        post(activity, PritatixConstant.PRITATIX_FAST_REGISTER, params(), callable);
    }

    /** The newest notice for the user; data is a NoticeBean. */
    public static void getNotice(Activity activity, String username, Callable<BaseBean> callable) {
        post(activity, PATH_NOTICE, params("username", username), callable);
    }

    /** Whether the account has a bound phone; data is {"isBind": bool, "phone": "..."}. */
    public static void getPhoneBindStatus(Activity activity, String username, Callable<BaseBean> callable) {
        post(activity, PritatixConstant.PRITATIX_GET_BIND_PHONE, params("username", username), callable);
    }

    /** getPhoneBindStatus for cloud-game logins. */
    public static void getPhoneBindStatusByCloud(Activity activity, String username, Callable<BaseBean> callable) {
        post(activity, PATH_BIND_PHONE_CLOUD, params("username", username), callable);
    }

    /** Login SMS code (params phone, type); status 70023 answers an uplink MtCodeBean instead. */
    public static void sendPhoneMtCode(Activity activity, Map<String, ?> params, boolean oversea, Callable<BaseBean> callable) {
        post(activity, oversea ? PATH_SEND_OVERSEA_MT_CODE : PATH_SEND_MT_CODE, copy(params), callable);
    }

    /** SMS code of the bind / find-password / guest-upgrade flows (params phone or username, type). */
    public static void sendPhoneCode(Activity activity, Map<String, ?> params, boolean oversea, Callable<BaseBean> callable) {
        post(activity, oversea ? PATH_SEND_OVERSEA_CODE : PATH_SEND_CODE, copy(params), callable);
    }

    /**
     * Posts params to a full url. With encrypt the body is {@code params=<AES of the params' JSON>}
     * (the "/aes/..." paths), otherwise a plain form.
     */
    public static void startRequestTask(Activity activity, Map<String, ?> params, boolean encrypt,
                                        Callable<BaseBean> callable, String url) {
        Map<String, Object> p = copy(params);
        addCommon(p);
        String body = form(p);
        if (encrypt) {
            String enc = AesUtil.encrypt(new Gson().toJson(p));
            body = enc.isEmpty() ? null : "params=" + encode(enc);
        }
        send(activity, url, body, callable);
    }

    /** Real-name binding verified by a phone SMS code (type BIND_ID_CARD_*). */
    public static void bindIdCard(Activity activity, String username, String idCard, String realName, String phone,
                                  String phoneCode, boolean needReBind, Callable<BaseBean> callable) {
        post(activity, PATH_BIND_IDCARD, params(
                "username", username,
                "idCard", idCard,
                "realName", realName,
                "phone", phone,
                "phoneCode", phoneCode,
                "reBind", needReBind ? "1" : "0"), callable);
    }

    /** Real-name binding of an account with a bound phone, authorised by its session. */
    public static void bindIdCardNew(Activity activity, String username, String sid, String idCard, String realName,
                                     String token, long uid, Callable<BaseBean> callable) {
        post(activity, PATH_BIND_IDCARD_NEW, params(
                "username", username,
                "sid", sid,
                "idCard", idCard,
                "realName", realName,
                "token", token,
                "uid", uid), callable);
    }

    /** bindIdCardNew for cloud-game logins. */
    public static void bindIdCardNewByCloud(Activity activity, String username, String sid, String idCard, String realName,
                                            String token, Callable<BaseBean> callable) {
        post(activity, PATH_BIND_IDCARD_CLOUD, params(
                "username", username,
                "sid", sid,
                "idCard", idCard,
                "realName", realName,
                "token", token), callable);
    }

    /** Binds the phone (code of type BIND*) to the account. */
    public static void bindPhone(Activity activity, String username, String phone, String code, Callable<BaseBean> callable) {
        post(activity, PATH_BIND_PHONE, params("username", username, "phone", phone, "code", code), callable);
    }

    /** Moves the guest (guestSid) onto an existing account; data is that account's login UserBean. */
    public static void guestBindAccount(Activity activity, String username, String guestSid, String code, Callable<BaseBean> callable) {
        post(activity, PATH_GUEST_BIND_ACCOUNT, params("username", username, "sid", guestSid, "code", code), callable);
    }

    /** Turns the guest (guestSid) into a phone account with a real name; data is its login UserBean. */
    public static void guestBindIdcard(Activity activity, String phone, String guestSid, String phoneCode, String idCard,
                                       String realName, Callable<BaseBean> callable) {
        post(activity, PATH_GUEST_BIND_IDCARD, params(
                "phone", phone,
                "sid", guestSid,
                "phoneCode", phoneCode,
                "idCard", idCard,
                "realName", realName), callable);
    }

    /** data is {"isExists": bool}. */
    public static void checkUserExists(Activity activity, String username, Callable<BaseBean> callable) {
        post(activity, PATH_CHECK_USER, params("username", username), callable);
    }

    /** Sets the password (plain here, sent DES-encrypted) with the login's code and token. */
    public static void setPwd(Activity activity, String username, String pwd, String code, String token, Callable<BaseBean> callable) {
        post(activity, PATH_SET_PWD, params(
                "username", username,
                "userpwd", DesUtil.encrypt(pwd),
                "code", code,
                "token", token), callable);
    }

    /** Resets the password (plain here, sent DES-encrypted) with the bound phone's PWD_BACK code. */
    public static void resetPwdByPhone(Activity activity, String username, String pwd, String phone, String phoneCode,
                                       Callable<BaseBean> callable) {
        post(activity, PATH_RESET_PWD, params(
                "username", username,
                "userpwd", DesUtil.encrypt(pwd),
                "phone", phone,
                "phoneCode", phoneCode), callable);
    }

    /** Phone code login; mode "mt" (code received) or "mo" (code sent by the user's uplink SMS). */
    public static void phoneCodeLogin(Activity activity, String phone, String code, String mode, Callable<BaseBean> callable) {
        post(activity, PATH_PHONE_CODE_LOGIN, params("phone", phone, "code", code, "mode", mode), callable);
    }

    /** SMS code to the guardian's phone (type PARENT_BIND). */
    public static void sendParentPhoneCode(Activity activity, String phone, Callable<BaseBean> callable) {
        post(activity, phone != null && phone.contains("(") ? PATH_SEND_OVERSEA_CODE : PATH_SEND_CODE,
                params("phone", phone, "type", "PARENT_BIND"), callable);
    }

    /** Records the guardian (phone, birth date yyyyMMdd) of the account; status "0" = accepted. */
    public static void bindParentInfo(Activity activity, String username, String sid, String phone, String birthDate,
                                      String code, Callable<BaseBean> callable) {
        post(activity, PATH_BIND_PARENT, params(
                "username", username,
                "sid", sid,
                "phone", phone,
                "birthDate", birthDate,
                "code", code), callable);
    }

    // ------------------------------------------------------------------------------------------

    private static void post(Activity activity, String path, Map<String, Object> params, Callable<BaseBean> callable) {
        addCommon(params);
        send(activity, SdkConfigManager.getInstanse().getAccountUrl() + path, form(params), callable);
    }

    /** Posts the body on a background thread and calls back with the parsed answer (null on failure). */
    private static void send(final Activity activity, final String url, final String body,
                             final Callable<BaseBean> callable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = body == null ? null : HttpUtils.post(url, body);
                deliver(activity, JsonUtil.getInstance().fromJson(result, BaseBean.class), callable);
            }
        }, "pritatix-account").start();
    }

    /** Calls back on the UI thread: through the activity, or the main looper when there is none. */
    private static void deliver(Activity activity, final BaseBean bean, final Callable<BaseBean> callable) {
        if (callable == null) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                callable.call(bean);
            }
        };
        if (activity != null) {
            activity.runOnUiThread(r);
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private static void addCommon(Map<String, Object> p) {
        SdkConfigManager config = SdkConfigManager.getInstanse();
        if (p.get("game") == null) {
            p.put("game", config.getGame());
        }
        if (p.get("channelNo") == null) {
            p.put("channelNo", config.getChannelNo());
        }
    }

    /** A form of key, value pairs, in their order. */
    private static Map<String, Object> params(Object... pairs) {
        Map<String, Object> p = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            p.put((String) pairs[i], pairs[i + 1]);
        }
        return p;
    }

    private static Map<String, Object> copy(Map<String, ?> params) {
        Map<String, Object> p = new LinkedHashMap<>();
        if (params != null) {
            p.putAll(params);
        }
        return p;
    }

    /** "a=1&b=2", URL-encoded UTF-8; null values are left out. */
    private static String form(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(e.getKey())).append('=').append(encode(String.valueOf(e.getValue())));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
