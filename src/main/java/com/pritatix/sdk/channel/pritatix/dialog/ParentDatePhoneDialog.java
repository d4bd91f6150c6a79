/*
 * Guardian verification dialog. The user picks a birth date in an inline DatePicker, enters a
 * phone number and an SMS code, and each event goes to the one callable given to the constructor.
 * The send-code tap and the submit tap both check that a birth date is set, that it gives an age
 * of at least 18, and that the phone number passes PreCheck. Each then passes the callable a map
 * whose "action" value is "send" or "submit". All views are wired only when the parent dialog
 * calls the sub-view listener, so the view fields stay null until then. setCodeBtnCountDown, which
 * locks the send label, is left to the receiver of the send event, and dismiss cancels its timer.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * 家长(监护人)验证
 */
public class ParentDatePhoneDialog extends CommonScaleDialog {

    /**
     * Holds the chosen date as year-month-day text with dashes. Only the picker toggle fills it,
     * and both validators strip the dashes before computing the age.
     */
    private EditText mBirthDateEdit;
    private EditText mPhoneNumEdit;
    private EditText mCodeEdit;
    private TextView mTvSendCode;

    /**
     * Assigned by setCodeBtnCountDown, and each call replaces it. stopTimer therefore cancels only
     * the most recent timer.
     */
    private CountDownTimer mTimer;
    /**
     * Countdown length in milliseconds: 120 * 1000 = 120000, so the first tick shows about 120
     * seconds left.
     */
    private long mTime = 120 * 1000;

    /**
     * True while the DatePicker is open. The shared toggle listener reads it to decide whether a
     * tap opens the picker or commits the picked date.
     */
    private boolean showDatePick = false;

