package com.pritatix.sdk.util;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * Input checks used by the dialogs and presenters.
 */
public class PreCheck {

    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern ID_CARD = Pattern.compile("^\\d{17}[\\dXx]$");
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CHARS = "10X98765432";

    /** True when there are no values or any of them is null, empty or only whitespace. */
    public static boolean isAnyBlank(String... values) {
        if (values == null || values.length == 0) {
            return true;
        }
        for (String v : values) {
            if (v == null || v.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Like isAnyBlank, and also treats the text "null" (from String.valueOf(null)) as blank. */
    public static boolean isAnyBlankOrNull(String... values) {
        if (isAnyBlank(values)) {
            return true;
        }
        for (String v : values) {
            if ("null".equalsIgnoreCase(v.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Mainland China mobile number: 11 digits, 1 then 3-9. */
    public static boolean isPhoneNum(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    /** 18-digit resident ID: valid birth date and ISO 7064 MOD 11-2 check character. */
    public static boolean isIdCard(String idCard) {
        if (idCard == null || !ID_CARD.matcher(idCard).matches()) {
            return false;
        }
        Date birth = DateUtil.getDateFromString(idCard.substring(6, 14), "yyyyMMdd");
        if (birth == null || birth.after(new Date()) || Integer.parseInt(idCard.substring(6, 10)) < 1900) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return Character.toUpperCase(idCard.charAt(17)) == ID_CHECK_CHARS.charAt(sum % 11);
    }

    /** True when the password has at least two kinds of: digits, letters, ASCII punctuation. */
    public static boolean checkPwd(String pwd) {
        if (pwd == null) {
            return false;
        }
        boolean digit = false, letter = false, punct = false;
        for (int i = 0; i < pwd.length(); i++) {
            char c = pwd.charAt(i);
            if (c >= '0' && c <= '9') {
                digit = true;
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                letter = true;
            } else if (isPunct(c)) {
                punct = true;
            }
        }
        return (digit ? 1 : 0) + (letter ? 1 : 0) + (punct ? 1 : 0) >= 2;
    }

    /** True when the password has only digits, letters and ASCII punctuation (no other characters). */
    public static boolean checkPwdChars(String pwd) {
        if (pwd == null) {
            return false;
        }
        for (int i = 0; i < pwd.length(); i++) {
            char c = pwd.charAt(i);
            boolean ok = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || isPunct(c);
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPunct(char c) {
        return c < 128 && "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~".indexOf(c) >= 0;
    }
}
