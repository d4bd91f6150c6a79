/*
 * Builds the account-center panel for the logged-in user. The constructor reads the user once from
 * PritatixUserManager and loads the panel layout. When the base dialog creates the sub view, it
 * calls initView and then initAction. initView finds the views, fills the labels from the user's
 * password, name, destroy-tip, real-name and phone-bind fields, and attaches the real-name and
 * phone listeners; initAction attaches the listeners for switching account, contacting help,
 * password, logout and privacy policy. hide resets the debug tap counter.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.constant.ResId;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.presenter.BindIdCardPresenter;
import com.pritatix.sdk.channel.pritatix.presenter.BindPhonePresenter;
import com.pritatix.sdk.channel.pritatix.presenter.PasswordPresenter;
import com.pritatix.sdk.channel.pritatix.view.CommonDialogFactory;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.StringUtil;
import com.pritatix.sdk.view.ClickProxy;

import java.util.Map;

/**
 * 账户信息弹窗（个人中心）
 */
public class AccountCenterDialog extends CommonLongPanelDialog {

	private Activity mContext;
	/**
	 * Snapshot of the logged-in user, taken once in the constructor; every label and click branch
	 * below reads this object rather than asking the user manager again.
	 */
	private UserBean mUserBean;
	private TextView mLogoutText;
	private TextView mPrivacyPolicyText;
	private TextView bindIdCard;
	private TextView bindPhone;
	/**
	 * 点击次数
	 */
	private int mClickCount;
	/**
	 * The three item rows share one row layout, so each holds children with the same iv_icon and
	 * tv_desc ids, which initView fills per row.
	 */
	private LinearLayout switchAccountItem;
	private LinearLayout contactHelpItem;
	private LinearLayout alterPwdItem;

