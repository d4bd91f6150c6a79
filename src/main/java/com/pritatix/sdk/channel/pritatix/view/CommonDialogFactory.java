/*
 * Builds the SDK's pop-up dialogs as configured CommonScaleDialog objects. Each factory method
 * creates a dialog, names its layout, sets a title and buttons, and registers a sub-view listener
 * that finds views by resource name and fills them once the content view exists. Button handlers
 * act on the shared DialogStack by popping, clearing or pushing dialogs. Some also report an
 * event, call an SDK action, or pass a result map or Boolean to the caller's Callable. The factory
 * is a lazily created singleton. Its one mutable field, the parent-consent checkbox state, is
 * shared by every parent tip dialog it builds.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.constant.ResId;
import com.pritatix.sdk.channel.pritatix.dialog.CommonScaleDialog;
import com.pritatix.sdk.channel.pritatix.presenter.ParentInfoPresenter;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.StringUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.PrivacyPolicyDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 雷霆SDK通用弹窗生产工厂
 */
public class CommonDialogFactory {

    /**
     * Volatile, so a thread never sees a reference to a half-built instance during double-checked
     * locking.
     */
    private static volatile CommonDialogFactory _instance;

    /**
     * Returns the one shared factory and creates it on first use.
     */
    public static CommonDialogFactory getInstance() {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads that both passed the first check from each creating an instance.
        if (_instance == null) {
            synchronized (CommonDialogFactory.class) {
                if (_instance == null) {
                    _instance = new CommonDialogFactory();
                }
            }
        }
        return _instance;
    }

