package com.melvevex.apphelpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

/**
 * Toasts that may be asked for from any thread: each one is posted to the main thread.
 */
public class MyToast {
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;

    public MyToast(Context context) {
        mContext = context;
    }

    public static void toast(Context c, String text) {
        display(c, text, Toast.LENGTH_SHORT, 0);
    }

    public static void toast(Context c, int textRes) {
        if (c != null) toast(c, c.getString(textRes));
    }

    public static void toastL(Context c, String text) {
        display(c, text, Toast.LENGTH_LONG, 0);
    }

    public static void toastL(Context c, int textRes) {
        if (c != null) toastL(c, c.getString(textRes));
    }

    public void fast(String text) {
        toast(mContext, text);
    }

    public void fast(int textRes) {
        toast(mContext, textRes);
    }

    public void fastOnUi(String text) {
        toast(mContext, text);
    }

    public void fastOnUi(int textRes) {
        toast(mContext, textRes);
    }

    public void longToast(String text) {
        toastL(mContext, text);
    }

    public void longOnUi(String text) {
        toastL(mContext, text);
    }

    public void show(String text, boolean isLong) {
        showOnUiThread(text, isLong, 0);
    }

    public void showOnUiThread(String text, boolean isLong) {
        showOnUiThread(text, isLong, 0);
    }

    public void showOnUiThread(String text, boolean isLong, int backgroundColorRes) {
        display(mContext, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT, backgroundColorRes);
    }

    private static void display(final Context c, final String text, final int duration, final int colorRes) {
        if (c == null) return;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(c.getApplicationContext(), text, duration);
                View view = toast.getView();
                if (colorRes != 0 && view != null)
                    view.setBackgroundColor(ContextCompat.getColor(c, colorRes));
                toast.show();
            }
        });
    }
}
