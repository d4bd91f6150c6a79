/*
 * A reusable phone-and-SMS-code dialog. The constructor sets its title, submit label, phone hint,
 * agreement requirement, countdown length and callable. The country-area picker updates
 * mCountryArea, which sets how strictly the number is checked and is sent with every event except
 * one case noted below. Area 86 or blank gets the full PreCheck check; other areas need a
 * non-blank number, and at least 7 characters on submit. For the real-name and register-and-verify
 * titles, the send tap first reads a per-number record from SharedPreferences. When that record
 * requires it, the tap opens AliVerifyDialog and forwards the returned map. Submit checks the
 * number, the code and the optional agreement, then reports action "submit". setCodeBtnCountDown
 * locks the send label, and dismiss cancels its timer.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.sdk.view.ClickProxy;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 手机号和短信验证
 */
public class PhoneAndCodeDialog extends CommonScaleDialog {
    /**
     * Title strings. initCodeView and needVerify compare the title against the same literals as
     * bindIdcard and guestBind, so a change here must be made there too.
     */
    public static final String bindPhone = "绑定手机";
    public static final String bindIdcard = "实名认证";
    public static final String guestBind = "注册并认证";
    public static final String findPwd = "找回密码";
    public static final String modifyPwd = "修改登录密码";
    public static final String parentInfo = "监护人（家长）认证";
    private EditText mPhoneNumEdit;
    private EditText mCodeEdit;
    private TextView mTvSendCode;

    private CountDownTimer mTimer;

    /**
     * Countdown length in milliseconds, taken unchanged from the constructor.
     */
    private long mTime;

    /**
     * Area code without a plus sign, 86 by default. It is replaced each time the area picker calls
     * back.
     */
    private String mCountryArea = "86";
    /**
     * Stays false until the agreement callback reports a check. initCodeView resets it each time
     * the sub view is wired.
     */
    private Boolean mAgreement = false;

    /**
     * SharedPreferences file names, keyed by phone number. needVerify reads the idcard file when
     * the title is 实名认证 and the guest file for any other title.
     */
    public static final String PHONE_SMS_IDCARD_FILE = "phone_sms_idcard_file";
    public static final String PHONE_SMS_GUEST_FILE = "phone_sms_guest_file";

