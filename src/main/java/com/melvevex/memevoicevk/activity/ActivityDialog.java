package com.melvevex.memevoicevk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.Const;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.adapters.AdapterChatDialog;
import com.melvevex.memevoicevk.fragments.FragmentChatUsers;
import com.melvevex.memevoicevk.fragments.FragmentDialogs;
import com.melvevex.memevoicevk.fragments.FragmentPopupQuickSendVoice;
import com.melvevex.memevoicevk.helpers.UiHelper;
import com.melvevex.memevoicevk.helpers.VoiceRecordHelper;
import com.melvevex.memevoicevk.vk.LongPoll;
import com.melvevex.memevoicevk.vk.UserLoader;
import com.melvevex.memevoicevk.vk.VKCallback;
import com.melvevex.memevoicevk.vk.VKParse;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.VKMessage;
import com.melvevex.memevoicevk.vk.entities.VKSendMessage;
import com.melvevex.memevoicevk.vk.entities.VKUser;
import com.vanniktech.emoji.EmojiEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The chat screen: the history of one peer (a user, a chat, or a conversation of a community the
 * user administers), oldest first with the newest at the bottom and more loaded from the top;
 * sending texts and voices; live updates by long poll while the screen is shown.
 */
public class ActivityDialog extends ActivityExtended {
    private static final int HISTORY_PAGE = 30;

    AdapterChatDialog mAdapter;
    ListView mListViewChat;

    private String peer_id, admin_group_id;
    private Toolbar toolbar;
    private EmojiEditText etMessage;
    private ProgressBar prgLoadingHistory;
    private final LongPoll mLongPoll = new LongPoll();
    private int mHistoryOffset = 0;
    private boolean isLoadingHistory = false, isHistoryEnd = false;
    private final HashSet<Long> mSendingGuids = new HashSet<>();
    private final HashSet<String> mReplyToIds = new HashSet<>();
    private long mLastTypingSent = 0;

    public static void showDialog(VKMessage dialog, Context context) {
        showDialog(dialog.peer_id, context);
    }

    public static void showDialog(String peerId, Context context) {
        showGroupDialog(context, peerId, null);
    }

    /** adminGroupId: the community whose conversation this is (its admin writes as it), or null. */
    public static void showGroupDialog(Context context, String peerId, String adminGroupId) {
        Intent intent = new Intent(context, ActivityDialog.class)
                .putExtra("peer_id", peerId)
                .putExtra("admin_group_id", adminGroupId);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The callback of a send: refreshes the list on the UI thread. */
    private final Callback onMessageSent = new Callback() {
        /**
         * Hands the list refresh to the UI thread, and is skipped once this activity is finishing.
         */
        public void onCallback(Object obj, int progress) {
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                        // Scrolls to the end only if the user was already within three rows of it. With 20 items,
                        // a last visible position of 17 or more jumps to the end; 16 or less keeps the position.
                        if (mListViewChat.getLastVisiblePosition() >= mAdapter.getCount() - 3) {
                            mListViewChat.setSelection(mAdapter.getCount());
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiHelper.applyNightModeStyle(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        peer_id = getIntent().getStringExtra("peer_id");
        admin_group_id = getIntent().getStringExtra("admin_group_id");

        toolbar = UIUtils.setToolbarWithBackArrow(this, R.id.toolbar);
        setTitle(VkUtils.getNameById(peer_id));

        prgLoadingHistory = findViewById(R.id.prgLoadingHistory);
        mListViewChat = findViewById(R.id.lvChat);
        mAdapter = new AdapterChatDialog(this, admin_group_id);
        mListViewChat.setAdapter(mAdapter);
        mListViewChat.setOnItemClickListener((parent, view, position, id) -> toggleSelected(mAdapter.getItem(position)));
        mListViewChat.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0 && totalItemCount > 0 && !isLoadingHistory && !isHistoryEnd)
                    new LoadHistory().execute();
            }
        });

        etMessage = findViewById(R.id.etMessage);
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendTyping();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        UIUtils.setBatchClickListener(onClickListener, findViewById(R.id.btnSendMessage),
                findViewById(R.id.btnRecordVoice), findViewById(R.id.btnQuickSendVoice));

        mLongPoll.init(onLongPollEvent);
        mLongPoll.setListenPeer(peer_id);
        mLongPoll.setGroupId(admin_group_id);

        loadTitle();
        new LoadHistory().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLongPoll.connect();
    }

