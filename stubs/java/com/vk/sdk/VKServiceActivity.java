// Stand-in for the VK Android SDK's VKServiceActivity (see VKSdk). Sign-in is not rebuilt: a
// plain list of the accounts that the VK server at https://oauth.vk.com offers; tapping one asks
// that server for a token with the requested scopes and finishes with it. Back cancels.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class VKServiceActivity extends Activity {
    static final String EXTRA_SCOPES = "scopes", EXTRA_CLIENT_ID = "client_id", EXTRA_REVOKE = "revoke";
    private static final String OAUTH = "https://oauth.vk.com";

    /** Told the user id of the account picked. */
    public static VKCallback<String> onAppSelectCallback;

    private final ArrayList<String> mUserIds = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("VK");
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> signIn(mUserIds.get(position)));
        setContentView(list);
        new Thread(this::loadAccounts).start();
    }

    private int clientId() {
        return getIntent().getIntExtra(EXTRA_CLIENT_ID, 0);
    }

    private void loadAccounts() {
        try {
            JSONArray accounts = new JSONArray(VKSdk.request(OAUTH + "/accounts?client_id=" + clientId(), null));
            runOnUiThread(() -> {
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject account = accounts.optJSONObject(i);
                    mUserIds.add(account.optString("user_id"));
                    mAdapter.add(account.optString("name"));
                }
            });
        } catch (Exception e) {
            // A failed account request leaves the list empty and the activity open with no result
            // set, so only Back ends it.
            runOnUiThread(() -> Toast.makeText(this, "VK: " + e, Toast.LENGTH_LONG).show());
        }
    }

    private void signIn(final String userId) {
        final String[] scopes = getIntent().getStringArrayExtra(EXTRA_SCOPES);
        new Thread(() -> {
            try {
                // Unlike the SDK's own activity, which signs in through VK's web page or the VK
                // app, the token is asked for with only the tapped account's user id as username
                // and no password.
                JSONObject answer = new JSONObject(VKSdk.request(OAUTH + "/token?grant_type=password&client_id=" + clientId()
                        + "&username=" + Uri.encode(userId) + "&scope=" + Uri.encode(TextUtils.join(",", scopes))
                        + "&revoke=" + (getIntent().getBooleanExtra(EXTRA_REVOKE, false) ? 1 : 0), null));
                Intent result = new Intent()
                        .putExtra("access_token", answer.getString("access_token"))
                        .putExtra("user_id", answer.getString("user_id"))
                        .putExtra("scopes", scopes);
                runOnUiThread(() -> {
                    if (onAppSelectCallback != null) onAppSelectCallback.onResult(userId);
                    setResult(RESULT_OK, result);
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "VK: " + e, Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
