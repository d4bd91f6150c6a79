package com.pritatix.sdk.util;

/**
 * Display helpers for account names.
 */
public class StringUtil {

    /**
     * Masks an account or phone for display: "13812345678" -> "138****5678", shorter names keep
     * their first and last character ("abcd" -> "a****d"). A leading "(area)" prefix is kept as
     * it is: "(852)91234567" -> "(852)912****4567". Null gives "".
     */
    public static String getAccountName(String account) {
        if (account == null) {
            return "";
        }
        String prefix = "";
        String name = account;
        int close = account.indexOf(')');
        if (account.startsWith("(") && close > 0) {
            prefix = account.substring(0, close + 1);
            name = account.substring(close + 1);
        }
        int len = name.length();
        String masked;
        if (len >= 8) {
            masked = name.substring(0, 3) + "****" + name.substring(len - 4);
        } else if (len >= 3) {
            masked = name.charAt(0) + "****" + name.charAt(len - 1);
        } else if (len > 0) {
            masked = name.charAt(0) + "****";
        } else {
            masked = "";
        }
        return prefix + masked;
    }
}
