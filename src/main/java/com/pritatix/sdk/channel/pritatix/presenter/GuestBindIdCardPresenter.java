/*
 * Runs a guest's two-step binding flow on the DialogStack. show() pushes a name and ID-card
 * dialog. Submitting that dialog pushes a phone-and-code dialog that keeps the entered name and ID
 * card. Submitting the second dialog sends all of them, with the guest's sid, through
 * guestBindIdcard, and handleLoginResult takes the response. The first dialog's other action hands
 * off to GuestBindAccountPresenter instead. The second dialog's other action requests an SMS code
 * through sendRegisterPhoneCode, which starts the countdown on the stored dialog after a
 * successful send.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;
import android.view.View;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.MtCodeBean;
import com.pritatix.sdk.channel.pritatix.dialog.CommonScaleDialog;
import com.pritatix.sdk.channel.pritatix.dialog.NameIdCardDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneAndCodeDialog;
import com.pritatix.sdk.channel.pritatix.dialog.PhoneCodeDialogManager;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.view.CommonDialogFactory;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 游客绑定身份证校验
 */
public class GuestBindIdCardPresenter extends BasePresenter {

    /**
     * Back-button handler for the first dialog. It is only read when show() runs, so
     * setBackListener must be called before show(). If it is null, the back button just pops the
     * top dialog.
     */
    private View.OnClickListener mListener;
    /**
     * Reassigned each time getPhoneAndCodeDialog builds a dialog, so the SMS callback can start
     * the resend countdown on the dialog currently shown.
     */
    private PhoneAndCodeDialog mPhoneAndCodeDialog;
    /**
     * Stays false unless the three-argument constructor is used. It is passed on to
     * handleLoginResult and to GuestBindAccountPresenter.
     */
    private boolean mNeedLogout = false;

    public GuestBindIdCardPresenter(Activity activity, UserBean userBean) {
        super(activity, userBean);
    }

    public GuestBindIdCardPresenter(Activity activity, UserBean userBean, boolean needLogout) {
        super(activity, userBean);
        mNeedLogout = needLogout;
    }

