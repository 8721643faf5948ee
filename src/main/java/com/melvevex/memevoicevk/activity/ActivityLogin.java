/*
 * Signs the user in to VK through the VK SDK and stores the resulting session. A button click or
 * the "auto" intent extra reaches requestAuth, which builds the scope list, shows a blocking
 * progress dialog and starts VKSdk.login. The SDK's answer comes back through onActivityResult
 * into authCallback. On success the token, user id and granted permission mask are saved, the
 * caller gets RESULT_OK with the "result_action" code, and a background thread stores the user's
 * profile in the database while the screen finishes. A token tracker restarts login if the token
 * turns null while this screen exists.
 */
package com.melvevex.memevoicevk.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.memevoicevk.App;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.helpers.UiHelper;
import com.melvevex.memevoicevk.utils.Analytics;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKError;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends ActivityExtended {
    /**
     * Scopes asked for on every login; getNewToken copies them into a new list before appending
     * extras, so this array itself is not extended.
     */
    public static String[] REQUIRED_SCOPES = new String[]{VKScope.OFFLINE, VKScope.DOCS, VKScope.MESSAGES, VKScope.FRIENDS};

    // VK application id
    private static final int VK_APP_ID = 0;

    /**
     * Progress dialog shown while the SDK login runs; authCallback.onError and a Back key press
     * dismiss it.
     */
    ProgressDialog prgLoading;
    /**
     * Permission bit mask of extra scopes requested by the caller; only a positive value makes
     * getNewToken add extra scopes, otherwise just REQUIRED_SCOPES are requested.
     */
    private int newScopes = 0;
    /**
     * Returned to the caller in the "result_action" extra after a successful login.
     */
    private int onResultActionCode = 0;


    /**
     * Installed as VKServiceActivity's static callback in onCreate; the reported string goes to
     * Analytics and errors are ignored.
     */
    VKCallback onAppSelectCallback = new VKCallback<String>() {
        @Override
        public void onResult(String res) {
            Analytics.sendReport("AuthorizedID", res);
        }

        @Override
        public void onError(VKError error) {}
    };
    VKCallback authCallback = new VKCallback<VKAccessToken>() {
        @Override
        public void onResult(VKAccessToken res) {
            // A null token shows a red toast and returns before anything is saved or the result is
            // set.
            if (res == null) {
                new MyToast(mContext).showOnUiThread("VK Authorization error", false, R.color.md_red_400);
                return;
            }

            // The token is kept both in memory for VkApi and in Sets so it survives a restart.
            VkApi.token = res.accessToken;
            Sets.set("token", res.accessToken);
            VkApi.setUserId(res.userId);
            // The result must be set before finish() below, otherwise the caller sees the default
            // result instead of RESULT_OK.
            Intent intent = new Intent().putExtra("result_action", onResultActionCode);
            setResult(RESULT_OK, intent);
            // Granted scopes are folded into one integer and saved; getNewToken reads it back
            // through VkApi.getPermissions so a later re-login asks for them again.
            VkApi.savePermissionsInt( VKScope.permissionsListToInteger(res.getScopes()) );

            // Runs on its own thread, so finish() does not wait for the profile request.
            onUserAuthorized(res.accessToken);

            ActivityLogin.this.finish();
        }

        @Override
        public void onError(VKError vkError) {
            if (vkError != null) {
                int errorCode = vkError.errorCode;
            }
            // A failed or cancelled login only closes the dialog; the screen stays open so the
            // user can choose a button again.
            CommonUtils.dismissDialog(prgLoading);
        }
    };
    /**
     * If the token becomes null, the stored profile is cleared and login restarts in the last used
     * mode.
     */
    VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {

        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            if (newToken == null) {
                VkUtils.clearProfile();
                autoLogin();
            }
        }
    };


    /**
     * "passwordAuth" records which mode was used, so autoLogin can repeat it.
     */
    final View.OnClickListener btnClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnLoginApp:
                    Sets.set("passwordAuth", false);
                    // Without a VK app installed, the app button falls back to the same forced
                    // OAuth with revoke that the direct button uses.
                    if (VKUtil.isVKAppsInstalled(ActivityLogin.this)) {
                        requestAuth(false, false);
                    } else {
                        MyToast.toast(mContext, R.string.toast_vk_app_not_installed);
                        requestAuth(true, true);
                        Sets.set("passwordAuth", true);

                    }
                    break;

                case R.id.btnLoginDirect:
                    requestAuth(true, true);
                    Sets.set("passwordAuth", true);
                    break;
            }
        }
    };



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // "newScopes" is saved only when positive; "result_action" is always carried across
        // recreation.
        if (newScopes > 0) {
            outState.putInt("newScopes", newScopes);
        }
        outState.putInt("result_action", onResultActionCode);
        super.onSaveInstanceState(outState);
    }

    public static void vkInit(Context context) {
        VKSdk.customInitialize(context, getAppID(), "5.130");
    }

    public static int getAppID() {
        return Sets.getInteger("s_vk_app_id", VK_APP_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiHelper.applyNightModeStyle(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Button btnLoginApp = (Button) findViewById(R.id.btnLoginApp);
        Button btnLoginDirect = (Button) findViewById(R.id.btnLoginDirect);

        btnLoginApp.setOnClickListener(btnClick);
        btnLoginDirect.setOnClickListener(btnClick);

        final TextView tvPrivacyPolicy = (TextView) findViewById(R.id.tvPrivacyPolicy);
        tvPrivacyPolicy.setText(Html.fromHtml("<a href='" + getPrivacy() + "'>" + getString(R.string.title_privacy_policy) + "</a>"));
        tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        // Started on every creation and stopped in onDestroy, so each instance tracks token
        // changes only while it exists.
        vkAccessTokenTracker.startTracking();

        vkInit(this);

        VKServiceActivity.onAppSelectCallback = onAppSelectCallback;

        // After recreation the saved state replaces the launching intent's extras, so restored
        // values win.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();

        if (extras != null) {

            if (extras.containsKey("newScopes")) {
                newScopes = extras.getInt("newScopes", 0);
            }
            if (extras.containsKey("result_action")) {
                onResultActionCode = extras.getInt("result_action");
            }
        }


        // "auto" is read from the intent, not the saved state, so autoLogin runs again on every
        // onCreate of this instance when the extra is present.
        if (getIntent() != null && getIntent().hasExtra("auto")) {
            autoLogin();
        }
    }


    @Override
    protected void onDestroy() {
        vkAccessTokenTracker.stopTracking(); // a closed screen no longer answers token changes
        super.onDestroy();
    }

    /**
     * Chooses between two policy links by comparing the install_source string resource against a
     * single fixed value.
     */
    public static String getPrivacy() {
        boolean isHuawei = App.getContext().getString(R.string.install_source).equals("huawei");
        return isHuawei ? "https://privacy.example/privacypolicy/memevoice_policy.html" : "https://privacy.example/privacypolicy/memevoice.html";
    }

    /**
     * Uses the stored mode, default false, and never revokes access.
     */
    private void autoLogin() {
        requestAuth(Sets.getBoolean("passwordAuth", false), false);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        VKSdk.onActivityResult(requestCode, resultCode, data, authCallback);
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void requestAuth(boolean forceOAuth, boolean revokeAccess) {
        getNewToken(forceOAuth, revokeAccess);
    }

    /**
     * Example: with newScopes positive, the four required scopes come first, then any scopes
     * decoded from newScopes, then those from the saved permission mask, each added only once;
     * with newScopes at zero only the four required are sent.
     */
    private void getNewToken(boolean forceOAuth, boolean revokeAccess) {
        ArrayList<String> scopes = new ArrayList<>(Arrays.asList(REQUIRED_SCOPES));
        if (newScopes > 0) {
            int currentPermission = VkApi.getPermissions();
            //With method parameter
            appendScopes(scopes, VKScope.parseVkPermissionsFromInteger(newScopes));
            //With current permissions
            appendScopes(scopes, VKScope.parseVkPermissionsFromInteger(currentPermission));
        }

        showLoading();
        VKSdk.login(this, forceOAuth, revokeAccess, scopes.toArray(new String[1]));
    }

    /**
     * Keeps existing order and appends only missing entries; appending [DOCS, X] to the four
     * required scopes adds only X.
     */
    private void appendScopes(ArrayList<String> scopes, ArrayList<String> append) {
        for (String scope : append) {
            if (!scopes.contains(scope)) {
                scopes.add(scope);
            }
        }
    }

    private void showLoading() {
        // Skips creating a dialog for an activity that is already closing.
        if (isFinishing()) {
            return;
        }

        prgLoading = new ProgressDialogBuilder(mContext).setMessage(R.string.text_status_loading)
                .setCancelable(false).show();

        // The dialog is not cancelable, so Back on key-down dismisses it here; returning false
        // leaves the event to default handling.
        prgLoading.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        CommonUtils.dismissDialog(prgLoading);
                    }
                }
                return false;
            }
        });
        assignAlertDialog(prgLoading);
    }

    private void onUserAuthorized(final String token) {
        new Thread() {
            @Override
            public void run() {
                loadProfile(token);
                // Load app permissions
                VkApi.loadAppPermissions();
            }
        }.start();
    }

    /**
     * Calls users.get with photo_100 and takes the first user in the response; missing id or name
     * throws JSONException and nothing is saved, while a missing photo gives optString's empty
     * string.
     */
    private void loadProfile(String token) {
        VkApi vk = new VkApi(token);
        vk.api_p("users.get", "fields=photo_100");

        if (vk.ok()) {

            try {
                JSONObject user = vk.getResponseArray().getJSONObject(0);

                String id = user.getString("id");
                String first_name = user.getString("first_name");
                String last_name = user.getString("last_name");
                String photo = user.optString("photo_100");

                DBHelper.getInstance().addProfile(id, token, first_name, last_name, photo);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
