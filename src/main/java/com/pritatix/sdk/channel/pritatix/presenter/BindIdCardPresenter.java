/*
 * Runs the real-name (ID card) verification flow. show() asks the server whether the user already
 * has a bound phone, using the cloud or normal endpoint depending on the "cloudLogin" preference.
 * That query is skipped when a rebind is forced outside cloud login. The answer decides which
 * name/ID-card dialog is pushed, and that dialog's submit label picks the next step. With label
 * "确定", bindIdCardNew binds the card directly and may detour into face authentication. Any other
 * label leads to a phone-and-code dialog, and bindIdCard then sends name, card, phone and SMS code
 * together. Every success path optionally logs out, calls autoLogin and clears the whole
 * DialogStack.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;
import android.view.View;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.PritatixSDK;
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
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.faceauth.FaceAuthHelper;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.sdk.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindIdCardPresenter extends BasePresenter {

    /**
     * When true and not in cloud login, show() skips the bind-status query and goes straight to
     * the phone-verified dialog; the flag is also forwarded to the server by bindIdCard.
     */
    private boolean mNeedReBindCard;
    /**
     * When true, each successful bind calls logout(null) before autoLogin; only the six-argument
     * constructor can set it.
     */
    private boolean mNeedLogout = false;
    /**
     * Back-button handler for the name/ID dialog; when null, back just pops the top dialog off the
     * DialogStack.
     */
    private View.OnClickListener mListener;
    /**
     * Passed unchanged into every NameIdCardDialog this presenter builds.
     */
    private String mTipText;
    /**
     * Holds the dialog most recently built by getPhoneAndCodeDialog. The code-send callback starts
     * its countdown through this field, so the dialog must exist before a code is requested. That
     * holds because the request comes from that dialog.
     */
    private PhoneAndCodeDialog mPhoneAndCodeDialog;

    public BindIdCardPresenter(Activity activity, UserBean userBean, boolean needReBindCard, String tipText, View.OnClickListener listener) {
        super(activity, userBean);
        this.mNeedReBindCard = needReBindCard;
        this.mListener = listener;
        this.mTipText = tipText;
    }

    /**
     * Same as the other constructor, except it also sets mNeedLogout, which the other leaves
     * false.
     */
    public BindIdCardPresenter(Activity activity, UserBean userBean, boolean needReBindCard, boolean needLogout, String tipText, View.OnClickListener listener) {
        super(activity, userBean);
        this.mNeedReBindCard = needReBindCard;
        this.mListener = listener;
        this.mTipText = tipText;
        this.mNeedLogout = needLogout;
    }

    @Override
    public void show() {
        // Read on every call, with false when the key is absent. Under cloud login mNeedReBindCard
        // is ignored and the cloud bind-status endpoint is always queried.
        boolean isCloudLogin = (boolean) SharedPreferencesUtil.get(mActivity, "cloudLogin", false);
        if(isCloudLogin) {//云游戏
            CommonHttpService.getPhoneBindStatusByCloud(mActivity, mUserBean.getUsername(), new Callable<BaseBean>() {
                @Override
                public void call(BaseBean baseBean) {
                    opGetPhoneBindStatusResult(baseBean);
                }
            });
        } else {
            if (mNeedReBindCard) {
                DialogStack.getInstance().push(getNameIdCardDialog("实名认证", "下一步"), mActivity);
                // This return also skips the log monitor and event report below, so those are
                // recorded only on the paths that query the bind status.
                return;
            } else {
                CommonHttpService.getPhoneBindStatus(mActivity, mUserBean.getUsername(), new Callable<BaseBean>() {
                    @Override
                    public void call(BaseBean baseBean) {
                        opGetPhoneBindStatusResult(baseBean);
                    }
                });
            }
        }
        //Log监测-开启实名认证窗口
        PritatixUserManager.getInstance().logmonitorVerified(mActivity, "4");
        // Runs right after the async request is issued, before its response arrives.
        PlugManager.getInstance().eventReport("ShushuLog", "open_certification_window", "");
    }

    /**
     * Gson parses the response data into a Map. When "isBind" is true, the dialog title shows the
     * masked bound phone and the submit label is "确定". When isBind is false or the status is
     * non-zero, the dialog gets the default title and "下一步". Any exception is only printed, and
     * then no dialog appears.
     */
    private void opGetPhoneBindStatusResult(BaseBean baseBean){
        try {
            if ("0".equals(baseBean.getStatus())) {
                Gson gson = new Gson();
                Map<String, Object> map = gson.fromJson(baseBean.getData(), Map.class);
                // The cast unboxes directly, so a missing or non-boolean isBind throws into the
                // catch below and no dialog is shown.
                boolean isBind = (boolean) map.get("isBind");
                if (isBind) {
                    String phoneInfo = String.valueOf(map.get("phone"));
                    if(PreCheck.isAnyBlankOrNull(phoneInfo)) {
                        ToastUtils.show("获取绑定手机失败");
                        return;
                    }
                    String actPhoneStr = "实名认证账号：" + StringUtil.getAccountName(phoneInfo);
                    // Overseas phones are stored as "(area)number", the format built in
                    // getPhoneAndCodeDialog. For example, "(852)91234567" gives "+852" on a new
                    // line, then two spaces, then getAccountName("91234567").
                    if(phoneInfo.contains("(")) {
                        actPhoneStr = "实名认证账号：\n+" + phoneInfo.substring(phoneInfo.indexOf("(")+1, phoneInfo.indexOf(")")) + "  " + StringUtil.getAccountName(phoneInfo.substring(phoneInfo.indexOf(")")+1));
                    }
                    DialogStack.getInstance().push(getNameIdCardDialog(actPhoneStr, "确定"), mActivity);
                } else {
                    DialogStack.getInstance().push(getNameIdCardDialog("实名认证", "下一步"), mActivity);
                }
            } else {
                DialogStack.getInstance().push(getNameIdCardDialog("实名认证", "下一步"), mActivity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The submitText doubles as the branch selector in the callback. Only the exact label "确定"
     * binds directly; any other label routes through the phone-and-code dialog. Changing a label
     * at a call site therefore changes the flow.
     */
    private CommonScaleDialog getNameIdCardDialog(String title, String submitText) {
        CommonScaleDialog dialog = new NameIdCardDialog(mActivity, title, submitText, "", true, mTipText,
                new Callable<Map<String, String>>() {
                    @Override
                    public void call(Map<String, String> data) {
                        String realName = data.get("realName");
                        String idCard = data.get("idCard");
                        if("确定".equals(submitText)) {//当前已有绑定手机，不用再次验证
                            bindIdCardNew(realName, idCard);
                        } else {
                            // The phone dialog is pushed on top, leaving the name/ID dialog
                            // beneath it on the stack. The captured realName and idCard travel
                            // into the later bindIdCard call.
                            DialogStack.getInstance().push(getPhoneAndCodeDialog(realName, idCard), mActivity);
                        }
                    }
                }
        );
        if (mListener == null) {
            dialog.setBackVisible(1, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogStack.getInstance().pop(mActivity);
                }
            });
        } else {
            dialog.setBackVisible(1, mListener);
        }
        return dialog;
    }

    /**
     * The dialog is built through PhoneCodeDialogManager and stored in mPhoneAndCodeDialog before
     * it is returned. In the callback, action "submit" binds, and every other action is treated as
     * a code request.
     */
    private CommonScaleDialog getPhoneAndCodeDialog(String realName, String idCard){
        return mPhoneAndCodeDialog = PhoneCodeDialogManager.getInstanse().createBindIdCardDialog(mActivity,
                new Callable<Map<String, String>>() {
                    @Override
                    public void call(Map<String, String> data) {
                        String action = data.get("action");
                        if("submit".equals(action)) {//绑定手机号码
                            String phoneNum = data.get("phone");
                            String code = data.get("code");
                            String area = data.get("area");
                            String phone = phoneNum;
                            // A blank area or "86" keeps the bare number. Area "852" with
                            // "91234567" becomes "(852)91234567".
                            if (!PreCheck.isAnyBlankOrNull(area) && !"86".equals(area)) {
                                phone = "(" + area + ")" + phoneNum;
                            }
                            bindIdCard(realName, idCard, phone, code);
                        } else {//发送验证码
                            sendBindIdCardPhoneCode(data);
                        }
                    }
                });
    }

    /**
     * The send request reads key "phoneNum", while submit reads "phone". An area other than blank
     * or "86" switches both the URL path and the type to the overseas variants. Captcha values go
     * into the query string of signUrl, not into params. The request is posted to the account base
     * URL plus signUrl.
     */
    private void sendBindIdCardPhoneCode(Map data){
        try {
            String phoneNum = String.valueOf(data.get("phoneNum"));
            String needVerify = String.valueOf(data.get("needVerify"));
            String area = String.valueOf(data.get("area"));
            String phone = phoneNum;
            String type = "BIND_ID_CARD_DYNAMIC";
            String url = "/aes/message/send_phone_code";
            if(!PreCheck.isAnyBlankOrNull(area) && !"86".equals(area)) {
                phone = "("+area+")"+phoneNum;
                url = "/aes/message/send_oversea_code";
                type = "BIND_ID_CARD_OVERSEA";
            }

            //手机发送验证码参数
            Map<String, Object> params = new HashMap<>();
            params.put("phone", phone);
            params.put("type", type);

            String signUrl = url;
            // Captcha fields are appended only when needVerify is exactly "1".
            if("1".equals(needVerify)) {//需要验证码参数
                // The mode must arrive as a Double; a missing or differently typed value throws
                // into the catch below, which shows the send-failure toast.
                double mode = ((Double) data.get("_ltcaptcha_mode")).doubleValue();
                // Mode 2.0 sends all seven _ltcaptcha_ fields. Any other mode sends only the
                // captcha code and id, under the names captchaCode and captchaId.
                if (mode == 2.0) {
                    signUrl += "?_ltcaptcha_sys=" + data.get("_ltcaptcha_sys") + "&_ltcaptcha_captchaId=" + data.get("_ltcaptcha_captchaId")
                            + "&_ltcaptcha_captchaCode=" + data.get("_ltcaptcha_captchaCode") +"&_ltcaptcha_token=" + data.get("_ltcaptcha_token")
                            + "&_ltcaptcha_sessionId=" + data.get("_ltcaptcha_sessionId") + "&_ltcaptcha_sig=" + data.get("_ltcaptcha_sig")
                            + "&_ltcaptcha_scene=" + data.get("_ltcaptcha_scene");
                } else {
                    signUrl += "?captchaCode=" + data.get("_ltcaptcha_captchaCode") + "&captchaId=" + data.get("_ltcaptcha_captchaId");
                }
            }
            // An effectively final copy is needed so the anonymous callback can capture the
            // possibly area-prefixed phone.
            String finalPhone = phone;
            CommonHttpService.startRequestTask(mActivity, params, true, new Callable<BaseBean>() {
                @Override
                public void call(BaseBean baseBean) {
                    if(baseBean == null){
                        ToastUtils.show(ResUtil.getString(mActivity, ResId.string.lt_data_format_msg));
                    } else {
                        // The countdown on the stored dialog starts only for status 0; other
                        // statuses show the server message.
                        if (Integer.parseInt(baseBean.getStatus()) == 0){
                            ToastUtils.show("验证码已发送");
                            mPhoneAndCodeDialog.setCodeBtnCountDown(mActivity);
                        } else {
                            ToastUtils.show(baseBean.getMessage());
                        }

                        // The limit check runs whatever the status. When limit is "1", "1," plus
                        // the compact current date is stored under the phone key in the
                        // "phone_sms_idcard_file" preferences.
                        MtCodeBean mtCodeBean = new Gson().fromJson(baseBean.getData(), MtCodeBean.class);
                        if (mtCodeBean != null && "1".equals(mtCodeBean.getLimit())) {
                            Date date = new Date();
                            String timeDateStr = "1," + DateUtil.getDateStrCompact(date);
                            SharedPreferencesUtil.put(mActivity, "phone_sms_idcard_file", finalPhone, timeDateStr);
                        }
                    }
                }
            }, SdkConfigManager.getInstanse().getAccountUrl()+signUrl);

            // Reported as soon as the request is issued, before any response.
            PlugManager.getInstance().eventReport("ShushuLog", "click_certification_message", "");
        } catch (Exception exception) {
            // This catch covers only building and issuing the request; exceptions thrown later
            // inside the response callback do not reach it.
            ToastUtils.show("验证码发送失败");
            exception.printStackTrace();
        }
    }

    /**
     * Sends name, card, phone, SMS code and mNeedReBindCard. Success and failure are both reported
     * as a certification_result event.
     */
    private void bindIdCard(final String realName, final String idCard, String phone, String phoneCode) {

        CommonHttpService.bindIdCard(mActivity, mUserBean.getUsername(), idCard, realName, phone, phoneCode, mNeedReBindCard,
                new Callable<BaseBean>() {
                    @Override
                    public void call(BaseBean baseBean) {
                        // The event payload is serialized to JSON, for example
                        // {"if_sucess":false,"false_reason":"<server message>"}.
                        Map<String, Object> ssdata = new HashMap<>();
                        if ("0".equals(baseBean.getStatus())) {
                            // Clears the re-auth tip on the in-memory user bean before logging in
                            // again.
                            mUserBean.setReAuthTip("");
                            if(mNeedLogout) {
                                PritatixSDK.getInstance().logout(null);
                            }
                            PritatixUserManager.getInstance().autoLogin(mUserBean);
                            ToastUtils.show("绑定身份证成功");
                            // Clears every stacked dialog, including the name/ID and phone dialogs
                            // beneath.
                            DialogStack.getInstance().clear();
                            //Log监测-完成实名认证过程
                            PritatixUserManager.getInstance().logmonitorVerified(mActivity, "5");
                            ssdata.put("if_sucess", true);
                        } else {
                            ToastUtils.show(baseBean.getMessage());
                            ssdata.put("if_sucess", false);
                            ssdata.put("false_reason", baseBean.getMessage());
                        }
                        PlugManager.getInstance().eventReport("ShushuLog", "certification_result", new Gson().toJson(ssdata));
                    }
                });
    }

    /**
     * Used when a phone is already bound, so sid and token are sent instead of a phone and code.
     * The cloud path handles only status 0 versus other statuses. The normal path also sends the
     * uid and hands off to opBindIdCardNewResult, which adds the face-auth branch.
     */
    private void bindIdCardNew(String realName, String idCard) {
        boolean isCloudLogin = (boolean) SharedPreferencesUtil.get(mActivity, "cloudLogin", false);
        if(isCloudLogin) {//云游戏
            CommonHttpService.bindIdCardNewByCloud(mActivity, mUserBean.getUsername(), mUserBean.getSid(), idCard, realName, mUserBean.getToken(),
                    new Callable<BaseBean>() {
                        @Override
                        public void call(BaseBean baseBean) {
                            if ("0".equals(baseBean.getStatus())) {
                                if(mNeedLogout) {
                                    PritatixSDK.getInstance().logout(null);
                                }
                                PritatixUserManager.getInstance().autoLogin(mUserBean);
                                ToastUtils.show("绑定身份证成功");
                                DialogStack.getInstance().clear();
                                PritatixUserManager.getInstance().logmonitorVerified(mActivity, "5");
                            } else {
                                ToastUtils.show(baseBean.getMessage());
                            }
                        }
                    });
        } else {
            CommonHttpService.bindIdCardNew(mActivity, mUserBean.getUsername(), mUserBean.getSid(), idCard, realName, mUserBean.getToken(), mUserBean.getUid(),
                    new Callable<BaseBean>() {
                        @Override
                        public void call(BaseBean baseBean) {
                            opBindIdCardNewResult(mUserBean.getUid(), baseBean);
                        }
                    });
        }
    }

    /**
     * Status 0 finishes the bind. Status 10026 starts face authentication with parameters from the
     * response data. Any other status shows the server message. A parsing failure shows a generic
     * data-error toast.
     */
    private void opBindIdCardNewResult(long uid, BaseBean baseBean){
        try {
            String status = baseBean.getStatus();
            if ("0".equals(status)) {
                if(mNeedLogout) {
                    PritatixSDK.getInstance().logout(null);
                }
                PritatixUserManager.getInstance().autoLogin(mUserBean);
                ToastUtils.show("绑定身份证成功");
                DialogStack.getInstance().clear();
                PritatixUserManager.getInstance().logmonitorVerified(mActivity, "5");
            } else if ("10026".equals(status)) {
                // All three face fields must be present; getString throws on a missing key, which
                // lands in the outer catch.
                String data = baseBean.getData();
                JSONObject jsonBean = new JSONObject(data);
                String faceStrategy = jsonBean.getString("faceStrategy");//策略
                String faceTitle = jsonBean.getString("faceTitle");//人脸确认标题
                String faceContent = jsonBean.getString("faceContent");//人脸确认内容
                // The result object's string form is parsed as JSON. Its status 0 finishes the
                // same way as a direct success; otherwise its message is shown.
                FaceAuthHelper.RealNameFaceAuth(mActivity, uid, faceStrategy, faceTitle, faceContent,
                        new Callable() {
                            @Override
                            public void call(Object obj) {
                                try {
                                    JSONObject jsonObject = new JSONObject(String.valueOf(obj));
                                    String status = jsonObject.getString("status");
                                    if ("0".equals(status)) {
                                        if(mNeedLogout) {
                                            PritatixSDK.getInstance().logout(null);
                                        }
                                        PritatixUserManager.getInstance().autoLogin(mUserBean);
                                        ToastUtils.show("绑定身份证成功");
                                        DialogStack.getInstance().clear();
                                        PritatixUserManager.getInstance().logmonitorVerified(mActivity, "5");
                                    } else {
                                        ToastUtils.show(jsonObject.getString("message"));
                                    }
                                } catch (Exception exception) {
                                    // A face result that cannot be parsed shows the
                                    // incomplete-face-auth toast instead of a server message.
                                    exception.printStackTrace();
                                    ToastUtils.show("由于您未完成人脸认证，当前的操作失败，请重新尝试:-23");
                                }
                            }
                        });
            } else {
                ToastUtils.show(baseBean.getMessage());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            ToastUtils.show("实名认证失败：处理数据异常");
        }
    }
}