    /**
     * 客服电话
     */
    public CommonScaleDialog createHelpTelDialog(Activity activity, String phoneNum) {
        // Shows the support phone number passed in. The back control pops this dialog off the
        // DialogStack.
        CommonScaleDialog dialog = new CommonScaleDialog(activity);
        dialog.setSubContentView("lt_help_telephone", true);
        dialog.setLtTitle("联系客服");
        dialog.setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View contentView, int screenOrientation) {
                // Runs only when the dialog builds its sub-view, so it reads the phoneNum captured
                // at creation time.
                TextView phoneTxt = contentView.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_tel_num_txt));
                phoneTxt.setText(phoneNum);
            }
        });
        dialog.setTopTvType(3);
        dialog.setBackVisible(1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogStack.getInstance().pop(activity);
            }
        });
        return dialog;
    }

    /**
     * 手机号已注册提示
     */
    public CommonScaleDialog createRegisteredDialog(Activity activity, String alert) {
        // Tells the user that a phone number is already registered. It shows the caller's alert
        // text, or a built-in default when the alert is null or empty.
        CommonScaleDialog dialog = new CommonScaleDialog(activity);
        dialog.setSubContentView("lt_common_text_tip", true);
        dialog.setLtTitle("温馨提示");
        dialog.setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View contentView, int screenOrientation) {
                TextView line1 = contentView.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_text_tip1));
                TextView line2 = contentView.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_text_tip2));
                if (!TextUtils.isEmpty(alert)) {
                    line1.setText(alert);
                } else {
                    line1.setText("此手机号已被注册，若确认号码无误可尝试绑定已有账号。");
                }
                // INVISIBLE, unlike GONE, hides the second line but keeps its space in the layout.
                line2.setVisibility(View.INVISIBLE);
            }
        });
        dialog.setTopTvType(3);
        // This back handler dismisses the dialog directly rather than popping it from the
        // DialogStack, so the stack is left unchanged.
        dialog.setBackVisible(1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * 今日剩余时长提示
     */
    public CommonScaleDialog createTimeLeftTipDialog(Activity activity, UserBean userBean) {
        // Shows the remaining play time and any destroy tip from the user bean, each on its own
        // line. A line with nothing to show is removed.
        Long usableTime = userBean.getUsableTime();
        String destroyTip = userBean.getDestroyTip();
        String isFast = userBean.getIsFast();
        CommonScaleDialog dialog = new CommonScaleDialog(activity);
        dialog.setSubContentView("lt_common_text_tip", true);
        // The "not real-name verified" title is used only when there is no destroy tip and isFast
        // is exactly "1". Every other case gets the generic notice title.
        if (TextUtils.isEmpty(destroyTip) && ("1".equals(isFast))) {
            dialog.setLtTitle("未实名认证");
        } else {
            dialog.setLtTitle("温馨提示");
        }
        dialog.setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View contentView, int screenOrientation) {
                TextView line1 = contentView.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_text_tip1));
                TextView line2 = contentView.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_text_tip2));

                // A null, zero or negative usable time hides the first line completely.
                if (usableTime != null && usableTime > 0) {
                    // Converts to whole minutes with integer division and never shows less than 1.
                    // For example, 150 gives 2, 59 gives 1 and 30 gives 1.
                    long time = usableTime / 60 >= 1 ? usableTime / 60 : 1;
                    String line1Tip = "您今日的剩余游戏时长还有" + time + "分钟";
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(line1Tip);
                    // The red span starts at fixed index 10 of the built sentence, so it covers
                    // the last two prefix characters, the minute count and the unit. It depends on
                    // the prefix keeping its length.
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(ResUtil
                            .getResId(activity, "color", "lt_text_red"))), 10, line1Tip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    line1.setText(spannableStringBuilder);
                } else {
                    line1.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(destroyTip)) {
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(destroyTip);
                    // The red span starts at fixed index 7. A non-empty destroy tip shorter than 7
                    // characters makes setSpan throw, so server tips must be at least that long.
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(ResUtil
                            .getResId(activity, "color", "lt_text_red"))), 7, destroyTip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    line2.setText(spannableStringBuilder);
                } else {
                    line2.setVisibility(View.GONE);
                }
            }
        });
        dialog.setTopTvType(3);
        // Back mode 3 is set with no listener, so this dialog only provides the confirm button.
        dialog.setBackVisible(3, null);
        // Confirming clears the whole DialogStack, not just this dialog.
        dialog.setSubmitText("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogStack.getInstance().clear();
            }
        });
        return dialog;
    }

    /**
     * 帮助中心
     */
    public CommonScaleDialog createHelpCenterDialog(Activity activity, boolean helpable) {
        // Lists the support, user agreement and privacy policy rows. The title is empty, and the
        // helpable flag decides whether the support row is shown.
        CommonScaleDialog dialog = new CommonScaleDialog(activity);
        dialog.setSubContentView("lt_help_center", true);
        dialog.setLtTitle("");
        dialog.setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View contentView, int screenOrientation) {
                // Each row is wrapped in ClickProxy, which is used across this class for click
                // handlers.
                LinearLayout helpLL = contentView.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_call_helper));
                LinearLayout userAgreementLL = contentView.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_user_agreement));
                LinearLayout privacyAgreementLL = contentView.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_privacy_policy));
                helpLL.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the help-service event with code "8" before opening the SDK
                        // helper, so the report is sent first.
                        PritatixUserManager.getInstance().ssHelpServiceReport(activity, "8");
                        PritatixSDK.getInstance().helper("lt_sdk_helper", null, null, null);
                    }
                }));
                userAgreementLL.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both agreement rows open a PrivacyPolicyDialog. They differ only in the
                        // third constructor flag and the show mode: this row uses false and mode
                        // 3, and the privacy row uses true and mode 1.
                        PrivacyPolicyDialog policyDialog = new PrivacyPolicyDialog(activity, false, false);
                        policyDialog.show(3, null);
                    }
                }));
                privacyAgreementLL.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PrivacyPolicyDialog policyDialog = new PrivacyPolicyDialog(activity, false, true);
                        policyDialog.show(1, null);
                    }
                }));
                // The privacy row is always made visible here, whatever the layout default is.
                privacyAgreementLL.setVisibility(View.VISIBLE);
                if (helpable) {
                    helpLL.setVisibility(View.VISIBLE);
                } else {
                    helpLL.setVisibility(View.GONE);
                }
            }
        });
        dialog.setTopTvType(3);
        dialog.setBackVisible(1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogStack.getInstance().pop(activity);
            }
        });
        return dialog;
    }

    /**
     * 设置密码提示弹窗
     */
    public CommonScaleDialog createSetPwdTipDialog(Activity activity, boolean isReplace, Callable<Map<String, String>> callable) {
        // Asks the user to set a password and reports the choice through the callable as a map
        // with an "action" key.
        CommonScaleDialog dialog = new CommonScaleDialog(activity);
        dialog.setSubContentView("lt_common_single_text", true);
        dialog.setLtTitle("温馨提示");
        // Going back sends "jump", which is the same result as "maybe later", so the caller cannot
        // tell the two apart.
        dialog.setBackVisible(2, new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("action", "jump");
                callable.call(params);
            }
        }));
        // When isReplace is true there is no "maybe later" button, so the user can only go back or
        // set the password.
        if (!isReplace) {
            dialog.setBottomText("下次再说", new ClickProxy(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "jump");
                    callable.call(params);
                }
            }));
        }

        // Only this button sends "submit". None of these handlers touch the DialogStack, so
        // closing the dialog is left to the caller.
        dialog.setSubmitText("立即设置", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<>();
                params.put("action", "submit");
                callable.call(params);
            }
        }));
        return dialog;
    }

    /**
     * 游客账号中心
     */
    public CommonScaleDialog createGuestCenterDialog(Activity activity, UserBean userBean, final Callable<Map<String, String>> callable) {
        // Shows a guest account's status text and offers links to switch account or open the
        // policies. The title includes the guest username.
        CommonScaleDialog dialog = new CommonScaleDialog(activity);
        dialog.setSubContentView("lt_guest_account_center", true);
        dialog.setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View contentView, int screenOrientation) {
                // Counts as exhausted only when a usable time exists and is below 1. A null time
                // never counts as exhausted.
                boolean timeExhausted = (userBean.getUsableTime() != null && userBean.getUsableTime() < 1);
                String accountTip = "";
                // Only a real-name flag of exactly "0" picks the first configured message. Any
                // other value, including null, picks the second.
                if ("0".equals(userBean.getRealNameAuth())) {
                    accountTip = SdkConfigManager.getInstanse().getResValue(activity, "lt_fast_login_toast_msg1");
                } else {
                    accountTip = SdkConfigManager.getInstanse().getResValue(activity, "lt_fast_login_toast_msg2");
                }
                // When time is exhausted, a non-empty server tip replaces the configured message.
                // An empty tip keeps the configured one.
                if (timeExhausted) {
                    if (!TextUtils.isEmpty(userBean.getTip())) {
                        accountTip = userBean.getTip();
                    }
                }
                TextView content = contentView.findViewById(ResUtil.getResId(activity, "id", "guest_account_content"));
                content.setText(accountTip);
                // The text before the first full-width comma keeps the default colour, and
                // everything after the comma turns pink. For example, "ab，cd" gives start 3, so
                // "cd" is pink. Text with no full-width comma (or empty text) has no pink part.
                String firstPart = accountTip.split("，")[0];
                int start = Math.min(firstPart.length() + 1, accountTip.length());
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(accountTip);
                spannableStringBuilder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(ResUtil
                        .getResId(activity, "color", "lt_text_pink"))), start, accountTip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setText(spannableStringBuilder);

                TextView privacyPolicy = contentView.findViewById(ResUtil.getResId(activity, "id", "account_center_privacy_policy"));
                privacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
                privacyPolicy.getPaint().setAntiAlias(true);//抗锯齿

                TextView guestSwitch = contentView.findViewById(ResUtil.getResId(activity, "id", "account_center_switch"));
                guestSwitch.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
                guestSwitch.getPaint().setAntiAlias(true);//抗锯齿
                // Clears every stacked dialog before asking the SDK to switch account, so no guest
                // dialog stays on screen.
                guestSwitch.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogStack.getInstance().clear();
                        PritatixSDK.getInstance().switchAccount(null);
                    }
                }));
                // Pushes a help center dialog on top of this one with the support row hidden.
                // Popping it returns here.
                privacyPolicy.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogStack.getInstance().push(CommonDialogFactory.getInstance().createHelpCenterDialog(activity, false), activity);
                    }
                }));
                // This button comes from the sub-layout, not the dialog's own submit text. It
                // reports guest event "1" and then sends "submit".
                Button close = contentView.findViewById(ResUtil.getResId(activity, "id", "lt_common_submit"));
                close.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PritatixUserManager.getInstance().ssGuestReport(activity, "1", "");
                        Map<String, String> params = new HashMap<>();
                        params.put("action", "submit");
                        callable.call(params);
                    }
                }));
            }
        });
        // The title is set after the listener is registered. If getUsername returns null, the
        // title ends with the text "null".
        dialog.setLtTitle("游客账号：" + userBean.getUsername());
        // Back pops only this dialog and sends nothing to any callable.
        dialog.setBackVisible(2, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogStack.getInstance().pop(activity);
            }
        });
        return dialog;
    }

    /**
     * Warns that binding conflicts with an existing account. It offers to go back or to log out
     * and return to the login home.
     */
    public CommonScaleDialog createBindAccountTipDialog(Activity activity, String accountName) {
        CommonScaleDialog dialog = new CommonScaleDialog(activity);
        dialog.setSubContentView("lt_bind_account_tip", true);
        dialog.setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View contentView, int screenOrientation) {
                TextView bindTip = contentView.findViewById(ResUtil.getResId(activity, "id", "account_tip_content"));
                Button back = contentView.findViewById(ResUtil.getResId(activity, "id", "btn_negative"));
                Button switchLogin = contentView.findViewById(ResUtil.getResId(activity, "id", "btn_positive"));
                String phone = "";
                String phoneArea = "";
                // Expects a form such as "(86)13800000000", which gives area "86" and number
                // "13800000000". A "(" without a later ")" makes substring throw, and a null
                // accountName throws on contains.
                if (accountName.contains("(")) {
                    phoneArea = accountName.substring(accountName.indexOf("(") + 1, accountName.indexOf(")"));
                    phone = accountName.substring(accountName.indexOf(")") + 1); //取右括号之后的号码部分
                }
                String displayName;
                // If either part is blank, or the name has no brackets, the whole account name is
                // formatted as it is. Otherwise it is shown as "+", the area code and a space, then
                // the formatted number.
                if (PreCheck.isAnyBlankOrNull(phoneArea) || PreCheck.isAnyBlankOrNull(phone)) {
                    displayName = StringUtil.getAccountName(accountName);
                } else {
                    displayName = "+" + phoneArea + " " + StringUtil.getAccountName(phone);
                }
                String content = String.format(ResUtil.getString(activity, "lt_bind_account_tip_content"), displayName);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(content);
                spannableStringBuilder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(ResUtil
                        .getResId(activity, "color", "lt_sdk_theme_color"))), 0, displayName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                bindTip.setText(spannableStringBuilder);
                back.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogStack.getInstance().pop(activity);
                    }
                }));
                switchLogin.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The order matters: clear the dialogs, log out, then show the login home
                        // on the same activity.
                        DialogStack.getInstance().clear();
                        PritatixSDK.getInstance().logout(null);
                        PritatixUserManager.getInstance().showLoginHome(activity);
                    }
                }));
            }
        });
        dialog.setLtTitle("提醒：绑定数据冲突");
        dialog.setTopTvType(3);
        dialog.setBackVisible(1, new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogStack.getInstance().pop(activity);
            }
        }));
        return dialog;
    }

    /**
     * Checkbox state for the parent tip dialog. It is an instance field of the singleton, so every
     * parent dialog shares it. Creating a new one resets it to false.
     */
    private boolean parentAgreement = false;

    /**
     * Asks a guardian to accept the agreements before parent info can be entered. Back reports
     * false to the callable, while agreeing hands the same callable to ParentInfoPresenter.
     */
    public CommonScaleDialog createParentTipDialog(Activity activity, UserBean userBean, final Callable callable) {
        parentAgreement = false;
        CommonScaleDialog dialog = new CommonScaleDialog(activity);
        // Unlike the other dialogs here, the sub-content is set with false for the second
        // argument.
        dialog.setSubContentView("lt_parent_guard_tip", false);
        dialog.setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View contentView, int screenOrientation) {
                TextView bindTip = contentView.findViewById(ResUtil.getResId(activity, "id", "parent_tip_content"));
                TextView privacyAgreement = contentView.findViewById(ResUtil.getResId(activity, "id", "parent_tip_privacy_content"));
                Button back = contentView.findViewById(ResUtil.getResId(activity, "id", "parent_btn_negative"));
                Button agree = contentView.findViewById(ResUtil.getResId(activity, "id", "parent_btn_positive"));
                ImageView agreementBtn = contentView.findViewById(ResUtil.getResId(activity, "id", "parent_agreement_btn"));

                // Server-configured text wins. When it is blank or null, the bundled string
                // resource with the same name is used instead.
                String parentTipContent = SdkConfigManager.getInstanse().getResValue(activity, "lt_parent_tip_content");

                bindTip.setText(PreCheck.isAnyBlankOrNull(parentTipContent) ? ResUtil.getString(activity, "lt_parent_tip_content") : parentTipContent);
                // Lets long guardian text scroll inside its TextView.
                bindTip.setMovementMethod(ScrollingMovementMethod.getInstance());

                // Each tap flips the shared flag and swaps the check icon to match, so icon and
                // flag stay in step as long as only this handler changes them.
                agreementBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (parentAgreement) {
                            agreementBtn.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_check_normal"));
                            parentAgreement = false;
                        } else {
                            agreementBtn.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_check_click"));
                            parentAgreement = true;
                        }
                    }
                });

                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

                String agreementTxt = "我已详细阅读并同意《用户协议》《隐私政策》《雷霆游戏儿童用户隐私保护政策》";
                // The span indices match this exact string: 10 to 14 covers the first bracketed
                // title, 16 to 20 the second, and 22 to 36 the third, each without its brackets.
                // The colour span from 9 to 37 runs from the first opening bracket to the end,
                // since the length is 37. Changing the text means recounting every index.
                spannableStringBuilder.append(agreementTxt);
                // 【用户协议】点击事件
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        try {
                            // Each link opens a page built from the base address constant with an
                            // ACTION_VIEW intent. The NEW_TASK flag is added, and any exception,
                            // such as no app to handle it, is caught and printed.
                            Uri uri = Uri.parse(BaseConstantUtil.LT_PRIVACY_PROTOCOL_HTML_URL + "/terrace/news/news_detail_ff8080816f6510d4016f9e532924003e.html");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 10, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Each setText shows the spans added so far. The last call, made after the link
                // movement method is set, carries all three links and the colour.
                privacyAgreement.setText(spannableStringBuilder);
                // 【隐私政策】点击事件
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        try {
                            Uri uri = Uri.parse(BaseConstantUtil.LT_PRIVACY_PROTOCOL_HTML_URL + "/terrace/news/news_detail_ff80808171a5bad00171a64e53870006.html");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 16, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                privacyAgreement.setText(spannableStringBuilder);
                // 【雷霆游戏儿童用户隐私保护政策】点击事件
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        try {
                            Uri uri = Uri.parse(BaseConstantUtil.LT_PRIVACY_PROTOCOL_HTML_URL + "/terrace/news/news_detail_ff80808171a5bad00171a64f785b0007.html");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 22, 36, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                privacyAgreement.setText(spannableStringBuilder);
                // 协议名称颜色控制
                spannableStringBuilder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(ResUtil.getResId(activity, "color", "lt_sdk_theme_color"))),
                        9, 37, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // 允许点击
                privacyAgreement.setMovementMethod(LinkMovementMethod.getInstance());
                privacyAgreement.setText(spannableStringBuilder);
                // Back is not wrapped in ClickProxy. It clears every dialog and passes false to
                // the callable.
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogStack.getInstance().clear();
                        callable.call(false);
                    }
                });
                agree.setOnClickListener(new ClickProxy(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without the checkbox ticked, only a toast is shown and the dialog stays
                        // open.
                        if (!parentAgreement) {
                            ToastUtils.show("请先阅读协议并勾选同意。");
                        } else {
                            ParentInfoPresenter presenter = new ParentInfoPresenter(activity, userBean, callable);
                            presenter.show();
                        }
                    }
                }));
            }
        });
        dialog.setLtTitle("尊敬的用户：");
        dialog.setTopTvType(3);
        dialog.setBackVisible(3, null);
        return dialog;
    }

    /**
     * 游客登录提示
     */
    public CommonScaleDialog createGuestLoginTipDialog(Activity activity, String tips, boolean winLogin, Callable<Map<String, String>> callable) {
        // Shows a guest login tip with three exits. Each one clears the DialogStack and then
        // reports "back", "submit" or "bottom" to the callable.
        CommonScaleDialog dialog = new CommonScaleDialog(activity);
        dialog.setSubContentView("lt_common_single_text", true);
        dialog.setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View contentView, int screenOrientation) {
                TextView textView = contentView.findViewById(ResUtil.getResId(activity, "id", "lt_common_single_text"));
                textView.setText(tips);

                // The same rule as the guest center applies. Tips without a full-width comma have no
                // pink part; tips must be non-null.
                String firstPart = tips.split("，")[0];
                int start = Math.min(firstPart.length() + 1, tips.length());

                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(tips);
                spannableStringBuilder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(ResUtil
                        .getResId(activity, "color", "lt_text_pink"))), start, tips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannableStringBuilder);
            }
        });
        dialog.setLtTitle("温馨提示");
        dialog.setBackVisible(2, new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogStack.getInstance().clear();
                Map<String, String> params = new HashMap<>();
                params.put("action", "back");
                callable.call(params);
            }
        }));
        dialog.setSubmitText("注册并认证", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogStack.getInstance().clear();
                Map<String, String> params = new HashMap<>();
                params.put("action", "submit");
                callable.call(params);
            }
        }));
        // The bottom label depends on winLogin: "log in to an existing account" when true, "maybe
        // later" when false. The reported action is "bottom" either way.
        dialog.setBottomText(winLogin ? "登录已有账号" : "下次再说", new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogStack.getInstance().clear();
                Map<String, String> params = new HashMap<>();
                params.put("action", "bottom");
                callable.call(params);
            }
        }));
        return dialog;
    }
}
