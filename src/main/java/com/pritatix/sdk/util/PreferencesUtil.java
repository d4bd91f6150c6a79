package com.pritatix.sdk.util;

import android.content.Context;

/**
 * String values in a named SharedPreferences file.
 */
public class PreferencesUtil {

    public static void savePreferences(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** The stored value, or "" when there is none. */
    public static String getPreferences(Context context, String file, String key) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void deletePreferences(Context context, String file, String key) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}
