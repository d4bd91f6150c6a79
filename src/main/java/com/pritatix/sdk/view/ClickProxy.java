package com.pritatix.sdk.view;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on to the wrapped listener unless it comes within 500 ms of the last click
 * passed on, so a double tap does not send a request twice.
 */
public class ClickProxy implements View.OnClickListener {

    private static final long MIN_INTERVAL_MS = 500;

    private final View.OnClickListener mOrigin;
    private long mLastClickTime = -1;

    public ClickProxy(View.OnClickListener origin) {
        this.mOrigin = origin;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (mLastClickTime >= 0 && now - mLastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        mLastClickTime = now;
        if (mOrigin != null) {
            mOrigin.onClick(v);
        }
    }
}
