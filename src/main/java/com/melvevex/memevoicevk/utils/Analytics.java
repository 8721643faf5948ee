package com.melvevex.memevoicevk.utils;

import android.app.Activity;
import android.content.Context;

import com.melvevex.apphelpers.MyLog;

import java.util.Arrays;

/**
 * Stand-in for the analytics service, which is not rebuilt here: events and errors go to the log.
 */
public class Analytics {

    public static void setup(Context context) {
        MyLog.log("Analytics: setup");
    }

    public static void sendReport(String event, String... params) {
        MyLog.log("Analytics: " + event + " " + Arrays.toString(params));
    }

    /** error: a Throwable or a text. */
    public static void sendError(String event, Object error) {
        MyLog.log("Analytics error: " + event + " " + error);
    }

    public static void resume(Activity activity) {
        MyLog.log("Analytics: resume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        MyLog.log("Analytics: pause " + activity.getClass().getSimpleName());
    }
}
