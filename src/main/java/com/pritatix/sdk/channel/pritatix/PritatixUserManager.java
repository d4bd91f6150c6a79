/*
 * Keeps the signed-in user of this channel in a lazily created singleton and persists account
 * data: an AES-encrypted auto-login record in preferences, guest credentials in device files,
 * account history through DbUtil and UserNameDbUtil, per-game privacy-policy expiry records and
 * DES-encrypted mmid values per username. handleLoginResult turns each login response status into
 * a success notification, a follow-up dialog or a failure notification, and forwards these to the
 * PritatixSdkUser given to setPritatixSdkUser. Dialog flows push onto DialogStack and end either
 * by calling onLogin(null) to continue or by reporting a cancel code. setPritatixSdkUser should
 * run before any login call, and checkSupportOversea before history lists are read.
 */
package com.pritatix.sdk.channel.pritatix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.activity.SdkActivity;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IOnLoginListener;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.channel.pritatix.bean.NoticeBean;
import com.pritatix.sdk.channel.pritatix.dialog.CommonLongPanelDialog;
import com.pritatix.sdk.channel.pritatix.dialog.CommonScaleDialog;
import com.pritatix.sdk.channel.pritatix.dialog.LoginDialog;
import com.pritatix.sdk.channel.pritatix.dialog.LoginIndexDialog;
import com.pritatix.sdk.channel.pritatix.dialog.NoticeDialog;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.presenter.BindIdCardPresenter;
import com.pritatix.sdk.channel.pritatix.presenter.GuestBindIdCardPresenter;
import com.pritatix.sdk.channel.pritatix.presenter.PasswordPresenter;
import com.pritatix.sdk.channel.pritatix.view.CommonDialogFactory;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.faceauth.FaceAuthHelper;
import com.pritatix.sdk.jiyan.JiyanSdkHelper;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.CookieUtil;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.DbUtil;
import com.pritatix.sdk.util.DesUtil;
import com.pritatix.sdk.util.ExceptionReportUtil;
import com.pritatix.sdk.util.FileUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PreferencesUtil;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.sdk.util.UserNameDbUtil;
import com.pritatix.sdk.view.CustomAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One shared instance holds the session state; the dialog callbacks below reach it through
 * getInstance rather than through an outer reference, so they all see the same fields.
 */
public class PritatixUserManager {

    /**
     * Preferences file that holds the AES-encrypted auto-login JSON under the AUTO_LOGIN_USER key,
     * written by saveNewUser and removed by userLogout.
     */
    private static final String CONFIG_FILE_NAME = "pritatix";
    /**
     * Separate preferences file keyed by username; each value is a DES-encrypted mmid written by
     * saveMimiId and read by getMimiId.
     */
    private static final String MMID_FILE_NAME = "pritatix_mmid";
    private static final String AUTO_LOGIN_USER = "autoLoginUser";
    /**
     * Created on the first getInstance call without any locking, so that first call should come
     * from a single thread.
     */
    private static PritatixUserManager _instance;
    /**
     * Current session user; null before login and after userLogout. isUserLogin checks its
     * checkStr, and several dialogs pass it on instead of their bean parameter.
     */
    private UserBean mUserBean;
    private boolean isOldGuestFormat = false;
    /**
     * Cached guest credentials, filled as a side effect whenever parseGuestUser or saveGuestUser
     * runs; mGuestName is what the history methods use to drop the guest account from their lists.
     */
    private String mGuestName, mGuestPwd;
    /**
     * Receives login success and failure, quit, pay-login and one-tap verification calls; stays
     * null until setPritatixSdkUser is called.
     */
    private PritatixSdkUser mPritatixSdkUser;
    /**
     * Parsed from area.json by setCountryBeanList; stays null until then, in which case
     * getCountryNameByArea falls back to its default name.
     */
    private List<CountryBean> mCountryBeanList;
    private CountryBean mDefaultCountry;
    /**
     * Only checkSupportOversea sets this from configuration; while false, both history lists drop
     * any username containing "(".
     */
    private boolean supportOversea = false;//是否支持海外
    /**
     * Preference key under which saveDefaultCountryArea stores the last area code and
     * setDefaultCountry reads it back.
     */
    public final static String DEFAULT_COUNTRY_KEY = "default_country_key";

    /**
     * Loading the guest here fills mGuestName before the first history lookup, so the guest
     * account is filtered out even if no guest method has been called yet.
     */
    private PritatixUserManager() {
        loadGuestUser();
    }

    /**
     * Lazy creation with no synchronization; two threads racing on the first call could each build
     * an instance.
     */
    public static PritatixUserManager getInstance() {
        if (_instance == null) {
            _instance = new PritatixUserManager();
        }
        return _instance;
    }

    public void setPritatixSdkUser(PritatixSdkUser pritatixSdkUser) {
        mPritatixSdkUser = pritatixSdkUser;
    }

    /**
     * 判断用户是否登录
     *
     * @return true：已登录，false：未登录
     */
    public boolean isUserLogin() {
        // A missing session, or any of username, sid and checkStr being blank, counts as logged
        // out before the cookie is recomputed.
        if (mUserBean == null)
            return false;

        String username = mUserBean.getUsername();
        String sid = mUserBean.getSid();
        String checkStr = mUserBean.getCheckStr();
        if (PreCheck.isAnyBlank(username, sid, checkStr)) {
            return false;
        }
        // The login cookie is recomputed from username and sid with G_1 and compared with the
        // stored checkStr set in saveNewUser; a bean installed through setUserBean without a
        // matching checkStr therefore reads as logged out.
        String check = CookieUtil.encryptLoginCookie(mUserBean.getUsername(),
                mUserBean.getSid(), BaseConstantUtil.G_1);
        return mUserBean.getCheckStr().equals(check);
    }

    public boolean isGuestUser(String userName) {
        // Reads the guest files again on each call and, through parseGuestUser, refreshes
        // mGuestName and mGuestPwd as a side effect; userName must be non-null.
        UserBean guest = loadGuestUser();
        return guest != null && userName.equals(guest.getUsername());
    }


    public void saveLoginUser(Activity activity, UserBean user) {
        DbUtil.defaultDB().newUserLogin(activity, user);
    }

    /**
     * Copies a fixed set of fields into the existing session bean, creating one only when none
     * exists, so fields not copied here (password, mmid, privacy end date, warning counters) keep
     * whatever the previous session bean held.
     */
    public void saveNewUser(Activity activity, UserBean user) {
        if (mUserBean == null)
            mUserBean = new UserBean();
        mUserBean.setGame(SdkConfigManager.getInstanse().getGame());
        mUserBean.setToken(user.getToken());
        mUserBean.setTimestamp(user.getTimestamp());
        mUserBean.setUsername(user.getUsername());
        mUserBean.setSid(user.getSid());

        // The user id is taken from the sid, not from a separate id field of the incoming bean.
        mUserBean.setUserId(user.getSid());
        mUserBean.setIsFast(user.getIsFast());
        mUserBean.setStatus(user.getStatus());
        mUserBean.setMessage(user.getMessage());
        mUserBean.setRealNameAuth(user.getRealNameAuth());

        mUserBean.setAdult(user.getAdult());
        mUserBean.setAge(user.getAge());
        mUserBean.setChannelNo(user.getChannelNo());
        mUserBean.setBind(user.getBind());
        mUserBean.setRegistTime(user.getRegistTime());
        mUserBean.setCode(user.getCode());
        mUserBean.setIsSetPwd(user.getIsSetPwd());
        mUserBean.setIsRegister(user.getIsRegister());
        mUserBean.setUsableTime(user.getUsableTime());
        mUserBean.setDestroyTip(user.getDestroyTip());
        mUserBean.setTip(user.getTip());
        mUserBean.setNoticeId(user.getNoticeId());
        mUserBean.setShowProtocol(user.getShowProtocol());

        // This checkStr is what isUserLogin compares against; changing username or sid afterwards
        // without recomputing it makes isUserLogin return false.
        mUserBean.setCheckStr(CookieUtil.encryptLoginCookie(mUserBean.getUsername(), mUserBean.getSid(), BaseConstantUtil.G_1));

        // The auto-login record stores username, password, timestamp, token and sid as one JSON
        // string encrypted with AesUtil; if building or encrypting it throws, enc stays null and
        // the previously saved record is left in place.
        String enc = null;
        try {
            JSONObject json = new JSONObject();
            json.put("username", user.getUsername());
            json.put("userpwd", user.getUserpwd());
            json.put("timestamp", user.getTimestamp());
            json.put("token", user.getToken());
            json.put("sid", user.getSid());
            enc = AesUtil.encrypt(json.toString());
        } catch (Exception e) {

        }
        if (!TextUtils.isEmpty(enc)) {
            PreferencesUtil.savePreferences(activity, CONFIG_FILE_NAME, AUTO_LOGIN_USER, enc);
        }
    }

