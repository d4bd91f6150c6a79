/*
 * Static helpers that set up the SDK's login and account form widgets inside an already inflated
 * layout, finding every view id by name through ResUtil. setCommonEdit configures one input row by
 * its tag name and installs the space and newline filter. getAreaPhoneItem and setChooseAreaItem
 * show a country picker only when PritatixUserManager reports oversea support; each pick is stored
 * as the manager's default country and passed to the caller's callback. setAgreement drives a
 * checkbox whose checked state lives in one static flag, which every form calling it shares.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.channel.pritatix.constant.ResId;
import com.pritatix.sdk.channel.pritatix.dialog.CountryListPopup;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.PrivacyPolicyDialog;

import java.util.HashMap;
import java.util.Map;

public class CommonViewUtil {

    /**
     * Checked state of the agreement box. It is static, so each setAgreement call overwrites it,
     * and the toggle listener of the most recently set up form flips this same value.
     */
    private static boolean isAgreement = false;

    /**
     * Finds the row whose id is named by tagName, then the row's icon, input and option views,
     * picks input type and icon from the tag, and returns the input. The option image is hidden
     * for every tag, including the password tags that still set an image on it.
     */
    public static EditText setCommonEdit(final Activity activity, View view, String hint, String tagName) {
        View itemView = view.findViewById(ResUtil.getResId(activity, "id", tagName));
        ImageView imgIcon = itemView.findViewById(ResUtil.getResId(activity, "id", "iv_icon"));
        EditText etContent = itemView.findViewById(ResUtil.getResId(activity, "id", "et_content"));
        ImageView imgOption = itemView.findViewById(ResUtil.getResId(activity, "id", "iv_option"));
        etContent.setHint(hint);
        // Tag names are compared literally; any tag not matched, such as "item_account", falls to
        // the last branch with plain text and the user icon.
        if ("item_phone_num".equals(tagName)) {
            etContent.setInputType(InputType.TYPE_CLASS_PHONE);
            imgIcon.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_phone"));
            imgOption.setVisibility(View.GONE);
        } else if ("item_password".equals(tagName) || "item_password2".equals(tagName)) {
            etContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            imgIcon.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_code_black"));
            imgOption.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_password_enable"));
            imgOption.setVisibility(View.GONE);
        } else if ("item_reaName".equals(tagName)) {
            etContent.setInputType(InputType.TYPE_CLASS_TEXT);
            imgIcon.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_user_black"));
            imgOption.setVisibility(View.GONE);
        } else if ("item_idCard".equals(tagName)) {
            etContent.setInputType(InputType.TYPE_CLASS_TEXT);
            imgIcon.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_id_black"));
            imgOption.setVisibility(View.GONE);
        } else {
            etContent.setInputType(InputType.TYPE_CLASS_TEXT);
            imgIcon.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_user_black"));
            imgOption.setVisibility(View.GONE);
        }

        // Runs after every branch, so each returned input gets the filter; setFilters replaces any
        // filters the layout declared on the view.
        setEditTextInputSpace(etContent);

        return etContent;
    }

    /**
     * Replaces the view's filters with one that checks each inserted chunk: returning "" discards
     * a lone space or newline, and returning null accepts the input as typed. A pasted chunk such
     * as "a b" does not equal " ", so it passes with its space.
     */
    public static void setEditTextInputSpace(EditText editText) {
        editText.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals(" ") || source.toString().contentEquals("\n")) {
                    return "";
                }
                return null;
            }
        }});
    }

    /**
     * Sets up the phone row and returns its views keyed by "phoneNumEdit", "ivIcon" and, only in
     * oversea mode, "areaText". Option 1 takes the caller's btnListener and option 2 clears the
     * number; in password login mode a watcher swaps them by whether the text is empty. In oversea
     * mode callable runs once right away with the current default country, before this method
     * returns, and again after each pick.
     */
    public static Map<String, View> getAreaPhoneItem(final Activity activity, final View view, boolean isPasswordLogin, View.OnClickListener btnListener, final Callable<CountryBean> callable) {
        final LinearLayout areaLayout = view.findViewById(ResUtil.getId(activity, "country_area_ly"));
        final ImageView ivIcon = view.findViewById(ResUtil.getId(activity, "iv_icon"));
        final ImageView ivOption1 = view.findViewById(ResUtil.getId(activity, "iv_option1"));
        final ImageView ivOption2 = view.findViewById(ResUtil.getId(activity, "iv_option2"));
        final EditText phoneNumEdit = view.findViewById(ResUtil.getId(activity, "et_content"));
        phoneNumEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // With a null listener option 1 has no click handler, even when it is shown.
        if (btnListener != null) {
            ivOption1.setOnClickListener(btnListener);
        }
        ivOption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumEdit.setText("");
            }
        });

        // Starts in the empty-text state; the watcher reacts only to later edits, so text already
        // present before this call leaves option 1 showing.
        if (isPasswordLogin) {
            ivOption1.setVisibility(View.VISIBLE);
            ivOption2.setVisibility(View.GONE);
            phoneNumEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Because of trim, text such as "   " counts as empty, so option 1 stays shown
                    // and the clear button stays hidden.
                    if (!TextUtils.isEmpty(s.toString().trim())) {
                        ivOption1.setVisibility(View.GONE);
                        ivOption2.setVisibility(View.VISIBLE);
                    } else {
                        ivOption1.setVisibility(View.VISIBLE);
                        ivOption2.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            ivOption1.setVisibility(View.GONE);
            ivOption2.setVisibility(View.GONE);
        }

        HashMap<String, View> items = new HashMap<>();
        if (PritatixUserManager.getInstance().isSupportOversea()) {
            ivIcon.setVisibility(View.GONE);
            areaLayout.setVisibility(View.VISIBLE);

            final TextView countryChooseText = view.findViewById(ResUtil.getId(activity, "country_area_choose"));
            countryChooseText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CountryListPopup countryListPopup = new CountryListPopup(
                            activity, view,
                            new Callable<CountryBean>() {
                                @Override
                                public void call(CountryBean countryBean) {
                                    // Stores the pick as the manager's default, which later setup
                                    // calls read for their initial label.
                                    PritatixUserManager.getInstance().setDefaultCountry(countryBean);
                                    // The label shows the area with a plus, e.g. area "44" gives
                                    // "+44".
                                    countryChooseText.setText("+" + countryBean.getArea());
                                    callable.call(countryBean);
                                }
                            });
                    countryListPopup.show();
                }
            });
            // The initial label and callback both dereference the stored default, so a default
            // country must exist before this runs.
            countryChooseText.setText("+" + PritatixUserManager.getInstance().getDefaultCountry().getArea());
            callable.call(PritatixUserManager.getInstance().getDefaultCountry());

            // This is the only put for "areaText", so callers get null for that key when oversea
            // support is off.
            items.put("areaText", countryChooseText);
        } else {
            areaLayout.setVisibility(View.GONE);
            ivIcon.setVisibility(View.VISIBLE);
        }

        items.put("phoneNumEdit", phoneNumEdit);
        items.put("ivIcon", ivIcon);

        return items;
    }

    /**
     * Shows the country-name row only in oversea mode and returns its name TextView, or null after
     * hiding the row otherwise. A click opens the country list popup at targetView's width, and a
     * pick becomes the default country, updates the name and goes to callable. As in
     * getAreaPhoneItem, callable is invoked once right away with the current default.
     */
    public static TextView setChooseAreaItem(final Activity activity, final View view, final View targetView, final Callable<CountryBean> callable) {
        final View chooseAreaItem = view.findViewById(ResUtil.getId(activity, "choose_country_item"));
        if (PritatixUserManager.getInstance().isSupportOversea()) {
            chooseAreaItem.setVisibility(View.VISIBLE);
            LinearLayout layout = chooseAreaItem.findViewById(ResUtil.getId(activity, "choose_country_ly"));
            final TextView countryNameTv = chooseAreaItem.findViewById(ResUtil.getId(activity, "country_name"));
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The width is read at click time rather than during setup, when targetView
                    // may not have been laid out yet.
                    CountryListPopup countryListPopup = new CountryListPopup(
                            activity, targetView.getWidth(), chooseAreaItem,
                            new Callable<CountryBean>() {
                                @Override
                                public void call(CountryBean countryBean) {
                                    PritatixUserManager.getInstance().setDefaultCountry(countryBean);
                                    countryNameTv.setText(countryBean.getName());
                                    callable.call(countryBean);
                                }
                            });
                    countryListPopup.show();
                }
            });
            countryNameTv.setText(PritatixUserManager.getInstance().getDefaultCountry().getName());
            callable.call(PritatixUserManager.getInstance().getDefaultCountry());

            return countryNameTv;
        } else {
            chooseAreaItem.setVisibility(View.GONE);
        }

        return null;
    }

    /**
     * Shows the agreement row, sets the box image from isAgreed and wires the toggle; the initial
     * value is not reported to callable. The box and its label share one listener, so tapping
     * either flips the static flag, swaps the image and reports the new value. The two link texts
     * each open a PrivacyPolicyDialog through ClickProxy.
     */
    public static void setAgreement(final Activity activity, final View view,
                                    final boolean isAgreed, final Callable<Boolean> callable) {
        View agreementItem = view.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_item_agreement));
        agreementItem.setVisibility(View.VISIBLE);
        final ImageView agreementBtn = agreementItem.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_agreement_btn));
        TextView agreementText = agreementItem.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_agreement_text));

        TextView protocolText = agreementItem.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_protocol_text));
        TextView privacyText = agreementItem.findViewById(ResUtil.getResId(activity, "id", ResId.id.lt_privacy_policy_text));
        if (isAgreed) {
            isAgreement = true;
            agreementBtn.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_check_click"));
        } else {
            isAgreement = false;
            agreementBtn.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_check_normal"));
        }

        // Reads the static flag rather than isAgreed, so it reflects every toggle since setup:
        // with isAgreed true, one tap reports false.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAgreement) {
                    isAgreement = false;
                    agreementBtn.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_check_normal"));
                    callable.call(false);
                } else {
                    isAgreement = true;
                    agreementBtn.setImageResource(ResUtil.getMipmapId(activity, "lt_ic_check_click"));
                    callable.call(true);
                }
            }
        };
        agreementBtn.setOnClickListener(listener);
        agreementText.setOnClickListener(listener);

        protocolText.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(activity, false, false);
                privacyPolicyDialog.show(3, null);
            }
        }));

        privacyText.setOnClickListener(new ClickProxy(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(activity, false, true);
                privacyPolicyDialog.show(1, null);
            }
        }));
    }

    /**
     * Looks up a view by its id name, applies the given visibility and returns the view for
     * further setup.
     */
    public static View setViewVisibility(Activity activity, View view, String viewName, int visibility) {
        View targetView = view.findViewById(ResUtil.getResId(activity, "id", viewName));
        targetView.setVisibility(visibility);
        return targetView;
    }

}
