/*
 * Shows a web verification page in a dialog and forwards the page's JSON result to a callable.
 * showAliVerify dismisses any earlier dialog, stores the callable, and adds a new
 * CustomScaleDialog through a fragment transaction. Once the dialog's view exists, initViewAction
 * configures the WebView, registers AliVerifyObject as "jsObject", and loads the decrypted URL.
 * The page reports back through onComplete or onClose; both switch to the UI thread and call
 * dismiss, which detaches and destroys the WebView.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import com.google.gson.Gson;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.CustomScaleDialog;
import com.pritatix.sdk.view.LWebView;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 阿里验证弹窗
 */
public class AliVerifyDialog {

    private Activity mActivity;

    private CustomScaleDialog mDialog;

    private static final String ALI_VERIFY_URL = "uq9YR+2KUWTSP1E8c6odjjpuW6v2X2imOfpJl0mTXYLjc+09USRFh5Pko1/IwYY+dFYH1/ECe+f13Wol36QhyQ==";

    /**
     * Set to null when dismiss destroys the WebView without error; the bridge methods check it so
     * that calls arriving after teardown do nothing.
     */
    private LWebView mWebView;

    /**
     * Must be assigned before the dialog's view is created, because initWebview hands the current
     * value to the bridge at that point.
     */
    private Callable mCallable;

    public AliVerifyDialog(Activity context) {
        mActivity = context;
    }


    /**
     * Any earlier dialog is dismissed first, and its WebView torn down, so only one verification
     * is shown and the newest callable replaces the old one.
     */
    public void showAliVerify(Callable callable) {
        if (mDialog != null) {
            dismiss();
        }
        mCallable = callable;
        mDialog = CustomScaleDialog.newInstance(mActivity, CustomScaleDialog.TYPE_SCALE);
        mDialog.setContentView("lt_ali_verify_dialog", true);
        mDialog.setLayoutRatio(-1.0F, -1.0F, -1.0F, -1.0F);
        mDialog.setCancelable(true);
        mDialog.setOnCreateViewListener(new CustomScaleDialog.IOnCreateViewListener() {
            @Override
            public void setViewAction(View view, int position) {
                initViewAction(view, position);
            }
        });
        FragmentManager fm = mActivity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(mDialog, "aliVerifyDialog");
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, accepting that the transaction may not survive a state restore.
        ft.commitAllowingStateLoss();
    }

    public void initViewAction(View view, int position) {
        mWebView = view.findViewById(ResUtil.getResId(mActivity, "id", "ali_verify_webview"));
        initWebview();
        // initWebview runs first so the jsObject bridge is registered before the page loads and
        // can call it.
        mWebView.loadUrl(AesUtil.decrypt(ALI_VERIFY_URL));
        mWebView.setCanScroll(false, false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
    }

    private void initWebview() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSavePassword(false);
        // The bridge captures the activity and mCallable as they are at this moment; a later
        // showAliVerify builds a new WebView and a new bridge.
        mWebView.addJavascriptInterface(new AliVerifyObject(mActivity, mCallable), "jsObject");
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
    }

    public void dismiss() {
        if (mDialog != null)
            mDialog.dismissAllowingStateLoss();
        // Teardown order: detach the WebView from its parent, stop loading, turn off JavaScript,
        // clear it, then destroy it. If destroy throws, the error is swallowed and mWebView stays
        // non-null.
        if (mWebView != null) {
            ViewParent viewParent = mWebView.getParent();
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(mWebView);
            }
            mWebView.stopLoading();
            mWebView.getSettings().setJavaScriptEnabled(false);
            mWebView.clearHistory();
            mWebView.clearView();
            mWebView.removeAllViews();
            try {
                mWebView.destroy();
                mWebView = null;
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Holds the activity and callable through weak references, so the page's bridge does not keep
     * them reachable by itself. JavascriptInterface methods are called off the UI thread, which is
     * why both methods post dismiss through runOnUiThread.
     */
    private final class AliVerifyObject {
        private WeakReference<Activity> mActivityWeakReference;
        private WeakReference<Callable> mWeakCallback;

        public AliVerifyObject(Activity activity, Callable callable) {
            mActivityWeakReference = new WeakReference<>(activity);
            mWeakCallback = new WeakReference<>(callable);
        }

        @JavascriptInterface
        public void onComplete(String result) {
            if (mWebView == null) return;
            try {
                Callable callable = mWeakCallback.get();
                // An empty result, or a callable that has already been collected, skips the
                // callback, but the dialog is still dismissed. A JSON object string is parsed by
                // Gson into a Map of its top-level fields before being passed on.
                if (callable != null && !TextUtils.isEmpty(result)) {
                    BaseUtil.d(ConstantUtil.TAG, "aliVerify :" + result);
                    Gson gson = new Gson();
                    Map map = gson.fromJson(result, Map.class);
                    callable.call(map);
                }
                mActivityWeakReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void onClose() {
            if (mWebView == null) return;
            // Closing from the page dismisses the dialog without calling the callable.
            mActivityWeakReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }
}
