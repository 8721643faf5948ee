package com.melvevex.memevoicevk.helpers;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.MyToast;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.entities.News;
import com.melvevex.memevoicevk.vk.VKCallback;
import com.melvevex.memevoicevk.vk.VkApi;

/**
 * Reports a wall post to VK (wall.reportPost) for the reason the user picks.
 */
public class ReportWallPost {
    // VK's reason codes, in the order of REASONS.
    private static final int[] REASON_CODES = {0, 1, 2, 3, 4, 5, 6, 8};
    private static final String[] REASONS = {"Spam", "Child abuse", "Extremism", "Violence", "Drugs",
            "Adult content", "Insult", "Calls for suicide"};

    private final Context mContext;

    public ReportWallPost(Context context) {
        mContext = context;
    }

    public void showDialog(final News news) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.action_report)
                .setItems(REASONS, (dialog, which) -> new VkApi(mContext).apiThreadWithUiCallback(new VKCallback() {
                    @Override
                    public void onResult(VkApi api) {
                        MyToast.toast(mContext, api.response1isOk() ? "Report sent" : api.getErrorDescription());
                    }
                }, "wall.reportPost", "owner_id", news.ownerId, "post_id", news.postId, "reason", String.valueOf(REASON_CODES[which])))
                .setNegativeButton(R.string.btnCancel, null)
                .show();
    }
}
