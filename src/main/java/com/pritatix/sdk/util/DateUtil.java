package com.pritatix.sdk.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date formatting, parsing and age.
 */
public class DateUtil {

    /** Formats the date with the pattern, e.g. "yyyy-MM-dd". */
    public static String getTimeFormat(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Parses the text with the pattern (strictly); null when blank or not a valid date. */
    public static Date getDateFromString(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text.trim(), pos);
            // the whole text must be the date, no trailing characters
            return pos.getIndex() == text.trim().length() ? date : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The day in compact form "yyyyMMdd". */
    public static String getDateStrCompact(Date date) {
        return getTimeFormat(date, "yyyyMMdd");
    }

    /**
     * Age in whole years today from a "yyyyMMdd" birth date (one less while this year's birthday
     * has not come yet); -1 when the date is invalid or in the future.
     */
    public static int getAge(String birthDate) {
        Date birth = getDateFromString(birthDate, "yyyyMMdd");
        if (birth == null || birth.after(new Date())) {
            return -1;
        }
        Calendar birthday = Calendar.getInstance();
        birthday.setTime(birth);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH), birthMonth = birthday.get(Calendar.MONTH);
        if (nowMonth < birthMonth
                || (nowMonth == birthMonth && now.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }
}
