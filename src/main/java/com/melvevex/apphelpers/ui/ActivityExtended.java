package com.melvevex.apphelpers.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.melvevex.apphelpers.Callback;

import java.util.ArrayList;

/**
 * An AppCompatActivity with the helpers its screens share: dialogs dismissed with the activity,
 * and activity results handed to assigned callbacks.
 */
public class ActivityExtended extends AppCompatActivity {
    protected Context mContext = this;
    private final ArrayList<Dialog> mDialogs = new ArrayList<>();
    private final ArrayList<Callback> mOnResult = new ArrayList<>();

    public ActivityExtended getActivity() {
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        return (T) findViewById(id);
    }

    public void onUiThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public void close() {
        finish();
    }

    /** The dialog is dismissed when this activity is destroyed. */
    public void assignAlertDialog(Dialog dialog) {
        mDialogs.add(dialog);
    }

    /** The callback gets (requestCode, resultCode) of each activity result. */
    public void assignToOnResult(Callback callback) {
        mOnResult.add(callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Callback callback : new ArrayList<>(mOnResult)) callback.onCallback(requestCode, resultCode);
    }

    @Override
    protected void onDestroy() {
        for (Dialog dialog : mDialogs) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        mDialogs.clear();
        super.onDestroy();
    }
}
