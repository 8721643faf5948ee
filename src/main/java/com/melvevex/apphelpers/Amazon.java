package com.melvevex.apphelpers;

import android.app.Activity;

/**
 * The Amazon Appstore: this app's page, or the list of the maker's apps.
 */
public class Amazon {
    public static void openStore(Activity activity) {
        PlayStore.open(activity, "amzn://apps/android?p=" + activity.getPackageName(),
                "https://www.amazon.com/gp/mas/dl/android?p=" + activity.getPackageName());
    }

    public static void openOtherApps(Activity activity) {
        PlayStore.open(activity, "amzn://apps/android?p=" + activity.getPackageName() + "&showAll=1",
                "https://www.amazon.com/gp/mas/dl/android?p=" + activity.getPackageName() + "&showAll=1");
    }
}
