/*
 * RecyclerView adapter for a comment list that lays out header views first and then the entries of
 * mList, which mixes VKComment objects with native ad objects. Adapter positions below
 * headers.size() map to headers, and the rest shift down by that count into mList; getItemViewType
 * asks AdHelper whether that item is an ad or a comment. Comment rows are filled from the
 * VKComment, with avatars loaded through a shared ImageCache whose download callback refreshes the
 * whole list, and attachments rendered by FetchPostHelper. Avatar, likes and text clicks share one
 * listener that finds the comment through view tags, and onDestroy releases the cache and removes
 * the ads.
 */
package com.melvevex.memevoicevk.adapters;

import android.content.Context;
import android.graphics.Point;
import android.text.method.LinkMovementMethod;
import android.view.Display;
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
import com.melvevex.memevoicevk.App;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivityWallView;
import com.melvevex.memevoicevk.helpers.CommentsHelper;
import com.melvevex.memevoicevk.helpers.FetchPostHelper;
import com.melvevex.memevoicevk.utils.AdHelper;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.VKComment;
import com.vanniktech.emoji.EmojiTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AdapterComments extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private  final int TYPE_HEADER = 1;
    private  final int TYPE_ITEM = 2;
    private  final int TYPE_AD = 3;
    /**
     * Like colors are resolved once in the constructor and reused on every bind.
     */
    final int text_color_like_default, text_color_liked;
    private Callback onItemClickCallback;
    public Callback onPopupClickCallback;
    Context ctx;
    /**
     * Holds comments and ad objects in display order, indexed without the header offset.
     */
    public ArrayList<Object> mList = new ArrayList<>();
    /**
     * Header views stay in this list and are attached to a fresh container at each bind.
     */
    ArrayList<View> headers = new ArrayList<>();
    FetchPostHelper mFetchPostHelper;
    public ImageCache imgCache;
    /**
     * Records every ad inserted through addNativeAd so onDestroy can remove them from mList.
     */
    private List<Object> nativeAdsList = new ArrayList<>();
    final Runnable dwlCallback = new Runnable() {
        @Override
        public void run() {
            // Redraws every row when a download finishes, unless the cache's ignoreDownload flag
            // is set.
            if (!imgCache.ignoreDownload) notifyDataSetChanged();
        }
    };

    public AdapterComments(Context pCtx) {
        this.ctx = pCtx;
        // The cache is built first because FetchPostHelper is given the same instance; it is
        // configured with a 250 refresh delay and a limit of 20.
        this.imgCache = new ImageCache(ctx, dwlCallback).useThumbs(false).setRefreshDelay(250).setCacheLimit(20).setSaveImagesAsUrlHashSet(true);
        this.mFetchPostHelper = new FetchPostHelper(ctx, imgCache);

        // чтобы установить ШИРИНУ изображения, с помощью которой происходит последующая обрезка ширины (в соответствии с соотношением сторон), вычислим размер дисплея телефона
        Display display = UIUtils.scanForActivity(ctx).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // For example, a display 1080 pixels wide gives (int)(1080 / 100 * 95) = 1026.
        int width = (int) (size.x / 100f * 95f); // берем 95% ширины дисплея в качестве ширины изображения
        mFetchPostHelper.setImageForceWidth(width);
        text_color_like_default = ctx.getResources().getColor(R.color.gray_dark); // gray color
        text_color_liked = ctx.getResources().getColor(R.color.prim);
    }

    /**
     * pos is an mList index, not an adapter position; callers convert with getItemPosition first.
     */
    public Object getItem(int pos) {
        return this.mList.get(pos);
    }

    public int getHeadersCount() {
        return this.headers.size();
    }

    public void setOnItemClickCallback(Callback pOnItemClickCallback) {
        this.onItemClickCallback = pOnItemClickCallback;
    }

    /**
     * pos -1 appends, any other value inserts at that index; the full refresh follows because
     * every later position shifts.
     */
    public void addHeader(View v, int pos) {
        if (pos == -1) this.headers.add(v);
        else this.headers.add(pos, v);

        this.notifyDataSetChanged();
    }

    /**
     * Все ли элементы списка очищены или изначально он пустой
     */
    public boolean isEmptyItems() {
        return this.mList.isEmpty();
    }


    // добавляем нативную рекламу
    public void addNativeAd(int pos, Object ad) {
        // pos is an mList index. No notify is issued here, so the caller must refresh the list
        // after inserting.
        mList.add(pos, ad);
        nativeAdsList.add(ad);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // в зависимости от типа, инициализируем соответствующие View
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);
            final CommentHolder holder = new CommentHolder(v);

            // устанавливаем слушатель на весь элемент в списке
            v.setOnClickListener(new View.OnClickListener() {
                                     public void onClick(View arg0) {
                                         // holder.position is the mList index written in
                                         // onBindViewHolder, so the callback receives the
                                         // comment's index rather than the adapter position.
                                         if (onItemClickCallback != null)
                                             onItemClickCallback.onCallback(holder.itemView, holder.position);
                                     }
                                 }
            );

            return holder;
        } else if (viewType == TYPE_AD) {
            return AdHelper.createNativeViewHolder(parent);
        } else {
            // HEADER
            LinearLayout mainLayer = new LinearLayout(parent.getContext());
            // Each header holder is an empty vertical container; the real header view is attached
            // to it only at bind time.
            mainLayer.setOrientation(LinearLayout.VERTICAL);
            mainLayer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new HeaderView(mainLayer);
        }
    }

    /**
     * Converts an adapter position to an mList index, e.g. with 2 headers, position 5 becomes
     * index 3.
     */
    private int getItemPosition(int position) {
        return position - headers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == TYPE_HEADER) {
            HeaderView holderHeader = (HeaderView) holder;
            // A view can have only one parent, so the header is removed from any previous
            // container (by clearing that container) before being added here. Header index equals
            // the adapter position because headers come first.
            holderHeader.parentView.removeAllViews();
            View header = headers.get(position);
            ViewGroup vg = (ViewGroup) header.getParent();
            if (vg != null) vg.removeAllViews();
            holderHeader.parentView.addView(header);
        } else if (viewType == TYPE_AD) {
            // нативная реклама
            AdHelper.bindNativeAdToHolderView(getItem(getItemPosition(position)), holder);
        } else { // item
            final CommentHolder holderItem = (CommentHolder) holder;
            holderItem.position = position - headers.size();// !! yes, its important
            VKComment p = (VKComment) getItem(getItemPosition(position));

            // сохраняем объект в аве
            holderItem.avatar.setTag(R.id.id_comment_item, p);

            // The comment is tagged on the avatar, popup button, likes layer and text so the
            // shared click handlers can find it; tags are set again on each bind because holders
            // are reused for other comments.
            holderItem.btnPopup.setTag(R.id.id_comment_item, p);

            // если комментарий удален, показываем об этом соответствующий TextView
            if (p.deleted) holderItem.tvCommentDeleted.setVisibility(View.VISIBLE);
            else holderItem.tvCommentDeleted.setVisibility(View.GONE);


            // сохраняем объект и для лайков
            holderItem.layerLikes.setTag(R.id.id_comment_item, p);


            // подкрашиваем цвет лайков соответственно, лайкнул ли юзер коммент или нет
            holderItem.tvLikesCount.setTextColor(p.isLiked ? text_color_liked : text_color_like_default);

            // красим кнопку лайка в основной цвет если лайкнули
            if (p.isLiked) UIUtils.setImageViewTint(holderItem.imgBtnLike, R.drawable.icon_like_24, R.color.prim);
            else holderItem.imgBtnLike.setImageResource(R.drawable.icon_like_24);

            // Sets or loads the avatar from a URL derived from from_id, with camera_200 as the
            // placeholder resource.
            imgCache.setImageOrLoad(holderItem.avatar, VkUtils.getPhotoUrl(p.from_id), R.drawable.camera_200);

            holderItem.tvOwnerName.setText(VkUtils.getNameById(p.from_id));
            holderItem.tvCommentTime.setText(p.getDate());

            // текст комментария
            if (p.hasText()) {
                // The short body is shown, and a click on the text can replace it with
                // bodyOriginal (see onClickToCommentText).
                holderItem.tvCommentText.setText(p.bodyShort);
                holderItem.tvCommentText.setVisibility(View.VISIBLE);

                // сетим объект в текствью
                holderItem.tvCommentText.setTag(R.id.id_comment_item, p);
                // Sets the text view's callback tag to the current onPopupClickCallback on every
                // bind, replacing the value stored when the holder was built.
                holderItem.tvCommentText.setTag(R.id.id_callback_item, onPopupClickCallback);

            } else holderItem.tvCommentText.setVisibility(View.GONE);

            // реакция
            holderItem.tvLikesCount.setText("" + p.likes);

            // если лайков нет, прячем весь счетчик
            if (p.likes == 0) holderItem.tvLikesCount.setVisibility(View.GONE);
            else holderItem.tvLikesCount.setVisibility(View.VISIBLE); // иначе покажем


            // кому именно адресован ответ?
            if (!p.reply_to_user_id.isEmpty()) {
                // reply_to_user_id must be non-null; an empty id means the comment is not a reply
                // and the line is hidden.
                holderItem.tvReplyToUserName.setText(App.getContext().getString(R.string.label_comment_reply_to, VkUtils.getNameById(p.reply_to_user_id)));
                holderItem.tvReplyToUserName.setVisibility(View.VISIBLE);
            } else holderItem.tvReplyToUserName.setVisibility(View.GONE);

            // аттачи есть, покажем
            if (!p.hasAttachments()) {
                holderItem.mAttachmentsLayer.setVisibility(View.GONE);
            } else {
                holderItem.mAttachmentsLayer.setVisibility(View.VISIBLE);
                // The attachments layer is filled by FetchPostHelper each time the row is bound
                // with attachments.
                mFetchPostHelper.fetchView(p.attachment, holderItem.mAttachmentsLayer);
            }


        }
    }

    /* Определяет, какого типа холдер в этой позиции отображать */
    @Override
    public int getItemViewType(int position) {
        // Positions below the header count are headers; the rest are looked up in mList and
        // classified as ad or comment.
        if (position < this.headers.size())
            return TYPE_HEADER;
        else {
            // НАТИВНАЯ РЕКЛАМА
            Object item = getItem(getItemPosition(position));
            if (AdHelper.isNativeAd(item)) return TYPE_AD;
            else return TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        // The total is headers plus mList entries, ads included.
        return this.mList.size() + this.headers.size();
    }

    /**
     * A click while the click-state tag is "1" is swallowed and the tag reset to "0". Otherwise a
     * truncated comment is expanded in place and its tagged callback is told with code 2 so the
     * list can redraw, while a fully shown comment opens the context popup menu.
     */
    private static void onClickToCommentText(View view) {
        // устанавливаем текстовому полю, что на него кликнули
        if (view.getTag(R.id.id_text_click_state) == "1") {
            // клик на текст отменен (был клик по ссылке, отпустили клик)
            view.setTag(R.id.id_text_click_state, "0");
        } else {
            // обычный клик
            VKComment p = (VKComment) view.getTag(R.id.id_comment_item);
            // если текст был урезан, разрезаем, заменяем сокращенный на оригинальный. иначе показываем попап меню с действиями
            if (!p.bodyShort.equals(p.bodyOriginal)) {
                // This changes the shared VKComment, so afterwards bodyShort equals bodyOriginal
                // and the next plain click on it takes the popup branch.
                p.bodyShort = p.bodyOriginal;
                ((Callback) view.getTag(R.id.id_callback_item)).onCallback(null, 2);
            } else {
                view.setTag(R.id.id_comment_item, p);
                CommentsHelper.showPopupMenuFromContextClick(view);
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Releases the ad's interaction binding when its holder is recycled; AdHelper receives
        // every holder type here.
        AdHelper.unregisterNativeViewForInteraction(holder);
    }

    /**
     * Destroys the image cache and removes each recorded ad from mList, refreshing only when ads
     * were recorded; nativeAdsList itself is left unchanged.
     */
    public void onDestroy() {
        imgCache.destroy();
        if (!nativeAdsList.isEmpty()) {
            for (Object ad : nativeAdsList) {
                mList.remove(ad);
            }
            notifyDataSetChanged();
        }
    }

    final View.OnClickListener click = new View.OnClickListener() {
        public void onClick(View v) {
            // смотрим, на какой элемент кликнули
            switch (v.getId()) {
                case R.id.layerLikes:
                    // лайкнули
                    CommentsHelper.likeComment((VKComment) v.getTag(R.id.id_comment_item), (TextView) v.getTag(R.id.id_textview_count), AdapterComments.this);

                    // likeComment also receives this adapter, and a full refresh is still issued
                    // here afterwards.
                    notifyDataSetChanged(); // иначе не обновляется
                    break;

                case R.id.tvCommentBody: // клик по тексту комментария

                    onClickToCommentText(v);

                    break;

                case R.id.ivOwnerAva: // автар кликнули
                    // получаем юзера. считаем что у аватарки всегда айди юзера
                    VKComment p = (VKComment) v.getTag(R.id.id_comment_item);
                    // from_id goes to the profile helper as the owner id, and a confirmation
                    // dialog opens there.
                    ActivityWallView.startProfileActivity(v.getContext(), p.from_id);
                    break;
            }
        }
    };

    @Override
    public long getItemId(int position) {
        // Item ids are just positions, so they change whenever headers, ads or comments are
        // inserted before a row.
        return position;
    }

    class HeaderView extends RecyclerView.ViewHolder {
        public ViewGroup parentView;

        public HeaderView(ViewGroup itemView) {
            super(itemView);
            this.parentView = itemView;
        }
    }

    private class CommentHolder extends RecyclerView.ViewHolder {
        final CircleImageView avatar;
        final TextView tvOwnerName;
        final TextView tvCommentTime;
        final EmojiTextView tvCommentText;
        final TextView tvLikesCount;
        final ImageView imgBtnLike;
        final ImageButton btnPopup;
        final LinearLayout mAttachmentsLayer;
        /**
         * mList index of the bound comment, written in onBindViewHolder and read by the item click
         * listener.
         */
        int position;
        final TextView tvReplyToUserName;
        final View layerLikes;
        final TextView tvCommentDeleted;

        public CommentHolder(View v) {
            super(v);

            avatar = (CircleImageView) UIUtils.getView(v, R.id.ivOwnerAva);
            tvOwnerName = (TextView) UIUtils.getView(v, R.id.tvOwnerName);
            tvCommentTime = (TextView) UIUtils.getView(v, R.id.tvCommentTime);
            tvCommentText = (EmojiTextView) UIUtils.getView(v, R.id.tvCommentBody);
            mAttachmentsLayer = (LinearLayout) UIUtils.getView(v, R.id.layerAttachments);
            tvLikesCount = (TextView) UIUtils.getView(v, R.id.tvLikesCount);
            imgBtnLike = (ImageView) UIUtils.getView(v, R.id.imgBtnLike);
            btnPopup = (ImageButton) UIUtils.getView(v, R.id.btnPopup);
            tvReplyToUserName = (TextView) UIUtils.getView(v, R.id.tvReplyToUserName);
            layerLikes = UIUtils.getView(v, R.id.layerLikes);
            tvCommentDeleted = (TextView) UIUtils.getView(v, R.id.tvCommentDeleted);

            // слушатели
            btnPopup.setOnClickListener(CommentsHelper.onPopupClick);

            // установим адаптеру popup listener
            btnPopup.setTag(R.id.id_callback_item, onPopupClickCallback);

            // The likes counter is tagged on the popup button, likes layer and text so any handler
            // reading id_textview_count can update it.
            btnPopup.setTag(R.id.id_textview_count, tvLikesCount);

            layerLikes.setTag(R.id.id_textview_count, tvLikesCount);

            // слушатели на аватар и лайки
            avatar.setOnClickListener(click);
            layerLikes.setOnClickListener(click);
            // onPopupClickCallback is read when the holder is created, so it must be set before
            // the first holder exists; bind refreshes only the text view's copy of this tag, not
            // those on the popup button or likes layer.
            layerLikes.setTag(R.id.id_callback_item, onPopupClickCallback);

            // к текствью, разрешаем переход по ссылкам в ней и снимаем фокус с текст вью (иначе дефолтный макет в онтач переопределяет то, что пишем мы)
            tvCommentText.setMovementMethod(LinkMovementMethod.getInstance());
            // The click state starts at "0"; onClickToCommentText swallows a click when it finds
            // "1" and resets it.
            tvCommentText.setTag(R.id.id_text_click_state, "0"); // 1 - is click, 0 - no click
            tvCommentText.setOnClickListener(click);
            tvCommentText.setTag(R.id.id_textview_count, tvLikesCount);
            tvCommentText.setTag(R.id.id_callback_item, onPopupClickCallback); // чтобы обновлять адаптер 2

        }
    }

}
