package com.pritatix.sdk.util;

/**
 * Check strings ("cookies") for the login state and for pay requests.
 */
public class CookieUtil {

    /** Check string of a logged-in user: MD5 of username, sid and key. Same input, same result. */
    public static String encryptLoginCookie(String username, String sid, String key) {
        return MD5Util.getMD5(username + "|" + sid + "|" + key);
    }

    /** Pay cookie: MD5 of user id, game and money with the SDK key. */
    public static String createPayCookie(String userId, String game, String money) {
        return MD5Util.getMD5(userId + "#" + game + "#" + money + "#" + BaseConstantUtil.G_1);
    }
}
