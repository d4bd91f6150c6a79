/*
 * Wraps a panel-type CustomScaleDialog in a shared header that holds a back or close icon, a logo
 * and a help link, and inflates a sub layout, named by the caller, into its content area.
 * setContentView only registers a view-creation callback. backType, helpType and the sub-view
 * listener are read when that callback runs, so they must be set before the views are created. The
 * callback inflates and attaches the sub layout, hands it to the listener and then attaches the
 * click actions in initAction. show, hide, display and dismiss forward to the wrapped dialog and
 * do nothing while it is null.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.channel.pritatix.view.CommonDialogFactory;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.dialog.IDialog;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.CustomScaleDialog;

public class CommonLongPanelDialog implements IDialog {

    private ImageView iv_back;
    private ImageView iv_logo;
    private TextView tv_help;
    private LinearLayout contentViewGroup;

    private Activity mContext;
    private CustomScaleDialog mDialog;
    private int helpType = 1; //1打开SDK帮助,2打开帮助中心,其他隐藏
    private int backType = 1; //1显示返回,2显示关闭,其他隐藏
    private CommonScaleDialog.IOnCreateSubViewListener mOnCreateSubViewListener;
    /**
     * Optional hook that runs after the back icon pops the dialog stack.
     */
    private Listener backListener;

    /**
     * Package-private, so instances are created from within this package. setContentView must be
     * called before show has anything to show.
     */
    CommonLongPanelDialog(Activity context) {
        this.mContext = context;
    }

    public void setContentView(final String contentViewName, final boolean isAutoAdaptLayout) {
        mDialog = CustomScaleDialog.newInstance(mContext, CustomScaleDialog.TYPE_PANEL);
        // All four ratios are -1, which is also the default CommonScaleDialog keeps when no ratio
        // is set.
        mDialog.setLayoutRatio(-1, -1,-1, -1);
        mDialog.setContentView("lt_common_dialog", false);
        // Marked not cancelable; the back or close icon, which pops the DialogStack, is the exit
        // this class provides.
        mDialog.setCancelable(false);
        mDialog.setOnCreateViewListener(new CustomScaleDialog.IOnCreateViewListener() {
            @Override
            public void setViewAction(View contentView, int screenOrientation) {
                iv_back = contentView.findViewById(ResUtil.getResId(mContext, "id", "lt_iv_dialog_back"));
                iv_logo = contentView.findViewById(ResUtil.getResId(mContext, "id", "lt_iv_dialog_logo"));
                tv_help = contentView.findViewById(ResUtil.getResId(mContext, "id", "lt_tv_dialog_help"));
                tv_help.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                tv_help.getPaint().setAntiAlias(true);

                if (backType == 1) {
                    iv_back.setVisibility(View.VISIBLE);
                    iv_back.setBackgroundResource(ResUtil.getMipmapId(mContext, "lt_ic_diy_back"));
                } else if (backType == 2) {
                    iv_back.setVisibility(View.VISIBLE);
                    iv_back.setBackgroundResource(ResUtil.getMipmapId(mContext, "lt_ic_close"));
                } else {
                    iv_back.setVisibility(View.GONE);
                }
                // Types 1 and 2 show the same text; they differ only in what initAction does on a
                // click.
                if (helpType == 1) {
                    tv_help.setVisibility(View.VISIBLE);
                    tv_help.setText("遇到问题");
                } else if (helpType == 2) {
                    tv_help.setVisibility(View.VISIBLE);
                    tv_help.setText("遇到问题");
                } else {
                    tv_help.setVisibility(View.GONE);
                }

                contentViewGroup = contentView.findViewById(ResUtil.getResId(mContext, "id", "lt_view_dialog_content"));
                int resourceId;
                // With auto-adapt, the plain name is used. Otherwise the wrapped dialog's
                // orientation picks a suffixed variant: "foo" becomes "foo_landscape" in landscape
                // and "foo_portrait" in portrait.
                if (isAutoAdaptLayout) {
                    resourceId = ResUtil.getResId(mContext, "layout", contentViewName);
                } else if(mDialog.mScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    resourceId = ResUtil.getResId(mContext, "layout", contentViewName + "_portrait");
                } else {
                    resourceId = ResUtil.getResId(mContext, "layout", contentViewName + "_landscape");
                }
                // Inflated with no parent, then added to the content container when inflation
                // returns a view.
                View sub = LayoutInflater.from(mContext).inflate(resourceId, null);
                if(sub != null) {
                    contentViewGroup.addView(sub);
                }
                // The listener receives the sub layout even when it was null and not added.
                if(mOnCreateSubViewListener != null) {
                    mOnCreateSubViewListener.setSubViewAction(sub, screenOrientation);
                }
                // Click actions are attached last, after iv_back and tv_help have been found
                // above.
                initAction();
            }
        });
    }

    void setOnCreateSubViewListener(CommonScaleDialog.IOnCreateSubViewListener listener) {
        this.mOnCreateSubViewListener = listener;
    }

    void setHelpType(int helpType) {
        this.helpType = helpType;
    }

    void setBackType(int backType) {
        this.backType = backType;
    }

    public void setBackListener(Listener listener) {
        backListener = listener;
    }

    /**
     * Does nothing until the views exist, because iv_logo is found only in the view-creation
     * callback. It uses the same suffix rule as the sub layout: with isAutoAdapt false, "logo"
     * becomes "logo_portrait" in portrait.
     */
    void setLogo(String logoName, boolean isAutoAdapt) {
        if (iv_logo == null) {
            return;
        }
        if (!isAutoAdapt) {
            if(mDialog.mScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                logoName = logoName  + "_portrait";
            } else {
                logoName = logoName + "_landscape";
            }
        }
        int resourceId = ResUtil.getMipmapId(mContext, logoName);
        iv_logo.setBackgroundResource(resourceId);
    }

    private void initAction() {
        // Unlike the help link, the back icon's listener is not wrapped in ClickProxy.
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the stack first, then lets the caller react through backListener.
                DialogStack.getInstance().pop(mContext);
                if(backListener != null) {
                    backListener.onBack();
                }
            }
        });
        tv_help.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 1 opens the SDK helper, and type 2 pushes a help-centre dialog onto the
                // stack above this one. Any other type does nothing on a click.
                if (helpType == 1) {
                    PritatixSDK.getInstance().helper("lt_sdk_helper", null,null, null);
                } else if (helpType == 2) {
                    DialogStack.getInstance().push(CommonDialogFactory.getInstance().
                            createHelpCenterDialog(mContext, true), mContext);
                }
            }
        }));
    }

    @Override
    public void show() {
        if (mDialog != null) {
            mDialog.show(mContext);
        }
    }

    /**
     * Dismisses the wrapped dialog, then clears the inflated sub layout from its container.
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

    /**
     * Hides only when the wrapped dialog is not already hidden.
     */
    @Override
    public void hide() {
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

    /**
     * Implemented by callers that need to act after the back icon closes the dialog.
     */
    public interface Listener {
        void onBack();
    }
}
