/*
 * Deletes and restores a wall post, and reposts it either to the user's wall or into one or more
 * message dialogs. Delete and restore flip news.is_deleted before the asynchronous call, undo the
 * flip if the response is not OK, and report 1 or 0 to the caller. repostWallPost anchors a popup
 * menu to a view, which leads to the private repostToWall or, through the FragmentDialogs picker,
 * to repostToDialog. Both confirmation dialogs read the text from edtMessage in the dialog_input
 * layout, show a non-cancelable progress dialog and send the post as wall{ownerId}_{postId}.
 */
package com.melvevex.memevoicevk.vk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivityDialog;
import com.melvevex.memevoicevk.entities.News;
import com.melvevex.memevoicevk.fragments.FragmentDialogs;
import com.melvevex.memevoicevk.vk.entities.VKMessage;
import com.vanniktech.emoji.EmojiEditText;

import java.util.ArrayList;
import java.util.Random;

public class VKHelper {

    // восстанавливает удаленный пост на стене
    public static void restorePost(News news, Context context, Callback callback){
        VkApi vk = new VkApi(context);

        // The callback decides the final state: the flag was already set optimistically before the
        // request, so only the failure branch has to touch it.
        VKCallback cb = new VKCallback() {
            @Override
            public void onResult(VkApi vkApi) {
                if (!vkApi.response1isOk()) {
                    // Failure puts the post back into the deleted state that the optimistic
                    // restore cleared.
                    news.is_deleted = true;
                    MyToast.toast(context, R.string.toast_error_restore_wall_post);
                }else
                    MyToast.toast(context, R.string.toast_wall_post_restored);

                // The caller gets retParam null and identifier 1 when the response was OK, or 0
                // when it was not; callback may be null.
                if (callback != null) callback.onCallback(null, vkApi.response1isOk() ? 1 : 0);
            }
        };
        // Set before the request so the post already shows as restored while the call runs; the
        // callback reverts it if the response is not OK.
        news.is_deleted = false;
        // Parameters go as alternating name/value varargs, here owner_id and post_id of the post.
        vk.apiThreadWithUiCallback(cb, "wall.restore", "owner_id", news.ownerId, "post_id", news.postId);

    }

    // удаляет пост на стене
    public static void deletePost(News news, Context context, Callback callback){
        VkApi vk = new VkApi(context);

        VKCallback cb = new VKCallback() {
            @Override
            public void onResult(VkApi vkApi) {
                if (!vkApi.response1isOk()) {
                    // Failure reverts the optimistic deletion, so the post shows as present again.
                    news.is_deleted = false;
                    MyToast.toast(context, R.string.toast_error_delete_wall_post);
                }else
                    MyToast.toast(context, R.string.toast_wall_post_deleted);

                // Same result contract as restorePost: 1 for an OK response, 0 otherwise, with a
                // null retParam.
                if (callback != null) callback.onCallback(null, vkApi.response1isOk() ? 1 : 0);
            }
        };
        // Marked deleted before the request so the UI reflects it at once; the callback restores
        // the flag on failure.
        news.is_deleted = true;
        vk.apiThreadWithUiCallback(cb, "wall.delete", "owner_id", news.ownerId, "post_id", news.postId);

    }

