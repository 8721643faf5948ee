package com.melvevex.memevoicevk.activity;

import com.melvevex.apphelpers.Callback;

class ActivityDialog$42 extends Callback {
    final ActivityDialog dialog;

    ActivityDialog$42(ActivityDialog dialog) {
        super();
        this.dialog = dialog;
    }

    /**
     * Hands the list refresh to the UI thread, and is skipped once this activity is finishing.
     */
    public void onCallback(Object obj, int progress) {
        if (!dialog.isFinishing()) {
            dialog.runOnUiThread(new ActivityDialog$42$1(this));
        }
    }
}
