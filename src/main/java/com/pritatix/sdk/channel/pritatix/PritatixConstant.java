/*
 * Holds shared string constants for the login channel: relative server action paths for checking a
 * saved login, guest registration, SDK login and bind-phone lookup, along with names of local data
 * files and HTML pages, a cloud-login key, a path prefix and one encoded value. Every field is
 * public static final, so each is a compile-time constant.
 */
package com.pritatix.sdk.channel.pritatix;

public class PritatixConstant {
   public static final String PRITATIX_CHECKLOGIN = "/login/mobile!sdkCheckLogin.action";
   public static final String PRITATIX_FAST_REGISTER = "/login/mobile!guestRegister.action";
   public static final String PRITATIX_LOGIN = "/login/mobile!sdkLogin.action";
   public static final String NOTICE_FILE_NAME = "lt_notice_data";
   public static final String PRITATIX_GET_BIND_PHONE = "/terrace/mobile/getPhoneBindMessage.do";
   public static final String CLOUD_LOGIN_KEY = "cloudLogin";
   public static final String PAGE_URL_PROTOCOL = "protocol.html";
   public static final String PAGE_URL_ACCOUNT_CENTER = "account_center.html";
   public static final String PAGE_URL_GUEST_ACCOUNT_CENTER = "guest_account_center.html";
   public static final String REPORT_HART = "ODg6Cj290jF/9jyHyIBlUMSNAKBjGokglGCSe/f1gkFWsJKFtaawq0ygJk9E/Gub6HMjKF7DZ6g+4SETnYuabw==";
   public static final String OVERSEA = "oversea/";
   public static final String NO_PWD_FILE_NAME = "no_pwd_data";
}
