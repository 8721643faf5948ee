// Stand-in for the VK Android SDK's VKAccessToken (see VKSdk): the token, its user and scopes,
// kept in the app's preferences and reported to the VKAccessTokenTrackers when it changes.
package com.vk.sdk;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class VKAccessToken {
    static final String PREFERENCE_KEY = "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH";

    public String accessToken;
    public String userId;
    private final String[] mScopes;

    VKAccessToken(String accessToken, String userId, String[] scopes) {
        this.accessToken = accessToken;
        this.userId = userId;
        mScopes = scopes;
    }

    public String[] getScopes() {
        return mScopes;
    }

    static VKAccessToken fromIntent(Intent data) {
        String token = data.getStringExtra("access_token");
        if (TextUtils.isEmpty(token)) return null;
        return new VKAccessToken(token, data.getStringExtra("user_id"), data.getStringArrayExtra("scopes"));
    }

    private String serialize() {
        return accessToken + "\n" + userId + "\n" + TextUtils.join(",", mScopes);
    }

    /** The token kept from the last sign-in, or null. */
    public static VKAccessToken currentToken() {
        if (VKSdk.sContext == null) return null;
        String saved = PreferenceManager.getDefaultSharedPreferences(VKSdk.sContext).getString(PREFERENCE_KEY, null);
        if (saved == null) return null;
        String[] parts = saved.split("\n", -1);
        return new VKAccessToken(parts[0], parts[1], parts[2].isEmpty() ? new String[0] : parts[2].split(","));
    }

    static void replaceToken(Context context, VKAccessToken token) {
        VKAccessToken old = currentToken();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREFERENCE_KEY, token == null ? null : token.serialize()).apply();
        VKAccessTokenTracker.notifyChanged(old, token);
    }
}
