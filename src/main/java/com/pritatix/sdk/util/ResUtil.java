package com.pritatix.sdk.util;

import android.content.Context;

/**
 * Finds resources by name in the app's own package (the code uses no R class).
 */
public class ResUtil {

    /** Resource id of the given type ("id", "layout", "string", ...) and name, 0 when missing. */
    public static int getResId(Context context, String type, String name) {
        if (context == null || name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return getResId(context, "id", name);
    }

    public static int getMipmapId(Context context, String name) {
        return getResId(context, "mipmap", name);
    }

    public static int getLayoutId(Context context, String name) {
        return getResId(context, "layout", name);
    }

    /** Text of the string resource with this name, "" when there is none. */
    public static String getString(Context context, String name) {
        int id = getResId(context, "string", name);
        return id == 0 ? "" : context.getString(id);
    }
}
