/*
 * Lists VK dialogs in a RecyclerView, optionally with a checkbox on each row for choosing several.
 * Rows are appended through addItems, and each bind hands the holder and message to a
 * FetchDialogHelper that shares this adapter's ImageCache, so images it loads trigger this
 * adapter's full refresh. In multi-select mode, checked dialogs are kept in a map keyed by message
 * id, and getSelected returns them. setMultiSelect must be called before any holder is created,
 * because both the layout choice and the checkbox lookup happen at creation.
 */
package com.melvevex.memevoicevk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.helpers.FetchDialogHelper;
import com.melvevex.memevoicevk.vk.entities.VKMessage;
import com.vanniktech.emoji.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Map;

public class AdapterDialogs extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<VKMessage> mList = new ArrayList<>();
    /**
     * Keyed by message id, so a dialog stays checked when its row is rebound or recycled while
     * scrolling.
     */
    private ArrayMap<Integer, VKMessage> mCheckedDialogs = new ArrayMap<>(0);
    private boolean isMultiSelect = false;
    public ImageCache imgCache;
    private Callback onItemClickCallback;
    /**
     * The ImageCache's callback, redrawing every row when images arrive.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    final FetchDialogHelper mDialogFetcher;

    public AdapterDialogs(Context context) {
        imgCache = new ImageCache(context)
                .setRefreshDelay(250)
                .setCacheLimit(50)
                .useThumbs(true)
                .setSaveImagesAsUrlHashSet(true)
                .setCallback(runnable);

        // The helper receives the same cache, so row images it requests report back through this
        // adapter's runnable.
        mDialogFetcher = new FetchDialogHelper(context, imgCache);
    }

    public VKMessage getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever items shift.
        return position;
    }

    public void setMultiSelect() {
        isMultiSelect = true;
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    public void addOnItemClickCallback(Callback onItemClickCallback) {
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout is fixed when a holder is created, so switching mode later does not change
        // existing holders.
        int layoutId = isMultiSelect?R.layout.item_vk_dialog_selectable:R.layout.item_vk_dialog;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new DialogHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DialogHolder dialogHolder = (DialogHolder) holder;
        final VKMessage item = getItem(position);

        if(isMultiSelect) {
            // Checkbox state is restored from the map on every bind because holders are reused for
            // other dialogs.
            dialogHolder.chkSelect.setChecked(mCheckedDialogs.containsKey(item.id));
        }

        // All remaining row content is filled in by the helper.
        mDialogFetcher.fetchDialog(dialogHolder, item);
    }

    public void onDestroy() {
        imgCache.destroy();
        mCheckedDialogs.clear();
    }

    /**
     * Copies the checked messages into a new list sized to the map.
     */
    public ArrayList<VKMessage> getSelected() {
        ArrayList<VKMessage> list = new ArrayList<>(mCheckedDialogs.size());
        for(Map.Entry<Integer, VKMessage> item:mCheckedDialogs.entrySet()) {
            list.add(item.getValue());
        }
        return list;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Appends to the end of the list and refreshes the whole view.
     */
    public void addItems(ArrayList<VKMessage> list) {
        mList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Empties the list and the image cache, then refreshes the view.
     */
    public void clear() {
        mList.clear();
        imgCache.clear();
        notifyDataSetChanged();
    }

    public class DialogHolder extends RecyclerView.ViewHolder {
        public final TextView tvDialogTitle, tvMsgDate, tvUserMention, tvUnreadCount;
        public final EmojiTextView tvMessage;
        public final CircleImageView ivAvatar, ivAvatarFrom;
        public final ImageView ivOnline, imgUnreadIconOut, ivPinnedDialog;
        private CheckBox chkSelect;
        public final View msgContentView;

        public DialogHolder(View itemView) {
            super(itemView);
            tvDialogTitle = (TextView) UIUtils.getView(itemView, R.id.tvTitle);
            tvMsgDate = (TextView) UIUtils.getView(itemView, R.id.tvMsgDate);
            tvMessage = (EmojiTextView) UIUtils.getView(itemView, R.id.tvMessage);
            ivAvatar = (CircleImageView) UIUtils.getView(itemView, R.id.ivAvatar);
            ivAvatarFrom = (CircleImageView) UIUtils.getView(itemView, R.id.ivAvatarFrom);
            tvUnreadCount = (TextView) UIUtils.getView(itemView, R.id.tvUnreadCount);
            ivOnline = (ImageView) UIUtils.getView(itemView, R.id.ivOnlineStatus);
            msgContentView = UIUtils.getView(itemView, R.id.msgContentView);
            imgUnreadIconOut = (ImageView) itemView.findViewById(R.id.imgUnreadIconOut);
            tvUserMention = (TextView) itemView.findViewById(R.id.tvUserMention);
            ivPinnedDialog = (ImageView) itemView.findViewById(R.id.ivPinnedDialog);

            // The checkbox is looked up only in multi-select mode; otherwise chkSelect stays null.
            if(isMultiSelect) {
                chkSelect = (CheckBox) UIUtils.getView(itemView, R.id.chkSelect);
                chkSelect.setOnClickListener(onClickListener);
            }

            itemView.setOnClickListener(onClickListener);
        }

        /**
         * When the checkbox is clicked, its new state decides whether the dialog is added to or
         * removed from the map. The callback then gets the checked count with -1 as the position,
         * and this branch needs the callback to be set. A row click passes null and the position
         * instead. Both branches stop when the holder has no valid position or the position is
         * past the list's end.
         */
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.chkSelect) {
                    int position = getAdapterPosition();
                    if(mList.size() <= position || position == RecyclerView.NO_POSITION) return;
                    VKMessage item = getItem(position);
                    if(chkSelect.isChecked()) {
                        mCheckedDialogs.put(item.id, item);
                    }else{
                        mCheckedDialogs.remove(item.id);
                    }
                    onItemClickCallback.onCallback(mCheckedDialogs.size(), -1);
                }else{
                    if(onItemClickCallback != null) {
                        int position = getAdapterPosition();
                        if(mList.size() <= position || position == RecyclerView.NO_POSITION) return;
                        onItemClickCallback.onCallback(null, position);
                    }
                }
            }
        };
    }

}
