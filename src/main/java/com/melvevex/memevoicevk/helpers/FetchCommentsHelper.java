/*
 * Runs a comment thread screen for one commented item: the constructor finds views in the host
 * activity's layout, builds an adapter with a status header and a load-more header, and wires the
 * click, long-click, pull-to-refresh and scroll listeners. setData must be called before any load
 * or send, because it builds the GetData descriptor that maps a photo, product, video, topic or
 * wall post to its API method names and request fields. CommentsLoader fetches a page in
 * doInBackground and merges it into the adapter list in postExecute. sendComment posts the typed
 * text with any queued attachments and, on success, starts a loader for newer comments. The fields
 * comment_offset, last_comment_id, comments_is_end and flag_comments_is_loading carry paging state
 * between these paths.
 */
package com.melvevex.memevoicevk.helpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.CalcExec;
import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.Const;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivityWallView;
import com.melvevex.memevoicevk.adapters.AdapterComments;
import com.melvevex.memevoicevk.entities.News;
import com.melvevex.memevoicevk.fragments.FragmentDocuments;
import com.melvevex.memevoicevk.view.StickersKeyboard;
import com.melvevex.memevoicevk.vk.MsgAttach;
import com.melvevex.memevoicevk.vk.UserLoader;
import com.melvevex.memevoicevk.vk.VKCallback;
import com.melvevex.memevoicevk.vk.VKParse;
import com.melvevex.memevoicevk.vk.VKPermissionsHelper;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.Attachment;
import com.melvevex.memevoicevk.vk.entities.VKComment;
import com.melvevex.memevoicevk.vk.entities.VKTopic;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.vanniktech.emoji.EmojiEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not a view itself: it acts on views found by id in the activity passed to the constructor, so
 * that activity's layout must contain every id looked up there, including dummyFocusLayout and
 * layoutStickersFragments.
 */
public class FetchCommentsHelper {
    private ActivityExtended mActivity;

    private News mNewsItem;
    private AdapterComments adapter;
    private RecyclerView mListViewComments;
    private LinearLayoutManager mLayoutManager;

    private String m_owner_id;
    /**
     * Queued attachments, keyed by each MsgAttach's random id; every tile's remove button stores
     * that key as its tag so a tap can drop the matching entry, and the map is cleared after a
     * successful send.
     */
    private HashMap<String, MsgAttach> msg_attaches = new HashMap<>();
    /**
     * -1 means not yet known; otherwise it holds the is_admin value from groups.getById. Only 1
     * shows the admin menu item, enables the long-click send-as-group menu and marks every loaded
     * comment as deletable.
     */
    private int isAdmin = -1;
    /**
     * Read when a comment is sent and turned into from_group=1 or 0; the options menu item toggles
     * it, and the long-click menu sets it for a single send.
     */
    private boolean sendAsAdmin = false;
    private boolean canUploadAsAdmin = true;

    /**
     * Running count of every item received, including items from new-comment loads, used as the
     * offset for descending page requests.
     */
    private int comment_offset = 0;

    /**
     * Set when a page returns fewer items than were asked for, or when the list size equals the
     * reported total; while it is false postExecute shows the load-more button. A successful send
     * clears it.
     */
    private boolean comments_is_end = false;
    /**
     * True from preExecute until postExecute finishes; sendComment checks it so it does not start
     * a second loader while one is running.
     */
    private boolean flag_comments_is_loading = false;

    private MyToast mToast;
    private String avatar_small_size_vk_tag;
    private ProgressBar prgLoadingComments;
    private ImageButton btnSendComment;
    private EmojiEditText mEditCommentText;
    private View mLayerCommentInput;
    private SwipyRefreshLayout swipyrefreshlayout;
    private LinearLayout mLayerReplies;
    private ImageButton btnShowStickerKeyboard;
    private ImageButton btnShowAttachments;

    /**
     * GetData overwrites this for photos, topics and wall posts; products and videos keep the
     * current value.
     */
    private boolean can_post_comment = true;

    /**
     * Id of the newest comment in the list, used as start_comment_id when only newer comments are
     * fetched; an empty string means no comment has been loaded yet.
     */
    private String last_comment_id = "";

    /**
     * Null until setData runs; loads, sends and the admin query all read it.
     */
    GetData mData;
    public StickersKeyboard mStickersKeyboard;

    /**
     * The item passed in is the row view, and the popup is anchored to that row's btnPopup child.
     */
    private Callback onListItemClickCallback = new Callback() {
        @Override
        public void onCallback(Object item, int position) {
            View v = (View) item;
            CommentsHelper.showPopupMenuFromContextClick(v.findViewById(R.id.btnPopup));
        }
    };

    /**
     * Holds the whole comment being answered, not only its id; it is non-null while the reply
     * banner is shown and is cleared when a send result arrives, whether the send worked or not.
     */
    private VKComment replyToCommentID = null;

