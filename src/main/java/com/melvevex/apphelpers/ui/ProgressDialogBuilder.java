package com.melvevex.apphelpers.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Chained setup of a ProgressDialog; a determinate one shows a horizontal bar.
 */
public class ProgressDialogBuilder {
    private final ProgressDialog mDialog;

    public ProgressDialogBuilder(Context context) {
        mDialog = new ProgressDialog(context);
    }

    public ProgressDialogBuilder setTitle(int titleRes) {
        mDialog.setTitle(titleRes);
        return this;
    }

    public ProgressDialogBuilder setTitle(CharSequence title) {
        mDialog.setTitle(title);
        return this;
    }

    public ProgressDialogBuilder setMessage(int messageRes) {
        return setMessage(mDialog.getContext().getString(messageRes));
    }

    public ProgressDialogBuilder setMessage(CharSequence message) {
        mDialog.setMessage(message);
        return this;
    }

    public ProgressDialogBuilder setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        return this;
    }

    public ProgressDialogBuilder setIndeterminate(boolean indeterminate) {
        mDialog.setIndeterminate(indeterminate);
        mDialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        return this;
    }

    public ProgressDialogBuilder setMax(int max) {
        mDialog.setMax(max);
        return this;
    }

    public ProgressDialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mDialog.getContext().getString(textRes), listener);
        return this;
    }

    public ProgressDialog build() {
        return mDialog;
    }

    public ProgressDialog show() {
        mDialog.show();
        return mDialog;
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
