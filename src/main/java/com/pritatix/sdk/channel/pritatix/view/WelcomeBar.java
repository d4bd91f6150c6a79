/*
 * A top-of-screen dialog that greets the user after automatic login. The constructor fixes the
 * window's offset, width and fullscreen flag; show(account, id) builds the message and shows the
 * dialog; onStart sizes the window and attaches a slide that drops the bar in, reverses it back
 * out and dismisses on end. The window is not focusable, so key input stays with the activity
 * beneath.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritatix.notchlib.NotchScreenManager;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.sdk.util.StringUtil;

/**
 * 自动登录欢迎提示条
 *
 */
public class WelcomeBar extends Dialog {

    private Activity mActivity;
    private View mWelcomeView;
    /**
     * Length in ms of one pass of the slide; with one reversed repeat the bar is animated for
     * about twice this, 4000 ms.
     */
    private int durationTime = 2000;
    private int mWidth;
    private int mHeight;
    private int mScreenOrientation;

    public WelcomeBar(Activity activity) {
        super(activity, ResUtil.getResId(activity, "style", "CustomDialog"));
        mActivity = activity;
        this.setCanceledOnTouchOutside(false);
        final Window window = getWindow();
        final WindowManager.LayoutParams attributes = window.getAttributes();
        window.setBackgroundDrawable(new ColorDrawable());
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setGravity(Gravity.TOP);
        // A properties value that is not an integer makes parseInt throw out of the constructor.
        mScreenOrientation = Integer.parseInt(PropertiesUtil.getPropertiesValue("screenOrientation"));
        if (mScreenOrientation == 2) {//如果等于unspecified（2），获取屏幕实际方向
            mScreenOrientation = mActivity.getResources().getConfiguration().orientation;
        }
        // 竖屏全面屏且有刘海时，将窗口下移避开刘海区域
        if (mScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (PhoneUtil.isFullscreen(activity.getWindow())){// 如果为全面屏
                // 刘海区域高度
                final int notchScreenRect = (Integer) SharedPreferencesUtil.get(activity, "notch_screen_rect", 0);
                // A stored notch height of 0, the default when none was saved, leaves the window
                // at the top edge.
                if (notchScreenRect > 0) {
                    // window使用刘海屏setAttributesFlags标志
                    NotchScreenManager.getInstance().setDisplayInNotch(window);
                    // 设置窗口顶部偏移以避开刘海区域
                    attributes.x = 0;
                    // y moves the window down from its top gravity by the stored notch height,
                    // e.g. 80 puts the bar 80 px lower.
                    attributes.y = notchScreenRect;
                    window.setAttributes(attributes);
                }
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Width follows the current display shape, not mScreenOrientation: 2400x1080 gives 1320 px
        // (0.55), 1080x2400 gives 918 px (0.85).
        if (metrics.widthPixels > metrics.heightPixels) {//横屏
            mWidth = (int) (metrics.widthPixels * 0.55);
        } else {//竖屏
            mWidth = (int) (metrics.widthPixels * 0.85);
        }
        mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        applyCompat();
    }

    /**
     * 显示自动登陆提示界面
     */
    public void show(String account, String pritatixId) {
        // Any failure while inflating or building the text is printed and swallowed, leaving the
        // dialog unshown.
        try {
            int layoutId = ResUtil.getLayoutId(mActivity, "lt_welcome_bar");
            mWelcomeView = View.inflate(mActivity, layoutId, null);
            int id = ResUtil.getResId(mActivity, "id", "welcome_text");

            TextView welcomeText = mWelcomeView.findViewById(id);
            welcomeText.setSingleLine(true);

            String name;
            String msg;
            // Without an id the account is shown: "(44)12345" yields area 44 and account "12345",
            // and XXX becomes "+44 " plus the name. Area 86 or no bracket uses the name alone; a
            // "(" with no ")" makes substring throw, which the catch below takes.
            if (TextUtils.isEmpty(pritatixId)) {
                String areaCode = "";
                if (account.contains("(")) {
                    areaCode = account.substring(account.indexOf("(") + 1, account.indexOf(")"));
                    account = account.substring(account.indexOf(")") + 1);
                }

                name = StringUtil.getAccountName(account);
                if (!TextUtils.isEmpty(areaCode) && !"86".equals(areaCode)) {
                    msg = ResUtil.getString(mActivity, "lt_welcome_msg").replace("XXX", "+" + areaCode + " " + name);
                } else {
                    msg = ResUtil.getString(mActivity, "lt_welcome_msg").replace("XXX", name);
                }
            } else {
                int logoId = ResUtil.getResId(mActivity, "id", "welcome_logo");
                ImageView imageView = mWelcomeView.findViewById(logoId);
                imageView.setImageResource(ResUtil.getMipmapId(mActivity, "lt_mole_welcome_icon"));
                // replace removes every "test_" in the id, not only the leading one.
                if (pritatixId.startsWith("test_")) {
                    pritatixId = pritatixId.replace("test_", "");
                }

                name = StringUtil.getAccountName(pritatixId);
                msg = ResUtil.getString(mActivity, "lt_mole_welcome_msg").replace("XXX", name);
            }

            welcomeText.setText(msg);
            setContentView(mWelcomeView);
            // If the dialog is already showing, only the content view is replaced; onStart, which
            // sets the size and the animation, does not run again.
            if (!this.isShowing()) {
                show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dismisses and then puts the activity back into fullscreen mode through PhoneUtil.
     */
    private void close() {
        super.dismiss();
        PhoneUtil.setFullScreen(mActivity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applies the width worked out in the constructor with a wrap-content height.
        getWindow().setLayout(mWidth, mHeight);
        //为内容视图设置动画
        mWelcomeView.setAnimation(getAnimation());
    }

    /**
     * 设置动画
     */
    private Animation getAnimation() {
        //获取根视图的高度
        View rootView = getWindow().getDecorView();
        //强制测量值
        rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The decor view is measured without limits so its height is known before layout; starting
        // the slide at -height places the bar fully above its final spot.
        int height = rootView.getMeasuredHeight();
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -height, 0);
        // One reversed repeat makes the bar slide down and then back up the same path, after which
        // onAnimationEnd dismisses it.
        translateAnimation.setRepeatCount(1);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setDuration(durationTime);
        translateAnimation.setInterpolator(new DecelerateInterpolator(3f));
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                close();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return translateAnimation;
    }

    /**
     * API 19 及以上设置全屏标志
     */
    private void applyCompat() {
        // Below API 19 the window keeps its default flags.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
