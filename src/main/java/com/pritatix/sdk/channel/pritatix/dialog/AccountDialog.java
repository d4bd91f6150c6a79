/*
 * Collects the account name for password recovery and passes it to the caller's callback. When the
 * sub view is created, it sets up a text field and an area chooser that stores the chosen area in
 * mArea. The submit button checks the length and prefixes the area as "(area)" unless the area is
 * blank or "86". Back pops DialogStack, and "忘记账号" opens a decrypted URI in a viewer.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

/*
 * 找回密码：输入账号
 * */
public class AccountDialog extends CommonScaleDialog {
	private EditText mUserNameEdit;
	/**
	 * Stays null until the area chooser's callback fires, which counts as no area on submit.
	 */
	private String mArea;

	public AccountDialog(Activity activity, Callable callback) {
		super(activity);
		setSubContentView("lt_account", true);
		setLtTitle("找回密码");
		setTopTvType(2);
		setOnCreateSubViewListener(new IOnCreateSubViewListener() {
			@Override
			public void setSubViewAction(View view, int position) {
				View usernameItem = view.findViewById(ResUtil.getId(activity, "item_username"));
				mUserNameEdit = CommonViewUtil.setCommonEdit(activity, view, "请输入您要找回密码的账号", "item_username");
				CommonViewUtil.setChooseAreaItem(activity, view, usernameItem, new Callable<CountryBean>() {
					@Override
					public void call(CountryBean obj) {
						mArea = obj.getArea();
					}
				});
			}
		});

		setBackVisible(1, new ClickProxy(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogStack.getInstance().pop(activity);
			}
		}));

		setSubmitText("下一步", new ClickProxy(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String userName = mUserNameEdit.getText().toString().trim();
				// The trimmed input must be 6 to 32 characters long. For example, "abc12" (5
				// characters) is rejected with a toast and the callback is not called.
				if (TextUtils.isEmpty(userName))
					ToastUtils.show("请输入要找回密码的账号");
				else if (userName.length() < 6 || userName.length() > 32)
					ToastUtils.show("请输入长度为6到32位的账号");
				else {
					// For example, area "852" and input "user01" give "(852)user01". This is the
					// same parenthesised form that AccountCenterDialog strips back out for
					// display.
					if (!PreCheck.isAnyBlankOrNull(mArea) && !"86".equals(mArea)) {
						userName = "(" + mArea + ")" + userName;
					}
					callback.call(userName);
				}
			}
		}));

		setBottomText("忘记账号", new ClickProxy(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The decrypted string is opened as an ACTION_VIEW intent started from the
				// dialog's activity.
				Uri uri = Uri.parse(AesUtil.decrypt("2WhwEmQPPrtwSVDDfabpw2hhgfRn9vIM9tgRf9gKWXNCfeIbVGUJQpEHhUEel1Xw8/oKjEjCn3FlcrcwwRAmsA=="));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			}
		}));
	}
}
