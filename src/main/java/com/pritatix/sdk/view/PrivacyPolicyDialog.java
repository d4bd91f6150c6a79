package com.pritatix.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.BaseConstantUtil;

/**
 * Shows the user agreement or a privacy policy page in a WebView dialog built in code.
 * In agree mode it has "不同意" / "同意" buttons and reports the choice; otherwise it has a single
 * close button.
 */
public class PrivacyPolicyDialog {

    /** show(type): the privacy policy page */
    private static final int TYPE_PRIVACY = 1;
    /** show(type): the children's privacy policy page */
    private static final int TYPE_CHILD_PRIVACY = 2;
    /** show(type): the user agreement page */
    private static final int TYPE_AGREEMENT = 3;

    private static final String AGREEMENT_PAGE = "/terrace/news/news_detail_ff8080816f6510d4016f9e532924003e.html";
    private static final String PRIVACY_PAGE = "/terrace/news/news_detail_ff80808171a5bad00171a64e53870006.html";
    private static final String CHILD_PRIVACY_PAGE = "/terrace/news/news_detail_ff80808171a5bad00171a64f785b0007.html";

    private final Activity mActivity;
    private final boolean mNeedAgree;
    private final boolean mIsPrivacy;
    private Dialog mDialog;
    private LWebView mWebView;

    /**
     * @param activity  host activity
     * @param needAgree true shows "不同意" / "同意" and reports false / true; false shows "关闭"
     * @param isPrivacy the page shown when show's type is none of 1, 2, 3: true the privacy
     *                  policy, false the user agreement
     */
    public PrivacyPolicyDialog(Activity activity, boolean needAgree, boolean isPrivacy) {
        this.mActivity = activity;
        this.mNeedAgree = needAgree;
        this.mIsPrivacy = isPrivacy;
    }

    /**
     * @param type     1 privacy policy, 2 children's privacy policy, 3 user agreement
     * @param callable may be null; in agree mode it gets the choice, otherwise true when closed
     */
    public void show(int type, final Callable<Boolean> callable) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        if (type != TYPE_PRIVACY && type != TYPE_CHILD_PRIVACY && type != TYPE_AGREEMENT) {
            type = mIsPrivacy ? TYPE_PRIVACY : TYPE_AGREEMENT;
        }
        String title;
        String page;
        if (type == TYPE_PRIVACY) {
            title = "隐私政策";
            page = PRIVACY_PAGE;
        } else if (type == TYPE_CHILD_PRIVACY) {
            title = "儿童用户隐私保护政策";
            page = CHILD_PRIVACY_PAGE;
        } else {
            title = "用户协议";
            page = AGREEMENT_PAGE;
        }

        LinearLayout root = new LinearLayout(mActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int pad = dp(12);
        root.setPadding(pad, pad, pad, pad);

        TextView titleView = new TextView(mActivity);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 0, 0, pad);
        root.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mWebView = new LWebView(mActivity);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSavePassword(false);
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
        // Links open inside this view rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        root.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(mActivity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (mNeedAgree) {
            addButton(buttons, "不同意", false, callable);
            addButton(buttons, "同意", true, callable);
        } else {
            addButton(buttons, "关闭", true, callable);
        }

        mDialog = new Dialog(mActivity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        // In agree mode the user has to choose; otherwise back closes it like the button.
        mDialog.setCancelable(!mNeedAgree);
        if (!mNeedAgree && callable != null) {
            mDialog.setOnCancelListener(d -> callable.call(true));
        }
        mDialog.setOnDismissListener(d -> destroyWebView());
        mDialog.show();
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
            window.setLayout((int) (dm.widthPixels * 0.9f), (int) (dm.heightPixels * 0.85f));
        }
        mWebView.loadUrl(BaseConstantUtil.LT_PRIVACY_PROTOCOL_HTML_URL + page);
    }

    private void addButton(LinearLayout parent, String text, final boolean result, final Callable<Boolean> callable) {
        Button button = new Button(mActivity);
        button.setText(text);
        button.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                if (callable != null) {
                    callable.call(result);
                }
            }
        }));
        parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    private void destroyWebView() {
        if (mWebView != null) {
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mActivity.getResources().getDisplayMetrics());
    }
}