    public static void repostWallPost(News wallPost, View viewPopMenu) {
        final Context context = viewPopMenu.getContext();
        // The completion callback is carried on the anchor view's tag under id_callback_item; it
        // may be null, and repostToWall checks for that before calling it.
        Callback onCompleteCallback = (Callback) viewPopMenu.getTag(R.id.id_callback_item);

        PopupMenu pop = new PopupMenu(viewPopMenu.getContext(), viewPopMenu);
        MenuItem item = pop.getMenu().add(0, 1, 0, R.string.menu_action_repost_to_wall);
        // Group posts whose from_id differs from ownerId were not written by the group itself, so
        // the wall-repost item is shown but disabled.
        if (wallPost.isGroup && !wallPost.ownerId.equals(wallPost.from_id))
            item.setEnabled(false);

        pop.getMenu().add(0, 2, 0, R.string.menu_action_share_to_friend);
        pop.show();
        pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case 1: // repost to wall
                        // Even when the item is enabled, canShareToWall gates the actual repost;
                        // without it only a long toast explains the refusal.
                        if (wallPost.canShareToWall)
                            repostToWall(wallPost, context, onCompleteCallback);
                        else
                            MyToast.toastL(context, R.string.toast_share_public_denied);
                        break;
                    case 2: // share to dialog friend
                        FragmentDialogs fDialogs = FragmentDialogs.newInstance(new Callback() {
                            @Override
                            public void onCallback(Object retParam, int identifier) {
                                ArrayList<VKMessage> selectedMsgs;
                                // The picker returns either one VKMessage or an ArrayList of them;
                                // both are turned into a list so repostToDialog handles one shape.
                                if (retParam instanceof VKMessage) {
                                    VKMessage msg = (VKMessage) retParam;
                                    selectedMsgs = new ArrayList<>(1);
                                    selectedMsgs.add(msg);
                                } else
                                    selectedMsgs = (ArrayList<VKMessage>) retParam;

                                repostToDialog(wallPost, selectedMsgs, context);
                            }
                        });
                        // только на диалоги
                        fDialogs.setSelectableDialogs();
                        // The context must resolve to an ActivityExtended, because its support
                        // fragment manager hosts the picker; the cast throws otherwise.
                        fDialogs.show(((ActivityExtended) UIUtils.scanForActivity(context)).getSupportFragmentManager(), "repost");
                        break;
                }
                // Returning false leaves the click unconsumed by this listener.
                return false;
            }
        });
    }

    private static void repostToDialog(News wallPost, ArrayList<VKMessage> messages, Context context) {
        View view = UIUtils.inflate(context, R.layout.dialog_input);
        TextView tvTitle = UIUtils.getView(view, R.id.tvTitleInput);
        // With one target the title names it: the chat title for group chats, otherwise the name
        // looked up for peer_id; with several it shows a formatted count, so 3 selected dialogs
        // put 3 into the text.
        if (messages.size() == 1) {
            VKMessage msg = messages.get(0);
            tvTitle.setText(msg.isChat ? msg.title : VkUtils.getNameById(msg.peer_id));
        }else
            tvTitle.setText(String.format("Отправить пост в %d диалога?", messages.size()));

        UIUtils.setTextColotRes(tvTitle, R.color.md_blue_500);
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_repost_to_message)
                .setView(view)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnSend, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Activity activity = UIUtils.scanForActivity(context);
                        ProgressDialog pdialog = new ProgressDialogBuilder(context)
                                .setTitle(R.string.title_loading)
                                .setMessage(R.string.text_please_wait)
                                .setCancelable(false)
                                .setNegativeButton(R.string.btnCancel, null)
                                .build();
                        pdialog.show();
                        if (activity != null && activity instanceof ActivityExtended)
                            ((ActivityExtended) activity).assignAlertDialog(pdialog);

                        // The DialogInterface passed to the button handler is the AlertDialog
                        // itself, so the input field from dialog_input is found through it.
                        AlertDialog md = (AlertDialog) dialogInterface;
                        // Built as a name=value string because paramsAsList takes parameters in
                        // that form; the text is trimmed and may be empty.
                        String message = "message=" + ((EmojiEditText) md.findViewById(R.id.edtMessage)).getText().toString().trim();
                        if (messages.size() == 1) {
                            VKMessage msg = messages.get(0);
                            VkApi vkApi = new VkApi(context);
                            // Each send gets its own random_id in 0 to 99998.
                            Random r = new Random();
                            // A single target is sent asynchronously; on success the conversation
                            // is opened with ActivityDialog.showDialog, on error the description
                            // is toasted.
                            vkApi.apiThreadWithUiCallback("messages.send",
                                    VkApi.paramsAsList(
                                            "peer_id=" + msg.peer_id,
                                            "random_id=" + r.nextInt(99999),
                                            message,
                                            "attachment=wall" + wallPost.ownerId + "_" + wallPost.postId), new VKCallback() {
                                        @Override
                                        public void onResult(VkApi vkApi) {
                                            if (pdialog.isShowing()) pdialog.dismiss();
                                            if (vkApi.hasError())
                                                MyToast.toast(context, "Error: " + vkApi.getErrorDescription());
                                            else {
                                                MyToast.toast(context, R.string.toast_message_sended);
                                                ActivityDialog.showDialog(msg, context);
                                            }
                                        }
                                    });
                        } else {
                            // Several targets are sent one after another on a plain thread with
                            // the blocking api call, so the progress dialog is later dismissed
                            // through a main-looper Handler.
                            new Thread(){
                                @Override
                                public void run() {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    VkApi vkApi = new VkApi(context);
                                    Random r = new Random();
                                    // The pause splits one second across the targets: 4 dialogs
                                    // give 250 ms each, and with more than 1000 targets integer
                                    // division gives 0.
                                    int delay = 1000/messages.size();
                                    String error = null; // the last failed send's, if any
                                    for(VKMessage msg : messages){
                                        vkApi.api("messages.send",
                                                VkApi.paramsAsList(
                                                        "peer_id=" + msg.peer_id,
                                                        "random_id=" + r.nextInt(99999),
                                                        message,
                                                        "attachment=wall" + wallPost.ownerId + "_" + wallPost.postId));
                                        // A failed send does not stop the loop; the remaining
                                        // dialogs are still sent.
                                        if (vkApi.hasError()) error = vkApi.getErrorDescription();
                                        Utils.sleep(delay);
                                    }
                                    if (error != null)
                                        MyToast.toast(context, "Error: " + error);
                                    else
                                        MyToast.toast(context, R.string.toast_message_sended);
                                    // The dismissal is posted to the main thread because this code
                                    // runs on the worker thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (pdialog.isShowing()) pdialog.dismiss();
                                        }
                                    });
                                }
                            }.start();
                        }
                    }
                }).show();
    }

    private static void repostToWall(News wallPost, Context context, Callback onCompleteCallback) {
        View view = UIUtils.inflate(context, R.layout.dialog_input);
        TextView tvTitle = UIUtils.getView(view, R.id.tvTitleInput);
        // Unlike repostToDialog, the title here is a fixed string, since the only target is the
        // user's own wall.
        tvTitle.setText(R.string.text_wall_repost_dialog);
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_wall_repost_dialog)
                .setView(view)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnSend, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Activity activity = UIUtils.scanForActivity(context);
                        ProgressDialog pdialog = new ProgressDialogBuilder(context)
                                .setTitle(R.string.title_loading)
                                .setMessage(R.string.text_please_wait)
                                .setCancelable(false)
                                .setNegativeButton(R.string.btnCancel, null)
                                .build();
                        pdialog.show();
                        if (activity != null && activity instanceof ActivityExtended)
                            ((ActivityExtended) activity).assignAlertDialog(pdialog);

                        AlertDialog md = (AlertDialog) dialogInterface;
                        // Kept as raw trimmed text here and prefixed with message= only when the
                        // parameter list is built.
                        String message = ((EmojiEditText) md.findViewById(R.id.edtMessage)).getText().toString().trim();
                        VkApi vkApi = new VkApi(context);
                        // Example: ownerId -1 and postId 42 give object=wall-1_42.
                        String object = "object=wall" + wallPost.ownerId + "_" + wallPost.postId;
                        vkApi.apiThreadWithUiCallback("wall.repost",
                                VkApi.paramsAsList(
                                        object,
                                        "message=" + message), new VKCallback() {
                                    @Override
                                    public void onResult(VkApi vkApi) {
                                        if (pdialog.isShowing())
                                            pdialog.dismiss();

                                        if (vkApi.hasError()) {
                                            MyToast.toast(context, "Error: " + vkApi.getErrorDescription());
                                        } else {
                                            // On success the local News is updated in place
                                            // instead of being fetched again, and the caller is
                                            // notified with identifier 5.
                                            wallPost.isReposted = true;
                                            wallPost.countReposts++;
                                            if (onCompleteCallback != null)
                                                onCompleteCallback.onCallback(null, 5);

                                            MyToast.toast(context, R.string.toast_repost_was_posted);
                                        }
                                    }
                                });
                    }
                }).show();
    }
}
