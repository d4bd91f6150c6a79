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
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", userBean.getUsername());
        p.put("sid", userBean.getSid());
        p.put("token", userBean.getToken());
        p.put("timestamp", userBean.getTimestamp());
        p.put("isPayLogin", isPayLogin ? "1" : "0");
        post(activity, PritatixConstant.PRITATIX_CHECKLOGIN, p, callable);
    }

    /** Account login; userBean's userpwd is already DES-encrypted. */
    public static void userNamePwdLogin(Activity activity, UserBean userBean, boolean isPayLogin, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", userBean.getUsername());
        p.put("userpwd", userBean.getUserpwd());
        p.put("isPayLogin", isPayLogin ? "1" : "0");
        post(activity, PritatixConstant.PRITATIX_LOGIN, p, callable);
    }

    /** One-click (carrier) login with the token, carrier and auth code of the one-click SDK. */
    public static void verifyJiyanLogin(Activity activity, String token, String carrier, String authCode, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("token", token);
        p.put("carrier", carrier);
        p.put("authCode", authCode);
        post(activity, PATH_JIYAN_LOGIN, p, callable);
    }

    /** Registers a new guest account; data is its UserBean (with the DES-encrypted userpwd). */
    public static void guestRegister(Activity activity, Callable<BaseBean> callable) {
        post(activity, PritatixConstant.PRITATIX_FAST_REGISTER, new LinkedHashMap<String, Object>(), callable);
    }

    /** The newest notice for the user; data is a NoticeBean. */
    public static void getNotice(Activity activity, String username, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", username);
        post(activity, PATH_NOTICE, p, callable);
    }

    /** Whether the account has a bound phone; data is {"isBind": bool, "phone": "..."}. */
    public static void getPhoneBindStatus(Activity activity, String username, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", username);
        post(activity, PritatixConstant.PRITATIX_GET_BIND_PHONE, p, callable);
    }

    /** getPhoneBindStatus for cloud-game logins. */
    public static void getPhoneBindStatusByCloud(Activity activity, String username, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", username);
        post(activity, PATH_BIND_PHONE_CLOUD, p, callable);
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
    public static void startRequestTask(final Activity activity, Map<String, ?> params, final boolean encrypt,
                                        final Callable<BaseBean> callable, final String url) {
        final Map<String, Object> p = copy(params);
        addCommon(p);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                if (encrypt) {
                    String enc = AesUtil.encrypt(new Gson().toJson(p));
                    body = enc.isEmpty() ? null : "params=" + encode(enc);
                } else {
                    body = form(p);
                }
                String result = body == null ? null : HttpUtils.post(url, body);
                deliver(activity, JsonUtil.getInstance().fromJson(result, BaseBean.class), callable);
            }
        }, "pritatix-account").start();
    }

    /** Real-name binding verified by a phone SMS code (type BIND_ID_CARD_*). */
    public static void bindIdCard(Activity activity, String username, String idCard, String realName, String phone,
                                  String phoneCode, boolean needReBind, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", username);
        p.put("idCard", idCard);
        p.put("realName", realName);
        p.put("phone", phone);
        p.put("phoneCode", phoneCode);
        p.put("reBind", needReBind ? "1" : "0");
        post(activity, PATH_BIND_IDCARD, p, callable);
    }

    /** Real-name binding of an account with a bound phone, authorised by its session. */
    public static void bindIdCardNew(Activity activity, String username, String sid, String idCard, String realName,
                                     String token, long uid, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", username);
        p.put("sid", sid);
        p.put("idCard", idCard);
        p.put("realName", realName);
        p.put("token", token);
        p.put("uid", uid);
        post(activity, PATH_BIND_IDCARD_NEW, p, callable);
    }

    /** bindIdCardNew for cloud-game logins. */
    public static void bindIdCardNewByCloud(Activity activity, String username, String sid, String idCard, String realName,
                                            String token, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", username);
        p.put("sid", sid);
        p.put("idCard", idCard);
        p.put("realName", realName);
        p.put("token", token);
        post(activity, PATH_BIND_IDCARD_CLOUD, p, callable);
    }

    /** Binds the phone (code of type BIND*) to the account. */
    public static void bindPhone(Activity activity, String username, String phone, String code, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", username);
        p.put("phone", phone);
        p.put("code", code);
        post(activity, PATH_BIND_PHONE, p, callable);
    }

    /** Moves the guest (guestSid) onto an existing account; data is that account's login UserBean. */
    public static void guestBindAccount(Activity activity, String username, String guestSid, String code, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", username);
        p.put("sid", guestSid);
        p.put("code", code);
        post(activity, PATH_GUEST_BIND_ACCOUNT, p, callable);
    }

    /** Turns the guest (guestSid) into a phone account with a real name; data is its login UserBean. */
    public static void guestBindIdcard(Activity activity, String phone, String guestSid, String phoneCode, String idCard,
                                       String realName, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("phone", phone);
        p.put("sid", guestSid);
        p.put("phoneCode", phoneCode);
        p.put("idCard", idCard);
        p.put("realName", realName);
        post(activity, PATH_GUEST_BIND_IDCARD, p, callable);
    }

    /** data is {"isExists": bool}. */
    public static void checkUserExists(Activity activity, String username, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", username);
        post(activity, PATH_CHECK_USER, p, callable);
    }

    /** Sets the password (plain here, sent DES-encrypted) with the login's code and token. */
    public static void setPwd(Activity activity, String username, String pwd, String code, String token, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", username);
        p.put("userpwd", DesUtil.encrypt(pwd));
        p.put("code", code);
        p.put("token", token);
        post(activity, PATH_SET_PWD, p, callable);
    }

    /** Resets the password (plain here, sent DES-encrypted) with the bound phone's PWD_BACK code. */
    public static void resetPwdByPhone(Activity activity, String username, String pwd, String phone, String phoneCode,
                                       Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", username);
        p.put("userpwd", DesUtil.encrypt(pwd));
        p.put("phone", phone);
        p.put("phoneCode", phoneCode);
        post(activity, PATH_RESET_PWD, p, callable);
    }

    /** Phone code login; mode "mt" (code received) or "mo" (code sent by the user's uplink SMS). */
    public static void phoneCodeLogin(Activity activity, String phone, String code, String mode, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("phone", phone);
        p.put("code", code);
        p.put("mode", mode);
        post(activity, PATH_PHONE_CODE_LOGIN, p, callable);
    }

    /** SMS code to the guardian's phone (type PARENT_BIND). */
    public static void sendParentPhoneCode(Activity activity, String phone, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("phone", phone);
        p.put("type", "PARENT_BIND");
        post(activity, phone != null && phone.contains("(") ? PATH_SEND_OVERSEA_CODE : PATH_SEND_CODE, p, callable);
    }

    /** Records the guardian (phone, birth date yyyyMMdd) of the account; status "0" = accepted. */
    public static void bindParentInfo(Activity activity, String username, String sid, String phone, String birthDate,
                                      String code, Callable<BaseBean> callable) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("username", username);
        p.put("sid", sid);
        p.put("phone", phone);
        p.put("birthDate", birthDate);
        p.put("code", code);
        post(activity, PATH_BIND_PARENT, p, callable);
    }

    // ------------------------------------------------------------------------------------------

    private static void post(final Activity activity, final String path, final Map<String, Object> params,
                             final Callable<BaseBean> callable) {
        addCommon(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = SdkConfigManager.getInstanse().getAccountUrl() + path;
                String result = HttpUtils.post(url, form(params));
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