    @Override
    protected void onPause() {
        mLongPoll.disconnect();
        super.onPause();
    }

    private boolean isChat() {
        return Long.parseLong(peer_id) > LongPoll.CHAT_FROM;
    }

    /** Adds "group_id" when this is a community's conversation. */
    private ArrayList<String> params(String... keyValues) {
        ArrayList<String> params = VkApi.paramsAsList(keyValues);
        if (admin_group_id != null) params.add("group_id=" + admin_group_id);
        return params;
    }

    private void loadTitle() {
        if (isChat()) {
            new VkApi(this).apiThreadWithUiCallback("messages.getChat",
                    params("chat_id=" + (Long.parseLong(peer_id) - LongPoll.CHAT_FROM)), new VKCallback() {
                        @Override
                        public void onResult(VkApi api) {
                            try {
                                setTitle(api.getJsonResponse().getString("title"));
                            } catch (JSONException ignored) {
                            }
                        }
                    });
        } else if (!VkUtils.hasProfileInfo(peer_id)) {
            new Thread(() -> {
                UserLoader.loadUser(peer_id);
                runOnUiThread(() -> setTitle(VkUtils.getNameById(peer_id)));
            }).start();
        }
    }

    /** One page of older messages from messages.getHistory, put at the top in date order. */
    private class LoadHistory extends DataLoader {
        private final ArrayList<VKMessage> page = new ArrayList<>();
        private boolean isFirstPage;

        @Override
        public void preExecute() {
            isLoadingHistory = true;
            isFirstPage = mHistoryOffset == 0;
            prgLoadingHistory.setVisibility(View.VISIBLE);
        }

        @Override
        public void doInBackground() {
            VkApi api = new VkApi(ActivityDialog.this);
            api.api("messages.getHistory", params("peer_id=" + peer_id, "count=" + HISTORY_PAGE,
                    "offset=" + mHistoryOffset, "extended=1", "fields=photo_100"));
            if (api.hasError()) return;
            try {
                JSONObject response = api.getJsonResponse();
                JSONArray profiles = response.optJSONArray("profiles");
                if (profiles != null) VKParse.readUsers(profiles, false);
                JSONArray groups = response.optJSONArray("groups");
                if (groups != null) VKParse.readGroups(groups, false);
                JSONArray items = response.getJSONArray("items");
                for (int i = items.length() - 1; i >= 0; i--) {
                    VKMessage msg = VKParse.parseVKMessage(items.getJSONObject(i));
                    msg.isRead = true;
                    page.add(msg);
                }
                if (items.length() < HISTORY_PAGE) isHistoryEnd = true;
            } catch (Exception e) {
                isHistoryEnd = true;
            }
        }

        @Override
        public void postExecute() {
            isLoadingHistory = false;
            prgLoadingHistory.setVisibility(View.GONE);
            if (isFinishing()) return;
            mHistoryOffset += page.size();
            mAdapter.mList.addAll(0, page);
            mAdapter.notifyDataSetChanged();
            mListViewChat.setSelection(isFirstPage ? mAdapter.getCount() : page.size());
            if (isFirstPage) markAsRead();
        }
    }

    private void markAsRead() {
        if (Sets.getBoolean(Const.SET_MARK_MESSAGES_READ, Const.OPTION_MARK_MSG_READ_DEFAULT))
            new VkApi(this).threadApi("messages.markAsRead", params("peer_id=" + peer_id));
    }

    /** The typing notice, at most once in 5 seconds, when the setting is on. */
    private void sendTyping() {
        long now = System.currentTimeMillis();
        if (!Sets.getBoolean(Const.TAG_SEND_TYPING, Const.TYPING_DEFAULT_STATE) || now - mLastTypingSent < 5000) return;
        mLastTypingSent = now;
        new VkApi(this).threadApi("messages.setActivity", params("peer_id=" + peer_id, "type=typing"));
    }

