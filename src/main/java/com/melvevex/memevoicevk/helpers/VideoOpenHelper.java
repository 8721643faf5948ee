/*
 * Opens a VK video attachment by asking the API for its player URL and handing that URL to
 * Utils.openUrl. openVideo stores the activity and video in fields, shows a progress dialog and
 * then starts the video.get request, so both later steps read state that openVideo has to set
 * first. The request goes through apiThreadWithUiCallback. The callback shares isCancel with the
 * dialog's Cancel button: it either opens the URL or toasts an error, and it dismisses the dialog
 * in both cases.
 */
package com.melvevex.memevoicevk.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.vk.VKCallback;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.entities.Attachment;

import org.json.JSONException;

public class VideoOpenHelper {

    private ActivityExtended mActivity;
    private Attachment.Video mVideo;
    ProgressDialog prgDialog;
    private boolean isCancel = false;

    public VideoOpenHelper() {
    }

    public void openVideo(Activity activity, Attachment.Video video) {
        // The cast requires the caller to pass an ActivityExtended; any other Activity throws
        // ClassCastException here.
        this.mActivity = (ActivityExtended) activity;
        this.mVideo = video;

        showLoading();

        loadVideoInfo();
    }

    private void showLoading(){
        // Back and outside taps cannot close the dialog, so the Cancel button and the request
        // callback are the only ways out.
        prgDialog = new ProgressDialogBuilder(mActivity)
                .setIndeterminate(true)
                .setTitle(R.string.title_loading)
                .setMessage(R.string.text_status_loading)
                .setCancelable(false)
                .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        isCancel = true;
                    }
                })
                .show();

        mActivity.assignAlertDialog(prgDialog);
    }

    private void loadVideoInfo(){
        VkApi vk = new VkApi(mActivity);
        // Builds the video.get key as owner_id_id, with _acc_key appended only when an access key
        // is non-empty; e.g. owner -1, id 5 and key abc give -1_5_abc, and without a key -1_5.
        String prefix = mVideo.owner_id + "_" + mVideo.id;

        prefix = !TextUtils.isEmpty(mVideo.acc_key) ? prefix + "_" + mVideo.acc_key : prefix;

        vk.apiThreadWithUiCallback("video.get", VkApi.paramsAsList("videos=" + prefix), new VKCallback(){
            @Override
            public void onResult(VkApi vk) {
                // loading was cancelled by the user
                if (isCancel)
                    return;
                if (vk.hasError()){
                    CommonUtils.dismissDialog(prgDialog);
                    MyToast.toast(mActivity, "Open video error");
                } else {
                    try {
                        // Only the first element of items is read, and its player field is the URL
                        // that gets opened.
                        String url = vk.getArrayFromResponse("items").getJSONObject(0).getString("player");
                        Utils.openUrl(url, mActivity);
                        CommonUtils.dismissDialog(prgDialog);
                    } catch (JSONException e) {
                        // no item, or one without a player (e.g. a deleted or private video)
                        e.printStackTrace();
                        CommonUtils.dismissDialog(prgDialog);
                        MyToast.toast(mActivity, "Open video error");
                    }

                }

            }
        });
    }


}
