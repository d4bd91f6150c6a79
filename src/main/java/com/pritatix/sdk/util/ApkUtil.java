package com.pritatix.sdk.util;

import android.content.Context;

import java.io.File;

/**
 * Facts about the installed app package.
 */
public class ApkUtil {

    /** Size in bytes of the app's apk file, 0 when unknown. */
    public static long getApkSize(Context context) {
        try {
            String path = context.getApplicationInfo().sourceDir;
            return path == null ? 0 : new File(path).length();
        } catch (Exception e) {
            return 0;
        }
    }
}