    private final View.OnClickListener onClickListener = v -> {
        switch (v.getId()) {
            case R.id.btnSendMessage:
                sendText();
                break;
            case R.id.btnRecordVoice:
                new VoiceRecordHelper(this).setSendTypingAction(peer_id).setOnRecordCallback(new Callback() {
                    @Override
                    public void onCallback(Object file, int code) {
                        sendVoiceFile(file.toString());
                    }
                }).show();
                break;
            case R.id.btnQuickSendVoice:
                FragmentPopupQuickSendVoice.getInstance().setDialogToSend(peer_id, admin_group_id, new Callback() {
                    @Override
                    public void onCallback(Object voice, int sent) {
                        if (sent != 1) MyToast.toast(mContext, R.string.error_sending_voice);
                    }
                }).show(getSupportFragmentManager(), "quick_send");
                break;
        }
    };

    /** Shows the message at once in its sending state, then sends it off the main thread. */
    private void sendText() {
        String text = etMessage.getText().toString().trim();
        if (text.isEmpty() && mReplyToIds.isEmpty()) {
            MyToast.toast(this, R.string.toast_message_is_empty);
            return;
        }
        VKSendMessage msg = newSendMessage(peer_id, text);
        if (!mReplyToIds.isEmpty()) {
            msg.putForwardMessages(mReplyToIds, true);
            mReplyToIds.clear();
            etMessage.setHint(null);
        }
        mAdapter.mList.add(msg);
        mAdapter.notifyDataSetChanged();
        mListViewChat.setSelection(mAdapter.getCount());
        if (Sets.getBoolean(Const.SETTING_CLEAR_INPUT_TEXT_ON_SEND, true)) etMessage.setText("");
        new Thread(() -> VkApi.sendMessage(msg)).start();
    }

    private VKSendMessage newSendMessage(String peerId, String text) {
        VKSendMessage msg = new VKSendMessage(this, onMessageSent, admin_group_id);
        msg.peer_id = peerId;
        msg.from_id = admin_group_id != null ? "-" + admin_group_id : VkApi.getUserId();
        msg.out = true;
        msg.isChat = Long.parseLong(peerId) > LongPoll.CHAT_FROM;
        msg.date = String.valueOf(System.currentTimeMillis() / 1000);
        msg.send_state = VKSendMessage.SEND_STATE.SENDING;
        msg.setText(text);
        synchronized (mSendingGuids) {
            mSendingGuids.add(msg.guid);
        }
        return msg;
    }

    private void sendVoiceFile(final String file) {
        new Thread(() -> {
            boolean sent = VoiceRecordHelper.sendVoice(this, new File(file), peer_id, "ogg", admin_group_id) != null;
            if (!sent) runOnUiThread(() -> MyToast.toast(mContext, R.string.error_sending_voice));
        }).start();
    }

