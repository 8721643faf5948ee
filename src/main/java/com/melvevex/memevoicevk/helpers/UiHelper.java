package com.melvevex.memevoicevk.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import com.melvevex.apphelpers.Sets;

/**
 * Night mode: the AppCompat mode chosen in the settings (kept under "night_mode"), applied to the
 * app's activities.
 */
public class UiHelper {
    private static final String SETTING_NIGHT_MODE = "night_mode";

    /** The chosen mode: MODE_NIGHT_FOLLOW_SYSTEM (-1, the default), NO (1), YES (2) or AUTO_BATTERY (3). */
    public static int getCurrentNightMode() {
        return Sets.getInteger(SETTING_NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Keeps the mode and applies it, which recreates the running activities when it changes. */
    public static void setNightMode(int mode) {
        Sets.set(SETTING_NIGHT_MODE, mode);
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /** Applies the kept mode; called before the activity's super.onCreate. */
    public static void applyNightModeStyle(Activity activity) {
        int mode = getCurrentNightMode();
        if (AppCompatDelegate.getDefaultNightMode() != mode)
            AppCompatDelegate.setDefaultNightMode(mode);
    }

    public static boolean isNight(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
