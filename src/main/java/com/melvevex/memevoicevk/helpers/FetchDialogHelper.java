/*
 * Fills one row of the conversation list from a VKMessage: unread and mention badges, pinned mark,
 * avatar, online mark, date, title, sender avatar and a one-line preview. Names, photos and online
 * state come from VkUtils by id, and images go through the ImageCache passed in. For a group chat
 * with no avatar of its own, fetchChatAvatarFromUsers and buildAvatar handle the picture. They
 * load up to four member photos into a separate cache and draw them as tiles on one bitmap, then
 * round it. The result is stored in the shared cache under the chat's peer id, and that cache is
 * asked to refresh its adapter so a later bind shows the picture.
 */
package com.melvevex.memevoicevk.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.ImageUtils;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.App;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.adapters.AdapterDialogs;
import com.melvevex.memevoicevk.vk.VKParse;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.VKMessage;
import com.vanniktech.emoji.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class FetchDialogHelper {
    private final ImageCache imgCache;
    private final Context mContext;
    /**
     * Side length in pixels of the composite chat avatar, taken from the dialog_avatar_size
     * dimension.
     */
    final int multi_chat_ava_px;
    final int multi_chat_single_ava_px;

    public FetchDialogHelper(Context c, ImageCache imgCache) {
        this.mContext = c;
        multi_chat_ava_px = (int) mContext.getResources().getDimension(R.dimen.dialog_avatar_size);
        // Half the side minus one pixel, so 100 px gives 49; buildAvatar uses the same formula for
        // its tile size.
        multi_chat_single_ava_px = multi_chat_ava_px / 2 - 1;
        this.imgCache = imgCache;
    }

    /**
     * Each view's state is set on every path, so a holder bound earlier to another message keeps
     * nothing from it.
     */
    public void fetchDialog(AdapterDialogs.DialogHolder holder, VKMessage msg) {
        TextView tvDialogTitle = holder.tvDialogTitle;
        EmojiTextView tvMessage = holder.tvMessage;
        CircleImageView ivAvatar = holder.ivAvatar;
        CircleImageView ivAvatarFrom = holder.ivAvatarFrom;
        TextView tvUnreadCount = holder.tvUnreadCount;
        ImageView ivOnline = holder.ivOnline;
        View msgContentView = holder.msgContentView;
        TextView tvMsgDate = holder.tvMsgDate;
        TextView tvUserMention = holder.tvUserMention;
        ImageView ivPinnedDialog = holder.ivPinnedDialog;

        // Shown only for our own messages that the other side has not read yet.
        holder.imgUnreadIconOut.setVisibility(msg.out && !msg.isRead ? View.VISIBLE : View.GONE);

        if (msg.unread_count > 0) {
            String unread_current = String.valueOf(msg.unread_count);
            // The mention mark only appears together with an unread count.
            tvUserMention.setVisibility(msg.isMentioned ? View.VISIBLE : View.GONE);
            tvUnreadCount.setText(unread_current);
            tvUnreadCount.setVisibility(View.VISIBLE);
            // Muted dialogs get their own badge background and text colour.
            if (msg.isMuted) {
                tvUnreadCount.setBackgroundResource(R.drawable.bgr_badge_counter_unread_muted);
                UIUtils.setTextColotRes(tvUnreadCount, R.color.text_color_unread_badge_muted);
            } else {
                tvUnreadCount.setBackgroundResource(R.drawable.bgr_badge_counter_unread);
                UIUtils.setTextColotRes(tvUnreadCount, R.color.text_color_unread_badge);
            }
        } else {
            tvUnreadCount.setVisibility(View.GONE);
            tvUserMention.setVisibility(View.GONE);
        }

        ivPinnedDialog.setVisibility(msg.isPinned ? View.VISIBLE : View.GONE);

        // Private dialog: shows the peer user's avatar and online state.
        if (!msg.isChat) {// IF DIALOG && online && online_mobile
            imgCache.setImageOrLoad(ivAvatar, VkUtils.getPhotoUrl(msg.peer_id), R.drawable.camera_50);
            boolean isOnline = VkUtils.getUser(msg.peer_id).getParam("online").equals("1");

            // INVISIBLE rather than GONE keeps the mark's space in the layout, so the row does not
            // shift as the user goes online or offline.
            ivOnline.setVisibility(isOnline ? View.VISIBLE : View.INVISIBLE);
            if (isOnline) {
                // Online users get either a mobile or a desktop icon, depending on online_mobile.
                if (VkUtils.getUser(msg.peer_id).getParam("online_mobile").equals("1"))
                    ivOnline.setImageResource(R.drawable.ic_is_online_mobile_b);
                else
                    ivOnline.setImageResource(R.drawable.ic_is_online_b);
            }
        } else {// IF GROUP
            ivOnline.setVisibility(View.INVISIBLE);
            // A chat's own avatar takes priority; without one, the picture is built from its
            // members.
            if (!msg.avatar.isEmpty()) {
                imgCache.setImageOrLoad(ivAvatar, msg.avatar.getAvatar(), R.drawable.community_200);
            } else {
                fetchChatAvatarFromUsers(ivAvatar, msg.chat_users, msg.peer_id);
            }
        }

        // "0" means there is no date. Otherwise the value is parsed as a long and formatted by how
        // recent it is: today, yesterday with a prefix, this year, or with the year.
        if (msg.date.equals("0")) {
            tvMsgDate.setVisibility(View.GONE);
        } else {
            tvMsgDate.setVisibility(View.VISIBLE);
            long ms = Long.parseLong(msg.date);
            if (Utils.isDateToday(ms)) {// TODAY
                tvMsgDate.setText(Utils.TimestampToDate(ms, CommonUtils.getString(R.string.dateformat_today)));
            } else if (Utils.isDateYesterday(ms)) {// YESTERDAY
                tvMsgDate.setText(CommonUtils.getString(R.string.text_yesterday_at) + " " + Utils.TimestampToDate(ms, CommonUtils.getString(R.string.dateformat_today)));
            } else if (Utils.isDateThisYear(ms)) {// THIS YEAR
                tvMsgDate.setText(Utils.TimestampToDate(ms, CommonUtils.getString(R.string.dateformat_short_date)));
            } else {// NOT THIS YEAR
                tvMsgDate.setText(Utils.TimestampToDate(ms, CommonUtils.getString(R.string.dateformat_short_date_year)));
            }
        }

        // Chats show their own title, and private dialogs show the peer's name.
        tvDialogTitle.setText(msg.isChat ? msg.title : VkUtils.getNameById(msg.peer_id));

        if (msg.isChat || msg.out) {// Если беседа или сообщение от нас
            String id = msg.from_id;
            ivAvatarFrom.setVisibility(View.VISIBLE);

            // Shows the sender's photo beside the preview, for chats and for our outgoing
            // messages.
            imgCache.setImageOrLoad(ivAvatarFrom, VkUtils.getPhotoUrl(id), R.drawable.camera_50);
        } else {
            ivAvatarFrom.setVisibility(View.GONE);
        }

        if (msg.isChat && !msg.action.isEmpty()) {// если action
            String action_text;
            // Turns the service action and its member ids into a sentence. For chat_kick_user,
            // action_mid equal to from_id reads as the user leaving; otherwise from_id kicked
            // action_mid. chat_invite_user uses the same test to tell a user returning from a user
            // being invited. Unknown actions fall back to action_text.
            switch (msg.action) {
                case "chat_kick_user":
                    action_text = msg.action_mid.equals(msg.from_id)
                            ? App.getContext().getString(R.string.text_conversation_user_left,
                            VkUtils.getNameById(msg.from_id))
                            : App.getContext().getString(R.string.text_conversaton_user_kicked,
                            VkUtils.getNameById(msg.from_id), VkUtils.getNameById(msg.action_mid));
                    break;
                case "chat_photo_update":
                    action_text = App.getContext().getString(R.string.text_conversation_cover_changed,
                            VkUtils.getNameById(msg.from_id));
                    break;
                case "chat_photo_remove":
                    action_text = App.getContext().getString(R.string.text_conversation_cover_deleted,
                            VkUtils.getNameById(msg.from_id));
                    break;
                case "chat_create":
                    action_text = App.getContext().getString(R.string.text_conversation_created,
                            VkUtils.getNameById(msg.from_id), msg.action_text);
                    break;
                case "chat_title_update":
                    action_text = App.getContext().getString(R.string.text_conversation_title_changed,
                            VkUtils.getNameById(msg.from_id), msg.action_old_text, msg.action_text);
                    break;
                case "chat_invite_user":
                    action_text = msg.from_id.equals(msg.action_mid)
                            ? App.getContext().getString(R.string.text_conversation_user_returned,
                            VkUtils.getNameById(msg.from_id))
                            : App.getContext().getString(R.string.text_user_invited_to_conversation,
                            VkUtils.getNameById(msg.from_id), VkUtils.getNameById(msg.action_mid));
                    break;
                case "chat_pin_message":
                    action_text = App.getContext().getString(R.string.text_user_pined_chat_message,
                            VkUtils.getNameById(msg.from_id));
                    break;
                case "chat_invite_user_by_link":
                    action_text = VkUtils.getNameById(msg.from_id) + " "
                            + CommonUtils.getString(R.string.text_user_joined_by_link);
                    break;
                default:
                    action_text = msg.action_text;
                    break;
            }
            // Overwrites the message text with the sentence, with markup removed through fromHtml,
            // which makes msg non-empty for the checks below.
            msg.setText(Html.fromHtml(action_text).toString());
        }

        // Only forwarded messages with no text of their own get the forwarded-messages label.
        if (msg.fwdMessages != null && msg.isEmpty()) {
            msg.setText(VKParse.getStringAttachmentType(R.string.attach_fwd_messages));
        }

        // The preview uses the text first, then an italic attachment summary, then an empty
        // string.
        if (!msg.isEmpty()) {
            tvMessage.setText(msg.getTextParsed());
            MyLog.log("dlg " + msg.peer_id + " has text");
        } else if (msg.attachments != null) {
            String note = "<i>" + VKParse.contentOfMessage(msg) + "</i>";
            tvMessage.setText(Html.fromHtml(note));
            MyLog.log("dlg " + msg.peer_id + " has attachment " + note);
        } else {
            tvMessage.setText("");
            MyLog.log("dlg " + msg.peer_id + " has empty");
        }
    }

    /**
     * Shows something at once (the member's photo, the cached composite or a placeholder) and
     * starts at most one composite build per peer at a time.
     */
    private void fetchChatAvatarFromUsers(final ImageView ivAvatar, String[] chat_users, String peer_id) {
        // a single chat user: use that user's photo
        if (chat_users.length == 1) {
            imgCache.setImageOrLoad(ivAvatar, VkUtils.getPhotoUrl(chat_users[0]), R.drawable.community_200);
        } else {
            // Show the cached or placeholder image, then build a combined avatar asynchronously
            if (imgCache.hasImage(peer_id))
                ivAvatar.setImageDrawable(imgCache.getDrawable(peer_id));
            else
                ivAvatar.setImageResource(R.drawable.camera_200);

            // isLoading and setLoadingID stop repeated binds of the same chat, for example while
            // scrolling, from starting several builds.
            if (imgCache.isLoading(peer_id)) return;

            imgCache.setLoadingID(peer_id);

            buildAvatar(chat_users, peer_id);
        }
    }

    private void buildAvatar(String[] chat_users, String peer_id) {
        // Build and set to Adapter
        final ArrayList<String> users = new ArrayList<>(4);
        // Takes at most four member photos, in chat_users order.
        for (int i = 0; i < Math.min(4, chat_users.length); i++) {
            users.add(VkUtils.getPhotoUrl(chat_users[i]));
        }

        // Tiles are loaded into their own cache instance, which is destroyed once the composite is
        // drawn or found impossible.
        final ImageCache localImgCache = new ImageCache(mContext).setSaveImagesAsUrlHashSet(true);

        localImgCache.loadBatchWithCallback(users, new Runnable() {
            @Override
            public void run() {
                // Drops URLs whose photo did not load, walking backwards so that a removal does
                // not shift indices still to be checked.
                for (int i = users.size() - 1; i >= 0; i--) {
                    Drawable bmp = localImgCache.getDrawable(users.get(i));
                    if (bmp == null)
                        users.remove(i);
                }

                // If no photo loaded, nothing is stored and the row keeps whatever image was set
                // before.
                if (users.isEmpty()) {
                    localImgCache.destroy();
                    return;
                }

                Bitmap a = Bitmap.createBitmap(multi_chat_ava_px, multi_chat_ava_px, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(a);

                // Tile side: 100 px gives 49, while the tiles are placed at 50, leaving a
                // one-pixel line between them. With exactly one photo left, none of the branches
                // below draws, and the blank bitmap is what gets rounded and stored.
                int res = multi_chat_ava_px / 2 - 1;

                // Two photos: each is cropped to a strip res wide and full height, placed left and
                // right. If a crop throws, its half stays empty. Each strip is recycled once it is
                // drawn on the canvas.
                if (users.size() == 2) {
                    Drawable dr0 = localImgCache.getDrawable(users.get(0));
                    try {
                        Bitmap b0 = ImageUtils.cropImage(dr0, res, multi_chat_ava_px);
                        drawBitmapSafe(canvas, b0, 0, 0);
                        b0.recycle();
                    } catch (Exception e) {
                    }

                    Drawable dr1 = localImgCache.getDrawable(users.get(1));
                    try {
                        Bitmap b1 = ImageUtils.cropImage(dr1, res, multi_chat_ava_px);
                        drawBitmapSafe(canvas, b1, multi_chat_ava_px / 2, 0);
                        b1.recycle();
                    } catch (Exception e) {
                    }
                }

                // Three photos: top-left, top-right and bottom-left squares; the bottom-right
                // square stays empty.
                if (users.size() == 3) {
                    Bitmap b0 = ImageUtils.drawableToBitmapScaled(localImgCache.getDrawable(users.get(0)), res, res);
                    Bitmap b1 = ImageUtils.drawableToBitmapScaled(localImgCache.getDrawable(users.get(1)), res, res);
                    Bitmap b2 = ImageUtils.drawableToBitmapScaled(localImgCache.getDrawable(users.get(2)), res, res);

                    canvas.drawBitmap(b0, 0, 0, null);
                    drawBitmapSafe(canvas, b1, multi_chat_ava_px / 2, 0);
                    drawBitmapSafe(canvas, b2, 0, multi_chat_ava_px / 2);
                }

                // Four photos, placed column by column: b0 top-left, b1 bottom-left, b2 top-right,
                // b3 bottom-right.
                if (users.size() > 3) {
                    Bitmap b0 = ImageUtils.drawableToBitmapScaled(localImgCache.getDrawable(users.get(0)), res, res);
                    Bitmap b1 = ImageUtils.drawableToBitmapScaled(localImgCache.getDrawable(users.get(1)), res, res);
                    Bitmap b2 = ImageUtils.drawableToBitmapScaled(localImgCache.getDrawable(users.get(2)), res, res);
                    Bitmap b3 = ImageUtils.drawableToBitmapScaled(localImgCache.getDrawable(users.get(3)), res, res);

                    drawBitmapSafe(canvas, b0, 0, 0);
                    drawBitmapSafe(canvas, b1, 0, multi_chat_ava_px / 2);
                    drawBitmapSafe(canvas, b2, multi_chat_ava_px / 2, 0);
                    drawBitmapSafe(canvas, b3, multi_chat_ava_px / 2, multi_chat_ava_px / 2);
                }

                localImgCache.destroy();

                Bitmap round = ImageUtils.getRounded(a);

                BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), round);
                // Stored under peer_id, the same key fetchChatAvatarFromUsers checks with hasImage
                // on the next bind.
                imgCache.putToQuie(peer_id, bitmapDrawable);

                // The refresh is posted to the cache's handler so that the adapter rebinds on that
                // thread and picks up the composite.
                imgCache.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        imgCache.refreshAdapter();
                    }
                });
            }
        });
    }

    /**
     * Skips null or already recycled bitmaps, leaving that tile empty instead of drawing them.
     */
    void drawBitmapSafe(Canvas canvas, Bitmap bitmap, float x, float y) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, x, y, null);
        }
    }
}
