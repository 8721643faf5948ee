package com.melvevex.apphelpers;

import android.util.Log;

/**
 * Logcat logging under one tag, switched by IS_ENABLED, and manual crash reports through the
 * listener the app sets (ACRA).
 */
public class MyLog {
    public static String TAG = "MyLog";
    public static boolean IS_ENABLED = true;
    private static AcraListener mAcraListener;

    public interface AcraListener {
        void onError(Throwable e, String description);
    }

    public static void init(String tag) {
        TAG = tag;
    }

    public static void log(String message) {
        if (IS_ENABLED) Log.d(TAG, String.valueOf(message));
    }

    public static void log(Throwable e) {
        if (IS_ENABLED) Log.e(TAG, String.valueOf(e), e);
    }

    public static void setAcraListener(AcraListener listener) {
        mAcraListener = listener;
    }

    public static void sendAcraReport(Throwable e, String description) {
        log(e);
        if (mAcraListener != null) mAcraListener.onError(e, description);
    }
}
