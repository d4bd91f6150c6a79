/*
 * Drives login, guest registration, captcha-verified login and payment for an Activity, and
 * reports outcomes back to the caller's Handler as Message codes. Login requests go through
 * CommonHttpService, and their results are passed to PritatixUserManager.handleLoginResult with
 * flags that mark captcha, register or auto login. The notify methods post what codes 0 (success),
 * 2 (failure) and 8 (quit). Payment builds a parameter map with getPayParams and hands it to
 * PritatixPay, which posts code 5 with order details on success or code 6 with a message on
 * failure. payLogin chains the two, so a successful payment triggers a login.
 */
package com.pritatix.sdk.channel.pritatix;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.PayLoginBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.pay.IPayCallback;
import com.pritatix.sdk.pay.PritatixPay;
import com.pritatix.sdk.util.ApkUtil;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.CookieUtil;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.DesUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.ObjectUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PritatixSdkUser {
   /**
    * Both fields are set only in the constructor, and every notification Message this class posts
    * goes to this Handler.
    */
   private Activity mActivity;
   private Handler mHandler;

   public PritatixSdkUser(Activity activity, Handler handler) {
      this.mActivity = activity;
      this.mHandler = handler;
   }

   /**
    * Password login entry point: trims both inputs and encrypts the password through DesUtil. If
    * encryption yields null or empty, it posts failure status -3 without any network call;
    * otherwise it runs a manual, non-pay login. A null username or password throws
    * NullPointerException at trim.
    */
   public void doSdkLogin(String username, String userPwd) {
      UserBean userBean = new UserBean();
      userBean.setUsername(username.trim());
      String encryPassword = DesUtil.encrypt(userPwd.trim());
      if (TextUtils.isEmpty(encryPassword)) {
         this.loginFailNotify(String.valueOf(-3), ResUtil.getString(this.mActivity, "lt_encrypt_fail_msg"), false);
      } else {
         userBean.setUserpwd(encryPassword);
         this.doSdkLogin(userBean, false, false);
      }
   }

   /**
    * With autologin, the saved credentials are sent to checkLogin; otherwise a username/password
    * login is sent. Both callbacks forward the bean's username and password, and the last
    * handleLoginResult flag equals autologin. isPayLogin is only passed on to the request.
    */
   public void doSdkLogin(final UserBean userBean,final boolean autologin,final boolean isPayLogin) {
      if (autologin) {
         CommonHttpService.checkLogin(this.mActivity, userBean, isPayLogin, new Callable<BaseBean>() {
            public void call(BaseBean userResult) {
               PritatixUserManager.getInstance().handleLoginResult(PritatixSdkUser.this.mActivity, userResult, userBean.getUsername(), userBean.getUserpwd(), false, false, true);
            }
         });
      } else {
         CommonHttpService.userNamePwdLogin(this.mActivity, userBean, isPayLogin, new Callable<BaseBean>() {
            public void call(BaseBean userResult) {
               PritatixUserManager.getInstance().handleLoginResult(PritatixSdkUser.this.mActivity, userResult, userBean.getUsername(), userBean.getUserpwd(), false, false, false);
            }
         });
      }
   }

   /**
    * Finishes a captcha-verified login: the manager gets empty credentials and a true first flag,
    * which sets it apart from password and guest logins. The request uses the activity argument,
    * while the result is handled with mActivity.
    */
   public void verifyJiyanLogin(Activity activity, String geeId, String strKey, String strResult) {
      CommonHttpService.verifyJiyanLogin(activity, geeId, strKey, strResult, new Callable<BaseBean>() {
         public void call(BaseBean userResult) {
            PritatixUserManager.getInstance().handleLoginResult(PritatixSdkUser.this.mActivity, userResult, "", "", true, false, false);
         }
      });
   }

   /**
    * Parses payMsg into a PayLoginBean and pays its amount for the user's game, logging in with
    * userBean only once the payment succeeds. A failed payment, or an exception while building the
    * JSON, posts failure 10019. Gson parsing runs before the try block, so malformed payMsg is not
    * turned into that notification.
    */
   public void payLogin(String payMsg, final UserBean userBean, final boolean isAuto) {
      PayLoginBean payLoginBean = (PayLoginBean)(new Gson()).fromJson(payMsg, PayLoginBean.class);

      try {
         JSONObject params = new JSONObject();
         params.put("game", userBean.getGame());
         params.put("username", userBean.getUsername());
         params.put("money", payLoginBean.getAmount());
         // The bean's msg field is sent as the isPayLogin value, which getPayParams copies into
         // its result map.
         params.put("isPayLogin", payLoginBean.getMsg());
         PritatixPay.getInstance().pay(this.mActivity, this.getPayParams(params.toString()), new IPayCallback() {
            public void success() {
               // The follow-up login passes isPayLogin false and uses isAuto to choose check-login
               // or password login.
               PritatixSdkUser.this.doSdkLogin(userBean, isAuto, false);
            }

            public void fail(String resultMsg) {
               PritatixSdkUser.this.loginFailNotify("10019", ResUtil.getString(PritatixSdkUser.this.mActivity, "lt_pay_login_fail"), isAuto);
            }
         });
      } catch (Exception e) {
         this.loginFailNotify("10019", ResUtil.getString(this.mActivity, "lt_pay_login_fail"), isAuto);
      }

   }

   /**
    * Posts what 0 with the UserBean as obj and the isRegister and isAuto booleans in the data
    * Bundle, so the Handler must read those keys.
    */
   public void loginSuccessNotify(UserBean userBean, boolean isRegister,boolean isAuto) {
      Message msg = this.mHandler.obtainMessage();
      msg.obj = userBean;
      Bundle data = new Bundle();
      data.putBoolean("isRegister", isRegister);
      data.putBoolean("isAuto", isAuto);
      msg.setData(data);
      msg.what = 0;
      this.mHandler.sendMessage(msg);
   }

   /**
    * Posts what 2 with status and message under the keys status and memo, plus isAuto so the
    * receiver can tell automatic failures from manual ones.
    */
   public void loginFailNotify(String status, String result, boolean isAuto) {
      Message msg = this.mHandler.obtainMessage();
      Bundle data = new Bundle();
      data.putString("status", status);
      data.putString("memo", result);
      data.putBoolean("isAuto", isAuto);
      msg.what = 2;
      msg.setData(data);
      this.mHandler.sendMessage(msg);
   }

   public void quitNotify() {
      BaseUtil.logDebugMsg(ConstantUtil.TAG, "sdk主动回调退出接口");
      // An empty message with what 8, with no data attached.
      this.mHandler.sendEmptyMessage(8);
   }

   /**
    * Guest registration: the result is handled as a login with the register flag set and no
    * credentials.
    */
   public void fastRegister() {
      CommonHttpService.guestRegister(this.mActivity, new Callable<BaseBean>() {
         public void call(BaseBean userResult) {
            PritatixUserManager.getInstance().handleLoginResult(PritatixSdkUser.this.mActivity, userResult, "", "", false, true, false);
         }
      });
   }

   public void doSdkPay(Map<String, Object> data) {
      PritatixPay.getInstance().pay(this.mActivity, data, new IPayCallback() {
         public void success() {
            // Order details are read back from PritatixPay.getPayInfo rather than from data.
            Map<String, Object> payInfo = PritatixPay.getInstance().getPayInfo();
            Message msg = PritatixSdkUser.this.mHandler.obtainMessage();
            msg.what = 5;
            Bundle bundle = new Bundle();
            // String.valueOf turns a missing key into the text null instead of failing.
            bundle.putString("pritatixNo", String.valueOf(payInfo.get("pritatixNo")));
            bundle.putString("money", String.valueOf(payInfo.get("money")));
            bundle.putString("currency", String.valueOf(payInfo.get("currency")));
            // chargeChannel from the pay info is renamed payChannel in the Bundle.
            bundle.putString("payChannel", String.valueOf(payInfo.get("chargeChannel")));
            Map<String, String> reportMap = new HashMap();
            reportMap.put("chargeChannel", String.valueOf(payInfo.get("chargeChannel")));
            reportMap.put("productName", String.valueOf(payInfo.get("productName")));
            reportMap.put("productId", String.valueOf(payInfo.get("productId")));
            reportMap.put("userId", String.valueOf(payInfo.get("userId")));
            // Product and user fields travel as one JSON string under the key reportData.
            bundle.putString("reportData", (new Gson()).toJson(reportMap));
            msg.setData(bundle);
            PritatixSdkUser.this.mHandler.sendMessage(msg);
         }

         public void fail(String resultMsg) {
            Message msg = PritatixSdkUser.this.mHandler.obtainMessage();
            // what 6 carries only the failure text from the pay module.
            msg.what = 6;
            Bundle bundle = new Bundle();
            bundle.putString("resultMsg", resultMsg);
            msg.setData(bundle);
            PritatixSdkUser.this.mHandler.sendMessage(msg);
         }
      });
   }

   /**
    * Turns a game's order JSON into the request map for PritatixPay, adding channel, device and
    * APK identity from SdkConfigManager, a signature and a pay cookie. Any exception, such as bad
    * JSON or money that is missing or non-numeric, yields null.
    */
   public Map<String, Object> getPayParams(String data) {
      try {
         Map<String, Object> payInfo = (Map)JsonUtil.getInstance().fromJson(data, Map.class);
         String channelNo = SdkConfigManager.getInstanse().getChannelNo();
         HashMap result = new HashMap();
         String game = SdkConfigManager.getInstanse().getGame();
         result.put("channelNo", channelNo);
         result.put("game", game);
         result.put("imei", PhoneUtil.getImei(this.mActivity));
         result.put("apkSign", SdkConfigManager.getInstanse().getApkSign());
         result.put("apkSize", ApkUtil.getApkSize(this.mActivity));
         // Game code wd always gets a fixed product name. Other games use the order's productName,
         // falling back to the lt_product_name resource when it is null or empty.
         if ("wd".equals(game)) {
            result.put("productName", "金元宝");
         } else {
            Object productName = payInfo.get("productName");
            if (productName != null && !"".equals(productName)) {
               result.put("productName", productName);
            } else {
               result.put("productName", ResUtil.getString(this.mActivity, "lt_product_name"));
            }
         }

         // Signs the MD5 of channelNo#game#orderId#money#G_1 with money in its parsed form. For
         // example, channel 1, game abc, order 99 and money 6.5 hash the text 1#abc#99#6.5
         // followed by # and G_1.
         result.put("sign", MD5Util.getMD5(channelNo + "#" + game + "#" + payInfo.get("orderId") + "#" + payInfo.get("money") + "#" + BaseConstantUtil.G_1));
         result.put("cookie", CookieUtil.createPayCookie(String.valueOf(payInfo.get("userId")), game, String.valueOf(payInfo.get("money"))));
         // Money is truncated to an int only after signing and cookie creation, so 6.9 becomes 6
         // in amount and money while sign and cookie used 6.9.
         payInfo.put("money", Double.valueOf(String.valueOf(payInfo.get("money"))).intValue());
         // Currency defaults to CNY when the order omits it.
         String currencyType = "CNY";
         if (payInfo.get("currency") != null) {
            currencyType = String.valueOf(payInfo.get("currency"));
         }

         // A logged-in user supplies the token and username; otherwise the username comes from the
         // order and no token is added.
         UserBean userInfo = PritatixUserManager.getInstance().getLoginUser();
         String username;
         if (userInfo != null) {
            result.put("token", userInfo.getToken());
            username = userInfo.getUsername();
         } else {
            username = String.valueOf(payInfo.get("username"));
         }

         result.put("username", username);
         // The order's userId is sent as sid, and the truncated money appears under both amount
         // and money.
         result.put("sid", payInfo.get("userId"));
         result.put("roleId", payInfo.get("roleId"));
         result.put("amount", payInfo.get("money"));
         result.put("money", payInfo.get("money"));
         result.put("currency", currencyType);
         result.put("gameOrderNo", payInfo.get("orderId"));
         result.put("gameArea", payInfo.get("zoneId"));
         result.put("notifyUrl", payInfo.get("notifyUri"));
         result.put("extInfo", payInfo.get("extInfo"));
         result.put("showGameArea", payInfo.get("showGameArea"));
         result.put("productId", payInfo.get("productId"));
         result.put("pageMode", payInfo.get("pageMode"));
         // isPayLogin is present only when the order JSON carries it, as the JSON built in
         // payLogin does.
         result.put("isPayLogin", payInfo.get("isPayLogin"));
         return result;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Adds updateTime, version 1.0 and an MD5 sign of the timestamp plus lt_report_log into the
    * caller's map, then posts it as params=<json> to the log monitor URL's gdpr agree action.
    */
   public void reportPrivacyPolicyPermission(Map<String, String> data, final Callable callable) {
      String currentTimeStr = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss");
      data.put("updateTime", currentTimeStr);
      data.put("version", "1.0");
      data.put("sign", MD5Util.getMD5(currentTimeStr + "lt_report_log"));
      String postData = String.format("params=%s", ObjectUtil.toJson(data));
      String url = SdkConfigManager.getInstanse().getLogmonitorUrl() + "/api/log_report!gdprAgreeLog.action";
      HttpUtils.asyncPost(url, postData, new Callable<String>() {
         public void call(String s) {
            // A blank response only logs, and callable is not invoked in that case or when parsing
            // throws.
            if (PreCheck.isAnyBlank(s)) {
               BaseUtil.logDebugMsg(ConstantUtil.TAG, "reportPrivacyPolicyPermission fail");
            } else {
               try {
                  BaseBean reportResult = JsonUtil.getInstance().fromJson(s, BaseBean.class);
                  if (reportResult != null && "success".equals(reportResult.getStatus())) {
                     BaseUtil.logDebugMsg(ConstantUtil.TAG, "reportPrivacyPolicyPermission success");
                  } else {
                     BaseUtil.logDebugMsg(ConstantUtil.TAG, "reportPrivacyPolicyPermission fail");
                  }

                  // callable receives null after any parsed response, whether the status was
                  // success or not.
                  if (callable != null) {
                     callable.call(null);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

            }
         }
      });
   }
}
