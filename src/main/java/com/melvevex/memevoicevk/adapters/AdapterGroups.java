/*
 * Feeds a RecyclerView with one title header followed by VK groups. Adapter position 0 is always
 * the header (view type 1), and each later position p maps to list index p-1, which is why
 * getItemCount adds headersCount and isEmpty compares against 1. Each group row shows the name,
 * the follower count with a plural word from a string array, an optional messages-disabled label
 * and an avatar loaded through ImageCache, whose callback refreshes the whole adapter. Clicks
 * reach the listener set before rows are created, and onDestroy releases the cache.
 */
package com.melvevex.memevoicevk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.vk.entities.VKGroup;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AdapterGroups extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private ArrayList<VKGroup> list = new ArrayList<>();
    private AdapterView.OnItemClickListener onItemClickListener;
    public final ImageCache imageCache;
    /**
     * Plural word forms for the follower count, read once from R.array.pluralFollowersCount and
     * handed to Utils.pluralValue on every bind.
     */
    private final String[] pluralMembersCount;
    public boolean isShowGroupMessagesLabel = false;
    /**
     * Number of rows placed before the data; the position arithmetic in onBindViewHolder and in
     * the click handler assumes it is 1.
     */
    private static final int headersCount = 1;
    public Header header = new Header();

    public AdapterGroups(Context ctx){
        imageCache = new ImageCache(ctx).setCallback(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }).setUseAnimation(false).setTagUrlToViews(true).setCacheLimit(50).setRefreshDelay(500);
        pluralMembersCount = ctx.getResources().getStringArray(R.array.pluralFollowersCount);
    }

    public ArrayList<VKGroup> getList(){
        return list;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public VKGroup getItem(int pos){
        return list.get(pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns 1 only for position 0, so this branch builds the header holder.
        if(viewType == 1){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_list_title_base, parent, false);
            VHHeader vh = new VHHeader(v);
            return vh;
        }

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false);
        final ViewHolder vh = new ViewHolder(view);
        // An empty tag makes the first bind's comparison with the photo URL fail, so the avatar is
        // loaded.
        vh.ivGroupAvatar.setTag("");
        // The listener is attached only when a holder is created, so setOnItemClickListener must
        // be called before rows exist for them to respond.
        if(onItemClickListener != null)
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row tag holds the adapter position set in onBindViewHolder, and
                    // subtracting the header gives the list index: tag 3 becomes index 2. The size
                    // check drops clicks whose index is past the end of the current list.
                    int pos = Integer.valueOf(view.getTag().toString()) - 1;
                    if(list.size() > pos)
                        onItemClickListener.onItemClick(null, view, pos, 0);
                }
            });

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 is the header and shows only header.text.
        if(position == 0){
            VHHeader hdr = (VHHeader)holder;
            hdr.txtTitle.setText(header.text);
            return;
        }

        ViewHolder vh = (ViewHolder)holder;
        VKGroup group = getItem(position-1);

        vh.itemView.setTag(position);

        vh.tvGroupName.setText(group.name);
        vh.tvMembersCount.setText(
                Utils.splitThousands("" + group.followers_count) + " " +
                        Utils.pluralValue(group.followers_count, pluralMembersCount));

        // The label appears only when isShowGroupMessagesLabel is on and the group's can_message
        // is false; in every other case it is GONE.
        if(!isShowGroupMessagesLabel)
            vh.tvGroupMessagesDisabled.setVisibility(View.GONE);
        else
            vh.tvGroupMessagesDisabled.setVisibility(group.can_message ? View.GONE : View.VISIBLE);

        // Skips the cache call when the avatar view's tag already equals this group's photo URL.
        if(!vh.ivGroupAvatar.getTag().toString().equals(group.photo))
            imageCache.setImageOrLoad(vh.ivGroupAvatar, group.photo, R.drawable.camera_200);
    }

    @Override
    public int getItemCount() {
        return list.size() + headersCount;
    }

    public int getListCount(){
        return list.size();
    }

    public boolean isEmpty(){
        // getItemCount always includes the header, so a count of 1 means there are no groups.
        return getItemCount() == 1;
    }

    public void clear(){
        list.clear();
        notifyDataSetChanged();
    }

    public void onDestroy(){
        imageCache.destroy();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0)
            return 1;
        return 2;
    }

    public class Header{
        private String text = "";

        /**
         * Changing the title rebinds the whole adapter because the header has no notify of its
         * own.
         */
        public void setText(String s){
            text = s;
            notifyDataSetChanged();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tvGroupName, tvMembersCount, tvGroupMessagesDisabled;
        private CircleImageView ivGroupAvatar;

        public ViewHolder(View itemView) {
            super(itemView);
            tvGroupName = (TextView)itemView.findViewById(R.id.tvGroupName);
            tvMembersCount = (TextView)itemView.findViewById(R.id.tvMembersCount);
            ivGroupAvatar = (CircleImageView)itemView.findViewById(R.id.ivGroupAvatar);
            tvGroupMessagesDisabled = (TextView)itemView.findViewById(R.id.tvGroupMessagesDisabled);
        }
    }

    class VHHeader extends RecyclerView.ViewHolder{
        TextView txtTitle;

        public VHHeader(View itemView) {
            super(itemView);
            txtTitle = (TextView)itemView.findViewById(R.id.txtHeader);
        }
    }
}
