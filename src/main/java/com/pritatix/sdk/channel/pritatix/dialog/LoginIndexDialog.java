/*
 * Drives the phone-number step of login: the constructor inflates the panel, and the sub-view
 * listener then runs initView and initAction, which wire the area/phone row, the agreement
 * checkbox and the three buttons. The next-step click checks the number against countryArea and
 * requires the agreement flag. It then hands the number to doNextStep, which requests an SMS code
 * and, by the returned status, opens the code-entry presenter, an SMS verification dialog or the
 * account login dialog. A popup of saved usernames is built lazily by createUserPop and toggled by
 * showUserPop; mPopupWindow is cleared after a successful send and on dismiss, so the next open
 * rebuilds it from current history.
 */
package com.pritatix.sdk.channel.pritatix.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.custom.toast.ToastUtils;
import com.google.gson.Gson;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.channel.pritatix.PritatixUserManager;
import com.pritatix.sdk.channel.pritatix.bean.CountryBean;
import com.pritatix.sdk.channel.pritatix.bean.MtCodeBean;
import com.pritatix.sdk.channel.pritatix.constant.ResId;
import com.pritatix.sdk.channel.pritatix.model.CommonHttpService;
import com.pritatix.sdk.channel.pritatix.presenter.PhoneCodeLoginPresenter;
import com.pritatix.sdk.channel.pritatix.view.CommonViewUtil;
import com.pritatix.sdk.channel.pritatix.view.HistoryListAdapter;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.jiyan.JiyanSdkHelper;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;
import com.pritatix.sdk.view.ClickProxy;
import com.pritatix.sdk.view.CustomAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginIndexDialog extends CommonLongPanelDialog {
	/**
	 * Built on the first showUserPop call and reset to null after a successful code send or on
	 * dismiss, which makes the next open reload the history list.
	 */
	private PopupWindow mPopupWindow;
	private EditText mPhoneNumEdit;
	private TextView mAreaView;
	private ImageView mIvIcon;
	/**
	 * Blank or "86" means a domestic number. Any other area gets looser checks and is sent
	 * as "(area)number", which doNextStep uses to detect overseas numbers.
	 */
	private String countryArea = "86";
	private Activity mContext;
	/**
	 * Mirrors the agreement checkbox through the callback set in initView; the next-step click
	 * refuses to continue while it is false.
	 */
	private Boolean mIsAgreement = false;
	private LinearLayout accountLogin;
	private LinearLayout guestLogin;
	private Button nextStep;
	/**
	 * Horizontal offset and width of the history popup, computed in createUserPop and reused by
	 * showUserPop when it reopens the same popup.
	 */
	private int mXoff = 0;
	private int mPopWidth = 0;

	public LoginIndexDialog(Activity context) {
		super(context);
		mContext = context;
		setContentView("lt_login_index_panel", false);
		if (JiyanSdkHelper.supportJiyan) {
			setBackType(1);
		} else {
			setBackType(2);
		}
		setHelpType(1);
		// The views exist only once the sub-view is created, so logo, view lookup and listener
		// wiring wait for this callback; initView must run first because initAction uses the
		// buttons it finds.
		setOnCreateSubViewListener(new CommonScaleDialog.IOnCreateSubViewListener() {
			@Override
			public void setSubViewAction(View contentView, int screenOrientation) {
				// 设置自定义登录logo
				setLogo("lt_login_diy_logo", false);
				// 初始化控件
				initView(contentView);
				// 初始化控件的事件
				initAction();
			}
		});
	}

	private void initView(View contentView) {
		final View areaPhoneItem = contentView.findViewById(ResUtil.getId(mContext, "item_area_phone_num"));
		// The shared area/phone row calls back on its dropdown click to toggle the history popup
		// and on country selection to update countryArea; its views come back keyed by name.
		Map<String, View> viewsMap = CommonViewUtil.getAreaPhoneItem(mContext, areaPhoneItem, true, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showUserPop(areaPhoneItem);
			}
		}, new Callable<CountryBean>() {

			@Override
			public void call(CountryBean countryBean) {
				LoginIndexDialog.this.countryArea = countryBean.getArea();
			}
		});
		mPhoneNumEdit = (EditText) viewsMap.get("phoneNumEdit");
		mAreaView = (TextView)viewsMap.get("areaText");
		mIvIcon = (ImageView)viewsMap.get("ivIcon");
		try {
			// Prefills the last phone number saved under this preference key and puts the cursor
			// at its end; any failure is only logged and the field stays as the layout left it.
			String phoneNumber = (String) SharedPreferencesUtil.get(mContext, "TAP_CLOUND_PHONE_SET", "");
			if (!"".equals(phoneNumber)) {
				mPhoneNumEdit.setText(phoneNumber);
				mPhoneNumEdit.setSelection(phoneNumber.length());
			}
		} catch (Exception e) {
			e.printStackTrace();
			BaseUtil.logErrorMsg(ConstantUtil.TAG, String.format("自动填充手机号失败： %s", e.getCause()));
		}
		nextStep = contentView.findViewById(ResUtil.getResId(mContext, "id", "lt_next_step"));
		accountLogin = contentView.findViewById(ResUtil.getResId(mContext, "id", "account_login"));
		guestLogin = contentView.findViewById(ResUtil.getResId(mContext, "id", "guest_login"));
		//重要参数是否存在
		Map<String, Object> parameterMap = SdkConfigManager.getInstanse().getChannelConfig("pritatix");
		// Without the channel config the rest of setup is skipped, so the guest button keeps its
		// layout visibility and mIsAgreement stays false.
		if (null == parameterMap) {
			return;
		}
		// String.valueOf turns a missing key into "null", so the guest button is hidden unless the
		// value is "1" (case ignored).
		String flag = String.valueOf(parameterMap.get("guestLogin"));
		if (!"1".equalsIgnoreCase(flag)) {
			guestLogin.setVisibility(View.GONE);
		}
		mIsAgreement = false;
		CommonViewUtil.setAgreement(mContext, contentView, mIsAgreement, new Callable<Boolean>() {
			@Override
			public void call(Boolean isAgreement) {
				if (isAgreement) {
					mIsAgreement = true;
				} else {
					mIsAgreement = false;
				}
			}
		});
	}
    
    private void initAction() {
    	accountLogin.setOnClickListener(new ClickProxy(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Opens account/password login on top of the dialog stack, carrying over whatever
				// is typed in the phone field.
				PritatixUserManager.getInstance().ssLoginReport(mContext, "2", "");
				//切换到账密登录
				DialogStack.getInstance().push(
						new LoginDialog(mContext, mPhoneNumEdit.getText().toString().trim()), mContext);
			}
		}));
    	nextStep.setOnClickListener(new ClickProxy(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				PritatixUserManager.getInstance().ssLoginReport(mContext, "1", "");
				//获取控件手机号
				String phoneNum = mPhoneNumEdit.getText().toString().trim();
				//判断是否为空
				if (PreCheck.isAnyBlankOrNull(countryArea) || "86".equals(countryArea)) {
					if (!PreCheck.isPhoneNum(phoneNum)) {
						ToastUtils.show("请输入正确的手机号码");
						return;
					}
				} else {
					if (PreCheck.isAnyBlankOrNull(phoneNum)) {
						ToastUtils.show("请输入您的手机号码");
						return;
					}
					if (phoneNum.length() < 7) {
						ToastUtils.show("请输入正确的手机号码");
						return;
					}
					phoneNum = "(" + countryArea + ")" + phoneNum;
				}
				// The agreement check runs after number validation, so a bad number is reported
				// first; report "4" is sent only when both checks pass.
				if (!mIsAgreement) {
					ToastUtils.show("请同意勾选：阅读并同意接受《用户协议》与《隐私政策》");
					return;
				}
				PritatixUserManager.getInstance().ssLoginReport(mContext, "4", "");
				//发送验证码
    			doNextStep(phoneNum);
			}
		}));
    	guestLogin.setOnClickListener(new ClickProxy(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				PritatixUserManager.getInstance().ssLoginReport(mContext, "3", "");
				//游客登陆
				PritatixSDK.getInstance().fastRegister(null);
			}
		}));
    }
    
    /********************************************************************************************/
    /************************************* 输入完手机，点击下一步 ********************************/
    /*********************************************************************************************/
	public void doNextStep(final String phoneNum) {
		// The "(" prefix added for non-86 areas marks an overseas number: it switches the request
		// type to LOGIN_OVERSEA and raises the value handed to PhoneCodeLoginPresenter from 20000
		// ms to 90000 ms.
		boolean oversea = phoneNum.contains("(");
		long countDownMillis = 20000L;
		String type = "LOGIN_MT";
		if (oversea) {
			countDownMillis = 90000L;
			type = "LOGIN_OVERSEA";
		}
		final long finalCountDownMillis = countDownMillis;
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phoneNum);
		params.put("type", type);
		CommonHttpService.sendPhoneMtCode(mContext, params, oversea, new Callable<BaseBean>() {
			@Override
			public void call(BaseBean baseBean) {
				try {
					// A null result is shown as a data-format error; a non-numeric status makes
					// parseInt throw, which the catch below only prints, with no toast.
					if (baseBean == null) {
						ToastUtils.show(ResUtil.getString(mContext, "lt_data_format_msg"));
						return;
					}
					int status = Integer.parseInt(baseBean.getStatus());
					// On success the number, and the area when not blank, are saved for history
					// and later defaults, and the popup is dropped so it is rebuilt with the new
					// entry.
					if (status == 0) {
						new PhoneCodeLoginPresenter(mContext, phoneNum, finalCountDownMillis).show();
						PritatixUserManager.getInstance().saveLoginUsername(mContext, phoneNum);
						if (!PreCheck.isAnyBlankOrNull(countryArea)) {
							PritatixUserManager.getInstance().saveDefaultCountryArea(mContext, countryArea);
						}
						mPopupWindow = null;
					} else if(70023 == status) {
						// 70023验证类型
						Gson gson = new Gson();
						// Status 70023 carries verification details in data; they are parsed into
						// MtCodeBean and shown in VerifySmsDialog, and a parse that yields null is
						// reported as a format error.
						MtCodeBean mtCodeBean = gson.fromJson(baseBean.getData(), MtCodeBean.class);
						if (mtCodeBean == null) {
							ToastUtils.show(ResUtil.getString(mContext, "lt_data_format_msg"));
							return;
						}
						VerifySmsDialog dialog = new VerifySmsDialog(mContext, mtCodeBean, phoneNum, false);
						DialogStack.getInstance().push(dialog, mContext);
					} else if (10004 == status) {
						// Status 10004 shows the server message in a non-cancelable alert whose
						// only button opens account login with the same number, including any
						// "(area)" prefix.
						final CustomAlertDialog builder = new CustomAlertDialog(mContext);
						builder.setTitle("温馨提示");
						builder.setCancelable(false);
						builder.setMessage(baseBean.getMessage());
						builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								builder.dismiss();
								DialogStack.getInstance().push(
										new LoginDialog(mContext, phoneNum), mContext);
							}
						});
						builder.create().show();
					} else {
						// Any other status only shows the server message.
						ToastUtils.show(baseBean.getMessage());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
      
  	/**
  	 * The first call builds and shows the popup; later calls hide it when showing and show it
  	 * again otherwise, turning focusability off and on with it.
  	 */
  	private synchronized void showUserPop(View view) {
  		if (mPopupWindow == null) {
  			createUserPop(view);
  		} else {
  			if (mPopupWindow.isShowing()) {
  				mPopupWindow.dismiss();
  				mPopupWindow.setFocusable(false);
  			} else {
  				mPopupWindow.setFocusable(true);
  				mPopupWindow.showAsDropDown(view, mXoff, 0);
  			}
  		}
  	}

  	private void createUserPop(View view) {
  		try {
			//进行位置的调整
			mPopWidth = view.getWidth();
			if (!PritatixUserManager.getInstance().isSupportOversea()) {
				if (mIvIcon != null) {
					mXoff = mIvIcon.getWidth();
					mPopWidth = view.getWidth() - mIvIcon.getWidth();
				}
			}
  			final List<String> usernameHistoryList = PritatixUserManager.getInstance().getUsernameHistoryList(mContext);
  			// 加载布局
  			final int pop_user = ResUtil.getResId(mContext, "layout", "lt_pop_user");
  			final int pop_user_item = ResUtil.getResId(mContext, "layout", "lt_pop_user_item");
  			final int userName_resId = ResUtil.getResId(mContext, "id", ResId.id.lt_tv_username);
  			final int lv_user = ResUtil.getResId(mContext, "id", ResId.id.lt_lv_user);
			//获取布局
  			final View popView = LayoutInflater.from(mContext).inflate(pop_user, null);
  			final ListView lvUser = popView.findViewById(lv_user);
  			HistoryListAdapter historyListAdapter = new HistoryListAdapter(mContext, pop_user_item, userName_resId, usernameHistoryList);
  			// Deleting a list entry also removes the name from stored history; the adapter's
  			// confirm option is switched on for these deletions.
  			historyListAdapter.setDeleteListener(new HistoryListAdapter.OnDeleteListener() {
				@Override
				public void delete(String name) {
					PritatixUserManager.getInstance().deleteUsername(mContext, name);
				}
			});
			historyListAdapter.setNeedConfirm(true);
  			lvUser.setAdapter(historyListAdapter);
  			lvUser.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
  					
  					try {
  						// Saved entries use the "(area)number" form built for overseas numbers:
  						// "(852)91234567" fills 91234567 with area 852, while an entry without "("
  						// is taken as area 86.
  						String username = usernameHistoryList.get(position);
  						String area = "86";
  						if (username.contains("(")) {
  							int start = username.indexOf("(");
  							int end = username.indexOf(")");
  							area = username.substring(start + 1, end);
  							username = username.substring(end + 1);
  						}
  						mPhoneNumEdit.setText(username);
  						if (mAreaView != null) {
  							mAreaView.setText("+"+area);
  						}
  						countryArea = area;
  						
						mPopupWindow.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
     	  					
				}
			});
  			// Height is three times the row height less 3dp, e.g. a 120px row at density 3 gives 3
  			// × (120 − 9) = 333px.
  			int popHeight = 3 * (view.getHeight() - PhoneUtil.dp2px(mContext, 3.0f));
  			mPopupWindow = new PopupWindow(popView, mPopWidth, popHeight, true);
  			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
  			mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mPopupWindow.showAsDropDown(view, mXoff, 0);
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
  	}

    @Override
    public void dismiss() {
    	// Dropping the popup reference means a reopened dialog builds a fresh popup instead of
    	// reusing the old one.
    	super.dismiss();
		mPopupWindow = null;
    }
    
    @Override
    public void hide() {
    	super.hide();
    }
    
}
