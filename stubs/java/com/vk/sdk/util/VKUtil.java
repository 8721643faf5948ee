// Stand-in for the VK Android SDK's VKUtil (see com.vk.sdk.VKSdk).
package com.vk.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class VKUtil {
    /** True when the VK app is installed. */
    public static boolean isVKAppsInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.vkontakte.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
