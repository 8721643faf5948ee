/*
 * Requests extra VK permission scopes by running the login activity again with the new scopes.
 * Builder-style setters configure the accept and cancel callbacks and an optional result action.
 * requestPermissions calls the accept callback at once when VkApi already holds the scopes;
 * otherwise it shows a non-cancelable dialog whose allow button starts ActivityLogin for a result.
 * That result only comes back if assignToOnResult was registered on the hosting ActivityExtended,
 * which routes VK_ADD_PERMISSIONS results to the two callbacks.
 */
package com.melvevex.memevoicevk.vk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.memevoicevk.Const;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivityLogin;
import com.vk.sdk.VKScope;

public class VKPermissionsHelper {
    private Activity mActivity;
    private Callback onCancelCallback, onAcceptedCallback;
    /**
     * 0 means no result_action extra is put on the login intent.
     */
    private int onResultAction = 0;

    public VKPermissionsHelper(Activity activity) {
        this.mActivity = activity;
    }

    public VKPermissionsHelper setOnCancelCallback(Callback onCancelCallback) {
        this.onCancelCallback = onCancelCallback;
        return this;
    }
    public VKPermissionsHelper setOnAcceptedCallback(Callback onAcceptedCallback) {
        this.onAcceptedCallback = onAcceptedCallback;
        return this;
    }
    public VKPermissionsHelper setResultAction(int onResultAction) {
        this.onResultAction = onResultAction;
        return this;
    }

    /**
     * args are VKScope permission names; title and message are the texts of the prompt shown when
     * any of them is missing.
     */
    public VKPermissionsHelper requestPermissions(String title, String message, final String... args){
        if(VkApi.hasPermisson(args)) {
            // Already granted: no dialog, and the accept callback gets identifier 0.
            if (onAcceptedCallback != null) onAcceptedCallback.onCallback(null, 0);
            return this;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (onCancelCallback != null) onCancelCallback.onCallback(null, 0);
                    }
                })
                .setPositiveButton(R.string.btnAllowPermission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intentLogin = new Intent(mActivity, ActivityLogin.class);
                        intentLogin.putExtra("auto", true);
                        // The requested scopes travel as one integer built by
                        // VKScope.permissionsListToInteger.
                        intentLogin.putExtra("newScopes", VKScope.permissionsListToInteger(args));
                        if (onResultAction != 0)
                            intentLogin.putExtra("result_action", onResultAction);

                        // The request code VK_ADD_PERMISSIONS is what assignToOnResult filters on.
                        mActivity.startActivityForResult(intentLogin, Const.VK_ADD_PERMISSIONS);
                    }
                })
                .setCancelable(false)
                .show();
        return this;
    }

    public VKPermissionsHelper assignToOnResult(ActivityExtended activity) {
        activity.assignToOnResult(new Callback() {
            @Override
            public void onCallback(Object requestCode, int resultCode) {
                // requestCode arrives as an Object and is unboxed to int; other request codes are
                // ignored, and any result other than RESULT_OK, cancel included, goes to the
                // cancel callback.
                if ((int) requestCode == Const.VK_ADD_PERMISSIONS) {
                    if (resultCode == Activity.RESULT_OK)
                        onAcceptedCallback.onCallback(null, 0);
                    else
                        if (onCancelCallback != null)
                            onCancelCallback.onCallback(null, 0);
                }
            }
        });
        return this;
    }
}
