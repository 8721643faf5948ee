package com.melvevex.apphelpers;

import android.content.Context;

/**
 * The Amazon Appstore: this app's page, or the list of the maker's apps.
 */
public class Amazon {
    public static void openStore(Context context) {
        PlayStore.open(context, "amzn://apps/android?p=" + context.getPackageName(),
                "https://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName());
    }

    public static void openOtherApps(Context context) {
        PlayStore.open(context, "amzn://apps/android?p=" + context.getPackageName() + "&showAll=1",
                "https://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName() + "&showAll=1");
    }
}
