/*
 * Runs a login in which the user texts a code from their phone: it shows a code and a destination
 * number taken from an MtCodeBean, opens the system SMS composer filled in with them, then logs in
 * with that same code. The constructor only configures a CustomScaleDialog; the widgets are found
 * and wired in initViewAction once the dialog hands over its layout. Two countdown timers gate the
 * buttons: the re-request button stays disabled for the bean's timeout, and the login button for
 * eight seconds after each composer launch. A successful re-request replaces mMtCodeBean, which
 * the content, send and login paths all read at the time they run, and dismiss cancels both
 * timers.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.MtCodeBean;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.dialog.IDialog;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.CustomScaleDialog;

import java.util.HashMap;
import java.util.Map;

//短信登陆
public class VerifySmsDialog implements IDialog {

    private Activity mActivity;
    private CustomScaleDialog mDialog;
    /**
     * Current code and destination number; a successful re-request replaces it, so every handler
     * reads this field when clicked instead of holding an earlier copy.
     */
    private MtCodeBean mMtCodeBean;
    /**
     * Mirrors the agreement checkbox, starting from the constructor argument; the login button
     * refuses to proceed while it is false.
     */
    private Boolean mIsAgreement;
    /**
     * Full number, sent in the re-request and login calls; only a masked copy is put on screen.
     */
    private String mPhoneNum;

    private ImageView lt_iv_dialog_back;
    private TextView lt_tv_top_tip;
    private TextView verify_sms_text;
    private TextView verify_sms_content;
    private TextView verify_sms_phone;
    private ImageView verify_sms_send;
    private Button btn_negative;
    private Button btn_positive;

    /**
     * leftTimer gates the re-request button and rightTimer the login button; each is cancelled
     * before being replaced, so no two countdowns write to the same button.
     */
    private CountDownTimer leftTimer;
    private CountDownTimer rightTimer;

    public VerifySmsDialog(Activity activity, MtCodeBean bean, String phoneNum, boolean isAgreement) {
        mActivity = activity;
        mMtCodeBean = bean;
        mIsAgreement = isAgreement;
        mPhoneNum = phoneNum;
        mDialog = CustomScaleDialog.newInstance(activity, CustomScaleDialog.TYPE_SCALE);
        mDialog.setLayoutRatio(-1, -1, -1, -1);
        mDialog.setContentView("lt_verify_sms_dialog", false);
        mDialog.setCancelable(false);
        // Widget lookup and wiring wait for this listener, which supplies the layout view.
        mDialog.setOnCreateViewListener(new CustomScaleDialog.IOnCreateViewListener() {
            @Override
            public void setViewAction(View layoutView, int screenOrientation) {
                initViewAction(layoutView, screenOrientation);
            }
        });
    }

    @Override
    public void show() {
        if (mDialog != null) {
            mDialog.show(mActivity);
        }
    }

    private void initViewAction(View layoutView, int screenOrientation) {
        Activity activity = mDialog.getActivity();
        int lt_iv_dialog_back_ids = ResUtil.getResId(activity, "id", "lt_iv_dialog_back");
        int lt_tv_top_tip_ids = ResUtil.getResId(activity, "id", "lt_tv_top_tip");
        int verify_sms_text_ids = ResUtil.getResId(activity, "id", "verify_sms_text");
        int verify_sms_content_ids = ResUtil.getResId(activity, "id", "verify_sms_content");
        int verify_sms_phone_ids = ResUtil.getResId(activity, "id", "verify_sms_phone");
        int verify_sms_send_ids = ResUtil.getResId(activity, "id", "verify_sms_send");
        int btn_negative_ids = ResUtil.getResId(activity, "id", "btn_negative");
        int btn_positive_ids = ResUtil.getResId(activity, "id", "btn_positive");

        //找出控件
        lt_iv_dialog_back = (ImageView) layoutView.findViewById(lt_iv_dialog_back_ids);
        lt_tv_top_tip = (TextView) layoutView.findViewById(lt_tv_top_tip_ids);
        verify_sms_text = (TextView) layoutView.findViewById(verify_sms_text_ids);
        verify_sms_content = (TextView) layoutView.findViewById(verify_sms_content_ids);
        verify_sms_phone = (TextView) layoutView.findViewById(verify_sms_phone_ids);
        verify_sms_send = (ImageView) layoutView.findViewById(verify_sms_send_ids);
        btn_negative = (Button) layoutView.findViewById(btn_negative_ids);
        btn_positive = (Button) layoutView.findViewById(btn_positive_ids);

        // The re-request countdown starts as soon as the view is built, so that button stays
        // disabled for the bean's timeout from first display.
        setPhoneNumUi();
        setAgreementUi(layoutView);

        //设置内容
        refreshContent();
        setNegBtn();
        //添加行为
        setAction();
    }

    //设置手机号控件
    private void setPhoneNumUi() {
        // Keeps the first 3 and last 4 characters, e.g. "12345678901" becomes "123****8901"; a
        // value shorter than 7 characters does not match and is shown unchanged.
        String maskPhoneNum = mPhoneNum.replaceAll("(.{3}).*(.{4})", "$1****$2");
        String formatPhoneStr = ResUtil.getString(mActivity, "lt_sms_login_phone_num");
        verify_sms_text.setText(String.format(formatPhoneStr, maskPhoneNum));
    }

    private void setAgreementUi(View layoutView) {
        //同意协议勾选控件
        CommonViewUtil.setAgreement(mActivity, layoutView, mIsAgreement, new Callable<Boolean>() {
            @Override
            public void call(Boolean data) {
                if (data) {
                    mIsAgreement = true;
                } else {
                    mIsAgreement = false;
                }
            }
        });
    }

    //点击行为处理
    private void setAction() {
        //返回键
        lt_iv_dialog_back.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogStack.getInstance().pop(mActivity);
            }
        }));

        //登陆遇到问题
        lt_tv_top_tip.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PritatixSDK.getInstance().helper("lt_sdk_helper", null, null, null);
            }
        }));

        //点击发短信
        verify_sms_send.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no app can take the intent, startActivity throws, the toast is shown, and the
                // login button's countdown is not started because setPosiBtn comes after it.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    // The smsto URI sets the recipient and the sms_body extra fills in the message
                    // with the code.
                    intent.setData(Uri.parse("smsto:" + mMtCodeBean.getMoPhone()));
                    intent.putExtra("sms_body", mMtCodeBean.getCode());
                    mActivity.startActivity(intent);
                    setPosiBtn();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("打开短信页面异常");
                }
            }
        }));

        //重新获取
        btn_negative.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //上报后重新下发验证码
                PritatixUserManager.getInstance().ssLoginReport(mActivity, "7", "");
                sendDownCode();
            }
        }));

        //登录按钮
        btn_positive.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement is checked before any report or network call, so refusing costs
                // nothing.
                if (!mIsAgreement) {
                    ToastUtils.show("请同意勾选：阅读并同意接受《用户协议》与《隐私政策》");
                    return;
                }
                PritatixUserManager.getInstance().ssLoginReport(mActivity, "8", "");
                // Logs in with the code shown on screen from the current bean; there is no code
                // typed by the user.
                goLogin(mMtCodeBean.getCode());
            }
        }));
    }

    //刷新页面内容
    private void refreshContent() {
        // Called on first build and after each successful re-request so the screen matches
        // mMtCodeBean.
        verify_sms_content.setText(mMtCodeBean.getCode());
        verify_sms_phone.setText(mMtCodeBean.getMoPhone());
    }

    /**
     * 设置确认按钮状态，禁用，并计时
     */
    private void setPosiBtn() {
        // Cancelling the old timer means a second send restarts the full eight seconds and the
        // earlier timer's finish callback cannot re-enable the button early.
        if (rightTimer != null) {
            rightTimer.cancel();
        }

        btn_positive.setBackgroundResource(ResUtil.getResId(mActivity, "drawable", "lt_btn_bg_gray_solid"));
        btn_positive.setEnabled(false);
        long disableMillis = 8 * 1000;//8秒禁用
        String btnName = "我已发送";
        rightTimer = getCountDownTimer(btn_positive, btnName, disableMillis, new Callable() {
            @Override
            public void call(Object data) {
                btn_positive.setText(btnName);
                btn_positive.setBackgroundResource(ResUtil.getResId(mActivity, "drawable", "lt_btn_bg_blue_shape"));
                btn_positive.setEnabled(true);
            }
        });
        rightTimer.start();
    }

    /**
     * 设置手动获取按钮状态，禁用，，并计时
     */
    private void setNegBtn() {
        if (leftTimer != null) {
            leftTimer.cancel();
        }

        btn_negative.setBackgroundResource(ResUtil.getResId(mActivity, "drawable", "lt_btn_bg_gray_shape"));
        btn_negative.setTextColor(mActivity.getResources().getColor(ResUtil.getResId(mActivity, "color", "lt_common_text_gray")));
        btn_negative.setEnabled(false);
        // Timeout is taken as seconds, e.g. a timeout of 60 gives 60000 ms of disabled re-request
        // button.
        long disableMillis = mMtCodeBean.getTimeout() * 1000;//count秒禁用
        String btnName = "重新获取";
        leftTimer = getCountDownTimer(btn_negative, btnName, disableMillis, new Callable() {
            @Override
            public void call(Object data) {
                btn_negative.setText(btnName);
                btn_negative.setTextColor(mActivity.getResources().getColor(ResUtil.getResId(mActivity, "color", "lt_sdk_theme_color")));
                btn_negative.setBackgroundResource(ResUtil.getResId(mActivity, "drawable", "lt_btn_bg_white_shape"));
                btn_negative.setEnabled(true);
            }
        });
        leftTimer.start();
    }

    //下发验证码
    private void sendDownCode() {
        // Re-request reuses the full number; on success the bean, on-screen text and countdown are
        // all replaced.
        Map map = new HashMap<>();
        map.put("phone", mPhoneNum);
        map.put("type", "LOGIN_MT");
        CommonHttpService.sendPhoneMtCode(mActivity, map, false, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                try {
                    if (baseBean == null) {
                        ToastUtils.show(ResUtil.getString(mActivity, "lt_data_format_msg"));
                        return;
                    }
                    // A status that is not an integer throws here, lands in the catch below and is
                    // only logged, with no toast.
                    int statusNum = Integer.parseInt(baseBean.getStatus());
                    // Only this status carries a new bean: it replaces mMtCodeBean, refreshes the
                    // shown code and number, and restarts the re-request countdown; any other
                    // status shows the server's message as a long toast.
                    if (statusNum == 70023) {
                        //已下发下行信息，刷新验证码内容
                        mMtCodeBean = new Gson().fromJson(baseBean.getData(), MtCodeBean.class);
                        refreshContent();
                        setNegBtn();
                    } else {
                        Toast.makeText(mActivity, baseBean.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    //登录
    private void goLogin(String verifyCode) {
        // The result is passed straight to the user manager with fixed empty strings and false
        // flags; this dialog does not inspect it.
        CommonHttpService.phoneCodeLogin(mActivity, mPhoneNum, verifyCode, "mo", new Callable<BaseBean>() {
            @Override
            public void call(BaseBean data) {
                PritatixUserManager.getInstance().handleLoginResult(mActivity, data, "", "", false, false, false);
            }
        });
    }

    /**
     * @param text     按钮显示的文字
     * @param totalMillis 倒计时总时间，毫秒
     * @param callable 倒计时完成后的回调
     */
    private CountDownTimer getCountDownTimer(Button button, final String text, long totalMillis, Callable callable) {
        // Ticks every second and shows whole seconds, truncated, so 7999 ms left shows
        // "label(7s)"; the label without a count is restored only by the callable in onFinish.
        CountDownTimer countDownTimer = new CountDownTimer(totalMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) (millisUntilFinished / 1000);
                String count = String.valueOf(seconds);
                button.setText(text + "(" + count + "s)");
            }

            @Override
            public void onFinish() {
                if (callable != null) {
                    callable.call("");
                }
            }
        };
        return countDownTimer;
    }

    /**
     * Public so the countdowns can be stopped without dismissing; dismiss also calls it.
     */
    public void stopTimer() {
        if (leftTimer != null) {
            leftTimer.cancel();
        }
        if (rightTimer != null) {
            rightTimer.cancel();
        }
    }

    @Override
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // Timers are cancelled after dismissal so no later tick or finish callback updates the
        // buttons.
        stopTimer();
    }

    @Override
    public void hide() {
        // Hiding leaves both timers running, so countdowns keep going while the dialog is hidden
        // and continue after display.
        if (mDialog != null && !mDialog.isHidden()) {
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
