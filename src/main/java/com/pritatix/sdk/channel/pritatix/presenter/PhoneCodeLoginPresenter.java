/*
 * Drives SMS-code login for one phone number. The constructor builds a PhoneCodeDialog with that
 * phone and time, and show() pushes it. The dialog's "send" action requests a new login code. Any
 * other action logs in through phoneCodeLogin with the entered code, passes the result to
 * handleLoginResult, and clears the input unless the status is "0" or "9". sendLoginPhoneCode
 * handles each send result: status 0 starts the countdown, 70023 pushes a VerifySmsDialog, 10004
 * shows an alert that leads to a LoginDialog, and any other status shows the message.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;
import android.content.DialogInterface;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.MtCodeBean;
import com.pritatix.sdk.channel.pritatix.dialog.LoginDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneCodeDialog;
import com.pritatix.sdk.channel.pritatix.dialog.VerifySmsDialog;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.CustomAlertDialog;

import java.util.HashMap;
import java.util.Map;

/**
 *手机验证码登录页面
 */
public class PhoneCodeLoginPresenter extends BasePresenter {

    /**
     * The last code entered. It is stored before the login request is sent.
     */
    private String mCode;
    private PhoneCodeDialog mDialog;
    /**
     * time goes to the dialog and again to the countdown after each successful resend.
     */
    public PhoneCodeLoginPresenter(Activity activity, final String phone, final long time) {
        super(activity);
        mDialog = new PhoneCodeDialog(activity, phone, time, new Callable<Map<String, String>>() {
            @Override
            public void call(Map<String, String> map) {
                if ("send".equals(map.get("action"))) {
                    // A resend from this dialog always passes isNeedVerify as true.
                    sendLoginPhoneCode(phone, time, true);
                } else {
                    //登录
                    mCode = String.valueOf(map.get("code"));
                    CommonHttpService.phoneCodeLogin(mActivity, phone, mCode, "mt", new Callable<BaseBean>() {
                        @Override
                        public void call(BaseBean baseBean) {
                            PritatixUserManager.getInstance().handleLoginResult(mActivity, baseBean, "", "", false, false, false);
                            // Runs after handleLoginResult. A null bean, or any status other than
                            // "0" or "9", empties the code field for another try.
                            if (baseBean == null || (!baseBean.getStatus().equals("0") && !baseBean.getStatus().equals("9"))) {
                                mDialog.clearCode();
                            }
                        }
                    });
                }
            }
        });
    }

    private void sendLoginPhoneCode(final String phone, final long time, final boolean isNeedVerify) {
        boolean oversea = false;
        String type = "LOGIN_MT";
        // A "(" marks a number already prefixed with an area code, such as "(852)12345678". Such a
        // number uses the overseas endpoint and the LOGIN_OVERSEA type.
        if (phone.contains("(")) {
            oversea = true;
            type = "LOGIN_OVERSEA";
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("type", type);

        CommonHttpService.sendPhoneMtCode(mActivity, params, oversea, new Callable<BaseBean>() {
            @Override
            public void call(final BaseBean baseBean) {
                try {
                    if (baseBean == null) {
                        ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                    } else {
                        // A non-numeric status throws and is caught below, which shows the
                        // data-format toast.
                        int code = Integer.parseInt(baseBean.getStatus());
                        if (code == 0) {
                            mDialog.setCodeBtnCountDown(mActivity, time);
                            ToastUtils.show("发送成功");
                        } else if (70023 == code) {
                            // The data must parse into an MtCodeBean. If it is null, the toast is
                            // shown and no dialog opens.
                            MtCodeBean mtCodeBean = new Gson().fromJson(baseBean.getData(), MtCodeBean.class);
                            if (mtCodeBean == null) {
                                ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                                return;
                            }
                            // isNeedVerify is passed through unchanged. From this class it is
                            // always true.
                            VerifySmsDialog dialog = new VerifySmsDialog(mActivity, mtCodeBean, phone, isNeedVerify);
                            DialogStack.getInstance().push(dialog, mActivity);
                        } else if (10004 == code) {
                            final CustomAlertDialog builder = new CustomAlertDialog(mActivity);
                            builder.setTitle("温馨提示");
                            // The alert cannot be cancelled, so the only way out is its button,
                            // which dismisses it and pushes a LoginDialog built with the same
                            // phone.
                            builder.setCancelable(false);
                            builder.setMessage(baseBean.getMessage());
                            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    builder.dismiss();
                                    DialogStack.getInstance().push(new LoginDialog(mActivity, phone), mActivity);
                                }
                            });
                            builder.create().show();
                        }
                        else {
                            ToastUtils.show(baseBean.getMessage());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                }
            }
        });
    }

    @Override
    public void show() {
        // Pushes the dialog built in the constructor. Calling show() again pushes the same
        // instance again.
        DialogStack.getInstance().push(mDialog, mActivity);
    }
}
