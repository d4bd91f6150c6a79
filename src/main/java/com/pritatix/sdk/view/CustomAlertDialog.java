package com.pritatix.sdk.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A plain system alert built through android.app.AlertDialog.Builder. The setters chain;
 * create() builds the dialog and show() shows it (building it first if needed).
 */
public class CustomAlertDialog {

    private final AlertDialog.Builder mBuilder;
    private AlertDialog mDialog;

    public CustomAlertDialog(Context context) {
        mBuilder = new AlertDialog.Builder(context);
    }

    public CustomAlertDialog setTitle(CharSequence title) {
        mBuilder.setTitle(title);
        return this;
    }

    public CustomAlertDialog setMessage(CharSequence message) {
        mBuilder.setMessage(message);
        return this;
    }

    public CustomAlertDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(text, listener);
        return this;
    }

    public CustomAlertDialog setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(text, listener);
        return this;
    }

    public CustomAlertDialog setCancelable(boolean cancelable) {
        mBuilder.setCancelable(cancelable);
        return this;
    }

    /**
     * Builds the dialog from the settings made so far.
     */
    public CustomAlertDialog create() {
        mDialog = mBuilder.create();
        return this;
    }

    public void show() {
        if (mDialog == null) {
            create();
        }
        mDialog.show();
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
