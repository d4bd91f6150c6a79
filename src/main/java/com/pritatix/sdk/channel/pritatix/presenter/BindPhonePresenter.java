/*
 * Binds a phone number to the current account through one phone-and-code dialog. The dialog is
 * built once in the constructor, and show() pushes it. In the dialog's callback, action "submit"
 * sends the phone and code to bindPhone, and any other action requests an SMS code. The code type
 * is "BIND" domestically and "BIND_PHONE_OVERSEA" otherwise. On a successful bind the user bean's
 * bind flag becomes "1" and all dialogs are cleared. On a sent code the same dialog starts its
 * countdown.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneAndCodeDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneCodeDialogManager;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.PreCheck;

import java.util.HashMap;
import java.util.Map;

public class BindPhonePresenter extends BasePresenter {

    /**
     * Created once per presenter, so calling show() again pushes the same instance.
     */
    private PhoneAndCodeDialog mPhoneAndCodeDialog;

    public BindPhonePresenter(Activity activity, UserBean userBean) {
        super(activity, userBean);
        mPhoneAndCodeDialog = PhoneCodeDialogManager.getInstanse().createBindPhoneDialog(mActivity,
                new Callable<Map<String, String>>() {
                    @Override
                    public void call(Map<String, String> data) {
                        String action = data.get("action");
                        if("submit".equals(action)) {//绑定手机号码
                            String phoneNum = data.get("phone");
                            String code = data.get("code");
                            String area = data.get("area");
                            String phone = phoneNum;
                            // Area "852" with "91234567" becomes "(852)91234567"; a blank area or
                            // "86" keeps the bare number.
                            if (!PreCheck.isAnyBlankOrNull(area) && !"86".equals(area)) {
                                phone = "(" + area + ")" + phoneNum;
                            }
                            CommonHttpService.bindPhone(mActivity, mUserBean.getUsername(), phone, code, new Callable<BaseBean>() {
                                @Override
                                public void call(BaseBean baseBean) {
                                    if ("0".equals(baseBean.getStatus())) {
                                        // Records the binding on the in-memory user bean.
                                        mUserBean.setBind("1");
                                        ToastUtils.show("绑定成功");
                                        DialogStack.getInstance().clear();
                                    } else {
                                        ToastUtils.show(baseBean.getMessage());
                                    }
                                }
                            });
                        } else {//发送验证码
                            // The code request reads key "phoneNum", while submit reads "phone".
                            String phoneNum = data.get("phoneNum");
                            String area = data.get("area");
                            // Starts true and is cleared for a blank area or "86"; the flag is
                            // passed to sendPhoneCode along with the params.
                            boolean oversea = true;
                            String phone = phoneNum;
                            String type = "BIND";
                            if(PreCheck.isAnyBlankOrNull(area) || "86".equals(area)) {
                                oversea = false;
                            } else {
                                phone = "("+area+")"+phoneNum;
                                type = "BIND_PHONE_OVERSEA";
                            }
                            Map<String, Object> params = new HashMap<>();
                            params.put("phone", phone);
                            params.put("type", type);
                            CommonHttpService.sendPhoneCode(mActivity, params, oversea, new Callable<BaseBean>() {
                                @Override
                                public void call(BaseBean baseBean) {
                                    try {
                                        String status = baseBean.getStatus();
                                        if ("0".equals(status)) {
                                            ToastUtils.show("验证码已发送");
                                            mPhoneAndCodeDialog.setCodeBtnCountDown(mActivity);
                                        } else {
                                            ToastUtils.show(baseBean.getMessage());
                                        }
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                        ToastUtils.show("发送验证码出现异常");
                                    }
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void show() {
        DialogStack.getInstance().push(mPhoneAndCodeDialog, mActivity);
    }
}
