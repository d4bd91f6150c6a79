/*
 * Acts as the base for scale-type dialogs. Its setters only record the header, submit and footer
 * settings and the sub layout name, and these are applied when the wrapped CustomScaleDialog
 * creates its views. setSubContentView creates the wrapped dialog and copies the layout ratios
 * into it, so ratios must be set before that call and all other settings before the views are
 * created. On view creation, initCommonView fills the title, back icon, top tip, submit button and
 * bottom link. initSubView then inflates the sub layout and passes it to IOnCreateSubViewListener.
 * show, hide, display and dismiss forward to the wrapped dialog and do nothing while it is null.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.dialog.IDialog;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.CustomScaleDialog;

public class CommonScaleDialog implements IDialog {

    private Activity mActivity;
    private CustomScaleDialog mDialog;
    /**
     * Layout name; when mSubContentAuto is false, _portrait or _landscape is appended before
     * inflating.
     */
    private String mSubContentView;
    private boolean mSubContentAuto = true;
    private LinearLayout contentViewGroup;
    private IOnCreateSubViewListener mOnCreateSubViewListener;

    private String mBottomText;
    private String mTitle;
    private String mSubmitText;
    private View.OnClickListener mSubmitListener;
    private View.OnClickListener mBackListener;
    private View.OnClickListener mBottomTvListener;

    /**
     * All four ratios default to -1 when setLayoutRatio is never called, and they reach the
     * wrapped dialog only inside setSubContentView.
     */
    private float mPortraitWidthRatio = -1;
    private float mPortraitHeightRatio = -1;
    private float mLandscapeWidthRatio = -1;
    private float mLandscapeHeightRatio = -1;

    private boolean isCustomize = false;

    /**
     * 1 shows a back arrow, 2 shows a close icon, and any other value hides the icon.
     */
    private int mBackIvType = 1;
    /**
     * 1 shows a help link, 2 shows the SDK version name and 3 hides the tip; any other value
     * leaves the tip as the layout inflated it.
     */
    private int mTopTvType = 1;

    public CommonScaleDialog(Activity context) {
        this.mActivity = context;
        isCustomize = false;
    }

    public void setBackVisible(int type, View.OnClickListener listener) {
        this.mBackIvType = type;
        this.mBackListener = listener;
    }

    public void setTopTvType(int type) {
        this.mTopTvType = type;
    }

    /**
     * 设置底部文字
     * @param text 底部文字内容
     * @param listener 事件
     */
    public void setBottomText(String text, View.OnClickListener listener) {
        this.mBottomText = text;
        this.mBottomTvListener = listener;
    }

    /**
     * 设置标题
     * @param title 标题内容
     */
    public void setLtTitle(String title) {
        this.mTitle = title;
    }

    /**
     * 设置底部提交按钮
     * @param text 内容
     * @param listener 事件
     */
    public void setSubmitText(String text, View.OnClickListener listener) {
        this.mSubmitText = text;
        this.mSubmitListener = listener;
    }

    /**
     * 设置布局文件的名称
     * @param name 布局文件名
     * @param autoAdaptLayout 是否自动适应手机方向，否:命名格式：横竖屏文件添加后缀 _portrait和   _landscape
     */
    public void setSubContentView(final String name, final boolean autoAdaptLayout) {
        this.mSubContentView = name;
        this.mSubContentAuto = autoAdaptLayout;

        // Each call creates a new wrapped dialog, replacing any earlier one held in mDialog.
        mDialog = CustomScaleDialog.newInstance(mActivity, CustomScaleDialog.TYPE_SCALE);
        // Ratios are copied here, so a setLayoutRatio call made after this point does not reach
        // the wrapped dialog.
        mDialog.setLayoutRatio(mPortraitWidthRatio, mPortraitHeightRatio, mLandscapeWidthRatio, mLandscapeHeightRatio);
        mDialog.setContentView("lt_common_scale_dialog", false);
        mDialog.setCancelable(false);
        // Common views are filled before the sub layout is inflated, so the sub-view listener sees
        // a header that is already set up.
        mDialog.setOnCreateViewListener(new CustomScaleDialog.IOnCreateViewListener() {
            @Override
            public void setViewAction(View contentView, int screenOrientation) {
                initCommonView(contentView, mActivity);
                initSubView(contentView, screenOrientation);
            }
        });
    }

    /**
     * Takes effect only if called before setSubContentView, which copies these values into the
     * wrapped dialog.
     */
    public void setLayoutRatio(float portraitWidthRatio, float portraitHeightRatio,
                         float landscapeWidthRatio, float landscapeHeightRatio) {
        this.mPortraitWidthRatio = portraitWidthRatio;
        this.mPortraitHeightRatio = portraitHeightRatio;
        this.mLandscapeWidthRatio = landscapeWidthRatio;
        this.mLandscapeHeightRatio = landscapeHeightRatio;
        this.isCustomize = true;
    }

    public void setOnCreateSubViewListener(IOnCreateSubViewListener listener) {
        this.mOnCreateSubViewListener = listener;
    }

    /**
     * 设置默认内容
     */
    public void initCommonView(View contentView, Activity activity) {
        TextView title = contentView.findViewById(ResUtil.getResId(activity, "id", "lt_common_title"));
        // An empty or null title hides the title view.
        if (TextUtils.isEmpty(mTitle)) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(mTitle);
        }
        ImageView back = contentView.findViewById(ResUtil.getResId(activity, "id", "lt_iv_dialog_back"));
        if(mBackIvType == 1) {
            back.setVisibility(View.VISIBLE);
            back.setBackgroundResource(ResUtil.getMipmapId(activity, "lt_ic_diy_back"));
        } else if (mBackIvType == 2) {
            back.setVisibility(View.VISIBLE);
            back.setBackgroundResource(ResUtil.getMipmapId(activity, "lt_ic_close"));
        } else {
            back.setVisibility(View.GONE);
        }
        // The listener is set even when the icon is hidden, and a null listener removes click
        // handling.
        back.setOnClickListener(mBackListener);

        TextView topTv = contentView.findViewById(ResUtil.getResId(activity, "id", "lt_tv_top_tip"));
        if(mTopTvType == 1) {
            topTv.setText("遇到问题");
            topTv.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the SDK helper with empty-string arguments and a null final argument.
                    PritatixSDK.getInstance().helper("", "","", null);
                }
            }));
            topTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            topTv.getPaint().setAntiAlias(true);
        } else if(mTopTvType == 2) {
            // Shows the SDK version name read through PropertiesUtil.
            topTv.setText(PropertiesUtil.getPropertiesValue(PropertiesUtil.SDK_VERSION_NAME));
        } else if (mTopTvType == 3) {
            topTv.setVisibility(View.GONE);
        }

        Button btn = contentView.findViewById(ResUtil.getResId(activity, "id", "lt_common_submit"));
        // Empty text hides the button, which is what BindAccountDialog relies on when it calls
        // setSubmitText("", null).
        if(TextUtils.isEmpty(mSubmitText)) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
            btn.setText(mSubmitText);
            btn.setOnClickListener(mSubmitListener);
        }
        TextView bottom = contentView.findViewById(ResUtil.getResId(activity, "id", "lt_common_bottom_tv"));
        // When text is set, only the text changes; the visibility stays whatever the layout gives
        // it.
        if(TextUtils.isEmpty(mBottomText)) {
            bottom.setVisibility(View.GONE);
        } else {
            bottom.setText(mBottomText);
        }
        // The underline and the click listener are applied even when the view is hidden.
        bottom.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        bottom.getPaint().setAntiAlias(true);
        bottom.setOnClickListener(mBottomTvListener);
    }

    /**
     * 新添加布局文件
     * @param contentView view
     */
    private void initSubView(View contentView, int screenOrientation) {
        int resourceId;
        // With auto-adapt off, the orientation picks the suffix; for example, "name" becomes
        // "name_portrait" in portrait.
        if (mSubContentAuto) {
            resourceId = ResUtil.getResId(mActivity, "layout", mSubContentView);
        } else if(screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            resourceId = ResUtil.getResId(mActivity, "layout", mSubContentView + "_portrait");
        } else {
            resourceId = ResUtil.getResId(mActivity, "layout", mSubContentView + "_landscape");
        }
        // Inflated with no parent, then added into the lt_view_dialog_content container.
        View sub = View.inflate(mActivity, resourceId, null);
        contentViewGroup = contentView.findViewById(ResUtil.getResId(mActivity, "id", "lt_view_dialog_content"));
        if(sub != null) {
            contentViewGroup.addView(sub);
        }
        // The listener runs after the sub layout is attached, so it can look up views inside it.
        if(mOnCreateSubViewListener != null) {
            mOnCreateSubViewListener.setSubViewAction(sub, screenOrientation);
        }
    }

    /**
     * screenOrientation is the Configuration orientation value that the wrapped dialog passes on
     * view creation.
     */
    public interface IOnCreateSubViewListener {
        void setSubViewAction(View contentView, int screenOrientation);
    }

    @Override
    public void show() {
        // There is nothing to show until setSubContentView has created the wrapped dialog.
        if(mDialog == null) {
            return;
        }
        mDialog.show(mActivity);
    }

    /**
     * Dismisses the wrapped dialog, then removes the inflated sub layout from its container.
     */
    @Override
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (contentViewGroup != null) {
            contentViewGroup.removeAllViews();
        }
    }

    @Override
    public void hide() {
        // Skips the call when the wrapped dialog already reports itself hidden.
        if (mDialog != null && !mDialog.isHidden()){
            mDialog.hide();
        }
    }

    @Override
    public void display() {
        if (mDialog != null) {
            mDialog.display();
        }
    }

}
