/*
 * Static helpers for opening profiles, logging out and showing the action menu on a wall post.
 * Each startProfileActivity overload passes down to the four-argument form, which builds a vk.com
 * URL from the id and opens it in a browser only after the user confirms a dialog. sLogout clears
 * the stored profile, a saved setting and the database row, then logs out of the SDK.
 * showWallPostPopup reads the post and a callback from tags on the clicked view, builds menu items
 * from the post's state, and dispatches the chosen item id to open, copy, delete, restore or
 * report.
 */
package com.melvevex.memevoicevk.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.News;
import com.melvevex.memevoicevk.helpers.ReportWallPost;
import com.melvevex.memevoicevk.vk.VKHelper;
import com.melvevex.memevoicevk.vk.VKParse;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;

public class ActivityWallView {

    // Открывает профиль пользователя в браузере
    public static void startProfileActivity(final Context ctx, final String oid) {
        startProfileActivity(ctx, oid, false);
    }

    public static void startProfileActivity(final Context ctx, final String oid, final String fname) {
        startProfileActivity(ctx, oid, false, fname);
    }

    public static void startProfileActivity(final Context ctx, final String oid, boolean recreateActivity) {
        startProfileActivity(ctx, oid, recreateActivity, null);
    }

    public static void startProfileActivity(final Context ctx, final String oid, boolean recreateActivity, String fname) {
        // oid must be non-null because isEmpty is called on it directly; an empty id returns
        // before any dialog is built.
        if (oid.isEmpty())
            return;

        String link;

        // Если цифра или минус
        if (oid.startsWith("-") || Utils.stringIsNumeric(oid)) {

            link = VkUtils.isGroup(oid) ? "https://vk.com/public" + VKParse.getAbsGroupId(oid) : "https://vk.com/id" + oid;
        } else
            link = "https://vk.com/" + oid; // не цифра

        // Спрашиваем перед открытием в браузере
        final String finalUrl = link;
        // link is assigned in two branches, so it is copied into the final finalUrl for the
        // anonymous listener to capture; the negative button passes a null listener and just
        // closes the dialog.
        new AlertDialog.Builder(ctx).setTitle(R.string.title_profile_view)
                .setMessage(ctx.getString(R.string.menu_title_open_browser) + "?\n" + link)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnOpen, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.openUrl(finalUrl, ctx);
                    }
                }).show();
    }

    // Выйти из аккаунта с полной очисткой и т.п.
    public static void sLogout(String vkId, Context ctx) {
        // The API profile, the saved last name and the database row for vkId are all cleared
        // before the SDK logout runs with the context.
        VkApi.clearProfile();
        Sets.removeSetting("profile_last_name");

        DBHelper.getInstance().deleteProfile(vkId);
        CommonUtils.SDKLogout(ctx);
    }

    public static void showWallPostPopup(final View view) {
        // Whoever binds this view must have stored both the News and the Callback under these tag
        // ids; news is dereferenced without a check.
        final News news = (News) view.getTag(R.id.id_wallpost_item);
        final Callback onPopupActionCallback = (Callback) view.getTag(R.id.id_callback_item);

        // создаём и показываем Popup Menu
        final PopupMenu pm = new PopupMenu(view.getContext(), view);

        // Если это не отложеннка
        if (!news.isPostponed) {
            // Ids 1, 2 and 8 are the keys the click switch below matches on; postponed posts get
            // none of them.
            pm.getMenu().add(0, 1, 0, R.string.menu_title_open_browser);
            pm.getMenu().add(0, 2, 0, R.string.menu_title_copy_url);
            pm.getMenu().add(0, 8, 0, R.string.action_report);
        }


        // Если можно удалить, показываем удаление
        if (news.can_delete)
            pm.getMenu().add(0, 5, 0, R.string.menu_item_delete_post);

        // A deleted post drops every item added above, so restore (id 7) is its only entry even
        // when can_delete is true.
        if (news.is_deleted) {
            pm.getMenu().clear();
            pm.getMenu().add(0, 7, 0, R.string.menu_item_restore_post);

        }

        pm.show();
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Only delete and restore notify the popup callback, passing the item id after
                // calling VKHelper with a null third argument. Returning false reports the click
                // as not consumed.
                switch (item.getItemId()) {
                    case 1: // Открыть в браузере
                        ActivitySingleWallPost.openPostInBrowser(news, view.getContext());
                        break;
                    case 5: // Удалить пост
                        VKHelper.deletePost(news, view.getContext(), null);
                        onPopupActionCallback.onCallback(null, item.getItemId());
                        break;
                    case 2: // Скопировать ссылку
                        Utils.copyToClipboard("http://vk.com/wall" + news.ownerId + "_" + news.postId, view.getContext());
                        MyToast.toast(view.getContext(), Integer.valueOf(R.string.text_was_copied));
                        break;
                    case 7: // восстановить
                        VKHelper.restorePost(news, view.getContext(), null);
                        onPopupActionCallback.onCallback(null, item.getItemId());
                        break;
                    case 8: // пожаловаться
                        new ReportWallPost(view.getContext()).showDialog(news);

                        break;
                }
                return false;
            }
        });
    }
}
