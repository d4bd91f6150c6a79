/*
 * Runs three password flows on the DialogStack. showFindPwd asks for an account, checks that it
 * exists, then shows a type-1 phone-code dialog and a new-password dialog sent through
 * resetPwdByPhone. showModifyPwd opens the type-2 phone-code dialog directly, which leads to the
 * same reset. showSetPwd sets a password with the user's code and token. mUserName is shared
 * state: it starts from the UserBean, the account dialog overwrites it, and every request uses it.
 * show() does nothing, so callers must use one of the three entry points.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.dialog.AccountDialog;
import com.pritatix.sdk.channel.pritatix.dialog.CommonScaleDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneAndCodeDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneCodeDialogManager;
import com.pritatix.sdk.channel.pritatix.dialog.SetPwdDialog;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.PreCheck;

import java.util.HashMap;
import java.util.Map;

public class PasswordPresenter extends BasePresenter {

    /**
     * Holds the most recently built phone-code dialog so the send callback can start its
     * countdown.
     */
    private PhoneAndCodeDialog mPhoneAndCodeDialog;
    /**
     * Taken from the UserBean when there is one, otherwise null until the account dialog sets it.
     */
    private String mUserName;

    public PasswordPresenter(Activity activity, UserBean userBean) {
        super(activity, userBean);
        if (userBean != null) {
            mUserName = userBean.getUsername();
        }
    }

    private CommonScaleDialog getAccountDialog() {
        // The entered username replaces mUserName before the existence check, so the later code
        // and reset requests use it too.
        return new AccountDialog(mActivity, new Callable<String>() {
            @Override
            public void call(String username) {
                mUserName = username;
                CommonHttpService.checkUserExists(mActivity, mUserName, new Callable<BaseBean>() {
                    @Override
                    public void call(BaseBean baseBean) {
                        // Report "6" is sent for every existence-check response, before its status
                        // is looked at.
                        PritatixUserManager.getInstance().ssPasscodeReport(mActivity, "6", "");
                        if ("0".equals(baseBean.getStatus())) {
                            // data is parsed as a generic Map. "isExists" is cast to Boolean,
                            // which is what Gson produces for JSON true or false.
                            Map map = new Gson().fromJson(baseBean.getData(), Map.class);
                            if ((Boolean) map.get("isExists")) {
                                // Type 1 marks the find-password flow, which decides how many
                                // dialogs are popped after a successful reset.
                                DialogStack.getInstance().push(getPhoneAndCodeDialog(1), mActivity);
                            } else {
                                ToastUtils.show("账号不存在");
                            }
                        } else {
                            ToastUtils.show(baseBean.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Type 2 only changes the title and what happens after the reset. On the callback, "send"
     * requests a code, and any other action opens the new-password dialog. The code itself is
     * checked only by resetPwdByPhone.
     */
    private CommonScaleDialog getPhoneAndCodeDialog(final int type) {
        String title = "找回密码";
        if (2 == type) {
            title = "修改登录密码";
        }
        mPhoneAndCodeDialog = PhoneCodeDialogManager.getInstanse().createPassWordDialog(mActivity, title, new Callable<Map<String, String>>() {
            @Override
            public void call(Map map) {
                if ("send".equals(map.get("action"))) {
                    String phone = String.valueOf(map.get("phoneNum"));
                    String areaCode = String.valueOf(map.get("area"));
                    String smsType = "PWD_BACK";
                    boolean oversea = false;
                    // An area code other than "86" adds the "(area)" prefix and switches to the
                    // overseas SMS type and flag.
                    if (!PreCheck.isAnyBlankOrNull(areaCode) && !"86".equals(areaCode)) {
                        phone = "(" + areaCode + ")" + phone;
                        smsType = "PWD_BACK_OVERSEA";
                        oversea = true;
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("phone", phone);
                    params.put("username", mUserName);
                    params.put("type", smsType);

                    CommonHttpService.sendPhoneCode(mActivity, params, oversea,new Callable<BaseBean>() {
                        @Override
                        public void call(BaseBean baseBean) {
                            try {
                                if ("0".equals(baseBean.getStatus())) {
                                    ToastUtils.show("验证码已发送");
                                    // The countdown starts only on status 0.
                                    mPhoneAndCodeDialog.setCodeBtnCountDown(mActivity);
                                } else {
                                    ToastUtils.show(baseBean.getMessage());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.show("发送验证码出现异常");
                            }
                        }
                    });
                } else {
                    // This branch reads "phone" and "code", while the send branch reads
                    // "phoneNum".
                    String phone = String.valueOf(map.get("phone"));
                    String phoneCode = String.valueOf(map.get("code"));
                    String areaCode = String.valueOf(map.get("area"));
                    if (!PreCheck.isAnyBlankOrNull(areaCode) && !"86".equals(areaCode)) {
                        phone = "(" + areaCode + ")" + phone;
                    }
                    DialogStack.getInstance().push(getModifyPwdDialog(phone, phoneCode, type), mActivity);
                }
            }
        });
        return mPhoneAndCodeDialog;
    }

    private CommonScaleDialog getSetPwdDialog(final boolean isSwitch) {
        // On success the flow sends report "7", logs out first if isSwitch is set, stores the new
        // password in mUserBean, logs in with it, and clears the whole dialog stack. On failure it
        // sends report "8" with the message. mUserBean must be non-null for its code and token.
        return new SetPwdDialog(mActivity, true, new Callable<String>() {
            @Override
            public void call(final String password) {
                CommonHttpService.setPwd(mActivity, mUserName, password, mUserBean.getCode(), mUserBean.getToken(), new Callable<BaseBean>() {
                    @Override
                    public void call(BaseBean baseBean) {
                        if ("0".equals(baseBean.getStatus())) {
                            PritatixUserManager.getInstance().ssPasscodeReport(mActivity, "7", "");
                            if (isSwitch) {
                                // Logging out here means autoLoginByPwd runs after the current
                                // session has ended.
                                PritatixSDK.getInstance().logout(null);
                            }
                            mUserBean.setUserpwd(password);
                            PritatixUserManager.getInstance().autoLoginByPwd(mActivity, mUserName, password);

                            DialogStack.getInstance().clear();
                        } else {
                            PritatixUserManager.getInstance().ssPasscodeReport(mActivity, "8", baseBean.getMessage());
                            ToastUtils.show(baseBean.getMessage());
                        }
                    }
                });
            }
        });
    }

    private CommonScaleDialog getModifyPwdDialog(final String phone, final String phoneCode, final int type) {
        // Sends the new password together with the phone and code gathered earlier. Success sends
        // report "3" and failure sends report "4" with the message. In both success branches the
        // saved password for mUserName is deleted.
        return new SetPwdDialog(mActivity, false, new Callable<String>() {
            @Override
            public void call(final String password) {
                CommonHttpService.resetPwdByPhone(mActivity, mUserName, password, phone, phoneCode, new Callable<BaseBean>() {
                    @Override
                    public void call(BaseBean baseBean) {
                       if ("0".equals(baseBean.getStatus())) {
                           PritatixUserManager.getInstance().ssPasscodeReport(mActivity, "3", "");
                           if (type == 1) {
                               PritatixUserManager.getInstance().deletePwdByUsername(mActivity, mUserName);
                               // For type 1 the three pops remove the dialogs the find flow
                               // pushed: the account dialog, the phone-code dialog and this
                               // password dialog. The result is the screen that was shown before
                               // showFindPwd.
                               DialogStack.getInstance().pop(mActivity);
                               DialogStack.getInstance().pop(mActivity);
                               DialogStack.getInstance().pop(mActivity);
                               ToastUtils.show("新密码设置成功，请重新登录");
                           } else {
                               ToastUtils.show("修改密码成功，请重新登录");
                               // Type 2 logs out and clears the entire stack instead of popping.
                               PritatixUserManager.getInstance().deletePwdByUsername(mActivity, mUserName);
                               PritatixSDK.getInstance().logout(null);
                               DialogStack.getInstance().clear();
                           }
                       } else {
                           PritatixUserManager.getInstance().ssPasscodeReport(mActivity, "4", baseBean.getMessage());
                           ToastUtils.show(baseBean.getMessage());
                       }
                    }
                });
            }
        });
    }

    /**
     * Left empty. The flows start only from showSetPwd, showFindPwd or showModifyPwd.
     */
    @Override
    public void show() {

    }

    public void showSetPwd(boolean isSwitch) {
        DialogStack.getInstance().push(getSetPwdDialog(isSwitch), mActivity);
    }

    public void showFindPwd() {
        DialogStack.getInstance().push(getAccountDialog(), mActivity);
    }

    public void showModifyPwd() {
        DialogStack.getInstance().push(getPhoneAndCodeDialog(2), mActivity);
    }
}
