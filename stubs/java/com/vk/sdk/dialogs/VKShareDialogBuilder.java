// Stand-in for the VK Android SDK's share dialog (see com.vk.sdk.VKSdk): shows the text and its
// photos and, on Send, posts them to the signed-in user's wall (wall.post) on the VK server.
package com.vk.sdk.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;

import org.json.JSONObject;

import java.util.ArrayList;

public class VKShareDialogBuilder {
    private CharSequence mText = "";
    private final ArrayList<String> mAttachments = new ArrayList<>();

    public VKShareDialogBuilder setText(CharSequence text) {
        mText = text;
        return this;
    }

    public VKShareDialogBuilder setUploadedPhotos(VKPhotoArray photos) {
        for (VKApiPhoto photo : photos) mAttachments.add(photo.toAttachmentString());
        return this;
    }

    public void show(FragmentManager manager, String tag) {
        ShareDialog dialog = new ShareDialog();
        Bundle args = new Bundle();
        args.putCharSequence("text", mText);
        args.putString("attachments", TextUtils.join(",", mAttachments));
        dialog.setArguments(args);
        dialog.show(manager, tag);
    }

    public static class ShareDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final EditText text = new EditText(getActivity());
            text.setText(getArguments().getCharSequence("text"));
            final String attachments = getArguments().getString("attachments");
            return new AlertDialog.Builder(getActivity())
                    .setTitle("VK")
                    .setMessage(attachments)
                    .setView(text)
                    .setPositiveButton("Send", (d, which) -> post(getActivity().getApplicationContext(), text.getText().toString(), attachments))
                    .setNegativeButton("Cancel", null)
                    .create();
        }

        private static void post(final Context context, final String message, final String attachments) {
            final VKAccessToken token = VKAccessToken.currentToken();
            new Thread(() -> {
                String result;
                try {
                    // The API version is fixed at 5.130 here rather than taken from
                    // VKSdk.customInitialize, and with no saved token the call goes out without a
                    // token value.
                    JSONObject answer = new JSONObject(VKSdk.request("https://api.vk.com/method/wall.post?v=5.130&access_token="
                            + (token == null ? "" : token.accessToken),
                            "message=" + Uri.encode(message) + "&attachments=" + Uri.encode(attachments)));
                    result = answer.has("response") ? "Posted" : answer.getJSONObject("error").optString("error_msg");
                } catch (Exception e) {
                    result = e.toString();
                }
                final String shown = result;
                // The outcome is only shown as a toast; no share listener is told, unlike the
                // SDK's dialog.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, shown, Toast.LENGTH_SHORT).show());
            }).start();
        }
    }
}