    /**
     * Same path as saveNewUser: the session bean is refreshed and the auto-login record rewritten.
     */
    public void updateUserAccount(Activity activity, UserBean user) {
        saveNewUser(activity, user);
    }

    /**
     * 获取自动登录用户
     */
    public UserBean getAutoLoginUser(Activity activity) {

        // Tries the encrypted preference record first; when it is absent or fails to decrypt or
        // parse, the database's logged-in account is used instead, and null comes back when
        // neither exists.
        String enc = PreferencesUtil.getPreferences(activity, CONFIG_FILE_NAME, AUTO_LOGIN_USER);
        UserBean user = null;
        if (!TextUtils.isEmpty(enc)) {
            try {
                JSONObject json = new JSONObject(AesUtil.decrypt(enc));
                // Only the five fields written by saveNewUser are restored, so the returned bean
                // carries no realname, status or other session data.
                user = new UserBean();
                user.setUsername(json.optString("username"));
                user.setUserpwd(json.optString("userpwd"));
                user.setTimestamp(json.optString("timestamp"));
                user.setToken(json.optString("token"));
                user.setSid(json.optString("sid"));
                return user;
            } catch (Exception e) {
                user = null;
            }
        }
        if (user == null) {
            UserBean vo = new UserBean();
            // DbUtil fills the empty bean passed in and reports whether a logged-in record was
            // found; the bean is kept only on true.
            boolean isLogin = DbUtil.defaultDB().isUserLogin(activity, vo);
            if (isLogin) {
                user = vo;
            }
        }
        return user;
    }

    public UserBean getLoginUser() {
        return mUserBean;
    }

    public void setUserBean(UserBean userBean) {
        mUserBean = userBean;
    }

    /**
     * 退出用户
     */
    public void userLogout(Activity activity) {
        // Clears all three places a session lives: the auto-login preference, the database login
        // flag and the in-memory bean. Guest files, account history and mmid values are left
        // intact.
        PreferencesUtil.deletePreferences(activity, CONFIG_FILE_NAME, AUTO_LOGIN_USER);
        DbUtil.defaultDB().userLogout(activity);
        mUserBean = null;
    }

    /**
     * 保存游客用户
     */
    public void saveGuestUser(UserBean user) {
        // The flag and cached fields are updated only when the file write completes; an exception
        // from encryption or saving leaves the previous cache values.
        try {
            isOldGuestFormat = false;
            JSONObject json = new JSONObject();
            json.put("username", user.getUsername());
            json.put("userpwd", user.getUserpwd());
            String enc = AesUtil.encrypt(json.toString());
            // Written to the AES file; because loadGuestUser reads the DES file data.txt first, a
            // readable entry there still takes precedence over the credentials saved here.
            FileUtil.savePritatixData(enc, "leitingdata.txt");
            mGuestName = user.getUsername();
            mGuestPwd = user.getUserpwd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides building the bean, this refreshes the cached guest name and password; isFast "1"
     * marks the account as a guest. Malformed JSON throws, which loadGuestUser catches.
     */
    private UserBean parseGuestUser(String gameData) throws Exception {
        UserBean guest = null;
        JSONObject json = new JSONObject(gameData);
        mGuestName = json.optString("username");
        mGuestPwd = json.optString("userpwd");
        guest = new UserBean();
        guest.setUsername(mGuestName);
        guest.setUserpwd(mGuestPwd);
        guest.setIsFast("1");
        return guest;
    }

    /**
     * Returns the guest from the first of two files that yields non-empty decrypted text, or null
     * when neither does; if reading or decrypting the first file throws, the second file is not
     * tried.
     */
    public UserBean loadGuestUser() {
        UserBean guest = null;
        String enc;
        try {
            //data.txt 使用设备相关的密钥 DES 加密
            enc = FileUtil.loadPritatixData("data.txt");
            if (enc != null && !enc.equals("")) {
                // The DES key is built from G_1 plus the device model and serial number, so the
                // same file read where those values differ gives a different key.
                String gameData = DesUtil.decrypt(enc, BaseConstantUtil.G_1 + PhoneUtil.getDeviceMODEL() + PhoneUtil.getSerialno());
                if (gameData != null && !gameData.equals("")) {
                    guest = parseGuestUser(gameData);
                    return guest;
                }
            }
            //leitingdata.txt 使用 AES 加密
            enc = FileUtil.loadPritatixData("leitingdata.txt");
            if (enc != null && !enc.equals("")) {
                String gameData = AesUtil.decrypt(enc);
                if (gameData != null && !gameData.equals("")) {
                    guest = parseGuestUser(gameData);
                    return guest;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return guest;
    }

    public String getGuestUserName() {
        // A cached name avoids file access; with no cache and no stored guest, null is returned.
        if (!TextUtils.isEmpty(mGuestName))
            return mGuestName;
        UserBean guest = loadGuestUser();
        if (guest != null)
            mGuestName = guest.getUsername();
        return mGuestName;
    }

    public void deleteByUsername(Activity activity, String username) {
        // Removes the saved account record from the account database; the separate username list
        // kept by UserNameDbUtil is handled by deleteUsername.
        DbUtil.defaultDB().deleteByUsername(activity, username);
    }

    public void deletePwdByUsername(Activity activity, String username) {
        DbUtil.defaultDB().deletePwdByUsername(activity, username);
    }

    public UserBean loadUser(Activity activity, String username) {
        return DbUtil.defaultDB().queryByUsername(activity, username);
    }

    /**
     * Stored passwords are DES-encrypted (autoLoginByPwd encrypts before logging in), so the value
     * is decrypted before returning; an unknown account or empty password gives "".
     */
    public String getPassword(Activity activity, String username) {
        UserBean user = DbUtil.defaultDB().queryByUsername(activity, username);
        if (user != null && !TextUtils.isEmpty(user.getUserpwd())) {
            return DesUtil.decrypt(user.getUserpwd());
        }
        return "";
    }

    /**
     * Returns null when the database returns null, unlike getUserHistoryList which returns an
     * empty list; the order of names follows the database list.
     */
    public String[] getUserHistory(Activity activity) {
        List<UserBean> users = DbUtil.defaultDB().getSavedAccount(activity);
        if (users == null)
            return null;

        if (mGuestName != null) {
            // An explicit iterator is used so entries can be removed while walking the list
            // without a ConcurrentModificationException.
            Iterator<UserBean> iterator = users.iterator();
            while (iterator.hasNext()) {
                if (mGuestName.equals(iterator.next().getUsername()))
                    iterator.remove();
            }
        }
        String[] history = new String[users.size()];
        for (int i = 0; i < users.size(); i++) {
            history[i] = users.get(i).getUsername();
        }
        return history;
    }

    /**
     * 获取最近登陆游戏用户列表，不包含游客用户
     */
    public List<String> getUserHistoryList(Activity activity) {
        // Never returns null. A username containing "(" carries an area code, as handleLoginResult
        // parses it: for "abc(852)" the area is "852"; such names are dropped unless oversea
        // support is on.
        List<UserBean> users = DbUtil.defaultDB().getSavedAccount(activity);
        List<String> list = new ArrayList<String>();
        if (users == null)
            return list;

        //过滤掉游客用户
        for (UserBean bean : users) {
            if (mGuestName != null && mGuestName.equals(bean.getUsername())) {
                continue;
            }
            //过滤海外账号
            if (!supportOversea && bean.getUsername().contains("(")) {
                continue;
            }
            list.add(bean.getUsername());
        }

        return list;
    }

    /**
     * 保存登录用户
     */
    public void saveLoginUsername(Activity activity, String username) {
        UserNameDbUtil.defaultDB().newUserLogin(activity, username);
    }

    /**
     * 获取所有登录过的用户
     */
    public List<String> getUsernameHistoryList(Activity activity) {
        // This list comes from UserNameDbUtil, the plain username store written by
        // saveLoginUsername, not from the account database used by the other history methods.
        List<String> usernameList = UserNameDbUtil.defaultDB().getSavedAccount(activity);

        if (!supportOversea) {
            //过滤海外账号
            for (int i = 0; i < usernameList.size(); i++) {
                String username = usernameList.get(i);
                if (username.contains("(")) {
                    usernameList.remove(usernameList.get(i));
                    // After a removal the next element shifts into index i, so i is stepped back
                    // to re-check that slot; for ["a(1)", "b"], removing "a(1)" leaves ["b"] and i
                    // returns to 0 so "b" is still examined.
                    i--;
                }
            }
        }

        return usernameList;
    }

    /**
     * 从列表中删除账号
     */
    public void deleteUsername(Activity activity, String username) {
        UserNameDbUtil.defaultDB().deleteByUsername(activity, username);
    }

    /*
     * 提醒切换正式账号
     */
    public void remindFastRegister(final Activity activity, final IOnLoginListener listener,
                                   final UserBean bean, final boolean isAutoLogin, final Handler handler) {
        // The prompt becomes forced when usableTime is present and below 1; for example usableTime
        // 0 makes isClear true, so the server's tip replaces the default text if it is non-empty.
        boolean isClear = false;
        if (bean.getUsableTime() != null && bean.getUsableTime() < 1) {
            isClear = true;
        }
        // The default text depends on realNameAuth: "0" selects the first resource message, any
        // other value the second.
        String defaultTipMsg = "0".equals(bean.getRealNameAuth()) ? SdkConfigManager.getInstanse().getResValue(activity, "lt_fast_login_toast_msg1")
                : SdkConfigManager.getInstanse().getResValue(activity, "lt_fast_login_toast_msg2");
        String tipMsg = isClear && !TextUtils.isEmpty(bean.getTip()) ? bean.getTip() : defaultTipMsg;
        final boolean finalIsForce = isClear;

        CommonScaleDialog alertDialog = CommonDialogFactory.getInstance().
                createGuestLoginTipDialog(activity, tipMsg, isClear, new Callable<Map<String, String>>() {
                    @Override
                    public void call(Map<String, String> map) {
                        // The submit action records a guest event with status "1" and opens the
                        // guest ID-binding flow instead of continuing login.
                        if ("submit".equals(map.get("action"))) {
                            //游客用户绑定身份证
                            PritatixUserManager.getInstance().ssGuestReport(activity, "1", "");
                            GuestBindIdCardPresenter presenter = new GuestBindIdCardPresenter(
                                    activity, bean);
                            presenter.setBackListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DialogStack.getInstance().pop(activity);
                                    // Leaving the binding screen returns to the login home when
                                    // the prompt was forced or realNameAuth is anything but "0";
                                    // only an unforced "0" account continues with onLogin(null).
                                    if (finalIsForce || !"0".equals(bean.getRealNameAuth())) {
                                        PritatixUserManager.getInstance().showLoginHome(activity);
                                    } else {
                                        if (listener != null) {
                                            listener.onLogin(null);
                                        }
                                    }
                                }
                            });
                            presenter.show();
                            return;
                        }
                        // Dismissing without submitting uses a narrower rule than the back button:
                        // only a forced prompt or realNameAuth "2" goes back to login home. For
                        // realNameAuth "1", unforced, back from binding shows login home while
                        // dismissal continues login.
                        if (finalIsForce || "2".equals(bean.getRealNameAuth())) {
                            PritatixUserManager.getInstance().showLoginHome(activity);
                        } else {
                            if (listener != null) {
                                listener.onLogin(null);
                            }
                        }
                    }
                });
        // The dialog is shown through DialogStack so that later pop and clear calls in the binding
        // flow can close it.
        DialogStack.getInstance().push(alertDialog, activity);
    }

    //	必须升级成正式账号提醒
    public void remindGuestUserPay(final Activity activity, final Handler handler) {
        // Both buttons first send message 6 to the caller's handler; the dialog is not cancelable,
        // so one of them is always pressed.
        CustomAlertDialog builder = new CustomAlertDialog(activity);
        builder.setTitle(ResUtil.getString(activity, "lt_remind_text"));
        String realMsg2 = SdkConfigManager.getInstanse().getResValue(activity, "lt_fast_login_pay_toast_msg");
        builder.setMessage(realMsg2);
        builder.setPositiveButton(ResUtil.getString(activity, "lt_upgrade_account_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                handler.sendEmptyMessage(6);
                // The binding flow uses the session bean, not a bean from the caller, so it must
                // reflect the account being upgraded.
                new GuestBindIdCardPresenter(activity, mUserBean).show();
            }
        });
        builder.setNegativeButton(ResUtil.getString(activity, "lt_next_time_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                handler.sendEmptyMessage(6);
            }
        });
        builder.setCancelable(false).create().show();
    }

