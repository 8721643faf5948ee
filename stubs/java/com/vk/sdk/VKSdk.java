// Stand-in for the VK Android SDK (com.vk:androidsdk), written for this build: the served 1.6.9
// lacks members the app calls. Sign-in is not rebuilt: login opens VKServiceActivity, a plain list
// of the accounts that the VK server at https://oauth.vk.com offers, and hands back the token it
// issues for the account tapped.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class VKSdk {
    static final int LOGIN_REQUEST_CODE = 10485;
    static Context sContext;
    static int sAppId;
    static String sApiVersion = "5.130";

    public static void customInitialize(Context context, int appId, String apiVersion) {
        sContext = context.getApplicationContext();
        sAppId = appId;
        sApiVersion = apiVersion;
    }

    /** Starts the sign-in screen; its result comes back through onActivityResult. */
    public static void login(Activity activity, boolean forceOAuth, boolean revokeAccess, String... scopes) {
        Intent intent = new Intent(activity, VKServiceActivity.class)
                .putExtra(VKServiceActivity.EXTRA_SCOPES, scopes)
                .putExtra(VKServiceActivity.EXTRA_CLIENT_ID, sAppId)
                .putExtra(VKServiceActivity.EXTRA_REVOKE, revokeAccess);
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /** Hands the sign-in result to the callback: the new token, or VK_CANCELED. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback callback) {
        if (requestCode != LOGIN_REQUEST_CODE) return false;
        VKAccessToken token = resultCode == Activity.RESULT_OK && data != null ? VKAccessToken.fromIntent(data) : null;
        if (token != null) {
            VKAccessToken.replaceToken(sContext, token);
            callback.onResult(token);
        } else {
            callback.onError(new VKError(VKError.VK_CANCELED));
        }
        return true;
    }

    public static void logout() {
        VKAccessToken.replaceToken(sContext, null);
    }

    /** A GET (postBody null) or form POST; the answer body. */
    public static String request(String url, String postBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (postBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
