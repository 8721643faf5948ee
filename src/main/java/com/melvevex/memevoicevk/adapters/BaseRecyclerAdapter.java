package com.melvevex.memevoicevk.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A RecyclerView adapter with header views at the top: the base draws the headers, subclasses
 * create and bind the other rows (positions keep counting the headers).
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private final ArrayList<View> mHeaders = new ArrayList<>();

    public abstract RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType);

    public abstract void onViewHolderBind(RecyclerView.ViewHolder holder, int position);

    public void addHeader(View header) {
        mHeaders.add(header);
        notifyDataSetChanged();
    }

    public int getHeadersCount() {
        return mHeaders.size();
    }

    public boolean isHeader(int position) {
        return position < mHeaders.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_HEADER) return onViewHolderCreate(parent, viewType);
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(frame) {
        };
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!isHeader(position)) {
            onViewHolderBind(holder, position);
            return;
        }
        FrameLayout frame = (FrameLayout) holder.itemView;
        View header = mHeaders.get(position);
        if (header.getParent() == frame) return;
        frame.removeAllViews();
        if (header.getParent() != null) ((ViewGroup) header.getParent()).removeView(header);
        frame.addView(header);
    }
}
