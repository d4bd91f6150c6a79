package com.pritatix.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView whose horizontal and vertical scrolling can be switched off (the page then stays at 0
 * on that axis).
 */
public class LWebView extends WebView {

    private boolean mCanScrollX = true;
    private boolean mCanScrollY = true;

    public LWebView(Context context) {
        super(context);
    }

    public LWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param canScrollX false keeps the page at x = 0
     * @param canScrollY false keeps the page at y = 0
     */
    public void setCanScroll(boolean canScrollX, boolean canScrollY) {
        this.mCanScrollX = canScrollX;
        this.mCanScrollY = canScrollY;
        if (!canScrollX || !canScrollY) {
            scrollTo(getScrollX(), getScrollY());
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(mCanScrollX ? x : 0, mCanScrollY ? y : 0);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        return super.overScrollBy(mCanScrollX ? deltaX : 0, mCanScrollY ? deltaY : 0, scrollX, scrollY,
                scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
