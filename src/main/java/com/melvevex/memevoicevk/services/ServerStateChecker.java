package com.melvevex.memevoicevk.services;

import android.app.Activity;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.Sets;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;

/**
 * Shows the server's announcement: the text that the config sync stores under "server_trig"
 * (write_options of the app config), at most once a day ("ts_alertmsg_checking" in the
 * alert_message settings keeps when it was last shown).
 */
public class ServerStateChecker {
    private static final long SHOW_INTERVAL_MS = 24 * 60 * 60 * 1000L;
    private final Activity mActivity;

    public ServerStateChecker(Activity activity) {
        mActivity = activity;
    }

    public void check() {
        String announcement = Sets.getString("server_trig", "");
        if (TextUtils.isEmpty(announcement) || mActivity.isFinishing()) return;
        Sets alertParams = CommonUtils.getAlertMsgParam();
        long now = System.currentTimeMillis();
        if (now - alertParams.readLong("ts_alertmsg_checking", 0) < SHOW_INTERVAL_MS) return;
        alertParams.setParam("ts_alertmsg_checking", now);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.app_short_title)
                .setMessage(announcement)
                .setPositiveButton(R.string.btnOk, null)
                .show();
    }
}
