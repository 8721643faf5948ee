/*
 * Builds the rows of a chat conversation list from mList, the list of VKMessage objects. getView
 * inflates a new row or reuses an old one, then fills in the text or service-action text, the
 * time, the flags, the side alignment and the bubble background. It hands attachments to
 * FetchPostHelper and appends views for forwarded messages (drawRecursiveForwards) and wall
 * reposts (drawWallRepost, which leads on to drawWallReply) to the same attachments layer. The
 * ImageCache is shared with FetchPostHelper and calls refresh when images arrive. The click
 * listeners read View tags set during binding to open profiles, wall posts or the full
 * forwarded-message dialog.
 */
package com.melvevex.memevoicevk.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.App;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivitySingleWallPost;
import com.melvevex.memevoicevk.activity.ActivityWallView;
import com.melvevex.memevoicevk.entities.News;
import com.melvevex.memevoicevk.fragments.FragmentSingleMessage;
import com.melvevex.memevoicevk.helpers.FetchPostHelper;
import com.melvevex.memevoicevk.view.EmojiTextViewTouchFix;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.Attachment;
import com.melvevex.memevoicevk.vk.entities.VKMessage;
import com.melvevex.memevoicevk.vk.entities.VKSendMessage;

import java.util.ArrayList;

public class AdapterChatDialog extends BaseAdapter {
    /**
     * Built in the constructor with the refresh callback and passed to fetchPostHelper, so row
     * avatars and attachment images share one cache.
     */
    public final ImageCache imageCache;
    /**
     * Backing data for getCount and getItem, indexed by list position; code that changes it must
     * call notifyDataSetChanged itself.
     */
    public ArrayList<VKMessage> mList = new ArrayList<>(10);
    private final LayoutInflater inflater;
    /**
     * Pixel paddings read once from resources. msg_item_padding is paddingPX + 14, so a
     * material_padding of 16px gives 30px.
     */
    private final int paddingPX;
    private final int message_side_paddingPX;
    private final int msg_item_padding;
    private final int COLOR_UNREAD_MSG_BGR;
    /**
     * Zero when the night resource flag is off; getView tests for 0 to choose between a plain
     * bubble and a tinted one.
     */
    private final int COLOR_MSG_BGR_NIGHT;
    private final int COLOR_MESSAGE_TEXT;
    FetchPostHelper fetchPostHelper;
    /**
     * Passed to FragmentSingleMessage when the forwarded-messages dialog is opened.
     */
    private String admin_group_id;
    /**
     * Passed to ImageCache as the callback for loaded images; it skips the list refresh while the
     * cache's ignoreDownload flag is set.
     */
    Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (!imageCache.ignoreDownload)
                notifyDataSetChanged();
        }
    };

    /**
     * The context must resolve to an Activity through UIUtils.scanForActivity, because the window
     * manager is needed to measure the display.
     */
    public AdapterChatDialog(Context context, String admin_group_id) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.admin_group_id = admin_group_id;

        // Configures the shared cache with a 250 ms refresh delay, a limit of 50 and URL-hash
        // image saving.
        imageCache = new ImageCache(context, refresh)
                .setRefreshDelay(250)
                .setCacheLimit(50)
                .setSaveImagesAsUrlHashSet(true);

        fetchPostHelper = new FetchPostHelper(context, imageCache);

        Display display = UIUtils.scanForActivity(context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // A message may be at most 95% of the screen width; for example, a width of 1080 gives
        // 1026.
        int msgMaxWidth = (int) ((width / 100f) * 95);

        // On displays shorter than 800 pixels the cache is told to use thumbnails.
        if (height < 800) {
            imageCache.useThumbs(true);
        }

        paddingPX = context.getResources().getDimensionPixelSize(R.dimen.material_padding);
        msg_item_padding = paddingPX + 14;
        message_side_paddingPX = context.getResources().getDimensionPixelSize(R.dimen.message_side_padding);

        // Images are forced to the message width minus both item paddings and four base paddings;
        // with width 1080 and paddingPX 16 this is 1026 - 60 - 64 = 902.
        fetchPostHelper.setImageForceWidth(msgMaxWidth - (msg_item_padding * 2) - (paddingPX * 4));

        COLOR_UNREAD_MSG_BGR = context.getResources().getColor(R.color.md_blue_100);
        // The night bubble tint is used only when the is_night resource is true; otherwise it
        // stays 0.
        COLOR_MSG_BGR_NIGHT = context.getResources().getBoolean(R.bool.is_night)
                ? context.getResources().getColor(R.color.color_message_tint_bgr) : 0;
        COLOR_MESSAGE_TEXT = context.getResources().getColor(R.color.color_message_text);
    }

    /**
     * Binds one row. Views found on a reused row keep whatever the previous message set, so each
     * visible property below is set explicitly in both directions.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VKMessage msg = getItem(position);

        // Listeners and some visibility defaults are set only when a row is first inflated.
        boolean add_new_item = convertView == null;

        // getItemViewType gives deleted messages their own view type, so a reused view for a
        // deleted item is already the deleted layout and is returned unchanged.
        if (!add_new_item) {
            if (msg.isDeleted) {
                return convertView;
            }
        } else {
            if (msg.isDeleted) {
                return inflater.inflate(R.layout.item_chat_message_deleted, null);
            } else {
                // For a one-to-one dialog the sender avatar is hidden once, at inflation.
                convertView = inflater.inflate(R.layout.item_chat_message, null);

                if (!msg.isChat)
                    convertView.findViewById(R.id.avaUserInChat).setVisibility(View.GONE);
            }
        }

        EmojiTextViewTouchFix tvMessage = (EmojiTextViewTouchFix) UIUtils.getHolderView(convertView, R.id.emjMessage);
        TextView tvTime = (TextView) UIUtils.getHolderView(convertView, R.id.tvTime);
        ImageView imgSendState = (ImageView) UIUtils.getHolderView(convertView, R.id.imgSendState);
        ImageView imgImportant = (ImageView) UIUtils.getHolderView(convertView, R.id.imgImportant);
        ImageView avaUserInChat = (ImageView) UIUtils.getHolderView(convertView, R.id.avaUserInChat);
        TextView tvShowAllForwarded = (TextView) UIUtils.getHolderView(convertView, R.id.tvShowAllForwarded);
        TextView tvMsgWasEdit = (TextView) UIUtils.getHolderView(convertView, R.id.tvMsgWasEdit);
        TextView tvUserName = (TextView) UIUtils.getHolderView(convertView, R.id.tvUsername);

        // In a group chat, outgoing rows hide the avatar and name. Incoming rows show the sender's
        // name, load the avatar and tag it with from_id for the click and long-click listeners.
        if (msg.isChat) {
            if (msg.out && avaUserInChat.getVisibility() == View.VISIBLE) {
                avaUserInChat.setVisibility(View.GONE);
            } else if (!msg.out && avaUserInChat.getVisibility() == View.GONE) {
                avaUserInChat.setVisibility(View.VISIBLE);
            }

            if(msg.out) {
                tvUserName.setVisibility(View.GONE);
            } else {
                tvUserName.setVisibility(View.VISIBLE);
                tvUserName.setText(VkUtils.getNameById(msg.from_id));
                imageCache.setImageOrLoad(avaUserInChat, VkUtils.getPhotoUrl(msg.from_id), R.drawable.camera_50, true);
                avaUserInChat.setTag(R.id.item_user_ava, msg.from_id);
            }
        } else {
            // Outside chats the name is hidden only when the row is inflated; the chat branch is
            // the only one that makes it visible.
            if(add_new_item) {
                tvUserName.setVisibility(View.GONE);
            }
        }

        tvMsgWasEdit.setVisibility(msg.isEdited ? View.VISIBLE : View.GONE);
        // The listeners are shared instances that take per-row data from tags, so they are
        // attached once per inflated view.
        if (add_new_item) {
            avaUserInChat.setOnClickListener(onClickListener);
            avaUserInChat.setOnLongClickListener(onLongClickListener);

            tvMessage.setMovementMethod(EmojiTextViewTouchFix.LocalLinkMovementMethod.getInstance());
            tvMessage.setHandleClicksToText(true);

            tvShowAllForwarded.setOnClickListener(onClickListener);
        }

        // Three cases: an expired message gets fixed gray italic text; a plain message (not a
        // chat, or a chat without an action) shows its body or hides the text view when empty; a
        // chat service action gets a built description.
        if (msg.is_expired) {
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(Html.fromHtml("<i>Исчезающее сообщение, таймер истёк</i>"));
            tvMessage.setTextColor(Color.GRAY);
        } else if (!msg.isChat || msg.action.isEmpty()) {
            if (!msg.isEmpty()) {
                if (tvMessage.getVisibility() != View.VISIBLE)
                    tvMessage.setVisibility(View.VISIBLE);

                tvMessage.setText(msg.getBodyText());
                tvMessage.setTextColor(COLOR_MESSAGE_TEXT);
            } else {
                tvMessage.setVisibility(View.GONE);
            }
        } else {
            if (msg.action != null) {
                String message = "";
                // Each name and title is HTML-escaped before it is put into a template. For a
                // kick, action_mid equal to from_id means the user left; for an invite, equal ids
                // mean the user returned.
                switch (msg.action) {
                    case "chat_kick_user":
                        if (msg.action_mid.equals(msg.from_id))
                            message = App.getContext().getString(R.string.text_conversation_user_left, TextUtils.htmlEncode(VkUtils.getNameById(msg.from_id)));
                        else
                            message = App.getContext().getString(R.string.text_conversaton_user_kicked, TextUtils.htmlEncode(VkUtils.getNameById(msg.from_id)), TextUtils.htmlEncode(VkUtils.getNameById(msg.action_mid)));
                        break;
                    case "chat_create":
                        message = App.getContext().getString(R.string.text_conversation_created, TextUtils.htmlEncode(VkUtils.getNameById(msg.from_id)), TextUtils.htmlEncode(msg.action_text));

                        break;
                    case "chat_invite_user":
                        if (msg.from_id.equals(msg.action_mid))
                            message = App.getContext().getString(R.string.text_conversation_user_returned, TextUtils.htmlEncode(VkUtils.getNameById(msg.from_id)));
                        else
                            message = App.getContext().getString(R.string.text_user_invited_to_conversation, TextUtils.htmlEncode(VkUtils.getNameById(msg.from_id)), TextUtils.htmlEncode(VkUtils.getNameById(msg.action_mid)));

                        break;
                    case "chat_title_update":
                        message = App.getContext().getString(R.string.text_conversation_title_changed, TextUtils.htmlEncode(VkUtils.getNameById(msg.from_id)), TextUtils.htmlEncode(msg.action_old_text), TextUtils.htmlEncode(msg.action_text));

                        break;
                    case "chat_pin_message":
                        message = App.getContext().getString(R.string.text_user_pined_chat_message, TextUtils.htmlEncode(VkUtils.getNameById(msg.from_id)));

                        break;
                    case "chat_photo_update":
                        message = App.getContext().getString(R.string.text_conversation_cover_changed, TextUtils.htmlEncode(VkUtils.getNameById(msg.from_id)));

                        break;
                    case "chat_photo_remove":
                        message = App.getContext().getString(R.string.text_conversation_cover_deleted, TextUtils.htmlEncode(VkUtils.getNameById(msg.from_id)));

                        break;
                    case "chat_invite_user_by_link":
                        message = TextUtils.htmlEncode(VkUtils.getNameById(msg.from_id)) + " " + CommonUtils.getString(R.string.text_user_joined_by_link);
                        break;
                    default:
                        // Unknown action types are shown as the raw action string.
                        message = msg.action;
                        break;
                }

                // The result is parsed as HTML, so the string resources may contain markup; names
                // and titles are escaped.
                tvMessage.setText(Html.fromHtml(message));
                tvMessage.setTextColor(Color.GRAY);
                tvMessage.setVisibility(View.VISIBLE);
            }
        }

        // Places the text on the side of the conversation that matches the message direction.
        if (tvMessage.getVisibility() == View.VISIBLE) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvMessage.getLayoutParams();
            layoutParams.gravity = msg.out ? Gravity.RIGHT : Gravity.LEFT;
            tvMessage.setLayoutParams(layoutParams);
        }

        tvTime.setText(CommonUtils.timestampToDate(msg.date));

        if (msg.important) {
            if (imgImportant.getVisibility() == View.GONE)
                imgImportant.setVisibility(View.VISIBLE);
        } else {
            if (imgImportant.getVisibility() != View.GONE)
                imgImportant.setVisibility(View.GONE);
        }

        ImageView imgUnreadIcon = (ImageView) UIUtils.getHolderView(convertView, R.id.imgUnreadIcon);
        RelativeLayout itemParent = (RelativeLayout) UIUtils.getHolderView(convertView, R.id.parent);
        LinearLayout llMainContainer = (LinearLayout) UIUtils.getHolderView(convertView, R.id.main_container);
        LinearLayout.LayoutParams parentRLLayoutParams = (LinearLayout.LayoutParams) itemParent.getLayoutParams();
        LinearLayout layerAttachments = (LinearLayout) UIUtils.getHolderView(convertView, R.id.layerAttachments);
        // A reused row still holds the previous message's attachment, forward and repost views, so
        // the layer is emptied before new ones are appended.
        if (layerAttachments.getChildCount() > 0) {
            layerAttachments.removeAllViews();
        }

        // Outgoing rows get the side margin on the left and right gravity; incoming rows mirror
        // this.
        if (msg.out) {
            parentRLLayoutParams.setMargins(message_side_paddingPX, 0, 0, 0);
            llMainContainer.setGravity(Gravity.RIGHT);
            itemParent.setGravity(Gravity.RIGHT);
            parentRLLayoutParams.gravity = Gravity.RIGHT;
        } else {
            parentRLLayoutParams.setMargins(0, 0, message_side_paddingPX, 0);
            llMainContainer.setGravity(Gravity.LEFT);
            itemParent.setGravity(Gravity.LEFT);
            parentRLLayoutParams.gravity = Gravity.LEFT;
        }

        imgUnreadIcon.setVisibility(msg.isRead ? View.GONE : View.VISIBLE);
        int resbgr = msg.out ? R.drawable.msg_bgr_out : R.drawable.msg_bgr_in;

        // Stickers, graffiti and service actions have no bubble. Otherwise the day theme uses the
        // direction drawable, and night mode multiplies it by the tint colour.
        if(Attachment.hasSticker(msg) || Attachment.hasGraffiti(msg) || !msg.action.isEmpty()) {
            llMainContainer.setBackgroundResource(0);
        }else if (COLOR_MSG_BGR_NIGHT == 0) {
            llMainContainer.setBackgroundResource(resbgr);
        } else  {
            Drawable drawable = inflater.getContext().getResources().getDrawable(resbgr);
            // mutate gives this drawable its own state, so the colour filter does not carry over
            // to other drawables loaded from the same resource.
            drawable.mutate().setColorFilter(new PorterDuffColorFilter(COLOR_MSG_BGR_NIGHT, PorterDuff.Mode.MULTIPLY));
            llMainContainer.setBackground(drawable);
        }

        // Checked messages get a highlight background; unchecked ones have it cleared, because the
        // row may be reused.
        if (msg.mIsChecked) {
            itemParent.setBackgroundColor(convertView.getContext().getResources().getColor(R.color.fwd_checked_message_background));
        } else {
            itemParent.setBackgroundResource(0);
        }

        itemParent.setLayoutParams(parentRLLayoutParams);
        // The wider msg_item_padding goes on the side the bubble is aligned to: right for
        // outgoing, left for incoming.
        if (msg.out) {
            llMainContainer.setPadding(paddingPX, paddingPX / 2, msg_item_padding, paddingPX);
        } else {
            llMainContainer.setPadding(msg_item_padding, paddingPX / 2, paddingPX, paddingPX);
        }

        // FetchPostHelper adds attachment views and wall-reply views to the cleared layer.
        if (msg.attachments != null) {
            this.fetchPostHelper.fetchView(msg.attachments, layerAttachments);
            this.fetchPostHelper.fetchMsgWallReply(msg.attachments, layerAttachments);
        }

        // The counter is kept on the message object and is added to during recursion, so it is
        // reset on every bind; otherwise each rebind would keep increasing it.
        msg.pDisplayedFwdCount = 0;
        this.drawRecursiveForwards(msg, layerAttachments);

        // For example, three forwards in total draw the first two (counts 1 and 2 are below 3),
        // count the third without drawing it, and show the button with 3.
        if (msg.pDisplayedFwdCount >= 3) {
            tvShowAllForwarded.setTag(R.id.item_id, msg);
            tvShowAllForwarded.setVisibility(View.VISIBLE);
            tvShowAllForwarded.setText(App.getContext().getString(R.string.text_show_all_forwards, msg.pDisplayedFwdCount));
        } else {
            tvShowAllForwarded.setVisibility(View.GONE);
        }

        // Both branches set the layer width to wrap its content; only a message with a wall
        // attachment also gets the repost block.
        if (msg.attachments != null && msg.attachments.wall != null) {
            LinearLayout.LayoutParams layerParams = (LinearLayout.LayoutParams) layerAttachments.getLayoutParams();
            layerParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            layerAttachments.setLayoutParams(layerParams);
            drawWallRepost(msg, layerAttachments);
        } else {
            LinearLayout.LayoutParams layerParams = (LinearLayout.LayoutParams) layerAttachments.getLayoutParams();
            layerParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            layerAttachments.setLayoutParams(layerParams);
        }

        // For messages being sent, the state icon is shown unless the state is SENDED. ERROR and
        // SENDING change the icon, and SENDING also replaces the time with the sending text.
        if (msg instanceof VKSendMessage) {
            VKSendMessage sendMsg = (VKSendMessage) msg;
            if (sendMsg.send_state != VKSendMessage.SEND_STATE.SENDED && imgSendState.getVisibility() != View.VISIBLE) {
                imgSendState.setVisibility(View.VISIBLE);
            }

            if (sendMsg.send_state == VKSendMessage.SEND_STATE.SENDED) {
                imgSendState.setVisibility(View.GONE);
            } else if (sendMsg.send_state == VKSendMessage.SEND_STATE.ERROR) {
                imgSendState.setImageResource(R.drawable.msg_state_error);
            } else if (sendMsg.send_state == VKSendMessage.SEND_STATE.SENDING) {
                imgSendState.setImageResource(R.drawable.msg_state_sending);
                tvTime.setText(R.string.text_sending_message);
            }
        } else {
            if (imgSendState.getVisibility() != View.GONE) {
                imgSendState.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Inflates a repost block for the message's wall attachment and appends it to
     * layerAttachments. The owner name and avatar are tagged with the News so that clicks open the
     * post.
     */
    final private void drawWallRepost(VKMessage msg, LinearLayout layerAttachments) {
        News repostNews = msg.attachments.wall;
        View v = inflater.inflate(R.layout.chat_msg_repost_layer, null, false);
        layerAttachments.addView(v);
        ImageView ivRepostOwnerAva = (ImageView) UIUtils.getView(v, R.id.ivRepostOwnerAva);
        TextView tvRepostOwnerName = (TextView) UIUtils.getView(v, R.id.tvRepostOwnerName);
        TextView tvRepostNewsTime = (TextView) UIUtils.getView(v, R.id.tvRepostNewsTime);
        EmojiTextViewTouchFix tvRepostBody = (EmojiTextViewTouchFix) UIUtils.getView(v, R.id.tvRepostBody);
        LinearLayout layoutRepostSignerName = (LinearLayout) UIUtils.getView(v, R.id.layoutRepostSignerName);
        LinearLayout layerRepostAttachments = (LinearLayout) UIUtils.getView(v, R.id.repostLayerAttachments);
        View layoutRepostOwnerName = UIUtils.getView(v, R.id.layoutRepostOwnerName);
        View layerRepostParent = UIUtils.getView(v, R.id.layoutRepostOwnerName);
        ImageView icRepostIcon = (ImageView) UIUtils.getView(v, R.id.icRepostIcon);
        layerRepostParent.setTag(R.id.id_wallpost_item, repostNews);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layerRepostAttachments.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        layerRepostAttachments.setLayoutParams(layoutParams);

        // A postId of "0" is treated as a deleted post, and its title shows the deleted-post text.
        if (repostNews.postId.equals("0")) {
            tvRepostOwnerName.setText(R.string.text_post_deleted);
        } else {
            tvRepostOwnerName.setText(VkUtils.getNameById(repostNews.from_id));
        }

        imageCache.setImageOrLoad(ivRepostOwnerAva, VkUtils.getPhotoUrl(repostNews.from_id), R.drawable.camera_50, true);

        tvRepostNewsTime.setText(repostNews.getDate());

        tvRepostBody.setMovementMethod(LinkMovementMethod.getInstance());
        layoutRepostOwnerName.setTag(R.id.id_wallpost_item, repostNews);
        layoutRepostOwnerName.setOnClickListener(this.onClickListener);

        // Only id_wallpost_item is set here, so a click on this avatar takes the post branch of
        // the ivRepostOwnerAva case and opens the post.
        ivRepostOwnerAva.setTag(R.id.id_wallpost_item, repostNews);
        ivRepostOwnerAva.setOnClickListener(this.onClickListener);

        // The repost preview uses bodyShort; drawWallReply uses bodyOriginal instead.
        if (repostNews.hasText()) {
            tvRepostBody.setText(repostNews.bodyShort);
            tvRepostBody.setVisibility(View.VISIBLE);
        } else {
            tvRepostBody.setVisibility(View.GONE);
        }

        // A signer row appears only when signerId is not empty.
        if (repostNews.signerId.isEmpty()) {
            layoutRepostSignerName.setVisibility(View.GONE);
        } else {

            layoutRepostSignerName.setVisibility(View.VISIBLE);
            TextView tvRepostSignerName = (TextView) UIUtils.getView(v, R.id.tvRepostSignerName);
            tvRepostSignerName.setText(VkUtils.getUserName(repostNews.signerId));
            tvRepostSignerName.setTag(repostNews);
        }

        // The inner layer is hidden only when there are neither attachments nor nested reposts.
        // Nested reposts go to the outer layerAttachments, so they appear as blocks after this one
        // rather than inside it.
        if (!repostNews.hasAttachments() && repostNews.reposts == null) {
            layerRepostAttachments.setVisibility(View.GONE);
        } else {
            layerRepostAttachments.setVisibility(View.VISIBLE);

            if (repostNews.hasAttachments()) {
                this.fetchPostHelper.fetchView(repostNews.attachment, layerRepostAttachments);
            }

            if (repostNews.reposts != null) {
                for (News repost : repostNews.reposts) {
                    drawWallReply(repost, layerAttachments);
                }
            }
        }
    }

    /**
     * Draws a nested repost or a forwarded wall post as its own block in layerAttachments, then
     * calls itself for the post's attached wall post and for its reposts. Every level is therefore
     * flattened into the same outer layer, in depth-first order.
     */
    final private void drawWallReply(News repostNews, LinearLayout layerAttachments) {
        View reposts_item = inflater.inflate(R.layout.item_repost_on_pm, null, false);
        layerAttachments.addView(reposts_item);
        ImageView ivAvatar = (ImageView) UIUtils.getView(reposts_item, R.id.ivRepostOwnerAva);
        TextView tvRepostOwnerName = (TextView) UIUtils.getView(reposts_item, R.id.tvRepostOwnerName);
        TextView tvRepostNewsTime = (TextView) UIUtils.getView(reposts_item, R.id.tvRepostNewsTime);
        EmojiTextViewTouchFix tvRepostBody = (EmojiTextViewTouchFix) UIUtils.getView(reposts_item, R.id.tvRepostBody);
        LinearLayout layoutRepostSignerName = (LinearLayout) UIUtils.getView(reposts_item, R.id.layoutRepostSignerName);
        LinearLayout layerRepostAttachments = (LinearLayout) UIUtils.getView(reposts_item, R.id.repostLayerAttachments);
        TextView tvRepostSignerName = (TextView) UIUtils.getView(reposts_item, R.id.tvRepostSignerName);
        View layoutRepostOwnerName = UIUtils.getView(reposts_item, R.id.layoutRepostOwnerName);
        ImageView icRepostIcon = (ImageView) UIUtils.getView(reposts_item, R.id.icRepostIcon);

        layoutRepostOwnerName.setTag(R.id.id_wallpost_item, repostNews);
        layoutRepostOwnerName.setOnClickListener(this.onClickListener);

        if (repostNews.postId.equals("0")) {
            tvRepostOwnerName.setText(R.string.text_post_deleted);
        } else {
            tvRepostOwnerName.setText(VkUtils.getNameById(repostNews.from_id));
        }

        imageCache.setImageOrLoad(ivAvatar, VkUtils.getPhotoUrl(repostNews.from_id), R.drawable.camera_50, true);
        tvRepostNewsTime.setText(repostNews.getDate());
        // The avatar is tagged with id_news_attach, so a click on it takes the profile branch of
        // the listener and uses ownerId.
        ivAvatar.setTag(R.id.id_news_attach, repostNews);
        ivAvatar.setOnClickListener(onClickListener);

        if (repostNews.hasText()) {
            tvRepostBody.setText(repostNews.bodyOriginal);
            tvRepostBody.setVisibility(View.VISIBLE);
            tvRepostBody.setMovementMethod(EmojiTextViewTouchFix.LocalLinkMovementMethod.getInstance());
            tvRepostBody.setHandleClicksToText(true);

        } else {
            tvRepostBody.setVisibility(View.GONE);
        }

        // When a signer is present, only the name text is set; the row keeps the visibility it has
        // in the layout.
        if (repostNews.signerId.isEmpty()) {
            layoutRepostSignerName.setVisibility(View.GONE);
        } else {
            tvRepostSignerName.setText(VkUtils.getNameById(repostNews.signerId));
        }


        // The inner attachments layer is hidden only when the post has neither attachments nor
        // reposts.
        if (!repostNews.hasAttachments() && repostNews.reposts == null) {
            layerRepostAttachments.setVisibility(View.GONE);
        } else {
            layerRepostAttachments.setVisibility(View.VISIBLE);

            if (repostNews.hasAttachments()) {
                this.fetchPostHelper.fetchView(repostNews.attachment, layerRepostAttachments);
            }

            if (repostNews.attachment.wall != null) {
                drawWallReply(repostNews.attachment.wall, layerAttachments);
            }

            if (repostNews.reposts != null) {
                for (News repost : repostNews.reposts) {
                    drawWallReply(repost, layerAttachments);
                }
            }
        }
    }

    /**
     * Walks the forward tree depth-first. Every forwarded message at any depth increases the
     * counter on messageWithFwd, and only those reached while it is below 3 get a view, so a row
     * shows at most two forwards. A child's counter is seeded from the parent's and copied back
     * after recursion. For example, forward A holding B and C: A is drawn at 1, B at 2, C is
     * counted at 3 and not drawn, and the root ends at 3.
     */
    private void drawRecursiveForwards(VKMessage messageWithFwd, LinearLayout layAttachments) {
        if (messageWithFwd.fwdMessages != null) {

            for (VKMessage fwd : messageWithFwd.fwdMessages) {
                messageWithFwd.pDisplayedFwdCount++;

                if (messageWithFwd.pDisplayedFwdCount < 3) {
                    View v = inflater.inflate(R.layout.item_chat_fwd_message, null);
                    EmojiTextViewTouchFix tvBody = (EmojiTextViewTouchFix) UIUtils.getView(v, R.id.tvMessage);
                    TextView tvTime = (TextView) UIUtils.getView(v, R.id.tvTime);
                    ImageView ivOwnerAva = (ImageView) UIUtils.getView(v, R.id.ivOwnerAva);
                    TextView tvOwnerName = (TextView) UIUtils.getView(v, R.id.tvOwnerName);
                    LinearLayout layAttaches = (LinearLayout) UIUtils.getView(v, R.id.layerAttachments);

                    if (!fwd.isEmpty()) {
                        // Reply messages longer than two lines are cut to one ellipsized line.
                        // Tapping the wrapper opens the dialog for the containing message and
                        // frees cached image memory.
                        if(fwd.isReplyMsg) {
                            int strNewsLength = 1;

                            // Replies longer than two lines are collapsed to a single line
                            if (Utils.getStringLinesCount(fwd.getText()) > 2) {
                                tvBody.setMaxLines(strNewsLength);
                                tvBody.setEllipsize(TextUtils.TruncateAt.END);

                                if(strNewsLength == 1)
                                    tvBody.setSingleLine(true);
                            }

                            View othophotos_text_wrapper = v.findViewById(R.id.fwdWTextWrapper);
                            othophotos_text_wrapper.setOnClickListener(v1 -> {
                                FragmentSingleMessage.getInstance(messageWithFwd.id, admin_group_id)
                                        .show(((AppCompatActivity) UIUtils.scanForActivity(v1.getContext())).getSupportFragmentManager(), "fwdmsg");
                                imageCache.freeMem(true);
                            });
                        }

                        tvBody.setText(fwd.getBodyText());
                        tvBody.setMovementMethod(EmojiTextViewTouchFix.LocalLinkMovementMethod.getInstance());
                        tvBody.setHandleClicksToText(true);
                    } else {
                        tvBody.setVisibility(View.GONE);
                    }

                    tvTime.setText(CommonUtils.timestampToDate(fwd.date));
                    tvOwnerName.setText(VkUtils.getNameById(fwd.from_id));
                    ivOwnerAva.setTag(R.id.id_repostid, fwd);
                    ivOwnerAva.setOnClickListener(onClickListener);
                    imageCache.setImageOrLoad(ivOwnerAva, VkUtils.getPhotoUrl(fwd.from_id), R.drawable.camera_50, true);

                    // The forward view goes into the outer layer. Its attachments go into the
                    // forward's own layer, while a forwarded wall post is drawn as a separate
                    // block in the outer layer.
                    layAttachments.addView(v);

                    if (fwd.attachments != null) {
                        this.fetchPostHelper.fetchView(fwd.attachments, layAttaches);

                        if (fwd.attachments.wall != null) {
                            drawWallReply(fwd.attachments.wall, layAttachments);
                        }
                    }
                }

                if (fwd.fwdMessages != null) {
                    fwd.pDisplayedFwdCount = messageWithFwd.pDisplayedFwdCount;
                    drawRecursiveForwards(fwd, layAttachments);
                    messageWithFwd.pDisplayedFwdCount = fwd.pDisplayedFwdCount;

                }
            }
        }
    }

    /**
     * Must match getItemViewType: 0 for normal rows and 1 for deleted ones. This is what lets
     * getView return a reused deleted view unchanged.
     */
    @Override
    public int getViewTypeCount() {
        return 2; //normal dialog and deleted message
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isDeleted ? 1 : 0;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public VKMessage getItem(int i) {
        return mList.get(i);
    }

    public void setAsForwardMessagesView() {
        this.fetchPostHelper.setAddPaddingAsFwdMessages();
    }

    /**
     * The id is the position, so ids change when mList is reordered.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Chooses an action by the clicked view's id and reads its data from tags set during binding.
     * A missing tag on the first four cases leads to a NullPointerException.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.avaUserInChat:
                    String uid = v.getTag(R.id.item_user_ava).toString();
                    ActivityWallView.startProfileActivity(v.getContext(), uid, true);

                    return;
                case R.id.ivOwnerAva:
                    VKMessage fwd2 = (VKMessage) v.getTag(R.id.id_repostid);
                    // The forwarded avatar opens the profile of the forwarded message's author.
                    ActivityWallView.startProfileActivity(v.getContext(), fwd2.from_id, true);
                    return;
                // Opens the full forwarded-messages dialog for the message tagged by getView and
                // frees cached image memory.
                case R.id.tvShowAllForwarded:
                    VKMessage itemm = (VKMessage) v.getTag(R.id.item_id);

                    FragmentSingleMessage.getInstance(itemm.id, admin_group_id)
                            .show(((AppCompatActivity) UIUtils.scanForActivity(v.getContext())).getSupportFragmentManager(), "fwdmsg");
                    imageCache.freeMem(true);
                    return;
                case R.id.layoutRepostOwnerName:
                    News repostNews = (News) v.getTag(R.id.id_wallpost_item);
                    ActivitySingleWallPost.loadPostAndStartNewInstance(repostNews.ownerId, repostNews.postId, v.getContext());
                    return;
                // The same view id is tagged differently in drawWallRepost (post) and
                // drawWallReply (news attach), so the news tag is checked first to open a profile;
                // otherwise the post is opened if tagged.
                case R.id.ivRepostOwnerAva:
                    News news_attached = (News) v.getTag(R.id.id_news_attach);
                    if (news_attached != null) {
                        ActivityWallView.startProfileActivity(v.getContext(), news_attached.ownerId, true);
                    } else {
                        News post = (News) v.getTag(R.id.id_wallpost_item);

                        if (post != null) {
                            ActivitySingleWallPost.loadPostAndStartNewInstance(post.ownerId, post.postId, v.getContext());
                        }
                    }

                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Static because it uses only the view; a long press on a chat avatar shows the sender's name
     * in a toast and consumes the event.
     */
    private final static View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (view.getId() == R.id.avaUserInChat) {
                String uid = view.getTag(R.id.item_user_ava).toString();
                String name = VkUtils.getNameById(uid);
                MyToast.toast(view.getContext(), name);

                return true;
            }

            return false;
        }
    };
}
