/*
 * Password login panel on top of CommonLongPanelDialog. It fills the username from a passed value
 * or a stored phone number, toggles password visibility, takes an area code from a country
 * chooser, and offers saved accounts in a drop-down. On login it sends the username, area-prefixed
 * when needed, and the password to PritatixUserManager. Views are looked up only when the base
 * dialog calls the sub-view listener, and initView must run before initAction because the click
 * handlers use the fields it sets. mArea is the state shared by the passed username, the country
 * chooser, history picks and the login button.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.channel.pritatix.constant.ResId;
import com.pritatix.sdk.channel.pritatix.presenter.PasswordPresenter;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.channel.pritatix.view.HistoryListAdapter;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.sdk.view.ClickProxy;

import java.util.List;

public class LoginDialog extends CommonLongPanelDialog {
    private EditText usernameEdit;
    private ImageView usernameIcon, usernameOption;
    private View usernameItem;
    private EditText passwordEdit;
    private ImageView passwordOption;
    private TextView forgetPwdBtn;
    private View loginBtn;
    private PopupWindow mPopupWindow;
    private Activity mContext;
    private TextView mCountryText;
    /**
     * Area code without parentheses. It is null until set, and at login a null, blank or "86"
     * value adds no prefix.
     */
    private String mArea;
    /**
     * Watcher added by the latest history pick. It is kept so the next pick can remove it before
     * adding its own.
     */
    private TextWatcher mPasswordWatcher;



    /**
     * Layout and flags are set here, but the child views only exist once the base dialog calls
     * setSubViewAction with the inflated content view.
     */
    public LoginDialog(Activity context, final String username) {
        super(context);
        this.mContext = context;
        setContentView("lt_login_panel", false);
        setBackType(1);
        setHelpType(2);
        setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {

            @Override
            public void setSubViewAction(View contentView, int screenOrientation) {
                setLogo("lt_login_diy_logo", false);
                initView(contentView, username);
                initAction();
            }
        });
    }

    /**
     * Looks up the username and password rows and sets their icons, hints and input types. It
     * fills the initial username, hooks up the password eye toggle and attaches the country
     * chooser.
     */
    private void initView(View contentView, String username) {
        usernameItem = contentView.findViewById(ResUtil.getResId(mContext, "id", "item_username"));
        View passwordItem = contentView.findViewById(ResUtil.getResId(mContext, "id", "item_password"));
        loginBtn = contentView.findViewById(ResUtil.getResId(mContext, "id", "btn_login"));
        forgetPwdBtn = contentView.findViewById(ResUtil.getResId(mContext, "id", "tv_forget_pwd"));
        forgetPwdBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgetPwdBtn.getPaint().setAntiAlias(true);// 抗锯齿

        //userName
        usernameIcon = usernameItem.findViewById(ResUtil.getResId(mContext, "id", "iv_icon"));
        usernameEdit = usernameItem.findViewById(ResUtil.getResId(mContext, "id", "et_content"));
        CommonViewUtil.setEditTextInputSpace(usernameEdit);
        usernameOption = usernameItem.findViewById(ResUtil.getResId(mContext, "id", "iv_option"));

        usernameIcon.setImageResource(ResUtil.getResId(mContext, "drawable", "lt_ic_user_black"));
        usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        usernameEdit.setHint(ResUtil.getString(mContext, "lt_input_username_msg"));

        // A passed username may carry an "(area)" prefix, which is removed for display and kept
        // in mArea. For example, "(852)abc" shows as "abc" with area "852".
        if (!PreCheck.isAnyBlankOrNull(username)) {
            String name = username;
            if (name.contains("(")) {
                // Takes the text between the first "(" and the first ")" as the area and keeps
                // what follows as the shown name.
                mArea = name.substring(name.indexOf("(") + 1, name.indexOf(")"));
                name = name.substring(name.indexOf(")") + 1);
            }
            usernameEdit.setText(name);
            usernameEdit.setSelection(name.length());
        }
        try {
            // A non-empty stored phone replaces any passed username in the field, while mArea from
            // the passed prefix stays. For example, with "(852)abc" passed and a stored phone, the
            // field shows the phone and login prefixes it with (852).
            String phone = (String)SharedPreferencesUtil.get(mContext,"TAP_CLOUND_PHONE_SET","");
            if(!"".equals(phone)){
                usernameEdit.setText(phone);
                usernameEdit.setSelection(phone.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the field keeps whatever was set above, and only the cause is logged.
            BaseUtil.logErrorMsg(ConstantUtil.TAG, String.format("自动填充手机号失败： %s", e.getCause()));
        }
        // Shows the drop-down arrow that opens the saved-accounts list.
        usernameOption.setVisibility(View.VISIBLE);

        //password
        ImageView passwordIcon = passwordItem.findViewById(ResUtil.getResId(mContext, "id", "iv_icon"));
        passwordEdit = passwordItem.findViewById(ResUtil.getResId(mContext, "id", "et_content"));
        CommonViewUtil.setEditTextInputSpace(passwordEdit);
        passwordOption = passwordItem.findViewById(ResUtil.getResId(mContext, "id", "iv_option"));

        passwordIcon.setImageResource(ResUtil.getResId(mContext, "drawable", "lt_ic_code_black"));
        // The password variation masks the text from the start, which matches the initial tag "2".
        passwordEdit.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setHint(ResUtil.getString(mContext, "lt_input_password_msg"));
        passwordOption.setVisibility(View.VISIBLE);
        passwordOption.setImageResource(ResUtil.getMipmapId(mContext, "lt_ic_password_enable"));
        passwordOption.setTag("2"); // 1显示 2隐藏
        passwordOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = passwordEdit.getText().toString().trim();
                int enabledIconId = ResUtil.getResId(mContext, "drawable", "lt_ic_password_enable");
                int disabledIconId = ResUtil.getResId(mContext, "drawable", "lt_ic_password_disable");

                // Tag "2" means masked: the click reveals the text and sets tag "1". Otherwise it
                // masks again and sets tag "2". The tag, not the icon, decides which way the
                // toggle goes.
                if (passwordOption.getTag().equals("2")) {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordOption.setImageDrawable(mContext.getResources().getDrawable(disabledIconId));
                    passwordOption.setTag("1");
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordOption.setImageDrawable(mContext.getResources().getDrawable(enabledIconId));
                    passwordOption.setTag("2");
                }
                passwordEdit.requestFocus();
                // Puts the cursor after the trimmed text so typing continues at the end after the
                // display changes.
                passwordEdit.setSelection(password.length());
            }

        });

        // The chooser only records the area code. Until a country is picked, a saved account is
        // chosen or a prefixed username is passed, mArea is null and login sends the name
        // unprefixed.
        mCountryText = CommonViewUtil.setChooseAreaItem(mContext, contentView, usernameItem, new Callable<CountryBean>() {
            @Override
            public void call(CountryBean countryBean) {
                mArea = countryBean.getArea();

            }
        });
    }

    /**
     * Wires forgot-password, login and the history drop-down. It must run after initView, since
     * every field it uses is set there.
     */
    private void initAction() {
        forgetPwdBtn.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //增加数据统计
                PritatixUserManager.getInstance().ssPasscodeReport(mContext, "5", "");

                // Hands off to PasswordPresenter to show the password-recovery flow.
                new PasswordPresenter(mContext, null).showFindPwd();
            }
        }));

        loginBtn.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before checks, so any toast that follows is not covered.
                PhoneUtil.hideSoftInput(mContext, loginBtn);
                String inputUserName = usernameEdit.getText().toString().trim();
                String inputPwd = passwordEdit.getText().toString().trim();

                // Both fields are checked after trimming, and an empty one shows a toast and
                // returns before any login call.
                if (PreCheck.isAnyBlank(inputUserName)) {
                    ToastUtils.show("请输入账号");
                    return;
                }
                if (PreCheck.isAnyBlank(inputPwd)) {
                    ToastUtils.show("请输入密码");
                    return;
                }
                // For example, mArea "852" and the name "abc" send "(852)abc", while a null or
                // "86" area sends "abc" unchanged. This is the same form that initView and the
                // history pick parse back apart.
                if (!PreCheck.isAnyBlankOrNull(mArea) && !mArea.equals("86")) {
                    inputUserName = "(" + mArea + ")" + inputUserName;
                }
                PritatixUserManager.getInstance().login(mContext, inputUserName, inputPwd);
            }
        }));
        usernameOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserPop();
            }
        });
    }

    /**
     * The first tap builds and shows the history popup, and later taps toggle it. The account list
     * is read only when the popup is built, so later taps show that same list.
     */
    private synchronized void showUserPop() {
        if (mPopupWindow == null) {
            createUserPop();
        } else {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow.setFocusable(false);
            } else {
                mPopupWindow.setFocusable(true);
                mPopupWindow.showAsDropDown(usernameItem, usernameIcon.getWidth(), 0);
            }
        }
    }

    private void createUserPop() {
        // Read once. The adapter and the click handler both use this list, so a click position
        // maps to the same username the row shows.
        final List<String> history = PritatixUserManager.getInstance().getUserHistoryList(mContext);
        int popLayoutId = ResUtil.getResId(mContext, "layout", "lt_pop_user");
        int itemLayoutId = ResUtil.getResId(mContext, "layout", "lt_pop_user_item");
        int tvResId = ResUtil.getResId(mContext, "id", ResId.id.lt_tv_username);
        int lvUserId = ResUtil.getResId(mContext, "id", ResId.id.lt_lv_user);

        View contentView = LayoutInflater.from(mContext).inflate(popLayoutId, null);
        ListView lv = contentView.findViewById(lvUserId);
        HistoryListAdapter adapter = new HistoryListAdapter(mContext, itemLayoutId, tvResId, history);

        adapter.setDeleteListener(new HistoryListAdapter.OnDeleteListener() {
            @Override
            public void delete(String username) {
                // Deletes the stored account through the manager when the adapter reports a
                // delete.
                PritatixUserManager.getInstance().deleteByUsername(mContext, username);
            }
        });
        adapter.setNeedConfirm(true);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {

                    String username = history.get(i);
                    String password = PritatixUserManager.getInstance().getPassword(mContext, username);

                    // Names without a prefix default to area "86", so picking such an account sets
                    // mArea to "86" and login sends the name unprefixed. "(852)abc" gives area
                    // "852" and the name "abc".
                    String area = "86";
                    String uName = username;

                    if (uName.contains("(")) {
                        int si = uName.indexOf("(");
                        int ei = uName.indexOf(")");
                        area = uName.substring(si + 1, ei);
                        uName = uName.substring(ei + 1);
                    }

                    // The country name only labels the chooser, and mArea takes the parsed code
                    // whether or not a chooser label exists.
                    String areaName = PritatixUserManager.getInstance().getCountryNameByArea(area);
                    mArea = area;

                    passwordEdit.setText(password);
                    usernameEdit.setText(uName);
                    if (mCountryText != null) {
                        mCountryText.setText(areaName);
                    }

                    // With a stored password, the eye toggle is hidden and the text masked, so the
                    // saved password cannot be revealed. The watcher added below brings the toggle
                    // back, masked, once the field is emptied.
                    if (!PreCheck.isAnyBlankOrNull(password)) {
                        passwordOption.setVisibility(View.GONE);
                        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }

                    // One watcher at a time: the one of an earlier pick is removed first.
                    passwordEdit.removeTextChangedListener(mPasswordWatcher);
                    mPasswordWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Runs on every edit, but acts only when the field becomes empty,
                            // resetting the toggle to its hidden state with tag "2".
                            if (TextUtils.isEmpty(passwordEdit.getText())) {
                                passwordOption.setVisibility(View.VISIBLE);
                                passwordOption.setImageResource(ResUtil.getMipmapId(mContext, "lt_ic_password_enable"));
                                passwordOption.setTag("2");
                            }
                        }
                    };
                    passwordEdit.addTextChangedListener(mPasswordWatcher);

                    // Closes the list once both fields and the area are filled.
                    mPopupWindow.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The popup is three username rows tall and as wide as the row minus its icon. It is
        // shifted right by the icon width so it lines up under the text field: a 600-pixel row
        // with an 80-pixel icon gives a 520-pixel popup starting at 80.
        int height = usernameItem.getHeight() * 3;
        mPopupWindow = new PopupWindow(contentView, usernameItem.getWidth() - usernameIcon.getWidth(), height, true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPopupWindow.showAsDropDown(usernameItem, usernameIcon.getWidth(), 0);
    }
}
