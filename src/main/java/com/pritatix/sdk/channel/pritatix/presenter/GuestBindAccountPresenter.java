/*
 * Upgrades a guest account to a phone-number account through one BindAccountDialog, which show()
 * pushes. Action "send" requests an SMS code with type "GUEST_UPGRADE", or "UPGRADE_OVERSEA" for a
 * non-86 area, and includes the game value read from properties. Every other action submits the
 * account, the guest's sid and the code to guestBindAccount. That response goes entirely to
 * handleLoginResult, which also receives the needLogout flag.
 */
package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.dialog.BindAccountDialog;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.view.CommonDialogFactory;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Map;

public class GuestBindAccountPresenter extends BasePresenter {

    /**
     * Built once in the constructor; the send callback also uses it to start the code countdown.
     */
    private BindAccountDialog mBindAccountDialog;
    /**
     * Read once at construction and added to every code request.
     */
    private String mGame;

    public GuestBindAccountPresenter(final Activity activity, UserBean userBean, final boolean needLogout) {
        super(activity, userBean);
        mGame = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
        mBindAccountDialog = new BindAccountDialog(activity, userBean, new Callable<Map<String, String>>() {
            @Override
            public void call(Map<String, String> data) {
                String action = data.get("action");
                if("send".equals(action)) {

                    // Reported before the request is sent, whatever its outcome.
                    PritatixUserManager.getInstance().ssGuestReport(mActivity, "6", "");

                    String username = String.valueOf(data.get("account"));
                    String area = String.valueOf(data.get("area"));
                    boolean oversea = false;
                    String type = "GUEST_UPGRADE";
                    // Area "852" with account "91234567" becomes "(852)91234567" and flags the
                    // request as overseas.
                    if(!PreCheck.isAnyBlankOrNull(area) && !"86".equals(area)) {
                        username = "(" + area + ")" + username;
                        oversea = true;
                        type = "UPGRADE_OVERSEA";
                    }

                    Map<String, Object> params = new HashMap<>();
                    params.put("username", username);
                    params.put("game", mGame);
                    params.put("type", type);

                    // An effectively final copy lets the callback capture the possibly
                    // area-prefixed username.
                    String finalUsername = username;
                    CommonHttpService.sendPhoneCode(mActivity, params, oversea, new Callable<BaseBean>() {
                        @Override
                        public void call(BaseBean baseBean) {
                            String status = baseBean.getStatus();
                            if ("0".equals(status)) {
                                ToastUtils.show("验证码已发送");
                                mBindAccountDialog.setCodeBtnCountDown(mActivity);
                            } else if ("10011".equals(status)) {
                                PritatixUserManager.getInstance().ssRiskRemindReport(activity, "1");
                                DialogStack.getInstance().push(CommonDialogFactory.getInstance().createBindAccountTipDialog(activity, finalUsername), activity);
                            } else {
                                ToastUtils.show(baseBean.getMessage());
                            }
                        }
                    });
                } else {
                    String code = String.valueOf(data.get("code"));
                    String area = String.valueOf(data.get("area"));
                    String account = String.valueOf(data.get("account"));
                    String username = account;
                    // The same area rule as for sending, so the submitted username matches the one
                    // the code was sent to.
                    if(!PreCheck.isAnyBlankOrNull(area) && !"86".equals(area)) {
                        username = "(" + area + ")" + account;
                    }
                    CommonHttpService.guestBindAccount(mActivity, username, mUserBean.getSid(), code, new Callable<BaseBean>() {
                                @Override
                                public void call(BaseBean baseBean) {
                                    // The three false flags and needLogout are forwarded as given;
                                    // any outcome handling happens inside handleLoginResult.
                                    PritatixUserManager.getInstance().handleLoginResult(mActivity, baseBean, "", "", false, false, false, needLogout);
                                }
                            });
                }
            }
        });
    }

    @Override
    public void show() {
        DialogStack.getInstance().push(mBindAccountDialog, mActivity);
    }
}
