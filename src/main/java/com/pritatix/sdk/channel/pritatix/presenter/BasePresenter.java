package com.pritatix.sdk.channel.pritatix.presenter;

import android.app.Activity;

import com.pritatix.sdk.bean.UserBean;

/**
 * Base of the presenters: each drives the dialogs of one account flow for an activity and,
 * where the flow needs it, the current user.
 */
public abstract class BasePresenter {

    protected Activity mActivity;
    protected UserBean mUserBean;

    public BasePresenter(Activity activity) {
        this(activity, null);
    }

    public BasePresenter(Activity activity, UserBean userBean) {
        this.mActivity = activity;
        this.mUserBean = userBean;
    }

    /**
     * Starts the flow: shows its first dialog.
     */
    public abstract void show();
}
