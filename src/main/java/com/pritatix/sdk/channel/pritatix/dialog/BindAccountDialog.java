/*
 * Builds a dialog that binds a guest to an existing account using a phone number and an SMS code,
 * on top of the shared scale-dialog layout. The constructor configures the parent dialog, and its
 * sub-view listener runs initCodeView once the views exist. initCodeView wires the send-code link,
 * the submit button, the forgotten-account link and the area picker. Both buttons hand the
 * caller's Callable a map whose "action" key is "send" or "submit"; no request is made here.
 * setCodeBtnCountDown, called from outside, locks the send link for two minutes, and dismiss
 * cancels that timer.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

import java.util.HashMap;
import java.util.Map;

public class BindAccountDialog extends CommonScaleDialog {

    /**
     * Created anew on each setCodeBtnCountDown call and kept so that dismiss can cancel it.
     */
    private CountDownTimer mTimer;
    private TextView mTvSendCode;
    private EditText mAccountEdit;
    private EditText mCodeEdit;
    /**
     * Area code from the area picker. It stays null until the picker callback fires, and it is put
     * into both request maps as it stands, because HashMap accepts null values.
     */
    private String mArea;
    /**
     * Countdown length in milliseconds: 1000 * 2 * 60 = 120000, which is two minutes before the
     * send-code link is enabled again.
     */
    private long mTime = 1000 * 2 * 60;

    public BindAccountDialog(final Activity activity, UserBean guestUserBean,
                             final Callable callable) {
        super(activity);

        setSubContentView("lt_guest_bind_account", true);
        setLtTitle("绑定已有雷霆账号");
        // Runs when the parent dialog creates its views. view is the inflated sub layout, so every
        // lookup in initCodeView searches only inside it.
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View view, int screenOrientation) {
                initCodeView(activity, view, screenOrientation, callable);
            }
        });
        // Type 1 shows the back-arrow icon, and tapping it pops this dialog off the shared
        // DialogStack.
        setBackVisible(1, new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                DialogStack.getInstance().pop(activity);
            }
        }));
        // Type 3 hides the top tip text.
        setTopTvType(3);
        // Empty submit text makes the parent hide its common submit button. This dialog uses the
        // button found inside its own sub layout instead.
        setSubmitText("", null);
    }

    private void initCodeView(final Activity activity, final View contentView, int screenOrientation,
                              final Callable<Map<String, String>> callable) {
        final View item_username = contentView.findViewById(ResUtil.getResId(activity, "id", "item_username"));
        mAccountEdit =
            CommonViewUtil.setCommonEdit(activity, contentView, "请输入您需要绑定的账号", "item_username");

        mCodeEdit = contentView.findViewById(ResUtil.getId(activity, "item_code"))
                .findViewById(ResUtil.getId(activity, "et_content"));
        CommonViewUtil.setEditTextInputSpace(mCodeEdit);

        mTvSendCode = contentView.findViewById(ResUtil.getId(activity, "tv_code"));
        mTvSendCode.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only blank input is rejected here; the phone number's format is left to whoever
                // handles the callback.
                String account = mAccountEdit.getText().toString().trim();
                if (PreCheck.isAnyBlankOrNull(account)) {
                    ToastUtils.show("请输入账号绑定的手机号码");
                    return;
                }
                Map<String, String> params = new HashMap<>();
                params.put("action", "send");
                params.put("account", account);
                params.put("area", mArea);
                // Sending only notifies the callback; the countdown starts only when
                // setCodeBtnCountDown is called.
                callable.call(params);
            }
        }));

        Button lt_common_submit = contentView.findViewById(ResUtil.getId(activity, "lt_common_submit"));
        lt_common_submit.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String account = mAccountEdit.getText().toString().trim();
                if (PreCheck.isAnyBlankOrNull(account)) {
                    ToastUtils.show("请输入账号绑定的手机号码");
                    return;
                }
                // The account is checked first, so a blank account shows its own toast even when
                // the code is also blank.
                String code = mCodeEdit.getText().toString().trim();
                if (PreCheck.isAnyBlankOrNull(code)) {
                    ToastUtils.show("请输入短信验证码");
                    return;
                }
                Map<String, String> params = new HashMap<>();
                params.put("action", "submit");
                params.put("account", account);
                params.put("code", code);
                params.put("area", mArea);
                callable.call(params);
            }
        }));

        TextView tvForgetAccount = contentView.findViewById(ResUtil.getId(activity, "forget_account"));
        tvForgetAccount.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvForgetAccount.getPaint().setAntiAlias(true);
        tvForgetAccount.setOnClickListener(new ClickProxy( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decrypts a stored ciphertext with AesUtil and opens the result as a URI in
                // whichever activity handles ACTION_VIEW for it.
                Uri uri = Uri.parse(AesUtil.decrypt("2WhwEmQPPrtwSVDDfabpw2hhgfRn9vIM9tgRf9gKWXNCfeIbVGUJQpEHhUEel1Xw8/oKjEjCn3FlcrcwwRAmsA=="));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            }
        }));

        // The picker reports the chosen country; only its area code is kept, in mArea, for the
        // next send or submit map.
        CommonViewUtil.setChooseAreaItem(activity, contentView, item_username, new Callable<CountryBean>() {
            @Override
            public void call(CountryBean param) {
                mArea = param.getArea();
            }
        });
    }

    /**
     * mTvSendCode is assigned only in initCodeView, so this must run after the dialog's views have
     * been created. It greys out and disables the link, then starts a new timer.
     */
    public void setCodeBtnCountDown(Activity activity) {

        mTvSendCode.setTextColor(activity.getResources().getColor(ResUtil.getResId(activity,"color", "lt_common_text_gray")));
        mTvSendCode.setEnabled(false);
        mTimer = getCountDownTimer(activity, mTvSendCode);
        mTimer.start();
    }

    private CountDownTimer getCountDownTimer(final Activity activity, final TextView v) {
        return new CountDownTimer(mTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left, truncated; for example, 119500 ms left shows
                // "119s重新获取".
                String resendTime = String.valueOf((int) (millisUntilFinished / 1000));
                v.setText(resendTime + "s重新获取");
            }
            @Override
            public void onFinish() {
                v.setText("重新获取");
                v.setTextColor(activity.getResources().getColor(ResUtil.getResId(activity,"color", "lt_sdk_theme_color")));
                v.setEnabled(true);
            }
        };
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Cancelling the timer after the parent dismisses stops later ticks from updating the link of
     * a closed dialog.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        stopTimer();
    }
}