    private void toggleSelected(VKMessage msg) {
        if (msg.isDeleted || msg instanceof VKSendMessage || !msg.action.isEmpty()) return;
        msg.mIsChecked = !msg.mIsChecked;
        mAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    private HashSet<String> getSelectedIds() {
        HashSet<String> ids = new HashSet<>();
        for (VKMessage msg : mAdapter.mList) {
            if (msg.mIsChecked) ids.add(String.valueOf(msg.id));
        }
        return ids;
    }

    private void clearSelection() {
        for (VKMessage msg : mAdapter.mList) msg.mIsChecked = false;
        mAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int selected = getSelectedIds().size();
        if (selected > 0) {
            toolbar.setSubtitle(String.valueOf(selected));
            if (selected == 1) menu.add(0, 1, 0, R.string.popup_reply);
            menu.add(0, 2, 0, R.string.action_forward_message);
            menu.add(0, 3, 0, R.string.btnCancel);
        } else {
            toolbar.setSubtitle(null);
            if (isChat()) menu.add(0, 4, 0, R.string.title_group_members);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                mReplyToIds.addAll(getSelectedIds());
                etMessage.setHint(R.string.popup_reply);
                clearSelection();
                return true;
            case 2:
                forwardSelected();
                return true;
            case 3:
                clearSelection();
                return true;
            case 4:
                FragmentChatUsers users = FragmentChatUsers.newInstance(peer_id);
                users.setOnUserMentionCallback(new Callback() {
                    @Override
                    public void onCallback(Object user, int mode) {
                        VKUser u = (VKUser) user;
                        etMessage.append("[id" + u.id + "|" + VkUtils.getNameById(u.id) + "], ");
                    }
                });
                users.show(getSupportFragmentManager(), "chat_users");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sends the selected messages to the chat picked in the conversation list. */
    private void forwardSelected() {
        final HashSet<String> ids = getSelectedIds();
        clearSelection();
        FragmentDialogs.newInstance(new Callback() {
            @Override
            public void onCallback(Object dialog, int code) {
                VKSendMessage msg = newSendMessage(((VKMessage) dialog).peer_id, "");
                msg.putForwardMessages(ids, false);
                new Thread(() -> {
                    VkApi.sendMessage(msg);
                    runOnUiThread(() -> MyToast.toast(mContext, msg.send_state == VKSendMessage.SEND_STATE.SENDED
                            ? R.string.toast_message_sended : R.string.toast_send_msg_error));
                }).start();
            }
        }).show(getSupportFragmentManager(), "forward");
    }

    private VKMessage findMessage(int id) {
        for (VKMessage msg : mAdapter.mList) {
            if (msg.id == id) return msg;
        }
        return null;
    }

    private void showActivity(String userId, String action) {
        toolbar.setSubtitle(VkUtils.getNameById(userId) + " " + action);
        toolbar.postDelayed(() -> {
            if (getSelectedIds().isEmpty()) toolbar.setSubtitle(null);
        }, 5000);
    }

    /** Long poll events for this peer: new messages, edits, read marks, typing and recording. */
    private final Callback onLongPollEvent = new Callback() {
        @Override
        public void onCallback(final Object obj, final int code) {
            runOnUiThread(() -> {
                if (isFinishing()) return;
                switch (code) {
                    case 4: {
                        VKMessage msg = (VKMessage) obj;
                        synchronized (mSendingGuids) {
                            // The echo of a message sent from here is already in the list.
                            if (mSendingGuids.remove(msg.guid)) return;
                        }
                        if (!msg.isChat) msg.from_id = msg.out ? VkApi.getUserId() : msg.peer_id;
                        mAdapter.mList.add(msg);
                        mHistoryOffset++;
                        if (msg.isRequireUpdateLongPollFwd) VkUtils.updateMsgFwd(msg, onMessageSent);
                        if (!VkUtils.hasProfileInfo(msg.from_id))
                            new Thread(() -> {
                                UserLoader.loadUser(msg.from_id);
                                onMessageSent.onCallback(null, 0);
                            }).start();
                        onMessageSent.onCallback(null, 0);
                        if (!msg.out) markAsRead();
                        break;
                    }
                    case 5: {
                        VKMessage edited = (VKMessage) obj;
                        VKMessage msg = findMessage(edited.id);
                        if (msg == null) return;
                        msg.setText(edited.getText());
                        msg.isEdited = true;
                        if (edited.isRequireUpdateLongPollFwd) VkUtils.updateMsgFwd(msg, onMessageSent);
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                    case 6:
                    case 7: {
                        // {peer, id of the last read message}: 6 marks incoming, 7 outgoing.
                        long readUpTo = ((Long[]) obj)[1];
                        for (VKMessage msg : mAdapter.mList) {
                            if (msg.out == (code == 7) && msg.id > 0 && msg.id <= readUpTo) msg.isRead = true;
                        }
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                    case 61:
                        if (TextUtils.equals(obj.toString(), peer_id)) showActivity(peer_id, "is typing…");
                        break;
                    case 62:
                        showActivity(((String[]) obj)[1], "is typing…");
                        break;
                    case 64:
                        showActivity(((String[]) obj)[1], "is recording a voice…");
                        break;
                }
            });
        }
    };
}
