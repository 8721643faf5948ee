/*
 * Lists recent voice texts in a RecyclerView built on BaseRecyclerAdapter, whose
 * onViewHolderCreate and onViewHolderBind hooks are overridden here. The base class's header count
 * is added into getItemCount. Each row shows one RecentVoice text and a remove button, and taps on
 * the row or on the button are forwarded to two optional Callback objects set by the owner.
 */
package com.melvevex.memevoicevk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.entities.RecentVoice;

import java.util.ArrayList;

public class AdapterRecents extends BaseRecyclerAdapter{
    public ArrayList<RecentVoice> list = new ArrayList<>();
    private Callback onClickCallback, onRemoveItemCallback;

    /**
     * The context is not used, and the constructor keeps no state.
     */
    public AdapterRecents(Context ctx) {
    }

    public ArrayList<RecentVoice> getList(){
        return list;
    }

    public RecentVoice getItem(int pos){
        return list.get(pos);
    }

    public void setOnClickCallback(Callback onClickCallback) {
        this.onClickCallback = onClickCallback;
    }

    public void setOnRemoveItemCallback(Callback onRemoveItemCallback) {
        this.onRemoveItemCallback = onRemoveItemCallback;
    }

    @Override
    public RecyclerView.ViewHolder onViewHolderCreate(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_voice, parent, false);
        final ViewHolder vh = new ViewHolder(view);
        // Listeners are attached once per holder and read vh.getAdapterPosition() at click time,
        // so the reported position follows the row after items move or are removed. A null
        // callback turns the tap into a no-op.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onClickCallback != null)
                    onClickCallback.onCallback(null, vh.getAdapterPosition());
            }
        });
        vh.imgBtnRemoveRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onRemoveItemCallback != null)
                    onRemoveItemCallback.onCallback(vh, vh.getAdapterPosition());
            }
        });
        return vh;
    }

    @Override
    public void onViewHolderBind(RecyclerView.ViewHolder holder, int pos) {
        ViewHolder vh = (ViewHolder)holder;
        RecentVoice rv = getItem(pos);
        vh.tvRecentText.setText(rv.voiceText);
    }

    @Override
    public int getItemCount() {
        // The row count is the recent items plus the header count supplied by the base class.
        return list.size() + getHeadersCount();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tvRecentText;
        private ImageButton imgBtnRemoveRecent;

        public ViewHolder(View itemView) {
            super(itemView);
            tvRecentText = (TextView) UIUtils.getView(itemView, R.id.tvRecentText);
            imgBtnRemoveRecent = (ImageButton) UIUtils.getView(itemView, R.id.imgBtnRemoveRecent);
            // The close icon is tinted grey once, when the holder is made, not on every bind.
            imgBtnRemoveRecent.setImageDrawable(UIUtils.getVectorDrawableFiltered(itemView.getContext(), R.drawable.ic_close_black_24dp, R.color.md_grey_500));
        }
    }
}