    public PhoneAndCodeDialog(final Activity activity, final String title, final String submitText,
                              final String phoneHint, final boolean needAgreement, long time,
                              final Callable callable) {
        super(activity);
        this.mTime = time;
        setSubContentView("lt_phone_and_code", true);
        setLtTitle(title);
        setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View subView, int screenOrientation) {
                initCodeView(activity, subView, screenOrientation, title, phoneHint, needAgreement, callable);
            }
        });
        setBackVisible(1, new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogStack.getInstance().pop(activity);
            }
        }));
        setSubmitText(submitText, new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Area 86 or blank uses the full phone check. Any other area only needs at least 7
                // characters, so 123456 under area 852 is rejected.
                String phoneNum = mPhoneNumEdit.getText().toString().trim();

                if (PreCheck.isAnyBlankOrNull(mCountryArea) || "86".equals(mCountryArea)) {
                    if (!PreCheck.isPhoneNum(phoneNum)) {
                        ToastUtils.show("请输入正确的手机号码");
                        return;
                    }
                } else {
                    if (PreCheck.isAnyBlankOrNull(phoneNum)) {
                        ToastUtils.show("请输入您的手机号码");
                        return;
                    }

                    if (phoneNum.length() < 7) {
                        ToastUtils.show("请输入正确的手机号码");
                        return;
                    }
                }

                String code = mCodeEdit.getText().toString().trim();
                if (PreCheck.isAnyBlankOrNull(code)) {
                    ToastUtils.show("请输入短信验证码");
                    return;
                }

                // The agreement is enforced only when the constructor flag is set. Otherwise
                // mAgreement is ignored.
                if (needAgreement) {
                    if (!mAgreement) {
                        ToastUtils.show("请同意勾选：阅读并同意接受《用户协议》与《隐私政策》");
                        return;
                    }
                }

                // Unlike the send event, the submit event names the number phone and always
                // includes the area.
                Map<String, String> map = new HashMap<>();
                map.put("action", "submit");
                map.put("phone", phoneNum);
                map.put("code", code);
                map.put("area", mCountryArea);

                callable.call(map);
            }
        }));
    }

    private void initCodeView(final Activity activity, View subView, int screenOrientation, final String title,
                              String phoneHint, final boolean needAgreement,
                              final Callable<Map<String, String>> callable) {
        // getAreaPhoneItem returns its views in a map, and the phone field is stored under the key
        // phoneNumEdit. Its country callback is the only place mCountryArea changes.
        Map<String, View> areaPhoneViews = CommonViewUtil.getAreaPhoneItem(activity,
                subView.findViewById(ResUtil.getId(activity, "item_area_phone_num")), false, null,
                new Callable<CountryBean>() {
                    @Override
                    public void call(CountryBean countryBean) {
                        mCountryArea = countryBean.getArea();
                    }
                });
        mPhoneNumEdit = (EditText) areaPhoneViews.get("phoneNumEdit");
        // A blank hint keeps the layout's default hint.
        if (!PreCheck.isAnyBlankOrNull(phoneHint)) {
            mPhoneNumEdit.setHint(phoneHint);
        }

        mCodeEdit = (EditText) subView.findViewById(ResUtil.getId(activity, "item_code")).findViewById(ResUtil.getId(activity, "et_content"));
        //验证码设置不输入空格
        CommonViewUtil.setEditTextInputSpace(mCodeEdit);
        mTvSendCode = (TextView) subView.findViewById(ResUtil.getId(activity, "tv_code"));
        mTvSendCode.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phoneNum = mPhoneNumEdit.getText().toString().trim();
                // This check is looser than the one on submit: outside area 86, any non-blank
                // number passes here, with no minimum length.
                if (PreCheck.isAnyBlankOrNull(mCountryArea) || "86".equals(mCountryArea)) {
                    if (!PreCheck.isPhoneNum(phoneNum)) {
                        ToastUtils.show("请输入正确的手机号码");
                        return;
                    }
                } else {
                    if (PreCheck.isAnyBlankOrNull(phoneNum)) {
                        ToastUtils.show("请输入正确的手机号码");
                        return;
                    }
                }

                //如果是实名认证或者注册并认证
                if ("实名认证".equals(title) || "注册并认证".equals(title)) {
                    // Records are keyed by the bare number for area 86 or blank, and by
                    // (area)number otherwise. For example, area 852 and number 91234567 give
                    // (852)91234567.
                    boolean shouldVerify = needVerify(activity, PreCheck.isAnyBlankOrNull(mCountryArea) || "86".equals(mCountryArea)
                            ? phoneNum : "(" + mCountryArea + ")" + phoneNum, title);
                    if (shouldVerify) {
                        // Nothing is sent until AliVerifyDialog returns. The send fields are added
                        // to the map it returns, and a null result sends nothing.
                        new AliVerifyDialog(activity).showAliVerify(new Callable<Map>() {
                            @Override
                            public void call(final Map result) {
                                if (callable != null && result != null) {
                                    // Epoch milliseconds, as a string.
                                    result.put("timestamp",String.valueOf(new Date().getTime()));
                                    result.put("action", "send");
                                    result.put("needVerify", "1");
                                    result.put("phoneNum", phoneNum);
                                    result.put("area", mCountryArea);
                                    callable.call(result);
                                }
                            }
                        });
                    } else {
                        // The unverified path sends the same keys, with needVerify set to 0.
                        Map<String, String> map = new HashMap<>();
                        map.put("timestamp", String.valueOf(new Date().getTime()));
                        map.put("phoneNum", phoneNum);
                        map.put("needVerify", "0");
                        map.put("area", mCountryArea);
                        map.put("action", "send");
                        callable.call(map);
                    }
                } else {
                    // Other titles send only the action, the number and the area, with no
                    // timestamp or needVerify.
                    Map<String, String> map = new HashMap<>();
                    map.put("action", "send");
                    map.put("phoneNum", phoneNum);
                    map.put("area", mCountryArea);
                    callable.call(map);
                }
            }
        }));

        // When needAgreement is false, the agreement view is not wired here and mAgreement stays
        // unused.
        if (needAgreement) {
            mAgreement = false;
            CommonViewUtil.setAgreement(activity, subView, mAgreement, new Callable<Boolean>() {
                @Override
                public void call(Boolean agreement) {
                    if (agreement) {
                        mAgreement = true;
                    } else {
                        mAgreement = false;
                    }
                }
            });
        }
    }

    /**
     * Returns true only when a stored record exists, its first comma-separated field is not "0",
     * and its second field equals DateUtil.getDateStrCompact for today. A flag of 1 with today's
     * date requires verification; the same flag with any other date, or no record at all, does
     * not.
     */
    private boolean needVerify(Activity activity, String phoneNum, String title) {
        String codeInfo = (String) SharedPreferencesUtil.get(activity, "实名认证".equals(title) ? PHONE_SMS_IDCARD_FILE : PHONE_SMS_GUEST_FILE, phoneNum, "");
        if (TextUtils.isEmpty(codeInfo)) {
            return false;
        }
        String[] infoArray = codeInfo.split(",");
        String needVerify = infoArray[0];
        String date = infoArray[1];
        if ("0".equals(needVerify)) {
            return false;
        }

        String currentDate = DateUtil.getDateStrCompact(new Date());

        if (!date.equals(currentDate)) {
            return false;
        }

        return true;
    }

    /**
     * 获取验证码按钮开始倒计时
     */
    public void setCodeBtnCountDown(Activity activity) {
        // Greys out and disables the send label, then starts a timer of mTime milliseconds. It
        // must run after initCodeView has assigned mTvSendCode.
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
                // Seconds are truncated, so 59999 ms left shows 59.
                String s = String.valueOf((int) (millisUntilFinished / 1000));
                tvCode.setText(s + "s重新获取");
            }

            @Override
            public void onFinish() {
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
        // Stops the countdown so that it no longer updates the label after the dialog is
        // dismissed.
        super.dismiss();
        stopTimer();
    }
}
