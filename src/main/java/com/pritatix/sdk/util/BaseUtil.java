/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into the text "null",
 * so Log never receives null.
 */
package com.pritatix.sdk.util;

import android.util.Log;

/**
 * Logging helpers.
 */
public class BaseUtil {

    public static void logDebugMsg(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logErrorMsg(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
