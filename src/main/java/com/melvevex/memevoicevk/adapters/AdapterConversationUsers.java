/*
 * Shows a conversation's members in a RecyclerView, with any added header views placed before
 * them. Members arrive through addUsers into a full list and a shown list, and setFilter and
 * sortUsers rebuild the shown list from the full one. Every adapter position after the headers
 * indexes that shown list. Row binding takes per-row flags from the VKUser itself, and online,
 * last-seen and sex data from VkUtils.getUser. Avatars load through an ImageCache whose callback
 * refreshes every row, and row or kick-button clicks pass the shown-list index, stored as the view
 * tag, to the callbacks set beforehand.
 */
package com.melvevex.memevoicevk.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.App;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.VKUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AdapterConversationUsers extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Full member list; it keeps the current sort order and is the source filterItems copies from.
     */
    private ArrayList<VKUser> users = new ArrayList<>(50);
    /**
     * Rows actually shown, rebuilt by filterItems; getItem, removeItem, binding and clicks all
     * index into this list, not into users.
     */
    private ArrayList<VKUser> filteredUsers = new ArrayList<>();
    /**
     * onCreateViewHolder builds a header container for TYPE_HEADER and a member row for any other
     * type.
     */
    private static final int TYPE_HEADER=1, TYPE_ITEM=2, TYPE_AD=3;
    private ImageCache imageCache;
    /**
     * Header views occupy adapter positions 0 to size-1, ahead of every member row.
     */
    private ArrayList<View> headers = new ArrayList<>(1);
    private Callback onKickUser, onItemClickCalback;

    /**
     * Given to the ImageCache as its callback, so a finished avatar load rebinds all rows.
     */
    private final Runnable onRefresh = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };
    /**
     * Lower-cased filter; null or empty makes filterItems copy every user.
     */
    private String filterText=null;

    public void setItemClickCalback(Callback onItemClickCalback) {
        this.onItemClickCalback = onItemClickCalback;
    }

    public void setOnKickUser(Callback onKickUser) {
        this.onKickUser = onKickUser;
    }

    /**
     * A full refresh is needed because adding a header shifts the adapter position of every member
     * row by one.
     */
    public void addHeader(View header) {
        headers.add(header);
        notifyDataSetChanged();
    }

    public int getHeadersCount() {
        return headers.size();
    }

    /**
     * With one header, position 0 is the header and position 1 is shown member 0.
     */
    public boolean isHeader(int pos) {
        return pos < headers.size();
    }

    /**
     * The refresh callback is set on the cache here, before any avatar load can start.
     */
    public AdapterConversationUsers(Context ctx) {
        imageCache = new ImageCache(ctx)
                .setCallback(onRefresh)
                .setRounded(true)
                .useThumbs(true)
                .setSaveImagesAsUrlHashSet(true);
    }

    public void onDestroy() {
        imageCache.destroy();
    }

    /**
     * Lower-casing matches the lower-cased names in filterItems, so "AN" finds "Anna"; the shown
     * list is rebuilt and refreshed at once.
     */
    public void setFilter(String text) {
        filterText = text.toLowerCase();
        filterItems();
    }

    /**
     * Sorts the full list in place, then reapplies the current filter so the shown list takes the
     * new order.
     */
    public void sortUsers(boolean sortByOnline) {
        if(sortByOnline)
            Collections.sort(users, new LastSeenComparator());
        else
            Collections.sort(users, new JoinDateComparator());

        filterItems();
    }

    /**
     * Sorts newest last_seen first, reading last_seen from VkUtils.getUser rather than from the
     * VKUser itself. Non-empty values must be numeric, or Long.valueOf throws. Example: 200 vs 100
     * gives compareTo 1, times -1 is -1, so 200 comes first. When one side has an empty last_seen,
     * an id starting with "-" moves to the front and any other id moves to the end; two empty
     * values order the same way, and two of a kind count as equal.
     */
    private static class LastSeenComparator implements Comparator<VKUser> {
        @Override
        public int compare(VKUser a, VKUser b) {
            String lastSeen1 = VkUtils.getUser(a.id).getParam("last_seen"),
                    lastSeen2 = VkUtils.getUser(b.id).getParam("last_seen");

            if(lastSeen1.isEmpty() && lastSeen2.isEmpty()) {
                return Boolean.compare(b.id.startsWith("-"), a.id.startsWith("-"));
            }
            else if(lastSeen2.isEmpty()) {
                return b.id.startsWith("-")?1:-1;
            }
            else if(lastSeen1.isEmpty()) {
                return a.id.startsWith("-")?-1:1;
            }else{
                return Long.valueOf(lastSeen1).compareTo(Long.valueOf(lastSeen2)) * -1;
            }
        }
    }

    /**
     * Orders by join_date ascending, so the earliest joiner comes first: "100" against "200" gives
     * -1. An empty join_date sorts ahead of any non-empty one, and two empty values count as
     * equal. Non-empty values must parse as long, or Long.valueOf throws.
     */
    private static class JoinDateComparator implements Comparator<VKUser> {
        @Override
        public int compare(VKUser a, VKUser b) {
            String joinDate1 = a.getParam("join_date"),
                    joinDate2 = b.getParam("join_date");

            if(!joinDate1.isEmpty() && !joinDate2.isEmpty())
                return Long.valueOf(joinDate1).compareTo(Long.valueOf(joinDate2));
            else if(joinDate1.isEmpty() && joinDate2.isEmpty())
                return 0;
            else if(joinDate1.isEmpty())
                return -1;
            else if(joinDate2.isEmpty())
                return 1;
            return 0;
        }
    }

    /**
     * Keeps users whose display name from VkUtils.getNameById contains the filter as a substring,
     * preserving the order of users, and always notifies afterwards.
     */
    private void filterItems() {
        filteredUsers.clear();
        if(TextUtils.isEmpty(filterText)) {
            filteredUsers.addAll(users);
        }else{
            for(VKUser item:users) {
                if(VkUtils.getNameById(item.id).toLowerCase().contains(filterText))
                    filteredUsers.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * New items go into both lists without being checked against filterText, and nothing is
     * notified, so the caller must refresh the view.
     */
    public void addUsers(ArrayList<VKUser> items) {
        users.addAll(items);
        filteredUsers.addAll(items);
    }

    /**
     * Nothing is notified here; the caller refreshes the view.
     */
    public void clearList() {
        users.clear();
        filteredUsers.clear();
    }

    /**
     * Takes an index into the shown list; callers holding an adapter position subtract
     * getHeadersCount first.
     */
    public VKUser getItem(int position) {
        return filteredUsers.get(position);
    }

    /**
     * The index refers to the shown list, and the same object is then removed from the full list
     * by equality. Nothing is notified here.
     */
    public void removeItem(int position) {
        VKUser filteredItem = filteredUsers.remove(position);
        users.remove(filteredItem);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header's own view is added to this full-width vertical container at bind time, not
        // here.
        if(viewType == TYPE_HEADER) {
            LinearLayout linearLayout = new LinearLayout(parent.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return new HeaderHolder(linearLayout);
        }

        // The row and its kick button share one listener, which tells them apart by view id.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation_user, parent, false);
        ViewHolder viewholder = new ViewHolder(view);
        viewholder.itemView.setOnClickListener(onClickListener);
        viewholder.btnKick.setOnClickListener(onClickListener);
        // Spacing between the mobile-online icon and the status text.
        viewholder.tvOnline.setCompoundDrawablePadding(UIUtils.getPixelsFromDp(2));
        return viewholder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(position < headers.size()) {
            HeaderHolder hView = (HeaderHolder)holder;
            hView.parentView.removeAllViews();
            View view = headers.get(position);
            // A view can have only one parent, so the header is detached from whichever container
            // held it before; otherwise addView would throw.
            if(view.getParent() != null)
                ((ViewGroup)view.getParent()).removeAllViews();
            hView.parentView.addView(view);
            return;
        }

        // Converts the adapter position to a shown-list index: with one header, position 3 becomes
        // filteredUsers index 2.
        position -= headers.size();

        ViewHolder viewholder = ((ViewHolder) holder);
        viewholder.position = position;

        // These tags hold the shown-list index that onClickListener parses back.
        viewholder.itemView.setTag(position);
        viewholder.btnKick.setTag(position);

        final VKUser user = filteredUsers.get(position);
        viewholder.tvUserName.setText(VkUtils.getNameById(user.id));

        // The kick button shows only when canKick is "1"; GONE is set explicitly because holders
        // are reused.
        if(user.getParam("canKick").equals("1")) {
            viewholder.btnKick.setVisibility(View.VISIBLE);
        } else {
            viewholder.btnKick.setVisibility(View.GONE);
        }

        final boolean adminUser = user.getParam("isAdmin").equals("1");

        // The creator label needs both isAdmin and isCreator to be "1". Otherwise the row shows
        // the inviter's name, with wording chosen by the inviter's sex (2 picks title_invited_by,
        // any other value the alternative), prefixed by the admin label for admins.
        if(adminUser && user.getParam("isCreator").equals("1")) {
            viewholder.tvInvitedBy.setText(R.string.user_conversation_creator);
        } else{
            final String userId = user.getParam("invited_by");
            String invitedTitle = CommonUtils.getString(VkUtils.getUser(userId).getParamInt("sex") == 2
                    ? R.string.title_invited_by
                    : R.string.title_invited_by_female);

            if(adminUser) invitedTitle = CommonUtils.getString(R.string.user_conversation_admin) + ". " + invitedTitle;

            viewholder.tvInvitedBy.setText(invitedTitle + " " + VkUtils.getUserName(userId));
        }

        // The text is cleared when join_date is empty so a reused row does not keep an earlier
        // member's date.
        String joinDate = user.getParam("join_date");
        if(!TextUtils.isEmpty(joinDate)) {
            joinDate = Utils.TimestampToDateFormat(joinDate, CommonUtils.getString(R.string.dateformat_full));
            viewholder.tvJoinDate.setText(joinDate);
        } else viewholder.tvJoinDate.setText("");

        // Online members get blue text, plus a leading icon only when online_mobile is "1". The
        // drawable is cleared in every other case because a reused row may still carry it.
        if(VkUtils.getUser(user.id).getParam("online").equals("1")) {
            UIUtils.setTextColotRes(viewholder.tvOnline, R.color.md_blue_600);
            viewholder.tvOnline.setText(R.string.text_status_online);

            if(VkUtils.getUser(user.id).getParam("online_mobile").equals("1")) {
                Drawable icon = App.getContext().getResources().getDrawable(R.drawable.ic_is_online_mobile);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                viewholder.tvOnline.setCompoundDrawables(icon, null, null, null);
            } else {
                viewholder.tvOnline.setCompoundDrawables(null, null, null, null);
            }
        }
        else {
            // Offline members get grey text. A non-empty last_seen must parse as long; a time from
            // today shows as "today at" plus the time, any other time as a short date. The phrase
            // is chosen by sex, where 2 picks the male form.
            UIUtils.setTextColotRes(viewholder.tvOnline, R.color.md_grey_400);
            viewholder.tvOnline.setCompoundDrawables(null, null, null, null);

            final String lastSeenS = VkUtils.getUser(user.id).getParam("last_seen");
            if(!lastSeenS.isEmpty()) {
                String lastSeenFr;
                long lastSeen = Long.parseLong(lastSeenS);
                if(Utils.isDateToday(lastSeen)) {
                    lastSeenFr = CommonUtils.getString(R.string.text_today_at) +" "+
                            Utils.TimestampToDateFormat(lastSeenS, CommonUtils.getString(R.string.dateformat_today));
                }else{
                    lastSeenFr = Utils.TimestampToDateFormat(lastSeenS, CommonUtils.getString(R.string.dateformat_short));
                }
                int gender = VkUtils.getUser(user.id).getParamInt("sex");
                String last_seen = CommonUtils.getString(gender == 2 ? R.string.text_last_seen_male
                        : R.string.text_last_seen_female);
                viewholder.tvOnline.setText(last_seen + " " + lastSeenFr);
            }
            else {
                // With no last_seen, VkUtils.isGroup decides between the bot label and the plain
                // offline label.
                if(VkUtils.isGroup(user.id))
                    viewholder.tvOnline.setText(R.string.text_status_bot);
                else
                    viewholder.tvOnline.setText(R.string.text_status_offline);
            }
        }

        // The placeholder shows until the avatar loads; completion triggers onRefresh and a
        // rebind.
        imageCache.setImageOrLoad(viewholder.avatar, VkUtils.getPhotoUrl(user.id), R.drawable.camera_50);
    }

    public int getListSize() {
        return filteredUsers.size();
    }

    @Override
    public int getItemCount() {
        // One header and ten shown members give 11 positions.
        return getListSize() + headers.size();
    }

    @Override
    public int getItemViewType(int position) {
        if(position < headers.size()) return TYPE_HEADER;
        return TYPE_ITEM;
    }

    /**
     * Holds a member row's views; position is set to the shown-list index on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvUserName, tvInvitedBy, tvOnline, tvJoinDate;
        private ImageView avatar;
        private ImageButton btnKick;
        int position;

        public ViewHolder(View view) {
            super(view);
            this.tvUserName = (TextView) UIUtils.getHolderView(view, R.id.tvUserName);
            this.avatar = (ImageView) UIUtils.getHolderView(view, R.id.imageAva);
            this.btnKick = (ImageButton) UIUtils.getHolderView(view, R.id.imgBtnKick);
            this.tvInvitedBy = (TextView) UIUtils.getHolderView(view, R.id.tvInvitedBy);
            this.tvOnline= (TextView) UIUtils.getHolderView(view, R.id.tvOnline);
            this.tvJoinDate = (TextView) view.findViewById(R.id.tvJoinDate);
        }
    }

    /**
     * Wraps the LinearLayout container that a header view is placed into at bind time.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        public ViewGroup parentView;
        public HeaderHolder(ViewGroup itemView) {
            super(itemView);
            this.parentView = itemView;
        }
    }

    /**
     * The row branch fires only when the clicked view's id is parentLayout, so the row layout's
     * root needs that id. Both branches call their callback directly, so setOnKickUser and
     * setItemClickCalback must be called before the rows can be clicked.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.imgBtnKick) {
                int position = Integer.parseInt(v.getTag().toString());
                VKUser user = filteredUsers.get(position);
                onKickUser.onCallback(user, position);
            } else if(id == R.id.parentLayout) {
                int position = Integer.parseInt(v.getTag().toString());
                onItemClickCalback.onCallback(v, position);
            }
        }
    };
}
