package com.pritatix.sdk.callback;

/**
 * Continuation of a login. The login reminders call onLogin(null) when the login may go on.
 */
public interface IOnLoginListener {

    void onLogin(Object result);
}
