/*
 * Shows a drop-down popup under a target view that lists countries, with a search box that filters
 * them, and passes the picked country to a callback. The first show() builds everything. It copies
 * the country list into allCountries, and on each edit the search watcher refills
 * selectedCountries from it and hands that list to the adapter. Item clicks index into
 * selectedCountries, so the rows on screen and that list must stay the same list. Later show()
 * calls toggle the same popup between hidden and shown.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.channel.pritatix.view.CountryListAdapter;
import com.pritatix.sdk.util.ResUtil;

import java.util.ArrayList;

public class CountryListPopup {
    private View mTargetView;
    private Activity mActivity;
    /**
     * Popup width in pixels before the extra 10. In the second constructor it comes from
     * target.getWidth(), which is 0 until the target has been laid out, giving a popup only 10
     * pixels wide.
     */
    private int mWidth;
    private PopupWindow mPopupWindow;

    /**
     * Receives the picked country. It may be null, in which case a pick only closes the popup.
     */
    private Callable<CountryBean> mCallable;

    private ArrayList<CountryBean> allCountries = new ArrayList<>();//所有的国家列表
    /**
     * The adapter is given this same instance, and it is cleared and refilled in place, so click
     * positions and the shown rows refer to one list.
     */
    private ArrayList<CountryBean> selectedCountries = new ArrayList<>();//符合条件的选择国家列表（根据输入框输入文本）


    //宽度已知时用第一个构造方法；否则用第二个，取目标控件的宽度
    public CountryListPopup(Activity activity, int width, View target, Callable callable) {
        try {
            mActivity = activity;
            mCallable = callable;
            mTargetView = target;
            mWidth = width;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CountryListPopup(Activity activity, View target, Callable callable) {
        try {
            mActivity = activity;
            mCallable = callable;
            mTargetView = target;
            mWidth = target.getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds, wires and shows the popup in one pass. If an exception is thrown before the
     * PopupWindow is created, mPopupWindow stays null and the next show() retries the whole build.
     */
    private void initViewAction() {
        try {
            int contentId = ResUtil.getResId(mActivity, "layout", "lt_country_list_dialog");
            View contentView = LayoutInflater.from(mActivity).inflate(contentId, null);
            int editId = ResUtil.getResId(mActivity, "id", "country_search_edit");
            int countryListId = ResUtil.getResId(mActivity, "id", "country_list");
            int emptyId = ResUtil.getResId(mActivity, "id", "country_list_empty_tv");
            ListView countryList = contentView.findViewById(countryListId);
            TextView emptyTv = contentView.findViewById(emptyId);
            // The empty text view shows in place of the list whenever the filter matches no
            // country.
            countryList.setEmptyView(emptyTv);
            final EditText searchEdit = contentView.findViewById(editId);
            CommonViewUtil.setEditTextInputSpace(searchEdit);//输入框去空格
            final ImageView ivCancel = contentView.findViewById(ResUtil.getResId(mActivity, "id", "choose_country_cancel"));

            ivCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires afterTextChanged with an empty key, which hides this
                    // icon and matches every country, so the full list comes back.
                    searchEdit.setText("");
                    ivCancel.setVisibility(View.GONE);
                }
            });

            // Countries are read from PritatixUserManager only here. Later show() calls reuse this
            // popup and do not reload them.
            allCountries.clear();
            allCountries.addAll(PritatixUserManager.getInstance().getCountryBeanList());

            selectedCountries.clear();
            selectedCountries.addAll(allCountries);
            final CountryListAdapter adapter = new CountryListAdapter(mActivity);

            adapter.setSelectedCountries(selectedCountries);
            countryList.setAdapter(adapter);
            countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i indexes the filtered list, so a pick from a search result returns
                    // the right country.
                    CountryBean countryBean = selectedCountries.get(i);//根据过滤后的集合返回
                    if (mCallable != null) {
                        mCallable.call(countryBean);
                    }
                    // The callback runs before the popup closes.
                    dismiss();
                }
            });
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    //检测搜索栏里内容是否有变化
                    String key = editable.toString().trim();

                    if (TextUtils.isEmpty(key)) {
                        ivCancel.setVisibility(View.GONE);
                    } else {
                        ivCancel.setVisibility(View.VISIBLE);
                    }
                    // Every plus sign is dropped so dialling-code input still matches the stored
                    // area. For example, "+44" becomes "44".
                    if (key.contains("+")) {
                        key = key.replace("+", "");
                    }
                    selectedCountries.clear();

                    //匹配
                    for (CountryBean countryBean : allCountries) {
                        // Case-insensitive substring match on area or name. An empty key is
                        // contained in every string and matches all countries, and "+44" has
                        // already become "44" here, so it matches any area containing 44.
                        if (countryBean.getArea().toLowerCase().contains(key.toLowerCase())
                                || countryBean.getName().toLowerCase().contains(key.toLowerCase())) {
                            selectedCountries.add(countryBean);
                        }
                    }
                    // Passes the same list, now refilled in place, to the adapter again.
                    adapter.setSelectedCountries(selectedCountries);
                }
            });

            //宽度比目标控件略大
            mPopupWindow = new PopupWindow(contentView, mWidth+10, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            // Lets the popup window resize when the soft keyboard opens over it.
            mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The x offset of -5 is half of the extra 10 pixels, so the popup sticks out 5 pixels
            // past each side of the target.
            mPopupWindow.showAsDropDown(mTargetView, -5, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The first call builds and shows the popup. Each later call hides it if it is showing and
     * shows it again otherwise.
     */
    public void show() {
        if (mPopupWindow == null) {
            initViewAction();

        } else {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                // Focusable is switched off while hidden and back on before the popup is shown
                // again, so the search box only takes input while the popup is visible.
                mPopupWindow.setFocusable(false);
            } else {
                mPopupWindow.setFocusable(true);
                mPopupWindow.showAsDropDown(mTargetView, -5, 0);

            }
        }
    }


    /**
     * Does nothing if the popup was never built.
     */
    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    
}
