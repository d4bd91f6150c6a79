/*
 * Saves and reads one typed value per key, picking the SharedPreferences method from the runtime
 * class of the value or the default. Writes use apply, so they are visible at once in memory and
 * written to disk in the background.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed values in SharedPreferences: the type follows the value (put) or the default (get):
 * String, Integer, Boolean, Long or Float. The three-argument forms use the SDK's default file.
 */
public class SharedPreferencesUtil {

    private static final String DEFAULT_FILE = "pritatix_sp";

    public static void put(Context context, String key, Object value) {
        put(context, DEFAULT_FILE, key, value);
    }

    public static void put(Context context, String file, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            // Null removes the key, so a later get answers its default.
            editor.remove(key);
        } else {
            // Any other type, such as a Double, is stored as its toString text, and reading it
            // back with a Double default returns that String, not a number.
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        return get(context, DEFAULT_FILE, key, defaultValue);
    }

    /** The stored value of the default's type; the default when missing or of another type. */
    public static Object get(Context context, String file, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        try {
            if (defaultValue instanceof Integer) {
                // A key stored under another type makes the typed getter throw ClassCastException,
                // caught below: the String "5" read with default 0 answers 0.
                return sp.getInt(key, (Integer) defaultValue);
            } else if (defaultValue instanceof Boolean) {
                return sp.getBoolean(key, (Boolean) defaultValue);
            } else if (defaultValue instanceof Long) {
                return sp.getLong(key, (Long) defaultValue);
            } else if (defaultValue instanceof Float) {
                return sp.getFloat(key, (Float) defaultValue);
            }
            // A null default means a missing key gives null.
            return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }
}