    //	实名认证提醒
    public void toRealNameAuth(final Activity activity, final IOnLoginListener listener, final UserBean bean, final boolean isAutoLogin, final boolean isYouKe) {
        // The server's reAuthTip is shown when present; otherwise the resource message is used.
        String touristMsg = ResUtil.getString(activity, "lt_realname_account_toast");
        String tipMsg = PreCheck.isAnyBlank(bean.getReAuthTip()) ? touristMsg : bean.getReAuthTip();
        BindIdCardPresenter presenter = new BindIdCardPresenter(activity, bean, isYouKe, tipMsg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backing out clears the whole dialog stack; realNameAuth "0" continues login, any
                // other value reports failure code -1 directly on mPritatixSdkUser, which must
                // already be set.
                DialogStack.getInstance().clear();
                if ("0".equals(bean.getRealNameAuth())) {
                    if (listener != null) {
                        listener.onLogin(null);
                    }
                } else {
                    mPritatixSdkUser.loginFailNotify(String.valueOf(-1), ResUtil.getString(activity, "lt_user_cancel_real_name_msg"), isAutoLogin);
                }
            }
        });
        presenter.show();
    }

    //暂停用户充值提示
    public void remindPayWallow(Activity activity, String remind, boolean isForce, UserBean bean, Handler handler) {
        // Confirm sends message 6, then a forced reminder opens guest ID binding; otherwise an
        // account whose realNameAuth is not "1" gets the regular ID-binding screen built from the
        // session bean.
        CustomAlertDialog builder = new CustomAlertDialog(activity);
        builder.setTitle(ResUtil.getString(activity, "lt_remind_text"));
        builder.setMessage(remind);
        builder.setPositiveButton(ResUtil.getString(activity, "lt_confirm_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                handler.sendEmptyMessage(6);
                if (isForce) {
                    //游客去绑定身份证
                    new GuestBindIdCardPresenter(activity, mUserBean).show();
                } else {
                    if (!"1".equals(bean.getRealNameAuth())) {
                        //弹出绑定身份证页面
                        new BindIdCardPresenter(activity, mUserBean, false, "", null).show();
                    } else {
                        if ("1".equals(bean.getRealNameAuth()) && "0".equals(bean.getAdult())) {
                        }
                    }
                }
            }
        });
        builder.setCancelable(false);
        // A cancel button is added only for forced reminders or unverified accounts; a verified
        // account in the unforced case gets the confirm button alone.
        if (isForce || !"1".equals(bean.getRealNameAuth())) {
            builder.setNegativeButton(ResUtil.getString(activity, "lt_cancel_text"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    handler.sendEmptyMessage(6);
                }
            });
        }
        builder.create().show();
    }

    //	必须实名认证提醒
    public void remindUnAuthUserPay(Activity activity, final Handler handler) {
        // Both buttons send message 6 before anything else; the positive one then opens ID binding
        // for the session bean with no tip and no back listener.
        CustomAlertDialog builder = new CustomAlertDialog(activity);
        builder.setTitle(ResUtil.getString(activity, "lt_remind_text"));
        String realMsg1 = SdkConfigManager.getInstanse().getResValue(activity, "lt_realname_auth_toast_msg1");
        builder.setMessage(realMsg1);
        builder.setPositiveButton(ResUtil.getString(activity, "lt_go_realname_auth_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                handler.sendEmptyMessage(6);
                BindIdCardPresenter presenter = new BindIdCardPresenter(activity, mUserBean, false, "", null);
                presenter.show();
            }
        });
        builder.setNegativeButton(ResUtil.getString(activity, "lt_next_time_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                handler.sendEmptyMessage(6);
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    //	设置密码认证
    public void remindSetPwdAuth(final Activity activity, final IOnLoginListener listener, final UserBean bean, final boolean isAutoLogin) {
        // isSetPwd 3 makes the set-password prompt forced; any other value lets it be dismissed.
        boolean isForce = bean.getIsSetPwd() == 3;

        CommonScaleDialog alertDialog = CommonDialogFactory.getInstance().createSetPwdTipDialog(activity, isForce, new Callable<Map<String, String>>() {
            @Override
            public void call(Map<String, String> map) {
                // Submit records a passcode event with status "2" and opens the set-password
                // screen; any other action clears the dialog stack and continues login through
                // onLogin(null).
                if ("submit".equals(map.get("action"))) {
                    //设置密码
                    PritatixUserManager.getInstance().ssPasscodeReport(activity, "2", "");
                    PasswordPresenter presenter = new PasswordPresenter(activity, bean);
                    presenter.showSetPwd(false);
                    return;
                }
                DialogStack.getInstance().clear();
                if (listener != null) {
                    listener.onLogin(null);
                }
            }
        });
        DialogStack.getInstance().push(alertDialog, activity);
    }

    /*
     * 密码泄漏提醒
     */
    public void passwordLeakReminder(final Activity activity, final String username, final String endTime) {
        // Nothing happens when the account is not in the database or endTime does not parse as
        // yyyy-MM-dd.
        final UserBean userBean = DbUtil.defaultDB().queryByUsername(activity, username);
        if (userBean == null) {
            return;
        }
        Date endDate = DateUtil.getDateFromString(endTime, "yyyy-MM-dd");
        if (endDate == null) {
            return;
        }
        Date lastDate = DateUtil.getDateFromString(userBean.getWarnEndDate(), "yyyy-MM-dd");
        // The comparison base is the stored warnEndDate when it lies in the future, otherwise the
        // current time; so with no stored date, an endTime ten days ahead shows the reminder.
        lastDate = (lastDate == null || lastDate.before(new Date())) ? new Date() : lastDate;// 上次提示日期
        if (endDate.after(lastDate)) {//超过今日可提示日期
            // warnCount must be numeric text; it counts how many times the reminder was confirmed.
            final int warnCount = Integer.parseInt(userBean.getWarnCount());
            CustomAlertDialog cBuilder = new CustomAlertDialog(activity);
            cBuilder.setTitle(ResUtil.getString(activity, "lt_hint_text"));
            String passwordLeakMsg = SdkConfigManager.getInstanse().getResValue(activity, "lt_password_leak_toast_msg");
            cBuilder.setMessage(passwordLeakMsg);
            cBuilder.setPositiveButton(ResUtil.getString(activity, "lt_confirm_text"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirm increments the stored counter and writes it back through
                    // updateUserLogin.
                    userBean.setWarnCount("" + (warnCount + 1));
                    DbUtil.defaultDB().updateUserLogin(activity, userBean);
                }
            });
            //提示次数超过4次，显示不再提醒按钮
            if (warnCount > 4) {
                cBuilder.setNegativeButton(ResUtil.getString(activity, "lt_never_remind_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userBean.setWarnEndDate(endTime);
                        userBean.setWarnCount(String.valueOf(0));
                        DbUtil.defaultDB().updateUserLogin(activity, userBean);
                    }
                });
            }
            cBuilder.create().show();
        } else {
            //已到今日可提示日期，重置点击关闭次数
            userBean.setWarnCount(String.valueOf(0));
            DbUtil.defaultDB().updateUserLogin(activity, userBean);
        }
    }

    //非安全环境下支付充值，需要验证登录
    public void remindPayLogin(final Activity activity, final UserBean userBean, final String message, final boolean isAutoLogin, final boolean isGuest) {

        // Guests and regular accounts get different title and message resources; the dialog is not
        // cancelable so the user must confirm or cancel.
        String title;
        String content;
        if (isGuest) {
            title = ResUtil.getString(activity, "lt_guest_pay_login");
            content = SdkConfigManager.getInstanse().getResValue(activity, "lt_guest_pay_login_tip");
        } else {
            title = ResUtil.getString(activity, "lt_pay_login");
            content = SdkConfigManager.getInstanse().getResValue(activity, "lt_pay_login_tip");
        }
        new CustomAlertDialog(activity)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(ResUtil.getString(activity, "lt_confirm_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        // A guest confirming is sent to ID binding, and backing out of it reports
                        // code -2 with a non-auto-login flag; a regular account goes through
                        // payLogin with the server message and the original auto-login flag.
                        if (isGuest) {
                            GuestBindIdCardPresenter presenter = new GuestBindIdCardPresenter(
                                    activity, userBean);
                            presenter.setBackListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //关闭绑定身份证窗口
                                    DialogStack.getInstance().pop(activity);
                                    mPritatixSdkUser.loginFailNotify(String.valueOf(-2),
                                            ResUtil.getString(activity, "lt_user_cancel_login_msg"),
                                            false);
                                }
                            });
                            presenter.show();
                        } else {
                            mPritatixSdkUser.payLogin(message, userBean, isAutoLogin);
                        }

                    }
                })
                .setNegativeButton(ResUtil.getString(activity, "lt_cancel_text"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling reports failure code "10019", the same status
                        // handleLoginResult used to reach this dialog.
                        mPritatixSdkUser.loginFailNotify("10019", ResUtil.getString(activity, "lt_pay_login_fail"), isAutoLogin);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * A null bean is sent as an empty userInfo string; otherwise the bean's objToStr form is
     * passed. Request code 1 means the result comes back to the calling activity's
     * onActivityResult with requestCode 1.
     */
    public void openSDKActivity(Activity activity, String objectName, UserBean bean, String url) {
        String userInfo = "";
        if (bean != null)
            userInfo = bean.objToStr();

        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("objectName", objectName);
        b.putString("userInfo", userInfo);

        Intent intent = new Intent();
        intent.setClass(activity, SdkActivity.class);
        intent.putExtras(b);
        activity.startActivityForResult(intent, 1);
    }

    public void login(Activity activity, String type, String accountName) {

        // Every login entry point returns silently while no PritatixSdkUser is set, so nothing is
        // reported to the game in that case.
        if (mPritatixSdkUser == null)
            return;
        mPritatixSdkUser.doSdkLogin(type, accountName);
    }

    public void autoLogin(UserBean userBean) {
        if (mPritatixSdkUser == null)
            return;
        // Delegates to the bean overload of doSdkLogin with the flags true and false.
        mPritatixSdkUser.doSdkLogin(userBean, true, false);
    }


    public void loginByPwd(final String accountName, final String pwd) {
        if (mPritatixSdkUser == null)
            return;
        mPritatixSdkUser.doSdkLogin(accountName, pwd);
    }


    /**
     * Unlike loginByPwd, this performs the HTTP login itself and routes the response through
     * handleLoginResult rather than through PritatixSdkUser.
     */
    public void autoLoginByPwd(final Activity activity, String accountName, String pwd) {

        if (mPritatixSdkUser == null)
            return;


        final UserBean userBean = new UserBean();
        userBean.setUsername(accountName.trim());
        // Name and password are trimmed, and the password is DES-encrypted before sending; an
        // empty encryption result reports code -3 and stops before any request.
        String encodePwd = DesUtil.encrypt(pwd.trim());

        if (!TextUtils.isEmpty(encodePwd)) {
            userBean.setUserpwd(encodePwd);
        } else {
            String code = String.valueOf(-3);
            String msg = ResUtil.getString(activity, "lt_encrypt_fail_msg");
            loginFailNotify(code, msg, false);
            return;
        }

        CommonHttpService.userNamePwdLogin(activity, userBean, false, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean bean) {
                //处理登录结果
                PritatixUserManager.getInstance().handleLoginResult(activity, bean, userBean.getUsername(), userBean.getUserpwd(), false, false, false, true);
            }
        });
    }


    /**
     * 主动登出
     */
    public void initiativeQuit() {
        if (mPritatixSdkUser == null)
            return;
        // Forwards a quit notification only when a PritatixSdkUser has been set.
        mPritatixSdkUser.quitNotify();
    }


    /**
     * 保存用户的隐私协议到期日期记录到本地文件
     */
    public void addAgreePrivacyPolicyRecord(UserBean bean) {
        //本地文件名
        final String privacyFileName = new StringBuffer().append(SdkConfigManager.getInstanse().getGame()).append("_PrivacyPolicyData.txt").toString();
        //协议到期日期
        GregorianCalendar gd = new GregorianCalendar();
        gd.setTime(new Date());
        // The agreement is recorded as valid for two years from now, formatted as yyyy-MM-dd.
        gd.add(Calendar.YEAR, 2);
        String endDate = DateUtil.getTimeFormat(gd.getTime(), "yyyy-MM-dd");

        //保存登录用户ID + 隐私协议到期日期  到本地文件
        if (PreCheck.isAnyBlankOrNull(bean.getSid()))
            return;
        // A record is the sid immediately followed by the ten-character date, with no separator;
        // sid "123" gives "123" plus the date.
        String value = bean.getSid() + endDate;

        bean.setPrivacyEndDate(endDate);

        try {
            String file = FileUtil.loadPritatixData(privacyFileName);
            String data = null;
            if (!TextUtils.isEmpty(file))
                data = DesUtil.decrypt(file);
            if (!TextUtils.isEmpty(data))
                value = data + "," + value;
            String enc = DesUtil.encrypt(value);
            FileUtil.savePritatixData(enc, privacyFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测本地协议配置，是否有效
     */
    public boolean isPrivacyPolicyValid(UserBean bean) {
        // A date on the bean that is still in the future returns true without touching the file;
        // an expired date is cleared and the file record is then removed below.
        Date current = new Date();
        boolean needWriteLocal = false;
        //用户协议到期日期为空时需要跟本地比对
        if (TextUtils.isEmpty(bean.getPrivacyEndDate())) {
            // With no date on the bean, the file's record is copied onto the bean and decides the
            // result.
            needWriteLocal = true;
        } else {
            //账号中配置的隐私协议到未到期
            Date endDate = DateUtil.getDateFromString(bean.getPrivacyEndDate(), "yyyy-MM-dd");
            if (current.before(endDate))
                return true;

            bean.setPrivacyEndDate(null);
        }

        String value = null;//本地存储的sid + endDate

        //本地文件名
        final String privacyFileName = new StringBuffer().append(SdkConfigManager.getInstanse().getGame()).append("_PrivacyPolicyData.txt").toString();
        String data;
        try {
            String file = FileUtil.loadPritatixData(privacyFileName);
            // A missing or empty file means no agreement; a file that decrypts to empty is deleted
            // first.
            if (TextUtils.isEmpty(file))
                return false;
            data = DesUtil.decrypt(file);
            if (TextUtils.isEmpty(data)) {
                FileUtil.deletePritatixFile(privacyFileName);
                return false;
            }
            String[] strs = data.split(",");
            for (String item : strs) {
                // A record is the sid and a "yyyy-MM-dd" date, so the record of a longer sid that
                // starts with this one does not match.
                if (item.startsWith(bean.getSid()) && item.length() == bean.getSid().length() + "yyyy-MM-dd".length()) {
                    //账号中无到期日期时，使用本地记录的到期日期
                    if (needWriteLocal) {
                        // The date is the tail of the record after the sid, for example "123" plus
                        // a ten-character date yields just the date.
                        bean.setPrivacyEndDate(item.substring(bean.getSid().length()));
                    }
                    value = item;
                    break;
                }
            }
            if (needWriteLocal) {
                //从本地读取到期日期，失败
                if (TextUtils.isEmpty(bean.getPrivacyEndDate()))
                    return false;
            }
        } catch (Exception e) {
            // Any failure while reading, decrypting or matching deletes the whole file for this
            // game and reports the agreement as invalid.
            FileUtil.deletePritatixFile(privacyFileName);
            return false;
        }

        if (needWriteLocal) {
            //检测到期日期，没过期
            Date endDate = DateUtil.getDateFromString(bean.getPrivacyEndDate(), "yyyy-MM-dd");
            // The end date parses to the start of that day, so the agreement counts as valid until
            // that moment passes.
            if (!current.after(endDate))
                return true;
        }


        //本地无记录
        if (PreCheck.isAnyBlank(value))
            return false;

        //删除旧有记录
        String newValue = data.startsWith(value) ? data.replace(value, "") : data.replace("," + value, "");
        // Removing a leading record leaves a leading comma, which is stripped; a later record is
        // removed together with its preceding comma. For data "A,B", removing "A" gives "B" and
        // removing "B" gives "A".
        if (data.startsWith(value)) {
            newValue = newValue.startsWith(",") ? newValue.substring(1) : newValue;
        } else {
            newValue = data.replace("," + value, "");
        }

        // The trimmed list is re-encrypted and saved, and the method still returns false because
        // the agreement is no longer valid.
        try {
            String enc = DesUtil.encrypt(newValue);
            FileUtil.savePritatixData(enc, privacyFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 取消隐私协议
     */
    public void cancelPrivacyPolicyPermission(String sid) {
        // Uses the same per-game file name as the other privacy methods; a missing file or a
        // record-free sid leaves everything unchanged.
        final String privacyFileName = new StringBuffer().append(SdkConfigManager.getInstanse().getGame()).append("_PrivacyPolicyData.txt").toString();
        try {
            //文件不存在或为空
            String file = FileUtil.loadPritatixData(privacyFileName);
            if (TextUtils.isEmpty(file))
                return;

            String data = DesUtil.decrypt(file);
            //内容为空
            if (TextUtils.isEmpty(data)) {
                FileUtil.deletePritatixFile(privacyFileName);
                return;
            }
            //含有sid记录，无记录不予处理。
            String[] strs = data.split(",");
            for (int i = 0; i < strs.length; i++) {
                String item = strs[i];
                // A record matches only when it starts with the sid and has exactly the sid's
                // length plus ten characters, so a longer sid that begins with this one is not
                // taken.
                if (!item.startsWith(sid) || item.length() != sid.length() + "yyyy-MM-dd".length())
                    continue;

                String newData;
                // For the first record the following comma is dropped when more records remain:
                // "A,B" becomes "B", while a lone "A" becomes an empty list. Later records are
                // removed with their leading comma. Only the first matching record is removed
                // before returning.
                if (i == 0) {
                    newData = data.replace(item, "");
                    newData = strs.length > 1 ? newData.substring(1) : newData;
                } else {
                    newData = data.replace("," + item, "");
                }
                String enc = DesUtil.encrypt(newData);
                FileUtil.savePritatixData(enc, privacyFileName);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void isAdult(final Activity activity, final String sid, final Callable<String> callback) {
        // The request runs on a new thread and the callback is posted back to the activity's UI
        // thread, so callers receive the result on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = SdkConfigManager.getInstanse().getAccountUrl() + SdkConfigManager.getInstanse().getUrlApi("getAdultInfo");
                // The cookie is the lower-case MD5 of sid, game code and a fixed salt string
                // joined by "%", sent with sid and gameCode as form parameters.
                String ck = MD5Util.getMD5(sid + "%" + SdkConfigManager.getInstanse().getGame() + "%YOUR_SIGN_SALT").toLowerCase();
                String params = "sid=" + sid + "&gameCode=" + SdkConfigManager.getInstanse().getGame() + "&cookie=" + ck;
                final String httpData = HttpUtils.post(url, params);
                final BaseBean httpBean = JsonUtil.getInstance().fromJson(httpData, BaseBean.class);

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (httpBean != null) {
                            String code = httpBean.getStatus();
                            // Three statuses map to fixed adult values; any other status passes
                            // the response type, or the status itself when the type is empty,
                            // through as the adult value, and an unparsed response yields "-1".
                            // The callback always receives a JSON string of the form
                            // {"adult":"x"}.
                            switch (code) {
                                case "10013":
                                    callback.call("{\"adult\":\"2\"}");
                                    break;
                                case "10014":
                                    callback.call("{\"adult\":\"0\"}");
                                    break;
                                case "10015":
                                    callback.call("{\"adult\":\"1\"}");
                                    break;
                                default:
                                    String adult = TextUtils.isEmpty(httpBean.getType())
                                            ? httpBean.getStatus() : httpBean.getType();
                                    callback.call("{\"adult\":\"" + adult + "\"}");
                                    break;
                            }
                        } else {
                            //获取失败
                            callback.call("{\"adult\":\"-1\"}");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 展示登录主页
     */
    public synchronized void showLoginHome(Activity activity) {
        // The single-argument form always uses switch "1", i.e. the one-tap path when
        // JiyanSdkHelper supports it.
        String quickLoginSwitch = "1";
        showLoginHome(quickLoginSwitch, activity);
    }

    /**
     * 展示登录主页
     */
    public synchronized void showLoginHome(String quickLoginSwitch, Activity activity) {
        // Switch "1" tries one-tap login when supported, else opens the login index with cancel
        // reporting; "2" opens the index directly; any other value, including null, opens the
        // account login dialog.
        if ("1".equals(quickLoginSwitch)) {
            if (JiyanSdkHelper.supportJiyan) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "支持一键登录，login打开一键登录页面");
                JiyanSdkHelper.jiyanLogin(activity, new Callable() {
                    @Override
                    public void call(Object o) {
                        Map<String, String> params = (Map<String, String>) o;
                        if (params == null) {
                            // A null result map is treated as a data format failure and reported
                            // as code -3.
                            mPritatixSdkUser.loginFailNotify("-3", ResUtil.getString(activity, "lt_data_format_msg"), false);
                            return;
                        }

                        // Type "0" hands token, carrier and authCode to PritatixSdkUser for
                        // verification; "1" falls back to the index without cancel reporting; "2"
                        // reports a user cancel as -2; anything else shows a toast with the
                        // failure code and falls back to the index.
                        String type = params.get("type");
                        if ("0".equals(type)) {
                            String token = params.get("token");
                            String carrier = params.get("carrier");
                            String authCode = params.get("authCode");
                            mPritatixSdkUser.verifyJiyanLogin(activity, token, carrier, authCode);
                        } else if ("1".equals(type)) {
                            showLoginIndexDialog(activity, false);
                        } else if ("2".equals(type)) {
                            mPritatixSdkUser.loginFailNotify("-2", "取消登录", false);
                        } else {
                            String message = "一键登录失败，已帮您切换为其他方式登录（" + params.get("code") + "）";
                            ToastUtils.show(message);
                            showLoginIndexDialog(activity, false);
                        }
                    }
                });
            } else {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "login打开短信登录页面");
                showLoginIndexDialog(activity, true);
            }
        } else if ("2".equals(quickLoginSwitch)) {
            //直接进入登录首页
            showLoginIndexDialog(activity, true);
        } else {
            //直接进入登录窗口
            showLoginDialog(activity, true);
        }
    }

    /**
     * 打开登录窗口
     */
    public synchronized void showLoginDialog(Activity activity, final boolean initNotify) {
        final Activity mActivity = activity;

        // With initNotify true, backing out reports code -2 as a cancelled login; the fallback
        // paths pass false so backing out then reports nothing.
        LoginDialog dialog = new LoginDialog(activity, "");

        DialogStack.getInstance().push(dialog, activity);
        dialog.setBackListener(new CommonLongPanelDialog.Listener() {
            @Override
            public void onBack() {
                if (initNotify) {
                    String code = String.valueOf(-2);
                    String msg = ResUtil.getString(mActivity, "lt_user_cancel_login_msg");
                    mPritatixSdkUser.loginFailNotify(code, msg, false);
                }
            }
        });

    }

    /**
     * 展示登录首页
     */
    public synchronized void showLoginIndexDialog(Activity activity, final boolean initNotify) {
        final Activity mActivity = activity;
        // Same cancel rule as showLoginDialog; after pushing the dialog an "open_login_window"
        // event is reported through PlugManager.
        LoginIndexDialog dialog = new LoginIndexDialog(activity);

        DialogStack.getInstance().push(dialog, activity);
        dialog.setBackListener(new CommonLongPanelDialog.Listener() {
            @Override
            public void onBack() {
                if (initNotify) {
                    String code = String.valueOf(-2);
                    String msg = ResUtil.getString(mActivity, "lt_user_cancel_login_msg");
                    mPritatixSdkUser.loginFailNotify(code, msg, false);
                }
            }
        });
        PlugManager.getInstance().eventReport("ShushuLog", "open_login_window", "");
    }

    /**
     * 登录成功展示游客用户中心
     */
    public synchronized void showGuestCenterDialog(final Activity activity, final UserBean userBean) {
        // Any action from the guest center closes it and opens guest ID binding for the session
        // bean; the parameter bean only decides skipForce, which is true for game "mole".
        // Exceptions are printed and swallowed.
        CommonScaleDialog alertDialog = CommonDialogFactory
                .getInstance()
                .createGuestCenterDialog(activity, userBean, new Callable<Map<String, String>>() {
                    @Override
                    public void call(Map<String, String> map) {
                        try {
                            DialogStack.getInstance().pop(activity);

                            boolean skipForce = "mole".equals(userBean.getGame());
                            GuestBindIdCardPresenter presenter = new GuestBindIdCardPresenter(activity, mUserBean, skipForce);
                            presenter.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        DialogStack.getInstance().push(alertDialog, activity);
    }


    /**
     * Null-safe wrappers used throughout the login-result handling; a missing PritatixSdkUser
     * silently drops the notification.
     */
    public void loginSuccessNotify(UserBean userBean, boolean isFastLogin, boolean isAutoLogin) {
        if (mPritatixSdkUser != null) {
            mPritatixSdkUser.loginSuccessNotify(userBean, isFastLogin, isAutoLogin);
        }
    }

    public void loginFailNotify(String code, String msg, boolean isAutoLogin) {
        if (mPritatixSdkUser != null) {
            mPritatixSdkUser.loginFailNotify(code, msg, isAutoLogin);
        }
    }


    /**
     * 检查公告
     *
     * @param activity 当前环境
     * @param user     用户对象
     * @param callable 回调
     */
    public void checkNotice(final Activity activity, final UserBean user, final Callable callable) {
        // The cache is keyed by the user's noticeId inside the "lt_notice_data" store; a cached
        // notice is shown without any network request.
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "读取本地的noticeId:" + user.getNoticeId());
        String cacheData = (String) SharedPreferencesUtil.get(activity, "lt_notice_data", user.getNoticeId(), "");
        if (!TextUtils.isEmpty(cacheData)) {
            NoticeBean noticeBean = new Gson().fromJson(cacheData, NoticeBean.class);
            if (noticeBean != null) {
                new NoticeDialog(noticeBean).show(activity, callable);
                return;
            }
        }

        CommonHttpService.getNotice(activity, user.getUsername(), new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                try {
                    // Every failure path, including a non-"0" status, an unparsable notice and any
                    // exception, calls the callable with null so the caller's flow continues.
                    if (baseBean == null || !"0".equals(baseBean.getStatus())) {
                        callable.call(null);
                        return;
                    }
                    NoticeBean noticeBean = new Gson().fromJson(baseBean.getData(), NoticeBean.class);
                    if (noticeBean == null) {
                        callable.call(null);
                        return;
                    }
                    new NoticeDialog(noticeBean).show(activity, callable);

                    //缓存到本地
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "保存到本地的noticeId:" + noticeBean.getNoticeId());
                    // The cached text is later read back with Gson.fromJson, so
                    // NoticeBean.toString must produce JSON of the same shape; the key is the new
                    // notice's own id.
                    SharedPreferencesUtil.put(activity, "lt_notice_data", noticeBean.getNoticeId(), noticeBean.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    callable.call(null);
                }

            }
        });
    }


    /**
     * Returns "" when no value is stored for the username or when decryption gives a blank result,
     * never null from these paths.
     */
    public String getMimiId(Activity activity, String username) {
        String mmid = PreferencesUtil.getPreferences(activity, MMID_FILE_NAME, username);
        if (PreCheck.isAnyBlank(mmid)) {
            return "";
        }

        mmid = DesUtil.decrypt(mmid);
        if (PreCheck.isAnyBlank(mmid)) {
            return "";
        }

        return mmid;
    }


    public void saveMimiId(Activity activity, String username, String mmid) {
        // Blank input is ignored, and a blank encryption result is not written, so an existing
        // stored value is never overwritten with an empty one.
        if (PreCheck.isAnyBlank(username, mmid))
            return;


        String value = DesUtil.encrypt(mmid);
        if (!PreCheck.isAnyBlank(value)) {
            PreferencesUtil.savePreferences(activity, MMID_FILE_NAME, username, value);
        }
    }


    /**
     * 校验海外账号配置
     *
     * @param activity activity
     */
    public void checkSupportOversea(Activity activity) {
        try {
            // Oversea support is enabled only when the global config allows it and the channel
            // config "pritatix" has supportOversea "1"; in every other case it is switched off.
            if (SdkConfigManager.getInstanse().isSupportOversea()) {
                Map<String, Object> pritatix = SdkConfigManager.getInstanse().getChannelConfig("pritatix");
                if (pritatix != null && pritatix.size() > 0) {
                    String oversea = (String) pritatix.get("supportOversea");//1-支持
                    if (!PreCheck.isAnyBlank(oversea) && "1".equals(oversea)) {
                        setSupportOversea(true);

                        //如果允许海外账号，则初始化国家列表数据
                        setCountryBeanList(activity);

                        //设置默认国家
                        setDefaultCountry(activity);

                        return;
                    }
                }
            }
            setSupportOversea(false);
        } catch (Exception e) {
            // An exception skips the reset to false, so the previous oversea setting stays in
            // force.
            e.printStackTrace();
        }
    }


    //获取国家列表
    public List<CountryBean> getCountryBeanList() {
        return mCountryBeanList;
    }

    //设置国家列表
    public void setCountryBeanList(Activity activity) {
        try {
            String defaultJson;
            // A copy of area.json in the app's files directory takes precedence over the bundled
            // asset of the same name.
            String filePath = activity.getFilesDir().getAbsolutePath() + "/area.json";
            File file = new File(filePath);
            if (file.exists()) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "读取本地目录的国家列表文件");
                FileInputStream is = new FileInputStream(file.getAbsolutePath());
                defaultJson = FileUtil.readAssetsTxt(is);
            } else {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "读取assets下默认的国家列表文件");
                defaultJson = FileUtil.readJsonFile("area.json", activity);
            }
            // The JSON must be an array of CountryBean; a parse or read failure leaves the
            // previous list unchanged.
            mCountryBeanList = new Gson().fromJson(defaultJson, new TypeToken<List<CountryBean>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //获取默认国家地区
    public CountryBean getDefaultCountry() {
        return mDefaultCountry;
    }

    //设置默认国家地区
    public void setDefaultCountry(CountryBean defaultCountry) {
        mDefaultCountry = defaultCountry;
    }

    //设置默认国家地区
    public void setDefaultCountry(Activity activity) {
        try {
            // No saved area gives "86" with its default name; a saved area takes its name from the
            // country list, and any exception also falls back to "86".
            String area = (String) SharedPreferencesUtil.get(activity, DEFAULT_COUNTRY_KEY, "");
            if (PreCheck.isAnyBlank(area)) {
                mDefaultCountry = new CountryBean("86", "中国大陆");
            } else {
                String name = getCountryNameByArea(area);
                mDefaultCountry = new CountryBean(area, name);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mDefaultCountry = new CountryBean("86", "中国大陆");
        }
    }

    //是否支持海外,默认不支持
    public boolean isSupportOversea() {
        return supportOversea;
    }

    //设置是否支持海外
    public void setSupportOversea(boolean oversea) {
        supportOversea = oversea;
    }

    //保存默认地区选项到配置文件
    public void saveDefaultCountryArea(Activity activity, String area) {
        try {
            // Stores the area code used by setDefaultCountry on the next start; handleLoginResult
            // calls this after each successful login.
            SharedPreferencesUtil.put(activity, DEFAULT_COUNTRY_KEY, area);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //通过地区Code，获取地区名称
    public String getCountryNameByArea(String area) {
        // Linear search of the loaded list; an unknown area or a missing list returns the default
        // name. area must be non-null.
        String name = "中国大陆";
        List<CountryBean> countryList = PritatixUserManager.getInstance().getCountryBeanList();
        if (countryList != null && !countryList.isEmpty()) {
            for (CountryBean bean : countryList) {
                if (area.equals(bean.getArea())) {
                    name = bean.getName();
                    break;
                }
            }
        }
        return name;
    }

    /**
     * 处理登录结果的公共方法
     *
     * @param activity       activity
     * @param baseBean       登录返回对象
     * @param username       用户名（登录时使用的用户名）
     * @param pwd            密码（登录时使用的密码）
     * @param isGuestLogin   是否是游客登录
     * @param isNeedSwitch   是否是失败后需要切换账号
     */
    public void handleLoginResult(final Activity activity, final BaseBean baseBean, String username,
                                  String pwd, boolean isNeedSwitch, final boolean isGuestLogin, final boolean isAutoLogin) {
        // The short form never logs out before notifying, i.e. doLogout is false.
        handleLoginResult(activity, baseBean, username, pwd, isNeedSwitch, isGuestLogin, isAutoLogin, false);
    }

    /**
     * 处理登录结果的公共方法
     * @param activity activity
     * @param baseBean 登录返回对象
     * @param username 用户名（登录时使用的用户名）
     * @param pwd 密码（登录时使用的密码）
     * @param isGuestLogin 是否是游客登录
     * @param isNeedSwitch 是否是失败后需要切换账号
     * @param doLogout 是否需要登出
     */
    public void handleLoginResult(final Activity activity, final BaseBean baseBean, String username,
                                  String pwd, boolean isNeedSwitch, final boolean isGuestLogin,
                                  final boolean isAutoLogin, boolean doLogout) {
        try {
            // A null response is reported as code -3, with the code appended to the resource
            // message after a full-width colon.
            if (baseBean == null) {
                String errorCode = String.valueOf(-3);
                String errorMessage = ResUtil.getString(activity, "lt_login_error_msg") + "：" + errorCode;
                loginFailNotify(errorCode, errorMessage, isAutoLogin);
                return;
            } else {
                // A non-numeric status throws here and is reported by the outer catch as code -4.
                int status = Integer.parseInt(baseBean.getStatus());
                // Status 0 and 9 both count as success; 0 is stored on the bean as "1" while 9 is
                // kept as "9".
                if (status == 0 || status == 9) {
                    //登录成功
                    UserBean userBean;
                    try {
                        userBean = new Gson().fromJson(baseBean.getData(), UserBean.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        userBean = null;
                    }
                    if (userBean == null) {
                        loginFailNotify(String.valueOf(-4), baseBean.getMessage(), isAutoLogin);
                        return;
                    }
                    if (status == 0) {
                        userBean.setStatus("1");
                    } else {
                        userBean.setStatus(String.valueOf(status));
                    }

                    // The name used for the login replaces the server's username, and its area is
                    // saved as the default: "abc(852)" saves "852", a name without "(" saves "86".
                    // A "(" with no ")" throws inside the inner try, so login still continues.
                    if (!PreCheck.isAnyBlank(username)) {
                        userBean.setUsername(username);

                        //保存本次登录账号的区域为默认区域
                        try {
                            if (username.contains("(")) {
                                String area = username.substring(username.indexOf("(") + 1, username.indexOf(")"));
                                PritatixUserManager.getInstance().saveDefaultCountryArea(activity, area);
                            } else {
                                PritatixUserManager.getInstance().saveDefaultCountryArea(activity, "86");
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // A non-blank login password is kept on the bean and marks the account as
                    // having a password set.
                    if (!PreCheck.isAnyBlank(pwd)) {
                        userBean.setUserpwd(pwd);
                        userBean.setIsSetPwd(1);//是否设置过密码
                    }

                    //把mmid保存到本地
                    if (!PreCheck.isAnyBlank(userBean.getMmid())) {
                        PritatixUserManager.getInstance().saveMimiId(activity, userBean.getUsername(), userBean.getMmid());
                    }

                    //游客登录，保存显示游客按钮标识
                    if (isGuestLogin) {
                        userBean.setIsFast("1");
                        userBean.setIsSetPwd(1);
                        PritatixUserManager.getInstance().saveGuestUser(userBean);
                    }

                    // With doLogout the previous session is logged out through PritatixSDK before
                    // the new success is reported.
                    if (doLogout) {
                        PritatixSDK.getInstance().logout(null);
                    }
                    loginSuccessNotify(userBean, isGuestLogin, isAutoLogin);
                } else if (status == 10004) {
                    final CustomAlertDialog builder = new CustomAlertDialog(activity);
                    builder.setTitle("温馨提示");
                    builder.setCancelable(false);
                    builder.setMessage(baseBean.getMessage());
                    builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            builder.dismiss();
                            DialogStack.getInstance().push(new LoginDialog(activity, ""), activity);
                        }
                    });
                    builder.create().show();
                } else if (status == 70027) {
                    UserBean userBean;
                    try {
                        userBean = new Gson().fromJson(baseBean.getData(), UserBean.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        userBean = null;
                    }

                    if (userBean == null) {
                        loginFailNotify(String.valueOf(-4), baseBean.getMessage(), isAutoLogin);
                        return;
                    }

                    if (!PreCheck.isAnyBlank(username)) {
                        userBean.setUsername(username);
                    }

                    if (!PreCheck.isAnyBlank(pwd)) {
                        userBean.setUserpwd(pwd);
                        userBean.setIsSetPwd(1);//是否设置过密码
                    }

                    if (!PreCheck.isAnyBlank(userBean.getMmid())) {
                        PritatixUserManager.getInstance().saveMimiId(activity, userBean.getUsername(), userBean.getMmid());
                    }

                    final UserBean finalUserBean = userBean;

                    CommonScaleDialog alertDialog = CommonDialogFactory
                            .getInstance().createParentTipDialog(activity, userBean, new Callable<Boolean>() {
                                        @Override
                                        public void call(Boolean aBoolean) {
                                            if (aBoolean) {
                                                finalUserBean.setStatus("1");
                                                loginSuccessNotify(finalUserBean, false, isAutoLogin);
                                            } else {
                                                PritatixUserManager.getInstance().showLoginHome(activity);
                                            }
                                        }
                                    });
                    DialogStack.getInstance().push(alertDialog, activity);
                } else if (status == 10026) {
                    //人脸认证
                    UserBean userBean;
                    try {
                        userBean = new Gson().fromJson(baseBean.getData(), UserBean.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        userBean = null;
                    }
                    if (userBean == null) {
                        loginFailNotify(String.valueOf(-4), baseBean.getMessage(), isAutoLogin);
                        return;
                    }

                    if (!PreCheck.isAnyBlank(username)) {
                        userBean.setUsername(username);
                    }

                    if (!PreCheck.isAnyBlank(pwd)) {
                        userBean.setUserpwd(pwd);
                        userBean.setIsSetPwd(1);//是否设置过密码
                    }

                    if (!PreCheck.isAnyBlank(userBean.getMmid())) {
                        PritatixUserManager.getInstance().saveMimiId(activity, userBean.getUsername(), userBean.getMmid());
                    }

                    final UserBean finalUserBean = userBean;

                    FaceAuthHelper.loginFaceAuth(activity, userBean.getUid(), userBean.getSid(),
                            userBean.getFaceStrategy(), userBean.getFaceTitle(),
                            userBean.getFaceContent(), new Callable() {
                                @Override
                                public void call(Object o) {
                                    //处理结果
                                    try {
                                        JSONObject object = new JSONObject(String.valueOf(o));
                                        String status = object.getString("status");
                                        // A passing check replaces the bean's token with the
                                        // returned message before reporting success.
                                        if ("0".equals(status)) {
                                            finalUserBean.setToken(object.getString("message"));
                                            finalUserBean.setStatus("1");
                                            loginSuccessNotify(finalUserBean, false, isAutoLogin);
                                        } else {
                                            String code = String.valueOf(-1);
                                            String msg = object.getString("message");
                                            //取消
                                            if ("cancel".equals(status)) {
                                                if ("1".equals(finalUserBean.getFaceStrategy())) {
                                                    finalUserBean.setStatus("1");
                                                    loginSuccessNotify(finalUserBean, false, isAutoLogin);
                                                    return;
                                                } else {
                                                    if (doLogout) {
                                                        PritatixSDK.getInstance().logout(null);
                                                        ToastUtils.show("操作成功，请重新登录游戏");
                                                        return;
                                                    }
                                                }
                                            }

                                            loginFailNotify(code, msg, isAutoLogin);
                                        }
                                    } catch (Exception e) {
                                        // An unreadable callback result is reported as code -1
                                        // with a fixed message.
                                        String errorCode = String.valueOf(-1);
                                        String errorMessage = "由于您未完成人脸认证，当前的操作失败，请重新尝试:-23";
                                        loginFailNotify(errorCode, errorMessage, isAutoLogin);
                                        e.printStackTrace();
                                    }
                                }
                            });
                } else if (status == 10019) {
                    UserBean userBean;
                    try {
                        userBean = new Gson().fromJson(baseBean.getData(), UserBean.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        userBean = null;
                    }
                    if (userBean == null) {
                        String errorCode = String.valueOf(-4);
                        String errorMessage = ResUtil.getString(activity, "lt_login_error_msg") + "：" + errorCode;
                        loginFailNotify(errorCode, errorMessage, isAutoLogin);
                        return;
                    }

                    if (!userBean.getUsername().equals(PritatixUserManager.getInstance().getGuestUserName())
                            && !"1".equals(userBean.getIsFast())) {
                        PritatixUserManager.getInstance().remindPayLogin(activity, userBean, baseBean.getMessage(), isAutoLogin, false);
                    } else {
                        PritatixUserManager.getInstance().remindPayLogin(activity, userBean, baseBean.getMessage(), isAutoLogin, true);
                    }
                } else if (status == 10024) {
                    DialogStack.getInstance().clear();
                    if(doLogout){
                        PritatixSDK.getInstance().logout(null);
                    }
                    PritatixUserManager.getInstance().showLoginHome(activity);
                } else if (isNeedSwitch) {
                    ToastUtils.show(baseBean.getMessage() + "，已帮您切换为其他方式登录（" + String.valueOf(status) + "）");
                    PritatixUserManager.getInstance().showLoginIndexDialog(activity, false);
                } else {
                    // Status 10001 also deletes the saved account record for the login name before
                    // reporting failure -1 with the server message.
                    if (status == 10001) {
                        PritatixUserManager.getInstance().deleteByUsername(activity, username);
                    }
                    loginFailNotify(String.valueOf(-1), baseBean.getMessage(), isAutoLogin);
                }
            }
        } catch (Exception e) {
            // Any unexpected exception in the handling above is reported as code -4 with the
            // resource message.
            e.printStackTrace();
            String errorCode = String.valueOf(-4);
            String errorMessage = ResUtil.getString(activity, "lt_login_error_msg") + "：" + errorCode;
            loginFailNotify(errorCode, errorMessage, isAutoLogin);
        }
    }


    /**
     * 单点登录结果 上报
     * 事件 login
     * 状态 login_action
     * 信息 login_fail_reason
     */
    public void ssLoginReport(Activity activity, String status, String msg) {
        // Each report builds a flat string map, serializes it with Gson and sends it to
        // PlugManager under the "ShushuLog" key with the event name; the activity argument is not
        // used in building it.
        HashMap<String, String> map = new HashMap<>();
        map.put("login_action", status);
        map.put("login_fail_reason", msg);
        PlugManager.getInstance().eventReport("ShushuLog", "login", new Gson().toJson(map));
    }

    /**
     * 事件 charge
     * 状态 charge_action
     * orderId 订单号
     * 信息 charge_fail_reason
     * price 价格
     * channel 渠道
     */
    public void ssChargeReport(Activity activity, String status, String orderId, String msg, String price, String channel) {
        // Order id, status, failure reason, price and channel are sent together as one charge
        // event.
        HashMap<String, String> map = new HashMap<>();
        map.put("order_id", orderId);
        map.put("charge_action", status);
        map.put("charge_fail_reason", msg);
        map.put("price", price);
        map.put("charge_channel", channel);
        PlugManager.getInstance().eventReport("ShushuLog", "charge", new Gson().toJson(map));
    }

    /**
     * 事件 guest
     * 状态 guest_action
     * 信息 guest_fail_reason
     */
    public void ssGuestReport(Activity activity, String status, String msg) {
        // remindFastRegister reports status "1" here when the guest chooses to bind an ID.
        HashMap<String, String> map = new HashMap<>();
        map.put("guest_action", status);
        map.put("guest_fail_reason", msg);
        PlugManager.getInstance().eventReport("ShushuLog", "guest", new Gson().toJson(map));
    }

    /**
     * 事件 passcode
     * 状态 passcode_action
     * 信息 passcode_fail_reason
     */
    public void ssPasscodeReport(Activity activity, String status, String msg) {
        // remindSetPwdAuth reports status "2" here when the user chooses to set a password.
        HashMap<String, String> map = new HashMap<>();
        map.put("passcode_action", status);
        map.put("passcode_fail_reason", msg);
        PlugManager.getInstance().eventReport("ShushuLog", "passcode", new Gson().toJson(map));
    }

    /**
     * 事件 help_service
     * 状态 help_service_action
     */
    public void ssHelpServiceReport(Activity activity, String status) {
        // Carries only a status field, with no failure reason.
        HashMap<String, String> map = new HashMap<>();
        map.put("help_service_action", status);
        PlugManager.getInstance().eventReport("ShushuLog", "help_service", new Gson().toJson(map));
    }


    /**
     * 事件 risk_remind
     * 状态 risk_remind_action
     */
    public void ssRiskRemindReport(Activity activity, String status) {
        // Carries only a status field, like the help-service report.
        HashMap<String, String> map = new HashMap<>();
        map.put("risk_remind_action", status);
        PlugManager.getInstance().eventReport("ShushuLog", "risk_remind", new Gson().toJson(map));
    }

    /**
     * 实名认证信息logmonitor上报
     */
    public void logmonitorVerified(Activity activity, String msg) {
        try {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "logmonitor实名认证事件上报：" + msg);

            // Game and channel come from the properties file rather than SdkConfigManager; the
            // message is wrapped as the "tracking" field and sent through ExceptionReportUtil with
            // event type "8". Any exception is printed and swallowed.
            String game = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
            String channel = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);


            JSONObject obj = new JSONObject();
            obj.put("tracking", msg);
            ExceptionReportUtil.eventLog(activity, true, "8", obj.toString(), game, channel);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
