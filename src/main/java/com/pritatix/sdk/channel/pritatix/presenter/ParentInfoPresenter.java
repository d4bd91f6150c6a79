/*
 * Guardian verification flow: the dialog reports each button press as a string map, and its
 * "action" entry picks between asking for an SMS code and submitting the form. Each server reply
 * becomes either a toast, the code countdown, or the closing of every dialog. The dialog is built
 * once in the constructor, and show() puts that same instance on the DialogStack.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.dialog.ParentDatePhoneDialog;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.ResUtil;

import java.util.Map;

/**
 * Guardian (parent) verification of a minor's account: the guardian's birth date, phone and SMS
 * code are sent to the server. On success every dialog is closed and the callable gets true.
 */
public class ParentInfoPresenter extends BasePresenter {

    /**
     * May be null, in which case it is skipped; it is a raw Callable, called with Boolean true
     * only after the server accepts the binding.
     */
    private final Callable mCallable;
    /**
     * Built once and reused: show() pushes this instance and sendCode starts its countdown.
     */
    private ParentDatePhoneDialog mDialog;

    public ParentInfoPresenter(Activity activity, UserBean userBean, Callable callable) {
        super(activity, userBean);
        this.mCallable = callable;
        // An unknown or missing action is ignored.
        mDialog = new ParentDatePhoneDialog(activity, new Callable<Map<String, String>>() {
            @Override
            public void call(Map<String, String> map) {
                // A code request carries the number under "phoneNum"; a submit carries it under
                // "phone" with "birthDate" and "code".
                if ("send".equals(map.get("action"))) {
                    sendCode(map.get("phoneNum"));
                } else if ("submit".equals(map.get("action"))) {
                    submit(map.get("phone"), map.get("birthDate"), map.get("code"));
                }
            }
        });
    }

    /**
     * Asks the server for a code for the guardian's phone; on success the send button counts down.
     */
    private void sendCode(String phone) {
        CommonHttpService.sendParentPhoneCode(mActivity, phone, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                // A null reply only gets the resource's data-format message and starts no
                // countdown.
                if (baseBean == null) {
                    ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                } else if ("0".equals(baseBean.getStatus())) {
                    ToastUtils.show("验证码已发送");
                    mDialog.setCodeBtnCountDown(mActivity);
                } else {
                    ToastUtils.show(baseBean.getMessage());
                }
            }
        });
    }

    /**
     * @param birthDate yyyyMMdd
     */
    @SuppressWarnings("unchecked")
    private void submit(String phone, String birthDate, String code) {
        // Without a user, empty username and sid are sent instead of null.
        String username = mUserBean != null ? mUserBean.getUsername() : "";
        String sid = mUserBean != null ? mUserBean.getSid() : "";
        CommonHttpService.bindParentInfo(mActivity, username, sid, phone, birthDate, code, new Callable<BaseBean>() {
            @Override
            public void call(BaseBean baseBean) {
                if (baseBean == null) {
                    ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                } else if ("0".equals(baseBean.getStatus())) {
                    // Every stacked dialog is dismissed, this one included, before the caller
                    // hears of it, so a later show() builds it anew.
                    DialogStack.getInstance().clear();
                    if (mCallable != null) {
                        mCallable.call(true);
                    }
                } else {
                    // On failure the dialog stays open for another try.
                    ToastUtils.show(baseBean.getMessage());
                }
            }
        });
    }

    @Override
    public void show() {
        // push hides the dialog on top; if this one already is the top it is only displayed again,
        // and a finishing activity gets nothing.
        DialogStack.getInstance().push(mDialog, mActivity);
    }
}
