/*
 * Renders tabs of tinted icons from a list of drawable resource ids and gives the selected tab a
 * grey background. onBindViewHolder tags each icon with its adapter position. The click listener,
 * set once per holder in onCreateViewHolder, reads that tag back, stores it as lastSelectPosition
 * and reports it through the Callback. setSelected stores a position and rebinds every item so the
 * highlight moves.
 */
package com.melvevex.memevoicevk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.memevoicevk.R;

import java.util.ArrayList;

public class AdapterEmojiTabs extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both colors are resolved once at construction, so binding only sets color ints.
     */
    private final int colorDefaultRes;
    private final int colorSelectedRes;
    final ArrayList<Integer> list;
    private  Callback onItemSelected = null;
    private int lastSelectPosition = 0;
    /**
     * Static, so it is shared by every instance. It is added to the list size in getItemCount and
     * subtracted before the list lookup: with fixedItems 1 and a list of 3 there are 4 items, and
     * position 2 reads list index 1.
     */
    public static int fixedItems = 0;

    /**
     * Only one callback is kept, and a later call replaces it; it receives the clicked view and
     * its adapter position.
     */
    public void setOnItemClickListenet(Callback callback){
        onItemSelected = callback;
    }

    public AdapterEmojiTabs(Context context, ArrayList<Integer> list){
        this.list = list;
        colorDefaultRes = context.getResources().getColor(R.color.md_white_1000);
        colorSelectedRes = context.getResources().getColor(R.color.md_grey_200);
    }

    /**
     * A full notifyDataSetChanged rebinds every visible tab, so the old tab loses the highlight
     * and the new one gains it.
     */
    public void setSelected(int position){
        lastSelectPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tabs_sticker_item, parent, false);
        ViewHolder vh = new ViewHolder(v);

        // The listener is attached once per holder, so the position is read from the tag at click
        // time, because a recycled holder shows other positions.
        vh.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the Integer set in onBindViewHolder, converted back through its
                // string form.
                int item = Integer.valueOf(v.getTag().toString());
                // This only stores the position; backgrounds change on the next bind, for example
                // through setSelected.
                lastSelectPosition = item;

                if (onItemSelected != null)
                    onItemSelected.onCallback(v, item);
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        vh.icon.setTag(position);
        int imgRes = list.get(position - fixedItems);

        UIUtils.setImageViewTint(vh.icon, imgRes, R.color.md_grey_700);

        // Compares adapter positions, so any fixedItems offset is included.
        if (position == lastSelectPosition)
            vh.icon.setBackgroundColor(colorSelectedRes);
        else
            vh.icon.setBackgroundColor(colorDefaultRes);
    }

    @Override
    public int getItemCount() {
        return list.size() + fixedItems;
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions.
        return position;
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public ViewHolder(View view) {
            super(view);
            icon = (ImageView) UIUtils.getView(view, R.id.ivIcon);
        }
    }
}
