/*
 * Builds the action menu for a VK comment row and carries out the comment actions behind it. The
 * menu reads the VKComment and a reply Callback from tags on the clicked view. It handles the two
 * copy actions itself and forwards reply, name, delete and restore picks to that Callback with the
 * menu item id. likeComment, delete and restoreComment first change the shared VKComment fields so
 * the UI can show the action at once. They then send the VK request and correct or roll back those
 * fields from its result.
 */
package com.melvevex.memevoicevk.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.vk.VKCallback;
import com.melvevex.memevoicevk.vk.VKParse;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.VKComment;

import java.util.ArrayList;

import org.json.JSONException;

public class CommentsHelper {

    /**
     * Shows the menu at once, without the posting step that onPopupClick uses.
     */
    public static void showPopupMenuFromContextClick(View view) {
        showPopupMenu(view);
    }
    /**
     * Shared listener for comment rows. The view it is attached to must carry the comment and
     * callback tags that showPopupMenu reads.
     */
    public static View.OnClickListener onPopupClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Posting defers building the menu to a later pass of the view's message queue instead
            // of running it inside the click handler.
            v.post(new Runnable() {
                @Override
                public void run() {
                    showPopupMenu(v);
                }
            });

        }
    };

    private static void showPopupMenu(View v) {

        final Context ctx = v.getContext();
        // Both tags are cast without checks. A view without the comment tag fails on the first
        // field read below; one without the callback tag fails only when a forwarded item is
        // picked.
        final VKComment comment = (VKComment) v.getTag(R.id.id_comment_item);
        final Callback callbackOnReplyTo = (Callback) v.getTag(R.id.id_callback_item);


        PopupMenu popup = new PopupMenu(ctx, v);
        Menu menu = popup.getMenu();

        // Menu item ids double as action codes: 0 reply, 1 copy text, 9 copy link, 5 the
        // replied-to user's name, 6 delete, 8 restore.
        menu.add(0, 0, 0, R.string.popup_reply);
        menu.add(0, 1, 0, R.string.popup_copy_msg);
        menu.add(0, 9, 0, R.string.menu_title_copy_url);


        // The name entry appears only when the comment answers someone, that is, when
        // reply_to_user_id is a non-empty string.
        if (!comment.reply_to_user_id.isEmpty())
            menu.add(0, 5, 0, VkUtils.getNameById(comment.reply_to_user_id));

        // если мой коммент или владельца стены
        if (comment.can_delete || comment.from_id.equals(VkApi.getUserId())) {
            menu.add(0, 6, 0, R.string.popup_msg_delete);
        }

        // A deleted comment drops every entry added above and offers only restore, so no other
        // action can run on it.
        if (comment.deleted) {
            menu.clear();
            menu.add(0, 8, 0, R.string.popup_msg_restore);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case 0:
                        callbackOnReplyTo.onCallback(comment, 0);
                        break;
                    case 1:
                        Utils.copyToClipboard(comment.bodyOriginal.toString(), ctx);
                        MyToast.toast(ctx, R.string.text_was_copied);
                        break;
                    case 9:
                        String link = "";
                        // The link is built from the comment type prefix, owner_id, an underscore
                        // and objectId, followed by the comment id in both the query and the
                        // fragment. Topic comments use post instead of reply. A type outside these
                        // five leaves the link empty, and an empty string is copied.
                        switch (comment.mType) {
                            case comment:
                                link = String.format("https://m.vk.com/wall%s_%s?reply=%s#reply%s", comment.owner_id, comment.objectId, comment.id, comment.id);
                                break;
                            case topic_comment:
                                link = String.format("https://m.vk.com/topic%s_%s?post=%s#post%s", comment.owner_id, comment.objectId, comment.id, comment.id);
                                break;
                            case photo_comment:
                                link = String.format("https://m.vk.com/photo%s_%s?reply=%s#reply%s", comment.owner_id, comment.objectId, comment.id, comment.id);
                                break;
                            case video_comment:
                                link = String.format("https://m.vk.com/video%s_%s?reply=%s#reply%s", comment.owner_id, comment.objectId, comment.id, comment.id);
                                break;
                            case market_comment:
                                link = String.format("https://m.vk.com/product%s_%s?reply=%s#reply%s", comment.owner_id, comment.objectId, comment.id, comment.id);
                                break;
                        }


                        Utils.copyToClipboard(link, ctx);
                        MyToast.toast(ctx, ctx.getString(R.string.link_was_copied) + "\n" + link);
                        break;

                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // These ids reach the callback unchanged, so the receiver carries out the
                        // name, delete and restore actions and tells them apart by the int.
                        callbackOnReplyTo.onCallback(comment, item.getItemId());

                        break;
                }
                // Returning false reports the click as not consumed here.
                return false;
            }
        });

        popup.show();

    }

    /**
     * Toggles the like on a comment optimistically, asks VkUtils.like to apply it remotely, then
     * reconciles the comment from the reported state. adapter may be any object; only a
     * BaseAdapter gets refreshed.
     */
    public static void likeComment(final VKComment comment, final TextView tvCount, final Object adapter) {

        final Context context = tvCount.getContext();
        String mType = comment.mType.name();

        // VkUtils.like is told the state from before the toggle, since the local fields flip right
        // away.
        final boolean islikecopy = comment.isLiked;

        // Optimistic flip: a liked comment with 10 likes becomes unliked with 9 before any answer
        // arrives.
        comment.isLiked = !comment.isLiked;
        comment.likes += comment.isLiked ? 1 : -1;

        VkUtils.like(context, comment.owner_id, comment.id, mType, islikecopy, new Callback() {
            @Override
            public void onCallback(Object o, int i) {
                // A count of -1 or less means no count came back. A returned state other than the
                // optimistic one then adjusts the count by one, e.g. 10 likes, tap gives 11, a
                // reported "not liked" gives 11 - 1 = 10, and a reported "liked" keeps 11. tvCount
                // is only set when a real count arrives.
                if (i > -1) {
                    comment.isLiked = Boolean.class.cast(o);
                    comment.likes = i;
                    tvCount.setText(String.valueOf(i));
                } else {
                    boolean liked = Boolean.class.cast(o);
                    if (liked != comment.isLiked)
                        comment.likes += liked ? 1 : -1;
                    comment.isLiked = liked;
                }

                // Other adapter types, including null, get no refresh. For them only tvCount shows
                // the change, and only when a count came back.
                if (adapter instanceof BaseAdapter)
                    ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        });
    }

    /**
     * Deletes a comment through the VK API method that matches its type. The comment is marked
     * deleted at once and unmarked if the request fails.
     */
    public static void delete(final VKComment comment, final Activity a) {
        ArrayList<String> list = VkApi.paramsAsList("comment_id=" + comment.id);

        String method = "";
        // Board comments are addressed by topic_id and the group id that getAbsGroupId derives
        // from owner_id, instead of owner_id itself. A type outside these five leaves method
        // empty.
        switch (comment.mType) {
            case comment:
                list.add("owner_id=" + comment.owner_id);
                method = "wall.deleteComment";
                break;
            case topic_comment:
                list.add("topic_id=" + comment.objectId);
                list.add("group_id=" + VKParse.getAbsGroupId(comment.owner_id));
                method = "board.deleteComment";
                break;
            case photo_comment:
                list.add("owner_id=" + comment.owner_id);
                method = "photos.deleteComment";
                break;
            case video_comment:
                list.add("owner_id=" + comment.owner_id);
                method = "video.deleteComment";
                break;
            case market_comment:
                list.add("owner_id=" + comment.owner_id);
                method = "market.deleteComment";
                break;
        }

        // Set before the request so the popup menu already offers only restore; the callback below
        // is what rolls it back.
        comment.deleted = true;

        new VkApi().apiThreadWithCallback(method, list, new VKCallback() {
            @Override
            public void onResult(VkApi vkapi) {
                if (vkapi.hasError()) {
                    comment.deleted = false;
                    MyToast.toast(a, R.string.toast_error_delete_comment);
                } else {
                    try {
                        // The API answers 1 on success, and any other value counts as failure and
                        // clears the flag. A JSONException only prints its trace, so the comment
                        // stays marked deleted.
                        if (vkapi.getResponseAsObject().getInt("response") != 1) {
                            comment.deleted = false;
                            MyToast.toast(a, R.string.toast_error_delete_comment);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Mirror of delete: it picks the type's restoreComment method with the same parameters and
     * clears the deleted flag at once. The flag is set back when the request errs or does not
     * answer 1.
     */
    public static void restoreComment(final VKComment comment, final Activity a) {
        ArrayList<String> list = VkApi.paramsAsList("comment_id=" + comment.id);

        String method = "";
        switch (comment.mType) {
            case comment:
                list.add("owner_id=" + comment.owner_id);
                method = "wall.restoreComment";
                break;
            case topic_comment:
                list.add("topic_id=" + comment.objectId);
                list.add("group_id=" + VKParse.getAbsGroupId(comment.owner_id));
                method = "board.restoreComment";
                break;
            case photo_comment:
                list.add("owner_id=" + comment.owner_id);
                method = "photos.restoreComment";
                break;
            case video_comment:
                list.add("owner_id=" + comment.owner_id);
                method = "video.restoreComment";
                break;
            case market_comment:
                list.add("owner_id=" + comment.owner_id);
                method = "market.restoreComment";
                break;
        }

        comment.deleted = false;

        new VkApi().apiThreadWithCallback(method, list, new VKCallback() {
            @Override
            public void onResult(VkApi vkapi) {
                if (vkapi.hasError()) {
                    comment.deleted = true;
                    MyToast.toast(a, R.string.toast_error_restore_comment);
                } else {
                    try {
                        if (vkapi.getResponseAsObject().getInt("response") != 1) {
                            comment.deleted = true;
                            MyToast.toast(a, R.string.toast_error_restore_comment);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