	public AccountCenterDialog(Activity context) {
		super(context);
		mContext = context;
		// initView and the click handlers dereference this without a null check, so a logged-in
		// user is a precondition for building the dialog.
		mUserBean = PritatixUserManager.getInstance().getLoginUser();
		setContentView("lt_account_center_panel", false);
		setBackType(2);
		setHelpType(3);
		// initView must run before initAction, because initAction attaches listeners to the item
		// and text fields that initView assigns; in the other order those fields would still be
		// null.
		setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {

			@Override
			public void setSubViewAction(View view, int position) {
				/*
				 * 头部logo加载
				 * */
				setLogo("lt_login_diy_logo", false);
				initView(view);
				initAction();
			}
		});
	}

	/**
	 * 初始化View
	 */
	private void initView(View contentView) {
		TextView tvUserName = contentView.findViewById(ResUtil.getResId(mContext, "id", "tv_username"));
		contactHelpItem = contentView.findViewById(ResUtil.getResId(mContext, "id", "item_contact_help"));
		alterPwdItem = contentView.findViewById(ResUtil.getResId(mContext, "id", "item_alter_pwd"));
		switchAccountItem = contentView.findViewById(ResUtil.getResId(mContext, "id", "item_switch_account"));
		bindPhone = contentView.findViewById(ResUtil.getResId(mContext, "id", "account_center_bind_phone"));
		bindIdCard = contentView.findViewById(ResUtil.getResId(mContext, "id", "account_center_bind_id_card"));
		mLogoutText = contentView.findViewById(ResUtil.getResId(mContext, "id", "account_center_logout"));
		// setFlags replaces every paint flag with the underline flag, which clears antialiasing,
		// so the next line switches it back on; the privacy text repeats the same two steps.
		mLogoutText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mLogoutText.getPaint().setAntiAlias(true);
		mPrivacyPolicyText = contentView.findViewById(ResUtil.getResId(mContext, "id", "account_center_privacy_policy"));
		mPrivacyPolicyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mPrivacyPolicyText.getPaint().setAntiAlias(true);
		//初始化item
		ImageView contactHelpItemIv = contactHelpItem.findViewById(ResUtil.getResId(mContext, "id", "iv_icon"));
		TextView contactHelpItemTv = contactHelpItem.findViewById(ResUtil.getResId(mContext, "id", "tv_desc"));
		ImageView alterPwdItemIv = alterPwdItem.findViewById(ResUtil.getResId(mContext, "id", "iv_icon"));
		TextView alterPwdItemTv = alterPwdItem.findViewById(ResUtil.getResId(mContext, "id", "tv_desc"));
		ImageView switchAccountItemIv = switchAccountItem.findViewById(ResUtil.getResId(mContext, "id", "iv_icon"));
		TextView switchAccountItemTv = switchAccountItem.findViewById(ResUtil.getResId(mContext, "id", "tv_desc"));
		//item图标
		alterPwdItemIv.setImageResource(ResUtil.getResId(mContext, "drawable", "lt_ic_password"));
		switchAccountItemIv.setImageResource(ResUtil.getResId(mContext, "drawable", "lt_ic_account"));
		contactHelpItemIv.setImageResource(ResUtil.getResId(mContext, "drawable", "lt_ic_contact_help"));
		//item文本
		if (mUserBean.getIsSetPwd() == 1) {
			alterPwdItemTv.setText("修改密码");
		} else {
			alterPwdItemTv.setText("设置密码");
		}
		switchAccountItemTv.setText("切换账号");
		contactHelpItemTv.setText("联系客服");
		//账号视图与动作
		String userName = mUserBean.getUsername();
		if (TextUtils.isEmpty(userName)) {
			tvUserName.setText("个人中心");
		} else {
			// Usernames can carry an area-code prefix in parentheses. For example, "(852)12345678"
			// gives area "852" and name "12345678", which displays as "当前账号：+852  " followed by
			// StringUtil.getAccountName("12345678"). Area "86", or no prefix at all, shows the
			// name without a code.
			String area = "";
			if (userName.contains("(")) {
				area = userName.substring(userName.indexOf("(") + 1, userName.indexOf(")"));
				userName = userName.substring(userName.indexOf(")") + 1);
			}
			if (!TextUtils.isEmpty(area) && !"86".equals(area)) {
				tvUserName.setText("当前账号：+" + area + "  " + StringUtil.getAccountName(userName));
			} else {
				tvUserName.setText("当前账号：" + StringUtil.getAccountName(userName));
			}
		}

		//调试模式下连续点击5次主动退出
		try {
			// The tap listener is attached only when the "mode" property equals "debug". Each tap
			// raises mClickCount; on the fifth tap the dialog calls initiativeQuit and resets the
			// count. If reading the property throws, the error is printed and the name gets no
			// listener.
			if ("debug".equals(PropertiesUtil.getPropertiesValue("mode"))) {
				tvUserName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mClickCount++;
						if (mClickCount >= 5) {
							PritatixUserManager.getInstance().initiativeQuit();
							mClickCount = 0;
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The tip view is only made visible when the tip is non-empty. The red span runs from
		// character index 7 to the end of the tip, so the first seven characters keep the default
		// colour.
		if (!TextUtils.isEmpty(mUserBean.getDestroyTip())) {
			TextView tvDestroyTime = contentView.findViewById(ResUtil.getResId(mContext, "id", ResId.id.lt_tv_destroy_time));
			tvDestroyTime.setVisibility(View.VISIBLE);
			SpannableStringBuilder builder = new SpannableStringBuilder(mUserBean.getDestroyTip());
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(mContext.getResources().getColor(ResUtil.getResId(mContext, "color", "lt_text_red")));
			builder.setSpan(colorSpan, 7, mUserBean.getDestroyTip().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvDestroyTime.setText(builder);
		}

		// A realNameAuth value of "1" shows a disabled gray button with no click listener. Any
		// other value shows an enabled themed button that opens BindIdCardPresenter, with isMole
		// true only when the user's game equals "mole".
		if ("1".equals(mUserBean.getRealNameAuth())) {
			//已实名认证
			bindIdCard.setText("已实名认证");
			bindIdCard.setEnabled(false);
			bindIdCard.setTextColor(mContext.getResources().getColor(ResUtil.getResId(mContext, "color", "lt_text_gray_8082")));
			bindIdCard.setBackgroundResource(ResUtil.getResId(mContext, "drawable", "lt_btn_bg_gray_shape2"));
		} else {
			bindIdCard.setText("去实名认证");
			bindIdCard.setEnabled(true);
			bindIdCard.setTextColor(mContext.getResources().getColor(ResUtil.getResId(mContext, "color", "lt_sdk_theme_color")));
			bindIdCard.setBackgroundResource(ResUtil.getResId(mContext, "drawable", "lt_btn_bg_white_shape"));
			bindIdCard.setOnClickListener(new ClickProxy(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						boolean isMole = "mole".equals(mUserBean.getGame());
						new BindIdCardPresenter(mContext, mUserBean, false, isMole, "", null).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}));
		}

		// When bind is "1", a tap asks the server for the current binding. Status "0" is the only
		// success path: data is parsed by Gson into a Map, and isBind is read as a Boolean. Any
		// other status just toasts the server's message.
		if ("1".equals(mUserBean.getBind())) {
			//已绑定手机号
			bindPhone.setText("查看已绑定手机");
			bindPhone.setOnClickListener(new ClickProxy(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CommonHttpService.getPhoneBindStatus(mContext, mUserBean.getUsername(), new Callable<BaseBean>() {
						@Override
						public void call(BaseBean obj) {
							try {
								if ("0".equals(obj.getStatus())) {
									Gson gson = new Gson();
									Map<String, Object> data = gson.fromJson(obj.getData(), Map.class);
									boolean isBind = (Boolean) data.get("isBind");
									if (isBind) {
										// The phone comes back in the same "(code)number" form as
										// the username. Unlike the username display, a code of 86
										// is still shown with a leading "+".
										String phoneInfo = String.valueOf(data.get("phone"));
										if (phoneInfo.contains("(")) {
											String code = phoneInfo.substring(phoneInfo.indexOf("(") + 1, phoneInfo.indexOf(")"));
											String phone = phoneInfo.substring(phoneInfo.indexOf(")") + 1);
											ToastUtils.show("已绑手机号：+" + code + "  " + StringUtil.getAccountName(phone));
										} else {
											ToastUtils.show("已绑手机号：" + StringUtil.getAccountName(phoneInfo));
										}
									} else {
										ToastUtils.show("账号未绑定手机");
										new BindPhonePresenter(mContext, mUserBean).show();
									}
								} else {
									ToastUtils.show(obj.getMessage());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}));
		} else {
			//未绑定手机号
			bindPhone.setText("去绑定手机");
			bindPhone.setOnClickListener(new ClickProxy(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new BindPhonePresenter(mContext, mUserBean).show();
				}
			}));
		}
	}

	private void initAction() {
		//切换账号
		switchAccountItem.setOnClickListener(new ClickProxy(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Account switching is delegated to the SDK singleton with a null argument.
				PritatixSDK.getInstance().switchAccount(null);
			}
		}));

		//联系客服
		contactHelpItem.setOnClickListener(new ClickProxy(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PritatixSDK.getInstance().helper("", "", "", null);
			}
		}));

		//修改密码
		alterPwdItem.setOnClickListener(new ClickProxy(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// The report type follows the same isSetPwd test as the row label: "1" before
					// opening the change-password screen, "2" before the set-password screen. The
					// set-password screen also receives the "mole" game check.
					if (mUserBean.getIsSetPwd() == 1) {
						PritatixUserManager.getInstance().ssPasscodeReport(mContext, "1", "");
						new PasswordPresenter(mContext, mUserBean).showModifyPwd();
					} else {
						PritatixUserManager.getInstance().ssPasscodeReport(mContext, "2", "");
						boolean isMole = "mole".equals(mUserBean.getGame());
						new PasswordPresenter(mContext, mUserBean).showSetPwd(isMole);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));

		// 注销账号
		mLogoutText.setOnClickListener(new ClickProxy(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The decrypted string is parsed as a URI and opened with an ACTION_VIEW
					// intent. FLAG_ACTIVITY_NEW_TASK is added, and any failure in decrypting or
					// starting the activity is printed rather than thrown.
					Uri uri = Uri.parse(AesUtil.decrypt("Hry/SNqn/FTLgtsR5TZtaKtm5hZz4+IyGsMp34Z3FtjXS1nylDcWsq7SohlljW+h"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));

		// 隐私政策
		mPrivacyPolicyText.setOnClickListener(new ClickProxy(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The privacy-policy link opens the help-center dialog from CommonDialogFactory
				// and pushes it onto DialogStack for this activity.
				CommonScaleDialog dialog = CommonDialogFactory.getInstance().createHelpCenterDialog(mContext, false);
				DialogStack.getInstance().push(dialog, mContext);
			}
		}));
	}

	/**
	 * Resetting the count on hide means a reopened dialog needs five fresh taps before the debug
	 * quit fires.
	 */
	@Override
	public void hide() {
		super.hide();
		mClickCount = 0;
	}
}
