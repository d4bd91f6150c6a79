// Stand-in for the outside toast library com.custom.toast: show(text) as a plain Android Toast.
package com.custom.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Shows short toasts with the app Context kept by init(Context) (PritatixSDK.init calls it).
 * Calls from other threads are posted to the main thread.
 */
public class ToastUtils {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void show(final String text) {
        final Context context = sContext;
        if (context == null) {
            Log.w("ToastUtils", "not initialised, toast dropped: " + text);
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text == null ? "" : text, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