    /**
     * Action codes from the row popup: 0 starts a reply, 5 opens the profile of reply_to_user_id,
     * 1 and 2 only redraw the list, 8 restores and 6 deletes before redrawing. Any other code is
     * ignored.
     */
    final Callback onPopupClickCallback = new Callback() {
        @Override
        public void onCallback(Object item, int action) {

            final VKComment comment = item == null ? null : (VKComment) item;

            switch (action) {
                case 0:
                    replyTo(comment);
                    break;

                case 5:
                    ActivityWallView.startProfileActivity(mActivity, comment.reply_to_user_id);
                    break;

                case 1:
                    adapter.notifyDataSetChanged();
                    break;

                case 2:
                    adapter.notifyDataSetChanged();
                    break;

                case 8:
                    CommentsHelper.restoreComment(comment, mActivity);
                    adapter.notifyDataSetChanged();
                    break;

                case 6:
                    CommentsHelper.delete(comment, mActivity);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Everything here is view wiring; no data is loaded until setData and loadComments are called.
     */
    public FetchCommentsHelper(final RecyclerView listViewComments, ActivityExtended activity) {
        mActivity = activity;
        mListViewComments = listViewComments;
        mLayoutManager = new LinearLayoutManager(mActivity);
        mListViewComments.setLayoutManager(mLayoutManager);

        adapter = new AdapterComments(mActivity);
        mToast = new MyToast(activity);

        avatar_small_size_vk_tag = mActivity.getString(R.string.small_avatar_size);

        prgLoadingComments = (ProgressBar) UIUtils.getView(activity, R.id.progressBarLoadingComments);

        btnSendComment = (ImageButton) UIUtils.getView(activity, R.id.btnSendComment);
        mEditCommentText = (EmojiEditText) UIUtils.getView(activity, R.id.etComment);
        mLayerCommentInput = UIUtils.getView(activity, R.id.layerCommentInput);
        swipyrefreshlayout = UIUtils.getView(activity, R.id.swipyrefreshlayout);
        mLayerReplies = UIUtils.getView(activity, R.id.layerReplies);
        btnShowStickerKeyboard = UIUtils.getView(activity, R.id.btnShowStickerKeyboard);
        btnShowAttachments = UIUtils.getView(activity, R.id.btnShowAttachments);
        layerScrollMsgAttaches = UIUtils.getView(mActivity, R.id.layerScrollMsgAttaches);

        btnSendComment.setImageDrawable(UIUtils.getTintDrawable(mActivity, R.drawable.ic_send_black_24dp, R.color.color_chat_button));
        btnShowAttachments.setImageDrawable(UIUtils.getTintDrawable(mActivity, R.drawable.ic_attach_file_black_36dp, R.color.color_chat_button));


        mLayerReplies.setVisibility(View.GONE);

        // Pulling up at the bottom of the list triggers the refresh listener, which fetches
        // comments newer than the ones shown.
        swipyrefreshlayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);

        // Focus goes to a placeholder view so that the comment field does not hold focus when the
        // screen opens.
        activity.findViewById(R.id.dummyFocusLayout).requestFocus();

        View header = activity.getLayoutInflater().inflate(R.layout.comments_item_header, null);
        tvCommentsStatus = UIUtils.getView(header, R.id.tvCommentsStatus);
        tvListTitle = UIUtils.getView(header, R.id.tvListTitle);


        // Load more button
        View loadMoreBtnLayout = activity.getLayoutInflater().inflate(R.layout.comments_item_load_more, null);
        btnLoadMore = UIUtils.getView(loadMoreBtnLayout, R.id.btnLoadMore);

        // The status header goes in before the load-more header, so older pages, which are put at
        // the front of adapter.mList, appear below the load-more button.
        adapter.addHeader(header, -1);
        adapter.addHeader(loadMoreBtnLayout, -1);

        mListViewComments.setAdapter(adapter);

        adapter.setOnItemClickCallback(onListItemClickCallback);
        adapter.onPopupClickCallback = onPopupClickCallback;

        // RefreshLayout for load new comments
        swipyrefreshlayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A pull refresh always starts a new-comment load; unlike sendComment, it does not
                // check flag_comments_is_loading first.
                CommentsLoader commentsLoader = new CommentsLoader();
                commentsLoader.after_add_new_comment = true;
                commentsLoader.execute();
            }

        });


        // The progress bar stays hidden until a loader's preExecute or a send shows it.
        prgLoadingComments.setVisibility(View.GONE);

        mListViewComments.addOnScrollListener(onScrollListener);

        tvCommentsStatus.setText(R.string.text_loading_comments);

        // A single listener serves the send, sticker, attachment and load-more buttons and picks
        // the action by view id.
        btnSendComment.setOnClickListener(onClickListener);
        btnSendComment.setOnLongClickListener(onLongClickListener);

        btnShowStickerKeyboard.setOnClickListener(onClickListener);
        btnShowAttachments.setOnClickListener(onClickListener);

        btnLoadMore.setVisibility(View.GONE);
        btnLoadMore.setOnClickListener(onClickListener);

        mEditCommentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send icon turns blue as soon as the field has any character and returns to
                // the default tint when it is emptied.
                if (s.length() > 0) {
                    UIUtils.setImageViewTint(btnSendComment, R.drawable.ic_send_black_24dp, R.color.md_blue_500);
                } else {
                    UIUtils.setImageViewTint(btnSendComment, R.drawable.ic_send_black_24dp, R.color.color_chat_button);
                }
            }

        });

        setStickersKeyboard();
    }

    /**
     * Passes the view and position straight to the adapter, next to the two headers added in the
     * constructor.
     */
    public void addHeaderToList(View view, int positionInMainAdapter) {
        adapter.addHeader(view, positionInMainAdapter);
    }

    private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning false for non-admins leaves the long press unconsumed, so the release can
            // still fire the ordinary click and send normally.
            if (isAdmin != 1)
                return false;

            PopupMenu menu = new PopupMenu(mActivity, v);
            menu.getMenu().add(Menu.NONE, 1, 0, R.string.menu_action_reply_as_admin);
            menu.show();

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // sendComment reads sendAsAdmin while it builds its request, before it
                    // returns, so restoring the old value right after the call still sends this
                    // one comment as the group.
                    boolean originalVal = sendAsAdmin;
                    sendAsAdmin = true;
                    String commentText = mEditCommentText.getText().toString();
                    sendComment(commentText);
                    sendAsAdmin = originalVal;
                    return false;
                }
            });

            return true; // consumed, so the plain click does not send as well
        }
    };

    /**
     * An existing keyboard instance is reused and only re-attached to the edit field and its
     * container.
     */
    private void setStickersKeyboard() {
        if (mStickersKeyboard == null)
            mStickersKeyboard = new StickersKeyboard(mActivity);
        mStickersKeyboard.setEmojedEditText(mEditCommentText);
        mStickersKeyboard.inflateTo(((ViewGroup) mActivity.findViewById(R.id.layoutStickersFragments)));

        mStickersKeyboard.setOnShowKeyBoardListener(mActivity, btnShowStickerKeyboard);
    }

    /**
     * GetData's constructor sets can_post_comment as a side effect, so the input layer is hidden
     * only after it has been built. Calling this again replaces the descriptor but not the loaded
     * list or the paging counters.
     */
    public void setData(Object type) {
        mData = new GetData(type);

        if (!can_post_comment)
            mLayerCommentInput.setVisibility(View.GONE);

        getCommentAdminPermission();
    }

    /**
     * Runs only for items owned by a group, and only while isAdmin is still -1, so it queries at
     * most once per successful answer. The id is sent as an absolute group id. When is_admin is 1
     * the options menu is invalidated so onPrepareOptionsMenu can reveal the admin item; a JSON
     * error leaves isAdmin unchanged.
     */
    private void getCommentAdminPermission() {
        if (!mData.ownerIsGroup())
            return;

        final String id = VKParse.getAbsGroupId(mData.owner_id);

        if (isAdmin == -1) {
            new VkApi(mActivity).apiThreadWithUiCallback(new VKCallback() {
                @Override
                public void onResult(VkApi api) {
                    if (api.ok()) {
                        try {
                            JSONObject obj = api.getResponseArray().getJSONObject(0);
                            isAdmin = obj.getInt("is_admin");

                            if (isAdmin == 1) { // enable admin comment menu
                                createAdminMenu();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, "groups.getById", "group_id", id);
        }
    }

    /**
     * Rejects a send only when both the text and the attachment map are empty, so attachments
     * alone can be posted. The field is cleared at once; if the request fails, the sent text is
     * put back ahead of anything typed in the meantime. Example: sending "hi" fails after the user
     * typed "ok" while waiting, and the field becomes "hi\nok".
     */
    private void sendComment(final String text) {
        if (text.isEmpty() && msg_attaches.isEmpty()) {
            mToast.fastOnUi(R.string.toast_message_is_empty);
            return;
        }

        mEditCommentText.setText("");

        prgLoadingComments.setVisibility(View.VISIBLE);

        VkApi vkApi = new VkApi(mActivity);

        VKCallback callback = new VKCallback() {
            @Override
            public void onResult(VkApi api) {
                prgLoadingComments.setVisibility(View.GONE);

                // The reply banner is removed on success and on failure alike, so a failed reply
                // is retried as a plain comment unless the user picks the reply again.
                if (replyToCommentID != null) {
                    replyToCommentID = null;
                    mLayerReplies.removeAllViews();
                    mLayerReplies.setVisibility(View.GONE);
                }

                if (api.ok()) {
                    mToast.fastOnUi(R.string.comments_was_sended);

                    // Clears the end flag so newer comments can be fetched, and reloads only when
                    // no load is in progress.
                    comments_is_end = false;

                    // Only set for wall posts, keeping the post's counter in step without a
                    // reload.
                    if (mNewsItem != null)
                        mNewsItem.comments++;

                    if (!msg_attaches.isEmpty()){
                        layerScrollMsgAttaches.removeAllViews();
                        msg_attaches.clear();
                    }

                    // If a load is already running, no new-comment load starts here; the cleared
                    // end flag lets the next load or refresh pick up the new comment.
                    if (!flag_comments_is_loading) {
                        CommentsLoader commentsLoader = new CommentsLoader();
                        commentsLoader.after_add_new_comment = true;
                        commentsLoader.execute();
                    }
                } else {
                    mToast.longOnUi("Ошибка при отправке комментария!\nError Code:" + api.getError());

                    String savedText = mEditCommentText.getText().toString().trim();
                    savedText = savedText.isEmpty() ? text : text + "\n" + savedText;

                    mEditCommentText.setText(savedText);

                }

                btnSendComment.setEnabled(true);
            }
        };

        // The button stays disabled until the callback re-enables it, which blocks a second send
        // of the same text.
        btnSendComment.setEnabled(false);

        String commentMethod = mData.getCreateCommentMethod();
        ArrayList<String> params = new ArrayList<>(6);

        // Parameters are plain "key=value" strings; getOwnerId turns the owner into an absolute
        // group id when the field is group_id.
        params.add(mData.get_owner_field + "=" + mData.getOwnerId());
        params.add(mData.get_item_field + "=" + mData.item_id);
        if (!msg_attaches.isEmpty())
            params.add("attachments=" + MsgAttach.compileAttachents(msg_attaches));


        // A reply always sends reply_to_comment, but only topic comments also rewrite the text:
        // the first match of the replied user's first name becomes [post<id>|Name]. Example:
        // replying to comment 42 by "Anna Smith" with "Anna, yes" sends "[post42|Anna], yes".
        if (replyToCommentID != null) {
            params.add("reply_to_comment=" + replyToCommentID.id);

            if (mData.mCommentType == VKComment.CommentType.topic_comment) {
                String replyToUserName = VkUtils.getNameById(replyToCommentID.from_id);
                // split with a limit of 2 keeps only the first word of the stored name.
                replyToUserName = replyToUserName.split(" ", 2)[0];

                String reply_text = text.replaceFirst(replyToUserName, String.format("[post%s|%s]", replyToCommentID.id, replyToUserName));

                params.add(mData.message_field + "=" + reply_text);
            } else {
                params.add(mData.message_field + "=" + text);
            }

        } else {
            params.add(mData.message_field + "=" + text);
        }


        // from_group is always sent, as 0 unless the admin option or the long-click menu set
        // sendAsAdmin.
        params.add("from_group=" + (sendAsAdmin ? "1" : "0"));

        vkApi.apiThreadWithUiCallback(commentMethod, params, callback);

        UIUtils.hideKeyboard(mActivity);
    }


    /**
     * Starts a load in its default mode: descending from comment_offset, with old pages put at the
     * front of the list.
     */
    public void loadComments(boolean doScrollAfterLoad) {
        CommentsLoader commentsLoader = new CommentsLoader();
        if (doScrollAfterLoad)
            commentsLoader.scroll_after_load = true;
        commentsLoader.execute();
    }

    /**
     * Single-use loader whose mode is chosen by the flags set before execute:
     * after_add_new_comment fetches comments newer than last_comment_id and appends them,
     * loadMoreComment fetches an older page and scrolls to it, and scroll_after_load scrolls after
     * the first page. Results are kept in its fields and applied to the adapter in postExecute.
     */
    class CommentsLoader extends DataLoader {

        /**
         * Stays null when the API reports an error or an exception comes before it is created;
         * postExecute reads null as a failed load.
         */
        ArrayList<VKComment> list;
        boolean comments_denied = false;
        boolean post_was_deleted = false;
        /**
         * Total comment count reported by the server; it stays 0 when the request fails.
         */
        int total = 0;

        boolean after_add_new_comment = false;
        boolean loadMoreComment = false;
        boolean scroll_after_load = false;

        @Override
        public void preExecute() {
            flag_comments_is_loading = true;
            prgLoadingComments.setVisibility(View.VISIBLE);
        }

        // Set params for API request
        ArrayList<String> getParams() {
            // Params
            ArrayList<String> params = new ArrayList<>(7);

            params.add(mData.get_owner_field + "=" + mData.getOwnerId()); // owner_id or group_id
            params.add(mData.get_item_field + "=" + mData.item_id); // post_id, photo_id, item_id, video_id or topic_id
            params.add("need_likes=1");
            params.add("extended=1");
            params.add("fields=" + avatar_small_size_vk_tag);

            if (mData.hasAccessKey())
                params.add("access_key=" + mData.access_key);

            // Get comments: sort order and offset pos

            if (after_add_new_comment && last_comment_id != "" && !adapter.isEmptyItems()) {
                // New-comment mode applies only when a last id is known and the list has items: an
                // ascending list starts at that comment and offset=1 moves past it, so the comment
                // already shown is not fetched again. Otherwise a descending page is read at
                // comment_offset.
                params.add("sort=asc");
                params.add("offset=1");
                params.add("start_comment_id=" + last_comment_id);
            } else {
                // Descending order returns the newest comments first, so growing offsets walk back
                // through older ones.
                params.add("sort=desc");
                params.add("offset=" + comment_offset);
            }

            return params;
        }


        @Override
        public void doInBackground() {
            // The timer measures this load so new-comment loads can be padded to a minimum length
            // below.
            CalcExec taskTime = CalcExec.newInstance().start();

            // Get params
            ArrayList<String> params = getParams();

            String commentMethod = mData.getGetCommentMethod();

            int COMMENT_COUNT_PER_LOAD;

            // The first page is kept to 10 comments and later pages ask for 100.
            if (adapter.isEmptyItems())
                COMMENT_COUNT_PER_LOAD = 10;
            else
                COMMENT_COUNT_PER_LOAD = 100;


            // Number of comments
            params.add("count=" + COMMENT_COUNT_PER_LOAD);

            try {
                VkApi vkApi = new VkApi();

                vkApi.api(commentMethod, params);

                // Set comment error
                if (vkApi.hasError()) {
                    // Error codes 7 and 212 mark comments as closed; code 15 marks the post
                    // deleted only when the description says so. Every API error returns here with
                    // list still null.
                    if (vkApi.getError() == 7 || vkApi.getError() == 212) {
                        comments_denied = true;
                    } else if (vkApi.getError() == 15) { // post was deleted
                        if (vkApi.getErrorDescription().contains("post was deleted")) {
                            post_was_deleted = true;
                        }
                    }

                    return;
                }

                // Get comment count
                total = vkApi.getResponseInt("count");

                // Keeps the wall post's comment counter equal to the server total after each load.
                if (mNewsItem != null)
                    mNewsItem.comments = total;

                // Parse profiles and groups from comments
                VKParse.parseProfilesAndGroupsInfo(vkApi.getJsonResponse());

                JSONArray items = vkApi.getJsonResponse().getJSONArray("items");
                list = new ArrayList<>(items.length());

                // The offset advances by what was received in every mode, new-comment loads
                // included.
                comment_offset += items.length();

                // A short page means nothing is left in this direction. Example: 10 requested, 7
                // returned, so no load-more button.
                if (items.length() < COMMENT_COUNT_PER_LOAD)
                    comments_is_end = true;

                // Collects the reply-target user ids so their names are fetched together by
                // preload after the loop.
                UserLoader loader = new UserLoader();

                // Parse comments in reverse order
                for (int i = items.length() - 1; i >= 0; i--) {
                    // Walking the array backwards turns a descending page into oldest-first order,
                    // and an ascending page into newest-first order.
                    JSONObject obj = items.getJSONObject(i);
                    VKComment comment = VKParse.parseComment(obj);
                    comment.owner_id = mData.owner_id;
                    comment.mType = mData.mCommentType;
                    comment.objectId = mData.item_id;

                    // Admins may delete any comment, whatever the server flag said.
                    if (isAdmin == 1) {
                        comment.can_delete = true;
                    }

                    list.add(comment);

                    loader.add(comment.reply_to_user_id);
                }

                // On a first load the reversed descending page ends with the newest comment; on a
                // new-comment load the reversed ascending page starts with it. Older pages fetched
                // by load-more never change the id. Example: a first page with ids 91 to 100
                // yields list 91..100, so last_comment_id becomes 100.
                if (adapter.isEmptyItems() && !list.isEmpty())
                    last_comment_id = list.get(list.size() - 1).id;
                else if (after_add_new_comment && !list.isEmpty()) {
                    last_comment_id = list.get(0).id;
                }

                loader.preload();
            } catch (JSONException e) {
                // If parsing fails after list was created, the comments parsed so far are still
                // merged in postExecute.
                mToast.fastOnUi(e.getMessage());
            } catch (Exception e) {
                mToast.fastOnUi(e.getMessage());
            }

            taskTime.current();

            // New-comment loads last at least one second so the refresh spinner does not flicker.
            // Example: a 300 ms load sleeps another 700 ms.
            if (after_add_new_comment && taskTime.getExecTime() < 1000) {
                Utils.sleep(1000 - taskTime.getExecTime());
            }
        }

        @Override
        public void postExecute() {
            if (list != null) {
                // Older pages go in front in the order they already have; new comments arrive
                // newest first, so they are appended from the end of the list to keep the list
                // chronological.
                if (!after_add_new_comment)
                    adapter.mList.addAll(0, list);
                else {
                    for (int i = list.size() - 1; i >= 0; i--) {
                        adapter.mList.add(list.get(i));
                    }
                }

                adapter.notifyDataSetChanged();

                if (after_add_new_comment) {
                    mListViewComments.post(new Runnable() {
                        @Override
                        public void run() {
                            // Scrolls to the first of the newly appended comments and reports the
                            // count only when more than one arrived.
                            mLayoutManager.scrollToPosition(adapter.getItemCount() - list.size());

                            if (list.size() > 1) {
                                MyToast.toast(mActivity, (list.size() + " " + Utils.pluralValue(mActivity, R.array.plurals_comments, list.size())));
                            }
                        }
                    });
                } else if (loadMoreComment) {
                    mListViewComments.post(new Runnable() {
                        @Override
                        public void run() {
                            // Position headers plus page size is the first comment that was shown
                            // before this page was put in front, so the reader keeps their place.
                            mLayoutManager.scrollToPosition((list.size() + adapter.getHeadersCount()));
                        }
                    });
                } else if (scroll_after_load)
                    mListViewComments.post(new Runnable() {
                        @Override
                        public void run() {
                            // On the first load it jumps to position 3 when there are more than
                            // three rows, otherwise to the top.
                            int pos = adapter.getItemCount() <= 3 ? 0 : 3;
                            mLayoutManager.scrollToPosition(pos);
                        }
                    });


                // A closed thread keeps its status text visible even when comments were loaded;
                // otherwise the status hides once the list has items.
                if (!can_post_comment) {
                    tvCommentsStatus.setText(mData.mCommentType == VKComment.CommentType.topic_comment ? R.string.text_topic_commenct_closed : R.string.text_write_comments_disabled);
                    tvCommentsStatus.setVisibility(View.VISIBLE);
                } else if (!adapter.isEmptyItems()) {
                    tvCommentsStatus.setVisibility(View.GONE);
                } else {
                    tvCommentsStatus.setText(R.string.text_no_cooments);
                }
            }

            // Failure messages are picked in order: comments closed, post deleted, then a
            // network-based message only when the list is still empty. If none applies, the
            // current status text is shown again unchanged.
            if (list == null) {
                if (comments_denied)
                    tvCommentsStatus.setText(R.string.text_commenct_closed);
                else if (post_was_deleted) {
                    tvCommentsStatus.setText(R.string.text_post_deleted);
                    UIUtils.setTextColotRes(tvCommentsStatus, R.color.red);
                } else if (adapter.isEmptyItems()) {
                    if (NetUtils.isConnected(mActivity)) {
                        tvCommentsStatus.setText(R.string.loading_data_error);
                    } else {
                        tvCommentsStatus.setText(mActivity.getString(R.string.errro_loading_comments) + "\n" + mActivity.getString(R.string.toast_no_internet_connection));
                    }
                }


                tvCommentsStatus.setVisibility(View.VISIBLE);
            }

            prgLoadingComments.setVisibility(View.GONE);

            // Also marks the end once everything the server reported is in the list, even when the
            // last page was full.
            if (adapter.mList.size() == total)
                comments_is_end = true;

            flag_comments_is_loading = false;

            if (!comments_is_end) {
                btnLoadMore.setVisibility(View.VISIBLE);

                // The button text counts the remaining comments, capped at the page size of 100.
                // Example: total 250 with 10 shown reads 100; total 57 with 10 shown reads 47.
                if (total > 0) {
                    int commentCounter = total - adapter.mList.size();
                    commentCounter = Math.min(100, commentCounter);

                    String commentCounterStr = Utils.pluralValue(mActivity, R.array.plurals_comments, commentCounter);
                    String totalString = Utils.splitThousands(total);
                    String commentCountString = mActivity.getString(R.string.btnLoadMoreComments, commentCounter, commentCounterStr, adapter.mList.size(), totalString);

                    btnLoadMore.setText(commentCountString);
                }

            }

            // Stops the pull-to-refresh spinner started by a swipe, which is the only path that
            // shows it.
            if (after_add_new_comment) {
                if (swipyrefreshlayout.isRefreshing())
                    swipyrefreshlayout.setRefreshing(false);
            }
        }
    }

    // "photo": "photos.createComment", "video": "video.createComment", "product": "market.createComment"
    private class GetData {
        /**
         * Descriptor built from the commented object: the item's type selects the create and get
         * method names, the owner and item field names, the comment type, and whether posting is
         * allowed.
         */
        final VKComment.CommentType mCommentType;
        final Object item;
        final String createCommentMethod, owner_id, item_id, get_owner_field, get_item_field, getCommentMethod;
        /**
         * Wall posts send their text under "text"; every other type uses "message".
         */
        String message_field = "message";

        /**
         * Set only for photos and videos, and sent with a load only when it is not empty.
         */
        String access_key;

        /**
         * A type other than the five handled leaves the method names, ids and comment type null.
         */
        public GetData(Object itemValue) {
            item = itemValue;

            if (item instanceof Attachment.Photo) {
                Attachment.Photo photo = (Attachment.Photo) item;
                owner_id = photo.owner_id;
                item_id = photo.id;

                createCommentMethod = "photos.createComment";
                get_owner_field = "owner_id";
                get_item_field = "photo_id";
                getCommentMethod = "photos.getComments";
                can_post_comment = photo.can_comment;
                access_key = photo.acc_key;

                mCommentType = VKComment.CommentType.photo_comment;
            } else if (item instanceof Attachment.Product) {
                Attachment.Product product = (Attachment.Product) item;
                owner_id = product.owner_id;
                item_id = product.id;

                createCommentMethod = "market.createComment";
                get_owner_field = "owner_id";
                get_item_field = "item_id";
                getCommentMethod = "market.getComments";

                mCommentType = VKComment.CommentType.market_comment;
            } else if (item instanceof Attachment.Video) {
                Attachment.Video video = (Attachment.Video) item;

                owner_id = video.owner_id;
                item_id = video.id;

                createCommentMethod = "video.createComment";
                get_owner_field = "owner_id";
                get_item_field = "video_id";
                getCommentMethod = "video.getComments";
                access_key = video.acc_key;

                mCommentType = VKComment.CommentType.video_comment;
            } else if (item instanceof VKTopic) {
                VKTopic topic = (VKTopic) item;

                owner_id = topic.owner_id;
                item_id = topic.id;

                createCommentMethod = "board.createComment";
                get_owner_field = "group_id";
                get_item_field = "topic_id";
                getCommentMethod = "board.getComments";
                // A closed topic hides the input layer once setData checks the flag.
                can_post_comment = !topic.is_closed;

                // Topics also change the list title in the header view.
                tvListTitle.setText(R.string.title_discussion);

                mCommentType = VKComment.CommentType.topic_comment;
            } else if (item instanceof News) {
                News news = (News) item;

                owner_id = news.ownerId;
                item_id = news.postId;

                createCommentMethod = "wall.addComment";
                get_owner_field = "owner_id";
                get_item_field = "post_id";
                message_field = "text";
                getCommentMethod = "wall.getComments";
                can_post_comment = news.can_post_comment;
                mCommentType = VKComment.CommentType.comment;

                // Remembering the post lets loads and sends update its comments counter.
                mNewsItem = news;
            } else {
                createCommentMethod = owner_id = item_id = get_owner_field = get_item_field = getCommentMethod = null;
                mCommentType = null;
            }
        }

        /**
         * Wall posts carry their own group flag; other items decide from the owner id through
         * VkUtils.isGroup.
         */
        boolean ownerIsGroup() {
            if (item instanceof News)
                return ((News) item).isGroup;
            else return VkUtils.isGroup(owner_id);
        }

        public String getCreateCommentMethod() {
            return createCommentMethod;
        }

        /**
         * Only topics use the group_id field, so only they get the absolute group id; other types
         * send owner_id unchanged.
         */
        public String getOwnerId() {
            if (get_owner_field.equals("group_id"))
                return VKParse.getAbsGroupId(owner_id);
            return owner_id;
        }

        public String getGetCommentMethod() {
            return getCommentMethod;
        }

        public boolean hasAccessKey() {
            return !TextUtils.isEmpty(access_key);
        }
    }

    /**
     * Adds the checkable send-as-group item hidden; onPrepareOptionsMenu shows it once isAdmin is
     * 1.
     */
    public void onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, R.id.id_menu_item_comment_as_admin, 1, R.string.menu_action_reply_as_admin);
        item.setCheckable(true);
        item.setVisible(false);
    }

    /**
     * Invalidating the menu makes the activity run onPrepareOptionsMenu again, which now reveals
     * the admin item.
     */
    private void createAdminMenu() {
        mActivity.supportInvalidateOptionsMenu();
    }

    /**
     * Each tap flips the check mark and copies it into sendAsAdmin. Returning false leaves the
     * event to other handlers.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.id_menu_item_comment_as_admin:
                item.setChecked(!item.isChecked());
                sendAsAdmin = item.isChecked();
                break;
        }

        return false;
    }

    public void onPrepareOptionsMenu(Menu menu) {
        if (isAdmin == 1)
            menu.findItem(R.id.id_menu_item_comment_as_admin).setVisible(true);
    }

    /**
     * Only a successful image pick is handled, and it only resolves the picked URI to a path.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Const.ACTION_SELECT_IMAGE_FOR_ATTACH:
                    Uri uri = result.getData();
                    OpenFileHelper2.getPath(mActivity, uri);
                    break;
            }
        }
    }

    public void onDestroy() {
        if (adapter != null) {
            adapter.onDestroy();
        }
    }

    /**
     * While the list is dragged or settling, image downloads are paused; once it stops, a 150 ms
     * delayed task resumes them and redraws the list. isHolded cancels that task when scrolling
     * starts again within the delay, and posting keeps at most one task pending.
     */
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                isHolded = true;
                adapter.imgCache.ignoreDownload = true;
                return;
            }

            if (!posting) {
                posting = true;

                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        posting = false;

                        if (isHolded)
                            return;

                        adapter.imgCache.ignoreDownload = false;
                        adapter.notifyDataSetChanged();
                    }
                }, 150);

                // Reset after scheduling, so only a drag that begins during the delay sets it
                // again and stops the redraw.
                isHolded = false;
            }
        }
    };

    boolean isHolded = false;
    boolean posting = false;

    /**
     * Shows a banner with the author's first name and the short body, and adds "Name, " to the
     * input. Example: with "ok" typed, replying to "Anna Smith" gives "ok\nAnna, " with the cursor
     * at the end.
     */
    void replyTo(VKComment comment) {
        mLayerReplies.removeAllViews();

        TextView info = new TextView(mActivity);
        info.setText(R.string.text_reply_to_comment);

        mLayerReplies.addView(info);

        View view = UIUtils.inflate(mActivity, R.layout.msg_fwd_reply);
        TextView tvOwnerName = UIUtils.getView(view, R.id.tvOwnerName);
        TextView tvMessage = UIUtils.getView(view, R.id.tvMessage);
        ImageButton btnRemove = UIUtils.getView(view, R.id.btnRemove);

        this.replyToCommentID = comment;

        String userName = VkUtils.getNameById(comment.from_id);
        // indexOf must be above 0, so a name that begins with a space or has none is kept whole.
        if (userName.indexOf(" ") > 0) {
            userName = userName.substring(0, userName.indexOf(" "));
        }

        final String finalUserName = userName;

        tvOwnerName.setText(userName);
        tvMessage.setText(comment.bodyShort);

        mLayerReplies.addView(view);

        mLayerReplies.setVisibility(View.VISIBLE);

        String oldText = mEditCommentText.getText().toString();
        String newText;

        if (oldText.isEmpty())
            newText = userName + ", ";
        else
            newText = oldText.trim() + "\n" + userName + ", ";

        mEditCommentText.setText(newText);
        mEditCommentText.setSelection(newText.length());

        // The soft keyboard opens only when the sticker keyboard is hidden, so the two do not
        // compete for the space.
        if (!mStickersKeyboard.isVisible()) {
            mEditCommentText.requestFocus();
            UIUtils.showSoftKeyboard(mEditCommentText);
        }

        // Cancelling drops the target and removes every "Name," from the text, leaving the
        // following space. Example: "Anna, hi" becomes " hi".
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyToCommentID = null;
                mLayerReplies.removeAllViews();
                mLayerReplies.setVisibility(View.GONE);

                String text = mEditCommentText.getText().toString();

                if (text.contains(finalUserName + ",")) {
                    text = text.replace(finalUserName + ",", "");
                    mEditCommentText.setText(text);
                }
            }
        });
    }

    private TextView tvCommentsStatus;
    private TextView tvListTitle;
    private Button btnLoadMore;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnSendComment:
                    String text = mEditCommentText.getText().toString();
                    sendComment(text);
                    break;

                case R.id.btnLoadMore:
                    // The button hides while the page loads; postExecute shows it again unless the
                    // end was reached.
                    CommentsLoader cl = new CommentsLoader();
                    cl.loadMoreComment = true;
                    cl.execute();

                    v.setVisibility(View.GONE);
                    break;

                case R.id.btnShowStickerKeyboard:
                    if (!mStickersKeyboard.isVisible()) {
                        UIUtils.hideKeyboard(mActivity);

                        btnShowStickerKeyboard.setImageDrawable(UIUtils.getTintDrawable(mActivity, R.drawable.ic_close_black_36dp, R.color.color_chat_button));

                        // Auto-scroll only when the last visible row is within four of the end,
                        // 220 ms later, after the sticker keyboard has had time to appear.
                        if (mLayoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 4) {
                            mListViewComments.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mListViewComments.smoothScrollToPosition(adapter.getItemCount());
                                }
                            }, 220);
                        }
                    } else {
                        // Closing the stickers hands input back to the soft keyboard.
                        mStickersKeyboard.hide();
                        mEditCommentText.requestFocus();
                        UIUtils.showSoftKeyboard(mEditCommentText);
                    }
                    break;

                case R.id.btnShowAttachments:
                    showAttachmentsSelectPopup(v);
                    break;
            }
        }
    };

    /**
     * Only the document item is added here; item ids reuse the titles' string resource ids, which
     * the switch then matches.
     */
    private void showAttachmentsSelectPopup(View v) {
        PopupMenu popupMenu = new PopupMenu(mActivity, v);
        popupMenu.getMenu().add(Menu.NONE, R.string.action_title_document, 0, R.string.action_title_document);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.string.action_title_photo:
                        selectImageAsSticker(false);
                        break;

                    case R.string.action_title_document:
                        showDocumentsForAttachment();
                        break;
                }

                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Opens the documents dialog; each picked document adds a preview tile and a "doc" attachment
     * to the queue.
     */
    void showDocumentsForAttachment() {
        FragmentDocuments.newInstance(new Callback() {
            @Override
            public void onCallback(Object item, int posInList) {
                final Attachment.Doc doc = (Attachment.Doc) item;

                final View view = mActivity.getLayoutInflater().inflate(R.layout.msg_send_photo_attached, null);

                layerScrollMsgAttaches.addView(view);

                final TextView tvPercent = UIUtils.getView(view, R.id.tvPercentUpload);
                tvPercent.setVisibility(View.GONE);
                final ImageView image = UIUtils.getView(view, R.id.image);
                final View btnRemove = UIUtils.getView(view, R.id.remove);

                btnRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For documents the tag is set when the tile is created, so a removal
                        // always finds its key.
                        if (v.getTag() != null) {
                            String randomId = v.getTag().toString();
                            msg_attaches.remove(randomId);
                        }

                        Animation animation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(120);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                layerScrollMsgAttaches.removeView(view);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        view.startAnimation(animation);
                    }
                });

                // Without a preview URL the tile shows the document's title over a file icon.
                if (TextUtils.isEmpty(doc.preview_url)) {
                    tvPercent.setText(doc.title);
                    tvPercent.setVisibility(View.VISIBLE);
                    image.setImageDrawable(UIUtils.getTintDrawable(mActivity, R.drawable.ic_file, R.color.md_blue_grey_500));
                } else {
                    new ImageCache(mActivity).useThumbs(true).loadImageToView(doc.preview_url, image, R.drawable.sticker_loading);
                }

                MsgAttach attach = new MsgAttach();
                attach.type = "doc";
                attach.owner_id = doc.owner_id;
                attach.media_id = doc.id;

                msg_attaches.put(attach.getRandomId(), attach);
                btnRemove.setTag(attach.getRandomId());
            }
        }).show(mActivity.getSupportFragmentManager(), "docs");
    }

    /**
     * On API 23 and up without read permission it asks for both storage permissions and stops; the
     * user has to choose the option again after granting.
     */
    private void selectImageAsSticker(boolean animated) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!CommonUtils.hasReadStoragePermission(mActivity)) {
                MyToast.toast(mActivity, R.string.toast_required_externalstorage_permission_read);
                // The image chooser's request code is the one onActivityResult handles.
                mActivity.requestPermissions(new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                }, Const.ACTION_REQUEST_PERMISSION_API23);
                return;
            }
        }

        showImageChooser(Const.ACTION_SELECT_IMAGE_FOR_ATTACH);
    }

    /**
     * Returns true when it closed the sticker keyboard, so the caller knows the back press was
     * used.
     */
    public boolean onBackPress() {
        if (mStickersKeyboard.isVisible()) {
            mStickersKeyboard.hide();
            return true;
        } else
            return false;
    }


    /**
     * If the chooser cannot start, a plain file picker is tried with the same request code, and
     * its result goes to the same onActivityResult.
     */
    private void showImageChooser(int requestCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            mActivity.startActivityForResult(
                    Intent.createChooser(intent, mActivity.getString(R.string.hint_select_image)),
                    requestCode);
        } catch (Exception e) {
            Toast.makeText(mActivity, "Opening gallery error", Toast.LENGTH_SHORT).show();

            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("file/*");

            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Holds the attachment preview tiles; it is emptied after a successful send together with
     * msg_attaches.
     */
    ViewGroup layerScrollMsgAttaches;

    /**
     * Checks that the file exists, asks for the photos permission if needed and retries itself
     * once it is granted, and allows at most two queued attachments. A worker thread then gets an
     * upload server, uploads with progress, saves the photo, and only then adds it to the
     * attachment map.
     */
    private void uploadPhoto(final String path) {
        File photo = new File(path);

        if (!photo.exists()) {
            MyToast.toast(mActivity, R.string.toast_error_file_not_found);
            return;
        }

        if (!VkApi.hasPermisson("photos")) {
            new VKPermissionsHelper(mActivity).setOnAcceptedCallback(new Callback() {
                @Override
                public void onCallback(Object item, int position) {
                    uploadPhoto(path);
                }
            }).assignToOnResult(mActivity)
                    .requestPermissions(mActivity.getString(R.string.title_upload_photo), mActivity.getString(R.string.text_request_permission_photos), CommonUtils.ADDITIONAL_SCOPES);
            return;
        }

        if (msg_attaches.size() >= 2) {
            MyToast.toast(mActivity, R.string.toast_attachmnets_limit);
            return;
        }

        final View view = UIUtils.inflate(mActivity, R.layout.msg_send_photo_attached);

        layerScrollMsgAttaches.addView(view);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 3 decodes a third of each dimension before a 148 by 148 centre crop.
        // Example: 3000x2400 decodes at 1000x800, then is cropped to 148x148.
        options.inSampleSize = 3;

        final Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path, options), 148, 148);

        final ImageView iv = UIUtils.getView(view, R.id.image);
        iv.setImageBitmap(bitmap);

        final TextView tvPercent = UIUtils.getView(view, R.id.tvPercentUpload);
        tvPercent.setText("loading...");

        final View btnRemove = UIUtils.getView(view, R.id.remove);

        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A photo's tag is set only after its upload succeeds, so removing a tile during
                // upload drops the view but finds no attachment to remove.
                if (v.getTag() != null) {
                    String randomId = v.getTag().toString();
                    msg_attaches.remove(randomId);
                }

                Animation animation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(120);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The thumbnail is recycled only after its image view lets go of it.
                        if (bitmap != null) {
                            iv.setImageBitmap(null);
                            bitmap.recycle();
                        }

                        layerScrollMsgAttaches.removeView(view);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                view.startAnimation(animation);
            }
        });


        // After a failure, tapping the image removes the failed tile and starts a fresh upload of
        // the same file.
        final View.OnClickListener onErrorClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRemove.performClick();
                uploadPhoto(path);
            }
        };

        new Thread() {
            public void run() {
                VkApi vk_api = new VkApi(mActivity);

                try {
                    // A group owner's upload server is asked for with group_id; a user owner sends
                    // no id.
                    if (!mData.ownerIsGroup())
                        vk_api.api_p("photos.getWallUploadServer");
                    else
                        vk_api.api_p("photos.getWallUploadServer", "group_id=" + VKParse.getAbsGroupId(mData.owner_id));

                    if (vk_api.hasError())
                        throw new Exception(vk_api.getResponse());

                    String uploadUrl = vk_api.getResponseString("upload_url"); //URL на который будем грузить фото

                    vk_api.uploadPhoto(uploadUrl, path, new Callback() {
                        @Override
                        public void onCallback(Object ignored, final int percent) {
                            mActivity.onUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // At 100 percent the file is sent but not yet saved, so
                                    // "loading..." is shown until saveWallPhoto returns.
                                    if (percent == 100)
                                        tvPercent.setText("loading...");
                                    else
                                        tvPercent.setText(percent + " %");
                                }
                            });
                        }
                    });

                    String uploadedImageResult = vk_api.getResponse();

                    JSONObject json = new JSONObject(uploadedImageResult);

                    String serverPath = json.getString("server");
                    String photoName = json.getString("photo");
                    String photoHash = json.getString("hash");

                    // The save request names the owner as group_id or user_id, each sent as an
                    // absolute id.
                    String owner = mData.ownerIsGroup() ? "group_id=" + VKParse.getAbsGroupId(mData.owner_id) : "user_id=" + VKParse.getAbsGroupId(mData.owner_id);

                    // saveWallPhoto изображения
                    vk_api.api_p("photos.saveWallPhoto", "photo=" + photoName, "server=" + serverPath, "hash=" + photoHash, owner);

                    if (vk_api.hasError())
                        throw new Exception(vk_api.getResponse());

                    json = vk_api.getResponseArray().getJSONObject(0);

                    String id_foto = json.getString("owner_id");
                    String id = json.getString("id");

                    MsgAttach attach = new MsgAttach();
                    attach.type = "photo";
                    attach.owner_id = id_foto;
                    attach.media_id = id;

                    msg_attaches.put(attach.getRandomId(), attach);
                    // Setting the tag only now links the remove button to the attachment that was
                    // actually saved.
                    btnRemove.setTag(attach.getRandomId());

                    mActivity.onUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hiding the label marks the tile as ready; any failure above instead
                            // shows the error text and turns on tap-to-retry.
                            tvPercent.setVisibility(View.INVISIBLE);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    mActivity.onUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvPercent.setText(R.string.text_upload_error);
                            UIUtils.setTextColotRes(tvPercent, R.color.md_red_400);
                            iv.setOnClickListener(onErrorClick);
                        }
                    });
                }
            }
        }.start();
    }
}
