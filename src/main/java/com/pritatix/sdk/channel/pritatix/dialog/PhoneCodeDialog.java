/*
 * Code-entry step of an SMS flow. It shows the masked target number, starts the resend countdown
 * as soon as the view is wired, and reports events to the callable. Tapping the resend label sends
 * action "send"; when CodeEditText reports completion, it sends action "code" with the entered
 * text. A number in the form (area)number is split and shown as +area followed by the masked
 * number. clearCode empties the input, and dismiss cancels the timer.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.view.CodeEditText;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.StringUtil;
import com.pritatix.sdk.view.ClickProxy;

import java.util.HashMap;
import java.util.Map;

public class PhoneCodeDialog extends CommonScaleDialog {

    private TextView mTvPhoneNum;
    private CodeEditText mCodeEditText;
    private TextView mTvSendCode;

    private CountDownTimer mTimer;

    /**
     * time is a length in milliseconds, passed unchanged to the countdown started in initCodeView.
     */
    public PhoneCodeDialog(final Activity activity, final String phoneNum, final long time, final Callable callable) {
        super(activity);
        setSubContentView("lt_phone_code", true);
        setLtTitle("请输入短信验证码");
        setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View subView, int screenOrientation) {
                initCodeView(activity, subView, screenOrientation, phoneNum, time, callable);
            }
        });
        setBackVisible(1, new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogStack.getInstance().pop(activity);
            }
        }));
        setSubmitText("", null);
    }

    private void initCodeView(final Activity activity, View subView, int screenOrientation, final String phoneNum, final long time, final Callable<Map<String, String>> callable) {
        mTvPhoneNum = (TextView) subView.findViewById(ResUtil.getId(activity, "tv_phone_num"));
        // For (852)91234567, area is 852 and phone is 91234567. The label then shows +852, two
        // spaces and the result of getAccountName on 91234567.
        if (phoneNum.contains("(")) {
            String area = phoneNum.substring(phoneNum.indexOf("(") + 1, phoneNum.indexOf(")"));
            String phone = phoneNum.substring(phoneNum.indexOf(")") + 1);
            mTvPhoneNum.setText("+" + area + "  " + StringUtil.getAccountName(phone));
        } else {
            mTvPhoneNum.setText(StringUtil.getAccountName(phoneNum));
        }

        mTvSendCode = (TextView) subView.findViewById(ResUtil.getId(activity, "tv_send_code"));
        // The countdown starts on open, so resending stays locked for the first time milliseconds.
        // mTvSendCode must be assigned before this call.
        setCodeBtnCountDown(activity, time);
        mTvSendCode.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resend event carries only the action. The receiver has to know the number
                // itself.
                Map<String, String> map = new HashMap<>();
                map.put("action", "send");
                callable.call(map);
            }
        }));

        mCodeEditText = (CodeEditText) subView.findViewById(ResUtil.getId(activity, "codeEditText"));
        mCodeEditText.setOnTextFinishListener(new CodeEditText.OnTextFinishListener() {
            @Override
            public void onTextFinish(CharSequence sequence, int index) {
                // The index argument is ignored; only the finished text is sent, under the key
                // code.
                Map<String, String> map = new HashMap<>();
                map.put("action", "code");
                map.put("code", sequence.toString());
                callable.call(map);
            }
        });
    }

    /**
     * The null check allows calls before the sub view has been wired.
     */
    public void clearCode() {
        if (mCodeEditText != null) {
            mCodeEditText.setText("");
        }
    }

    /**
     * 获取验证码按钮开始倒计时
     */
    public void setCodeBtnCountDown(Activity activity, long time) {
        mTvSendCode.setTextColor(activity.getResources().getColor(
                ResUtil.getResId(activity, "color", "lt_common_text_gray")));
        mTvSendCode.setBackgroundResource(ResUtil.getResId(activity, "drawable", "lt_btn_bg_gray_shape"));
        mTvSendCode.setEnabled(false);

        mTimer = getCountDownTimer(activity, mTvSendCode, time);
        mTimer.start();
    }

    private CountDownTimer getCountDownTimer(final Activity context,
                                             final TextView tvCode, long time) {
        CountDownTimer timer = new CountDownTimer(time, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                String s = String.valueOf((int) (millisUntilFinished / 1000));
                // Shows bare whole seconds, truncated, so 59999 ms left shows 59s.
                tvCode.setText(s + "s");
            }

            @Override
            public void onFinish() {
                // Restores the label text, color and white background, and re-enables resending.
                tvCode.setText("获取验证码");
                tvCode.setTextColor(context.getResources().getColor(
                        ResUtil.getResId(context, "color", "lt_sdk_theme_color")));
                tvCode.setBackgroundResource(ResUtil.getResId(context, "drawable", "lt_btn_bg_white_shape"));
                tvCode.setEnabled(true);
            }
        };
        return timer;
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void dismiss() {
        // Cancelling after dismissing stops further ticks from writing to the label.
        super.dismiss();
        stopTimer();
    }
}
