/*
 * Shows a real-name and ID-card form and reports the user's choice through one callback, as a map
 * keyed by "action". The submit button checks both fields, outlines a bad one in red, and on
 * success passes realName and the upper-cased idCard; the bottom button passes only action
 * "bottomBtn". initView, run from the sub-view listener, looks up the fields, clears the red
 * outline as soon as a field is edited, and shows or hides the optional tip.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ClickProxy;

import java.util.HashMap;
import java.util.Map;

public class NameIdCardDialog extends CommonScaleDialog {
	
	private EditText mRealNameEdit;
	private EditText mIdCardEdit;
	private View nameView;
	private View idCardView;

	public NameIdCardDialog(Activity activity, String title, String submitText, String bottomText, 
			boolean needTip, String tipText, Callable callable) {
		super(activity);
		new CommonScaleDialog(activity);
		this.setSubContentView("lt_realname_idcard", true);
		this.setLtTitle(title);
		this.setOnCreateSubViewListener(new IOnCreateSubViewListener() {
			
			@Override
			public void setSubViewAction(View contentView, int screenOrientation) {
				initView(activity, contentView, screenOrientation, needTip, tipText, callable);
			}
		});
		// Reads the fields that initView assigns; a blank name returns before the ID check, so at
		// most one field is flagged per click.
		this.setSubmitText(submitText, new ClickProxy(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String realName = mRealNameEdit.getText().toString().trim();
				if (PreCheck.isAnyBlankOrNull(realName)) {
					nameView.setBackgroundResource(ResUtil.getResId(activity, "drawable", "lt_common_edit_red_shape"));
					ToastUtils.show("请输入真实姓名");
					return;
				}
				String idCard = mIdCardEdit.getText().toString().trim();
				if (!PreCheck.isIdCard(idCard)) {
					idCardView.setBackgroundResource(ResUtil.getResId(activity, "drawable", "lt_common_edit_red_shape"));
					ToastUtils.show("请输入正确的身份证号码");
					return;
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "submit");
				params.put("realName", realName);
				// Letters in the ID, such as a lowercase x, are sent upper-cased.
				params.put("idCard", idCard.toUpperCase());
				callable.call(params);
			}
		}));
		// The bottom action skips validation entirely and sends no field values.
		this.setBottomText(bottomText, new ClickProxy(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("action", "bottomBtn");
				callable.call(params);
			}
		}));
	}

	private void initView(final Activity activity, View contentView, int screenOrientation, 
			boolean needTip, String tipText, Callable<Map<String, String>> callable) {
		mRealNameEdit = CommonViewUtil.setCommonEdit(activity, contentView, "请输入真实姓名", "item_reaName");
		mIdCardEdit = CommonViewUtil.setCommonEdit(activity, contentView, "请输入身份证号码", "item_idCard");
		
		nameView = contentView.findViewById(ResUtil.getResId(activity, "id", "item_reaName"));
		idCardView = contentView.findViewById(ResUtil.getResId(activity, "id", "item_idCard"));
		// Any edit restores the normal outline, clearing the red one left by a failed submit.
		mRealNameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				nameView.setBackgroundResource(ResUtil.getResId(activity, "drawable", "lt_common_edit_shape"));
			}
		});
		mIdCardEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				idCardView.setBackgroundResource(ResUtil.getResId(activity, "drawable", "lt_common_edit_shape"));
			}
		});
	
		TextView tipTv = (TextView) contentView.findViewById(ResUtil.getId(activity, "bind_idcard_tip_tv"));
		// The tip is shown only when needTip is set, and a blank tipText keeps the layout's
		// default text.
		if (needTip) {
			tipTv.setVisibility(View.VISIBLE);
			if(!PreCheck.isAnyBlankOrNull(tipText)) {
				tipTv.setText(tipText);
			}
		}else {
			tipTv.setVisibility(View.GONE);
		}
	}
}
