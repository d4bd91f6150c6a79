package com.pritatix.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.BaseConstantUtil;

/**
 * Shows the user agreement or the privacy policy page in a WebView dialog built in code.
 * In agree mode it has "不同意" / "同意" buttons and reports the choice; otherwise one close button.
 */
public class PrivacyPolicyDialog {

    /** show(type): the privacy policy page; any other type shows the user agreement. */
    private static final int TYPE_PRIVACY = 1;

    private static final String AGREEMENT_PAGE = "/terrace/news/news_detail_ff8080816f6510d4016f9e532924003e.html";
    private static final String PRIVACY_PAGE = "/terrace/news/news_detail_ff80808171a5bad00171a64e53870006.html";

    private final Activity mActivity;
    private final boolean mNeedAgree;
    private Dialog mDialog;

    /**
     * @param needAgree true shows "不同意" / "同意" and reports false / true; false shows "关闭"
     * @param isPrivacy the page it is opened for (show's type picks the page)
     */
    public PrivacyPolicyDialog(Activity activity, boolean needAgree, boolean isPrivacy) {
        this.mActivity = activity;
        this.mNeedAgree = needAgree;
    }

    /**
     * @param type     1 the privacy policy, else the user agreement
     * @param callable may be null; in agree mode it gets the choice, otherwise true when closed
     */
    public void show(int type, final Callable<Boolean> callable) {
        LinearLayout root = new LinearLayout(mActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        LWebView webView = new LWebView(mActivity);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(mActivity);
        root.addView(buttons);
        if (mNeedAgree) {
            addButton(buttons, "不同意", false, callable);
            addButton(buttons, "同意", true, callable);
        } else {
            addButton(buttons, "关闭", true, callable);
        }

        mDialog = new Dialog(mActivity);
        mDialog.setTitle(type == TYPE_PRIVACY ? "隐私政策" : "用户协议");
        mDialog.setContentView(root);
        mDialog.setCancelable(!mNeedAgree);
        mDialog.show();
        Window window = mDialog.getWindow();
        if (window != null) {
            DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
            window.setLayout((int) (dm.widthPixels * 0.9f), (int) (dm.heightPixels * 0.85f));
        }
        webView.loadUrl(BaseConstantUtil.LT_PRIVACY_PROTOCOL_HTML_URL
                + (type == TYPE_PRIVACY ? PRIVACY_PAGE : AGREEMENT_PAGE));
    }

    private void addButton(LinearLayout parent, String text, final boolean result, final Callable<Boolean> callable) {
        Button button = new Button(mActivity);
        button.setText(text);
        button.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (callable != null) {
                    callable.call(result);
                }
            }
        }));
        parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }
}
