/*
 * Lists documents in a RecyclerView, following any headers counted by BaseRecyclerAdapter, and
 * fills in that base class's onViewHolderCreate and onViewHolderBind hooks. Each row shows the
 * title, an info line with extension, readable size and a date worded by how recent it is, and
 * either a preview image from the ImageCache or an extension badge. Clicks and long clicks turn
 * the adapter position into a list index and hand it to the registered callbacks. The cache's
 * callback refreshes the list when previews finish loading.
 */
package com.melvevex.memevoicevk.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.vk.entities.Attachment;

import java.util.ArrayList;

public class AdapterDocs extends BaseRecyclerAdapter {
    public ArrayList<Attachment.Doc> list = new ArrayList<>();
    private Callback onItemClickCallback, onLongClickCallback;
    public ImageCache imageCache;
    /**
     * Set as the ImageCache callback, so a finished preview load rebinds all rows.
     */
    private final Runnable onUpdate = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    public AdapterDocs(RecyclerView parent, Context ctx) {
        imageCache = new ImageCache(ctx)
                .setCallback(onUpdate)
                .useThumbs(true);
    }

    /**
     * The list is emptied and refreshed before the cached images are cleared.
     */
    public void clear() {
        list.clear();
        notifyDataSetChanged();
        imageCache.clear();
    }

    @Override
    public RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document, parent, false);
        return new ViewHolder(v);
    }

    public void setClickCallback(Callback clickCallback) {
        onItemClickCallback = clickCallback;
    }

    public void setLongClickCallback(Callback longClickCallback) {
        onLongClickCallback = longClickCallback;
    }

    @Override
    public void onViewHolderBind(RecyclerView.ViewHolder holder, int position) {
        // Converts the adapter position to a list index: with two headers, position 5 becomes list
        // index 3.
        position -= getHeadersCount();
        final ViewHolder hv = (ViewHolder)holder;
        final Attachment.Doc item = list.get(position);
        hv.tvDocTitle.setText(item.title);
        String date;

        // Today and yesterday get a relative phrase plus the time; other dates this year get day,
        // month and time; older dates also include the year.
        if(Utils.isDateToday(item.date)) {
            date = CommonUtils.getString(R.string.text_today_at) +" "+
                    Utils.TimestampToDate(item.date, CommonUtils.getString(R.string.dateformat_today));
        }else if(Utils.isDateYesterday(item.date)) {
            date = CommonUtils.getString(R.string.text_yesterday_at) +" "+
                    Utils.TimestampToDate(item.date, CommonUtils.getString(R.string.dateformat_today));
        }else if(Utils.isDateThisYear(item.date)) {
            date = Utils.TimestampToDate(item.date, "d MMMM в HH:mm");
        }else{
            date = Utils.TimestampToDate(item.date, "d MMMM yyyy в HH:mm");
        }

        // The info line joins the extension, the readable size and the date with commas.
        hv.tvDocInfo.setText(item.ext +", "+Utils.convertBytesToReadableSize(item.sizeBytes) +", "+ date);

        // With no preview URL the extension badge replaces the image. Both visibilities are set in
        // each branch because holders are reused.
        if(TextUtils.isEmpty(item.preview_url)) {
            hv.ivPreview.setVisibility(View.GONE);
            hv.layerDocExt.setVisibility(View.VISIBLE);
            hv.tvDocExt.setText(item.ext);
        }else{
            hv.layerDocExt.setVisibility(View.GONE);
            hv.ivPreview.setVisibility(View.VISIBLE);
            imageCache.setImageOrLoad(hv.ivPreview, item.preview_url, R.drawable.camera_50);
        }

    }

    @Override
    public int getItemCount() {
        // Counts header positions as well as documents.
        return list.size() + getHeadersCount();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView tvDocTitle, tvDocInfo, tvDocExt;
        private final LinearLayout layerDocExt;
        private final ImageView ivPreview;

        public ViewHolder(View view) {
            super(view);
            layerDocExt = (LinearLayout) UIUtils.getView(view, R.id.layerDocExt);
            tvDocExt = (TextView) UIUtils.getView(view, R.id.tvDocExt);
            tvDocTitle = (TextView) UIUtils.getView(view, R.id.tvDocTitle);
            tvDocInfo = (TextView) UIUtils.getView(view, R.id.tvDocInfo);
            ivPreview = (ImageView) UIUtils.getView(view, R.id.ivPreview);
            view.setOnClickListener(this);

            // Returns false, leaving the event unconsumed, for a stale position, a header, or when
            // no long-click callback is set; otherwise it passes the list index, not the adapter
            // position.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    if(position == RecyclerView.NO_POSITION) return false;
                    if(isHeader(position)) return false;
                    position -= getHeadersCount();

                    if(onLongClickCallback != null) {
                        onLongClickCallback.onCallback(v, position);
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if(position == RecyclerView.NO_POSITION) return;
            if(isHeader(position)) return;
            position -= getHeadersCount();

            if(onItemClickCallback != null)
                onItemClickCallback.onCallback(v, position);
        }
    }
}