    private CommonScaleDialog getNameIdCardDialog(View.OnClickListener l) {
        // The callback branches on the "action" key. "submit" moves forward with realName and
        // idCard. Any other value, including a missing key, sends report "5" and opens
        // GuestBindAccountPresenter with the same user and logout flag.
        CommonScaleDialog dialog = new NameIdCardDialog(mActivity, "注册并认证", "下一步", "使用已有雷霆账号绑定", false, "", new Callable<Map<String, String>>() {
            @Override
            public void call(Map<String, String> map) {
                if ("submit".equals(map.get("action"))) {
                    final String name = map.get("realName");
                    final String idCard = map.get("idCard");
                    // Name and ID card are not sent here. They are captured by the next dialog's
                    // callback and reach the server only together with the phone code.
                    DialogStack.getInstance().push(getPhoneAndCodeDialog(name, idCard), mActivity);
                } else {
                    //切换账号
                    PritatixUserManager.getInstance().ssGuestReport(mActivity, "5", "");
                    new GuestBindAccountPresenter(mActivity, mUserBean, mNeedLogout).show();
                }
            }
        });

        // With no custom listener, back pops this dialog and shows whatever lies beneath it on the
        // stack.
        if (l == null) {
            dialog.setBackVisible(1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogStack.getInstance().pop(mActivity);
                }
            });
        } else {
            dialog.setBackVisible(1, l);
        }


        return dialog;
    }

    private CommonScaleDialog getPhoneAndCodeDialog(final String realName, final String idCard) {
        mPhoneAndCodeDialog = PhoneCodeDialogManager.getInstanse().createGuestBindDialog(mActivity, new Callable<Map<String, String>>() {
            @Override
            public void call(Map<String, String> map) {
                if ("submit".equals(map.get("action"))) {
                    String phone = map.get("phone");
                    String phoneCode = map.get("code");
                    String areaCode = map.get("area");
                    // A non-blank area code other than "86" is put in front of the number. For
                    // example, area "852" with phone "12345678" becomes "(852)12345678". A blank
                    // area or "86" leaves the bare number.
                    if (!PreCheck.isAnyBlankOrNull(areaCode) && !"86".equals(areaCode)) {
                        phone = "(" + areaCode + ")" + phone;
                    }
                    PritatixUserManager.getInstance().ssGuestReport(mActivity, "2", "");
                    // Binding uses the sid from mUserBean, so the presenter must have been built
                    // with a non-null user.
                    CommonHttpService.guestBindIdcard(mActivity, phone, mUserBean.getSid(), phoneCode, idCard, realName, new Callable<BaseBean>() {
                        @Override
                        public void call(BaseBean baseBean) {
                            // Every response, including failures and a null bean, is left to
                            // handleLoginResult. The last argument carries mNeedLogout.
                            PritatixUserManager.getInstance().handleLoginResult(mActivity, baseBean, "", "", false, false, false, mNeedLogout);
                        }
                    });
                } else {
                    //获取验证码
                    sendRegisterPhoneCode(map);
                }
            }
        });

        return mPhoneAndCodeDialog;
    }

    /**
     * Builds and sends the SMS code request from the raw dialog map. Any exception thrown while
     * building it, such as a bad cast, is caught below and shown as a send-error toast.
     */
    private void sendRegisterPhoneCode(Map map) {
        try {
            String phone = String.valueOf(map.get("phoneNum"));
            String areaCode = String.valueOf(map.get("area"));
            String needVerify = String.valueOf(map.get("needVerify"));
            String url = "/aes/message/send_phone_code";
            String type = "REGISTER_DYNAMIC";
            // An area code outside "86" changes three things: the number gets the "(area)" prefix,
            // the request goes to the overseas endpoint, and the type becomes REG_OVERSEA.
            if (!PreCheck.isAnyBlankOrNull(areaCode) && !"86".equals(areaCode)) {
                phone = "(" + areaCode + ")" + phone;
                url = "/aes/message/send_oversea_code";
                type = "REG_OVERSEA";
            }
            Map<String, String> params = new HashMap<>();
            params.put("username", phone);
            params.put("phone", phone);
            params.put("type", type);
            final String finalPhone = phone;

            // Captcha values go on the query string, not in params. Mode 2 sends the full set of
            // _ltcaptcha_ fields; any other mode sends only captchaCode and captchaId.
            if ("1".equals(needVerify)) {
                // The mode must arrive as a Double, the way Gson parses JSON numbers. A missing
                // key or another type throws and lands in the outer catch.
                double captchaMode = (Double) map.get("_ltcaptcha_mode");
                if (captchaMode == 2) {
                    url += "?_ltcaptcha_sys=" + map.get("_ltcaptcha_sys") +
                            "&_ltcaptcha_captchaId=" + map.get("_ltcaptcha_captchaId") +
                            "&_ltcaptcha_captchaCode=" + map.get("_ltcaptcha_captchaCode") +
                            "&_ltcaptcha_token=" + map.get("_ltcaptcha_token") +
                            "&_ltcaptcha_sessionId=" + map.get("_ltcaptcha_sessionId") +
                            "&_ltcaptcha_sig=" + map.get("_ltcaptcha_sig") +
                            "&_ltcaptcha_scene=" + map.get("_ltcaptcha_scene");
                } else {
                    url += "?captchaCode=" + map.get("_ltcaptcha_captchaCode") + "&captchaId=" + map.get("_ltcaptcha_captchaId");
                }
            }

            // The final address is the account base URL plus the path plus any captcha query
            // string. The phone and type travel in params.
            CommonHttpService.startRequestTask(mActivity, params, true, new Callable<BaseBean>() {
                @Override
                public void call(BaseBean baseBean) {
                    try {
                        if (baseBean == null) {
                            ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                        } else {
                            // A non-numeric status throws here and is caught below, which shows
                            // the data-format toast.
                            int code = Integer.parseInt(baseBean.getStatus());
                            if (code == 0) {
                                ToastUtils.show("验证码已发送");
                                // The countdown starts only on status 0. Any other status leaves
                                // the send button as it was.
                                mPhoneAndCodeDialog.setCodeBtnCountDown(mActivity);
                            } else if (10001 == code) {
                                // Status 10001 opens the registered-account dialog with the
                                // server's message instead of a toast.
                                CommonDialogFactory.getInstance().createRegisteredDialog(mActivity, baseBean.getMessage()).show();
                            } else {
                                ToastUtils.show(baseBean.getMessage());
                            }
                            // This check runs for every non-null response, whatever the status. If
                            // data holds limit "1", "1,<compact date>" is stored in the
                            // "phone_sms_guest_file" preferences under finalPhone, which includes
                            // any "(area)" prefix.
                            MtCodeBean mtCodeBean = new Gson().fromJson(baseBean.getData(), MtCodeBean.class);
                            if (mtCodeBean != null && "1".equals(mtCodeBean.getLimit())) {
                                String value = "1" + "," + DateUtil.getDateStrCompact(new Date());
                                SharedPreferencesUtil.put(mActivity, "phone_sms_guest_file", finalPhone, value);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                    }
                }
            }, SdkConfigManager.getInstanse().getAccountUrl() + url);
        } catch (Exception e) {
            ToastUtils.show("验证码发送错误");
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        // Uses whatever mListener holds at this moment.
        DialogStack.getInstance().push(getNameIdCardDialog(mListener), mActivity);
    }

    public void setBackListener(View.OnClickListener l) {
        mListener = l;
    }
}