    /**
     * Sets an empty submit text with no listener. The layout's own lt_common_submit button is
     * looked up and wired inside initView instead.
     */
    public ParentDatePhoneDialog(final Activity activity, final Callable callable) {
        super(activity);
        new CommonScaleDialog(activity);
        setSubContentView("lt_parent_date_phone", true);
        setLtTitle("监护人（家长）认证");
        setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View subView, int screenOrientation) {
                initView(activity, subView, screenOrientation, callable);
            }
        });
        setBackVisible(1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogStack.getInstance().pop(activity);
            }
        });
        setSubmitText("", null);
    }

    /**
     * The callable is typed here as Callable<Map<String, String>>, although the constructor
     * accepts a raw Callable. Every event it receives is a map from String to String.
     */
    private void initView(final Activity activity, View subView, int screenOrientation, final Callable<Map<String, String>> callable) {
        mBirthDateEdit = (EditText) subView.findViewById(ResUtil.getId(activity, "item_birth_date_et"));

        final DatePicker datePicker = (DatePicker) subView.findViewById(ResUtil.getId(activity, "date_picker"));
        // Hides the calendar view so that the picker shows only its date fields.
        datePicker.setCalendarViewShown(false);

        mPhoneNumEdit = CommonViewUtil.setCommonEdit(activity, subView, "请输入监护人（家长）电话", "item_phone_num");

        // The code field is the et_content child inside the item_code container, so item_code must
        // be found first.
        mCodeEdit = (EditText) subView.findViewById(ResUtil.getId(activity, "item_code")).findViewById(ResUtil.getId(activity, "et_content"));
        CommonViewUtil.setEditTextInputSpace(mCodeEdit);
        mTvSendCode = (TextView) subView.findViewById(ResUtil.getId(activity, "tv_code"));
        mTvSendCode.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String birth = mBirthDateEdit.getText().toString().trim();

                if (PreCheck.isAnyBlankOrNull(birth)) {
                    ToastUtils.show("请选择监护人（家长）出生年月");
                    return;
                }

                // Removing the dashes turns 1980-05-07 into 19800507. getAge receives this compact
                // form.
                String birthDate = birth.replace("-", "");
                int age = DateUtil.getAge(birthDate);

                // A guardian must be at least 18. getAge gives -1 for an unparsable or future
                // date, so that is rejected too.
                if (age < 18) {
                    ToastUtils.show("请选择正确的家长生日");
                    return;
                }

                String phoneNum = mPhoneNumEdit.getText().toString().trim();

                if (!PreCheck.isPhoneNum(phoneNum)) {
                    ToastUtils.show("请输入正确的手机号码");
                    return;
                }


                // The send event carries only the number, under the key phoneNum. The birth date
                // is checked but not sent.
                Map<String, String> map = new HashMap<>();
                map.put("action", "send");
                map.put("phoneNum", phoneNum);
                callable.call(map);

            }
        }));

        final TextView chooseBirthDate = (TextView) subView.findViewById(ResUtil.getId(activity, "item_choose_birth_date"));
        final ImageView chooseArrowImg = (ImageView) subView.findViewById(ResUtil.getId(activity, "choose_arrow_img"));
        final RelativeLayout phoneCodeRl = (RelativeLayout) subView.findViewById(ResUtil.getId(activity, "parent_date_phone_code_rl"));

        // One listener serves both the label and the arrow. When the picker is closed, it opens it
        // and hides the phone and code block. When it is open, it closes it, restores that block
        // and writes the picked date into mBirthDateEdit.
        ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showDatePick) {
                    showDatePick = false;
                    chooseBirthDate.setText("请选择");
                    chooseArrowImg.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_under_arrow"));
                    phoneCodeRl.setVisibility(View.VISIBLE);
                    datePicker.setVisibility(View.GONE);
                    // DatePicker months are zero-based, hence the +1. Month and day are padded to
                    // two digits, so year 1980, month index 4 and day 7 give 1980-05-07.
                    int month = datePicker.getMonth() + 1;
                    String m = String.valueOf(month);
                    if (month < 10) {
                        m = "0" + m;
                    }

                    int day = datePicker.getDayOfMonth();
                    String d = String.valueOf(day);
                    if (day < 10) {
                        d = "0" + d;
                    }
                    String date = datePicker.getYear() + "-" + m + "-" + d;
                    mBirthDateEdit.setText(date);
                } else {
                    showDatePick = true;
                    chooseBirthDate.setText("完成");
                    chooseArrowImg.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_up_arrow"));
                    phoneCodeRl.setVisibility(View.GONE);
                    datePicker.setVisibility(View.VISIBLE);
                }
            }
        });

        chooseBirthDate.setOnClickListener(clickProxy);
        chooseArrowImg.setOnClickListener(clickProxy);
        // Only closes the picker and resets the toggle without reading the picker. A date changed
        // in the picker but not confirmed with the toggle is therefore not written to the field.
        mBirthDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePick = false;
                chooseBirthDate.setText("请选择");
                chooseArrowImg.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_under_arrow"));
                phoneCodeRl.setVisibility(View.VISIBLE);
                datePicker.setVisibility(View.GONE);
            }
        });

        Button submitBtn = (Button) subView.findViewById(ResUtil.getId(activity, "lt_common_submit"));
        // Repeats the send-code checks, then also requires a non-blank code.
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String birth = mBirthDateEdit.getText().toString().trim();

                if (PreCheck.isAnyBlankOrNull(birth)) {
                    ToastUtils.show("请选择监护人（家长）出生年月");
                    return;
                }


                // Compact form, for example 19800507, which is also the value sent as birthDate.
                String birthDate = birth.replace("-", "");
                int age = DateUtil.getAge(birthDate);

                if (age < 18) {
                    ToastUtils.show("请选择正确的家长生日");
                    return;
                }

                String phoneNum = mPhoneNumEdit.getText().toString().trim();

                if (!PreCheck.isPhoneNum(phoneNum)) {
                    ToastUtils.show("请输入正确的手机号码");
                    return;
                }
                String code = mCodeEdit.getText().toString().trim();
                if (PreCheck.isAnyBlankOrNull(code)) {
                    ToastUtils.show("请输入短信验证码");
                    return;
                }
                // The submit event uses the key phone, while the send event uses phoneNum.
                // Receivers must read the key that matches the action.
                Map<String, String> map = new HashMap<>();
                map.put("action", "submit");
                map.put("phone", phoneNum);
                map.put("birthDate", birthDate);
                map.put("code", code);
                callable.call(map);
            }
        });
    }


    /**
     * 获取验证码按钮开始倒计时
     */
    public void setCodeBtnCountDown(Activity activity) {
        // Greys out and disables the send label, then starts a new 120-second timer. It must be
        // called after initView has run, because mTvSendCode is null before that.
        mTvSendCode.setTextColor(activity.getResources().getColor(
                ResUtil.getResId(activity, "color", "lt_common_text_gray")));
        mTvSendCode.setEnabled(false);

        mTimer = getCountDownTimer(activity, mTvSendCode);
        mTimer.start();
    }

    private CountDownTimer getCountDownTimer(final Activity context,
                                             final TextView tvCode) {
        CountDownTimer timer = new CountDownTimer(mTime, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Seconds are truncated, so 119999 ms left shows 119.
                String s = String.valueOf((int) (millisUntilFinished / 1000));
                tvCode.setText(s + "s重新获取");
            }

            @Override
            public void onFinish() {
                // Restores the theme color and re-enables the label so that a new code can be
                // requested.
                tvCode.setText("重新获取");
                tvCode.setTextColor(context.getResources().getColor(
                        ResUtil.getResId(context, "color", "lt_sdk_theme_color")));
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
        // Cancelling the timer after dismissing stops further ticks from writing to the label of a
        // dialog that is gone.
        super.dismiss();
        stopTimer();
    }
}
