/*
 * Wraps a CustomScaleDialog fragment that shows one NoticeBean: its title, its HTML content in a
 * WebView, and two buttons. show stores the callback and adds the non-cancelable fragment to the
 * activity. Once the fragment's view exists, initViewAction fills it and wires the buttons.
 * Closing goes through dismiss, and the callback is invoked with null each time a button closes
 * the notice.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.bean.NoticeBean;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.CustomScaleDialog;

public class NoticeDialog {

    private NoticeBean mNoticeBean;
    private CustomScaleDialog mDialog;

    private TextView notice_title;
    private WebView notice_content;
    private Button more_btn;
    private Button know_btn;

    private Callable mCallback;

    /**
     * Views are filled only when the fragment creates its view, through the listener registered
     * here, not in this constructor.
     */
    public NoticeDialog(NoticeBean bean) {
        mNoticeBean = bean;
        mDialog = new CustomScaleDialog();
        mDialog.setContentView("lt_notice_dialog", true);
        mDialog.setLayoutRatio(0.9f, 0.55f, 0.7f, 0.85f);
        mDialog.setOnCreateViewListener(new CustomScaleDialog.IOnCreateViewListener() {
            @Override
            public void setViewAction(View contentView, int screenOrientation) {
                initViewAction(contentView, screenOrientation);
            }
        });
    }

    /**
     * The dialog is non-cancelable, so only the buttons close it; committing with state loss
     * allowed lets it be added even after the activity has saved its state.
     */
    public void show(Activity activity, Callable callback) {
        mCallback = callback;
        mDialog.setCancelable(false);
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        transaction.add(mDialog, "noticeDialog");
        transaction.commitAllowingStateLoss();
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismissAllowingStateLoss();
        }
    }

    private void initViewAction(View contentView, int screenOrientation) {
        // The activity comes from the attached fragment, which is why this work runs from the
        // create-view callback rather than the constructor.
        Activity activity = mDialog.getActivity();
        int notice_title_id = ResUtil.getResId(activity, "id", "notice_title");
        int notice_content_id = ResUtil.getResId(activity, "id", "notice_content");
        int notice_more_btn_id = ResUtil.getResId(activity, "id", "notice_more_btn");
        int notice_know_btn_id = ResUtil.getResId(activity, "id", "notice_know_btn");
        notice_title = (TextView) contentView.findViewById(notice_title_id);
        notice_content = (WebView) contentView.findViewById(notice_content_id);
        more_btn = (Button) contentView.findViewById(notice_more_btn_id);
        know_btn = (Button) contentView.findViewById(notice_know_btn_id);

        // An empty title or content leaves the layout's default in place.
        if (!TextUtils.isEmpty(mNoticeBean.getTitle())) {
            notice_title.setText(mNoticeBean.getTitle());
        }
        if (!TextUtils.isEmpty(mNoticeBean.getContent())) {
            String contentData = mNoticeBean.getContent();

            // These JavaScript bridge names are removed from the WebView before the notice HTML is
            // loaded into it.
            notice_content.removeJavascriptInterface("searchBoxJavaBridge_");
            notice_content.removeJavascriptInterface("accessibility");
            notice_content.removeJavascriptInterface("accessibilityTraversal");

            notice_content.loadData(contentData,"text/html;charset=UTF-8","utf-8");
        }
        more_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a link, the button opens it through an ACTION_VIEW intent and leaves the
                // notice open; without one it acts like the know button and closes and calls back.
                if (!TextUtils.isEmpty(mNoticeBean.getLink())) {
                    Uri uri = Uri.parse(mNoticeBean.getLink());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                } else {
                    dismiss();
                    mCallback.call(null);
                }
            }
        });
        know_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mCallback.call(null);
            }
        });
    }

}
