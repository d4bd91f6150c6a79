/*
 * Collects a new password typed twice, checks it, and passes it on through the callable. The
 * constructor registers a view-creation listener that runs initPasswordView to find both fields,
 * add a show/hide toggle to each and, when needAgreement is set, wire an agreement checkbox. The
 * submit handler reads the fields that initPasswordView assigned, so it relies on that listener
 * having run first. Checks run in a fixed order and stop at the first failure with a toast; only
 * when all pass, and the agreement is ticked if it is required, does the trimmed password reach
 * the callable.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

public class SetPwdDialog extends CommonScaleDialog {

    /**
     * Main password field, the one the submit handler checks for length and characters; it and the
     * confirmation field are assigned only in initPasswordView.
     */
    private EditText mPasswordEdit;
    /**
     * Confirmation field, checked only after the main value has passed every rule.
     */
    private EditText mPasswordEdit2;
    /**
     * Only read when needAgreement is true. It is kept in step with the checkbox by the callback
     * set up in initPasswordView.
     */
    private Boolean pwdAgreement = false;

    /**
     * needAgreement controls two things: whether the checkbox is wired and whether submit requires
     * it ticked; callable receives the trimmed password string.
     */
    public SetPwdDialog(Activity activity, boolean needAgreement, Callable callable) {
        super(activity);

        setSubContentView("lt_set_pwd_layout", true);
        setLtTitle("设置新密码");

        // The views are looked up inside this listener, which the base dialog calls with the
        // layout view and orientation, and the submit handler depends on the fields it sets.
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View layoutView, int screenOrientation) {
                initPasswordView(activity, layoutView, screenOrientation, needAgreement);
            }
        });

        setBackVisible(1, new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击了返回
                DialogStack.getInstance().pop(activity);
            }
        }));

        setSubmitText("提交", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so spaces at either end don't count toward length and
                // "abc123 " matches "abc123".
                String pwd1 = mPasswordEdit.getText().toString().trim();
                String pwd2 = mPasswordEdit2.getText().toString().trim();
                // The first failing check shows its toast and returns, so later rules never run:
                // lengths 6 to 16 inclusive pass, so "abcde" (5) stops at the lower bound, and a
                // 17-character value stops before the PreCheck calls; the confirmation is checked
                // only after the main value passes.
                if (TextUtils.isEmpty(pwd1)) {
                    ToastUtils.show("请输入新密码");
                    return;
                } else if (pwd1.length() < 6) {
                    //少于6位
                    ToastUtils.show("密码长度至少6位");
                    return;
                } else if (pwd1.length() > 16) {
                    //超出16位
                    ToastUtils.show("密码长度不能超过16位");
                    return;
                } else if (!PreCheck.checkPwdChars(pwd1)) {
                    //包含特殊字符
                    ToastUtils.show("密码不能包含特殊字符");
                    return;
                } else if (!PreCheck.checkPwd(pwd1)) {
                    //至少包含数字、字母及标点符号中的2种
                    ToastUtils.show("密码至少包含数字、字母及标点符号中的2种");
                    return;
                } else if (PreCheck.isAnyBlank(pwd2)) {
                    //再次输入
                    ToastUtils.show("请再次输入新密码");
                    return;
                } else if (!pwd1.equals(pwd2)) {
                    //两次密码不一致
                    ToastUtils.show("两次输入的密码不同");
                    return;
                }
                // Checked last, so a valid, matching password is still refused until the box is
                // ticked; when needAgreement is false, pwdAgreement is never read.
                if (needAgreement) {
                    if (pwdAgreement == false) {
                        ToastUtils.show("请同意勾选：阅读并同意接受《用户协议》与《隐私政策》");
                        return;
                    }
                }
                // The only path that hands data out; this handler does not pop or dismiss the
                // dialog itself.
                callable.call(pwd1);
            }
        }));
    }

    /**
     * Both containers use the same child id for their icon, so each lookup is scoped to its own
     * container to reach the right icon.
     */
    private void initPasswordView(Activity activity, View layoutView, int screenOrientation, boolean needAgreement) {
        mPasswordEdit = CommonViewUtil.setCommonEdit(activity, layoutView, "请输入新密码", "item_password");
        mPasswordEdit2 = CommonViewUtil.setCommonEdit(activity, layoutView, "请再次输入新密码", "item_password2");
        View passwordEditContainer = layoutView.findViewById(ResUtil.getResId(activity, "id", "item_password"));
        ImageView passwordOption = (ImageView) passwordEditContainer.findViewById(ResUtil.getResId(activity, "id", "iv_option"));
        passwordOption.setVisibility(View.VISIBLE);
        passwordOption.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_password_enable"));
        // Tag "2" means hidden (password input type, enable icon) and "1" means shown; each click
        // flips between the two.
        passwordOption.setTag("2");
        passwordOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length is read before the input type changes so the cursor can be put back
                // at the end of the text afterwards.
                String pwd1 = mPasswordEdit.getText().toString().trim();
                int showEnableIds = ResUtil.getResId(activity, "drawable", "lt_ic_password_enable");
                int hideDisableIds = ResUtil.getResId(activity, "drawable", "lt_ic_password_disable");
                if (passwordOption.getTag().equals("2")) {
                    mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordOption.setImageDrawable(activity.getResources().getDrawable(hideDisableIds));
                    passwordOption.setTag("1");
                } else {
                    mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordOption.setImageDrawable(activity.getResources().getDrawable(showEnableIds));
                    passwordOption.setTag("2");
                }
                mPasswordEdit.requestFocus();//edittext获取焦点
                mPasswordEdit.setSelection(pwd1.length());//光标跳转到文字后面
            }
        });

        View passwordEditContainer2 = layoutView.findViewById(ResUtil.getResId(activity, "id", "item_password2"));
        ImageView passwordOption2 = (ImageView) passwordEditContainer2.findViewById(ResUtil.getResId(activity, "id", "iv_option"));
        passwordOption2.setVisibility(View.VISIBLE);
        passwordOption2.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_password_enable"));
        passwordOption2.setTag("2");
        // Same toggle as the first field but with its own tag, so the two fields are shown or
        // hidden independently.
        passwordOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd2 = mPasswordEdit2.getText().toString().trim();
                int showEnableIds = ResUtil.getResId(activity, "drawable", "lt_ic_password_enable");
                int hideDisableIds = ResUtil.getResId(activity, "drawable", "lt_ic_password_disable");
                if (passwordOption2.getTag().equals("2")) {
                    mPasswordEdit2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordOption2.setImageDrawable(activity.getResources().getDrawable(hideDisableIds));
                    passwordOption2.setTag("1");
                } else {
                    mPasswordEdit2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordOption2.setImageDrawable(activity.getResources().getDrawable(showEnableIds));
                    passwordOption2.setTag("2");
                }
                mPasswordEdit2.requestFocus();//edittext获取焦点
                mPasswordEdit2.setSelection(pwd2.length());//光标跳转到文字后面
            }
        });

        if (needAgreement) {
            // Reset before wiring, so the flag starts in step with the false value passed to
            // setAgreement.
            pwdAgreement = false;
            // The callback copies each checkbox change into pwdAgreement, which the submit handler
            // reads.
            CommonViewUtil.setAgreement(activity, layoutView, pwdAgreement, new Callable<Boolean>() {
                @Override
                public void call(Boolean agreement) {
                    if (agreement) {
                        pwdAgreement = true;
                    } else {
                        pwdAgreement = false;
                    }
                }
            });
        }
    }
}
