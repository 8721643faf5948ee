/*
 * Shows the meme voice collections as a paged list under two fixed header rows (custom voices and
 * favourites), with a search mode and a progress footer. One FastItemAdapter joins three
 * sub-adapters: headers, loaded collections and footer. Each LoadCollections run syncs through
 * FirebaseApi, reads a page from DBHelper in the background, then appends it on the UI thread.
 * Paging state (offset, listIsEnd, mSearchText, mLoader) is shared between the loader, the scroll
 * listener and reloadList. A click opens FragmentMemVoiceItems as a dialog and passes on the send
 * target set by setDialogToSend.
 */
package com.melvevex.memevoicevk.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.api.FirebaseApi;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.CollectionItem;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.adapters.FastItemAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.ui.items.ProgressItem;
import com.mikepenz.fastadapter.scroll.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function4;

public class FragmentMemCollections extends BaseFragment {

    /**
     * Built only once per fragment instance and kept when the view is recreated, so loaded items
     * survive a view rebuild.
     */
    private FastItemAdapter<AbstractItem<?>> mFastAdapter;

    private RecyclerView rvCollectionsList;
    private ProgressBar prgLoadCollections;
    private TextView tvListIsEmpty;
    private ItemAdapter itemsAdapter, footerAdapter;

    /**
     * Number of collection rows already read from the database. It is the offset of the next page,
     * and 0 means a first load.
     */
    private int offset=0;
    private LoadCollections mLoader; // the newest load; starting another cancels it
    /**
     * Set once a page comes back shorter than its limit. It stops onLoadMore and keeps the scroll
     * listener disabled.
     */
    private boolean listIsEnd = false;

    private ImageCache mImageCache;

    private String target_peer_id;

    private Callback onVoiceSelectedCallback;

    private String admin_group_id;

    /**
     * setRetainInstance(false) lets the fragment be recreated on configuration changes instead of
     * being kept. setDialogToSend must be called again on a new instance.
     */
    public static FragmentMemCollections getInstace(){
        FragmentMemCollections fragment = new FragmentMemCollections();
        fragment.setRetainInstance(false);
        return fragment;
    }

    //Открыть мем по КЛИКУ
    final Function4 onAdapterClickListener = new Function4<View, IAdapter<AbstractItem<RecyclerView.ViewHolder>>, AbstractItem, Integer, Boolean>() {
        @Override
        public Boolean invoke(View view, IAdapter<AbstractItem<RecyclerView.ViewHolder>> stringHolderIAdapter, AbstractItem item, Integer position) {
            if (item instanceof HeaderItem){
                if (((HeaderItem) item).type == 1)
                    showCustomUserVoices();
                else
                    showFavourites();
            }else {
                FragmentMemVoiceItems fragment = FragmentMemVoiceItems.newInstance(((CollectionAdapterItem) item).mCollectionItem.name);
                fragment.setDialogToSend(target_peer_id, admin_group_id, onVoiceSelectedCallback);
                // Showing a DialogFragment after state is saved throws IllegalStateException, so
                // the click is dropped in that case.
                if (!getFragmentManager().isStateSaved())
                    fragment.show(getFragmentManager(), "cw");
            }
            return false;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only admin_group_id is written here; target_peer_id and the callback are not restored by
        // onCreate.
        if (admin_group_id != null)
            outState.putString("admin_group_id", admin_group_id);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The dialog style must be set before super.onCreate so that it applies when the dialog is
        // built.
        if (isShowAsDialog)
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("admin_group_id"))
                admin_group_id = savedInstanceState.getString("admin_group_id");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_memes_collections, container, false);
        // When a thumbnail finishes loading, the callback redraws the whole adapter so that bound
        // rows pick up the image.
        mImageCache = new ImageCache(getContext()).useThumbs(true).setSaveImagesAsUrlHashSet(true).setCallback(new Runnable() {
            @Override
            public void run() {
                mFastAdapter.notifyAdapterDataSetChanged();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!isShowAsDialog)
            setHasOptionsMenu(true);

        prgLoadCollections = (ProgressBar) view.findViewById(R.id.prgLoadCollections);
        rvCollectionsList = (RecyclerView) findViewById(R.id.rvCollectionsList);
        prgLoadCollections.setVisibility(View.GONE);

        tvListIsEmpty = (TextView) findViewById(R.id.tvListIsEmpty);
        tvListIsEmpty.setVisibility(View.GONE);
        tvListIsEmpty.setOnClickListener(onClickListener);

        // Position numbers fix the order: headers at 0, collections at 1, footer at 2. reloadList
        // clears only itemsAdapter, so the headers stay.
        if (mFastAdapter==null){
            mFastAdapter = new FastItemAdapter<>();
            //для того чтоб footer был вне обычного адаптера
            ItemAdapter headerAdapter = ItemAdapter.items();
            mFastAdapter.addAdapter(0, headerAdapter);
            headerAdapter.add(new HeaderItem(1));
            headerAdapter.add(new HeaderItem(2));

            itemsAdapter = ItemAdapter.items();
            mFastAdapter.addAdapter(1, itemsAdapter);
            footerAdapter = ItemAdapter.items();
            mFastAdapter.addAdapter(2, footerAdapter);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rvCollectionsList.setLayoutManager(linearLayoutManager);
        rvCollectionsList.setAdapter(mFastAdapter);
        // Must run after footerAdapter exists, because the listener is built around it. A new
        // listener is added each time the view is created.
        rvCollectionsList.addOnScrollListener(endlessRecyclerOnScrollListener = newEndlessRecyclerOnScrollListener());
        mFastAdapter.setOnClickListener(onAdapterClickListener);

        // A recreated view with offset already above 0 reuses the kept items and starts no new
        // load.
        if (offset==0)
            new LoadCollections().execute();

        // In send mode the last used collection, if stored, opens straight away with its scroll
        // position restored.
        if (target_peer_id != null) {
            if (Sets.has("last_used_collection") && getFragmentManager() != null) {
                String last_c = Sets.getString("last_used_collection", "");
                if (!last_c.isEmpty()) {
                    FragmentMemVoiceItems fragment = FragmentMemVoiceItems.newInstance(last_c);
                    fragment.setDialogToSend(target_peer_id, admin_group_id, onVoiceSelectedCallback);
                    fragment.isRestoreScrollPosition = true;
                    fragment.show(getFragmentManager(), "cw");
                }
            }
        }
    }

    private void showCustomUserVoices() {
        FragmentMemVoiceItems fragment = FragmentMemVoiceItems.newInstance("_custom_user_collection");
        fragment.setDialogToSend(target_peer_id, admin_group_id, onVoiceSelectedCallback);
        fragment.show(getFragmentManager(), "cw");
    }

    private void showFavourites(){
        FragmentMemVoiceItems fragment = FragmentMemVoiceItems.newInstance("_favourite_collection");
        fragment.setDialogToSend(target_peer_id, admin_group_id, onVoiceSelectedCallback);
        fragment.show(getFragmentManager(), "cw");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search action is offered only when the fragment is not choosing a voice to send. The
        // string resource id doubles as the menu item id matched in onOptionsItemSelected.
        if (target_peer_id == null) {
            MenuItem item = menu.add(Menu.FIRST, R.string.menu_action_search, Menu.FIRST, R.string.menu_action_search).setIcon(R.drawable.ic_search_black_24dp);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (getResources().getBoolean(R.bool.is_night)){
                UIUtils.setMenuItemColorFilter(item, R.color.toolbar_text_color, getContext());
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.menu_action_search)
            showSearchDialog(item);
        return super.onOptionsItemSelected(item);
    }

    private String mSearchText = null;

    /**
     * Works as a toggle. With a search active it clears the search, restores the title and icon,
     * and reloads the full list. Otherwise it asks for search text.
     */
    private void showSearchDialog(final MenuItem item) {
        if (mSearchText != null){
            mSearchText = null;

            getActivity().setTitle(R.string.app_full_title);
            item.setIcon(R.drawable.ic_search_black_24dp);
            Toolbar toolbar = getActivity().getWindow().findViewById(R.id.toolbar);
            toolbar.setTitleTextColor(Color.BLACK);

            reloadList();

            return;
        }

        View v = UIUtils.inflate(getContext(), R.layout.dialog_input);
        final TextView tvTitleInput = (TextView) v.findViewById(R.id.tvTitleInput);
        final EditText edt = (EditText) v.findViewById(R.id.edtMessage);
        tvTitleInput.setText("Введите текст поиска");
        UIUtils.setTextColotRes(tvTitleInput, R.color.md_grey_500);
        edt.setLines(1);
        edt.setMaxLines(1);
        edt.setSingleLine(true);
        edt.setHint("");

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.menu_action_search)
                .setView(v)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnSearch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = edt.getText().toString().trim();
                        // An empty or blank query shows a toast and reopens the dialog, so the
                        // search mode is never entered with empty text.
                        if (text.isEmpty()){
                            MyToast.toast(getContext(), "Введите текст поиска");
                            showSearchDialog(item);
                        }else{
                            item.setIcon(R.drawable.ic_close_black_24dp);
                            // mSearchText must be set before reloadList, because the background
                            // load reads it for both the query and the pinned-list choice.
                            mSearchText = text;
                            reloadList();

                            getActivity().setTitle(getString(R.string.menu_action_search)+": "+text);
                            Toolbar toolbar = getActivity().getWindow().findViewById(R.id.toolbar);
                            toolbar.setTitleTextColor(getResources().getColor(R.color.md_grey_400));
                        }
                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {
                edt.requestFocus();
                UIUtils.showSoftKeyboard(edt);
            }
        });

        dialog.show();
    }

    /**
     * Resets paging to the first page and empties only the collection rows. The listener stays
     * disabled until postExecute finds more pages.
     */
    private void reloadList(){
        tvListIsEmpty.setVisibility(View.GONE);
        offset = 0;
        listIsEnd = false;
        endlessRecyclerOnScrollListener.disable();
        itemsAdapter.clear();
        mFastAdapter.notifyAdapterDataSetChanged();
        new LoadCollections().execute();
    }

    public void setDialogToSend(String target_peer_id, String admin_group_id, Callback onVoiceSelectedCallback) {
        this.target_peer_id = target_peer_id;
        this.onVoiceSelectedCallback = onVoiceSelectedCallback;
        this.admin_group_id = admin_group_id;
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the empty-list message retries the load without resetting offset.
            switch (v.getId()) {
                case R.id.tvListIsEmpty:
                    tvListIsEmpty.setVisibility(View.GONE);
                    new LoadCollections().execute();
                    break;
            }
        }
    };

    /**
     * Runs one page load: preExecute on the caller's side, doInBackground off the UI thread,
     * postExecute afterwards. Results are handed over through the collections field.
     */
    private class LoadCollections extends DataLoader {

        ArrayList<CollectionAdapterItem> collections;

        @Override
        public void preExecute() {
            // Only the newest loader may change offset and the list. An older one is cancelled and
            // checks cancelled before touching shared state.
            if (mLoader != null) mLoader.cancel();
            mLoader = this;
            // Disabled while loading so that scrolling cannot start overlapping page loads;
            // postExecute enables it again.
            endlessRecyclerOnScrollListener.disable();
            setLoadingAdapter();
        }

        @Override
        public void doInBackground() {

            new FirebaseApi().sync().syncCollections();

            // The first page recomputes CommonUtils.db_disabled from the stored setting compared
            // with 26. Later pages keep the value.
            if (offset == 0) //только при инициализации
                CommonUtils.db_disabled = Sets.getInteger("db_disabled_for", 0) == 26;


            // The first page asks for 100 rows and later pages for 300. For example, if 100 rows
            // come back, offset becomes 100 and the next request is 300 rows from 100; 250 rows
            // then mark the end.
            int limit = offset == 0 ? 100 : 300;
            ArrayList<CollectionItem> list1 = DBHelper.getInstance().getMemCollections(limit, offset, mSearchText);
            ArrayList<CollectionItem> list2 = null;

            // Pinned collections are added only to the first, unfiltered page, so a search or a
            // later page never repeats them.
            if (mSearchText == null && offset == 0)
                list2 = DBHelper.getInstance().getMemPinnedCollections();

            if (cancelled) return; // a newer load owns the offset and the list

            if (list1 != null) {
                offset += list1.size();
                collections = new ArrayList<>(list1.size());
                for (CollectionItem item : list1) {
                    CollectionAdapterItem adapterItem = new CollectionAdapterItem(item);
                    collections.add(adapterItem);
                }
            }

            if (list1 == null || list1.size() < limit)
                listIsEnd = true; //больше не отправлять запросы если список закончился

            if (list2 != null && !list2.isEmpty()){
                if (collections == null)
                    collections = new ArrayList<>(list2.size());

                // Each pinned item is inserted at index 0, so pinned rows end up above the page in
                // reverse order: [A, B] gives B, A, then the page.
                for (CollectionItem item : list2){
                    CollectionAdapterItem adapterItem = new CollectionAdapterItem(item);
                    collections.add(0, adapterItem);
                }
            }
        }

        @Override
        public void postExecute() {
            if (cancelled) return;
            // Posted to the RecyclerView's queue after setLoadingAdapter's post, so the footer
            // clear runs after the progress item was added.
            rvCollectionsList.post(new Runnable() {
                @Override
                public void run() {
                    footerAdapter.clear();
                    if (collections != null && !collections.isEmpty()){
                        synchronized (CollectionAdapterItem.class) {
                            for (CollectionAdapterItem item : collections)
                                itemsAdapter.add(item);
                        }
                    }else {
                        // The empty message appears only when no collection rows exist at all; an
                        // empty later page just ends paging silently.
                        if (itemsAdapter.getAdapterItemCount() == 0) {
                            tvListIsEmpty.setVisibility(View.VISIBLE);
                            if (mSearchText == null)
                                tvListIsEmpty.setText(R.string.text_list_is_empty);
                            else tvListIsEmpty.setText(R.string.text_not_found);
                        }
                    }

                    if (!listIsEnd)
                        endlessRecyclerOnScrollListener.enable();
                }
            });
        }
    }

    /**
     * The footer is cleared at once, but the progress item is added through a post to the
     * RecyclerView.
     */
    private void setLoadingAdapter(){
        footerAdapter.clear();

        rvCollectionsList.post(new Runnable() {
            @Override
            public void run() {
                ProgressItem progressItem = new ProgressItem();
                progressItem.setEnabled(false);
                footerAdapter.add(progressItem);
            }
        });
    }

    /**
     * Wraps one CollectionItem; its name selects the collection that FragmentMemVoiceItems opens.
     */
    private class CollectionAdapterItem extends AbstractItem<CollectionAdapterItem.ViewHolder>{

        private CollectionItem mCollectionItem;

        CollectionAdapterItem(CollectionItem collectionItem){
            mCollectionItem = collectionItem;
        }

        @Override
        public ViewHolder getViewHolder(View v) {
            return new ViewHolder(v);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.item_collection_main;
        }

        @Override
        public int getType() {
            // Shares one view type id for all collection rows, separate from the header rows' id,
            // so RecyclerView recycles them only among themselves.
            return R.id.fastadapter_item_adapter;
        }

        class ViewHolder extends FastAdapter.ViewHolder<CollectionAdapterItem> {
            TextView tvTitle;
            ImageView ivImage;
            CardView collectionViewItem;

            public ViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                collectionViewItem = (CardView) itemView.findViewById(R.id.collectionViewItem);
                ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
            }

            @Override
            public void bindView(CollectionAdapterItem item, List<?> payloads) {
                tvTitle.setText(item.mCollectionItem.title);
                // While db_disabled is set no avatar is requested, and a recycled row keeps
                // whatever image it showed before.
                if (!CommonUtils.db_disabled)
                    mImageCache.setImageOrLoad(ivImage, item.mCollectionItem.avatar, R.drawable.camera_50);
            }

            @Override
            public void unbindView(CollectionAdapterItem item) {
                tvTitle.setText(null);
            }
        }
    }

    private EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;

    // Built once footerAdapter exists: the listener leaves the footer's items out of its count.
    private EndlessRecyclerOnScrollListener newEndlessRecyclerOnScrollListener() {
        // onLoadMore checks listIsEnd again because the listener may fire before postExecute
        // disables it for good.
        return new EndlessRecyclerOnScrollListener(footerAdapter) {
        @Override
        public void onLoadMore(int currentPage) {
            if (!listIsEnd)
                new LoadCollections().execute();
        }
    };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache exists only after onCreateView, so it may still be null here.
        if (mImageCache != null)
            mImageCache.destroy();
    }


    /**
     * type 1 is the custom voices row, type 2 the favourites row. The click listener treats any
     * type other than 1 as favourites.
     */
    static class HeaderItem extends AbstractItem<HeaderItem.ViewHolder>{

        private int type;

        HeaderItem(int type){
            this.type = type;
        }

        @Override
        public ViewHolder getViewHolder(View v) {
            return new ViewHolder(v);
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            ImageView ivImage;

            public ViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvUploadHeaderTitle);
                ivImage = itemView.findViewById(R.id.ivImage);
                // Sets a default title when the holder is created; bindView replaces it according
                // to type.
                tvTitle.setText(R.string.text_custom_voice_collection);
            }
        }

        @Override
        public int getLayoutRes() {
            return R.layout.header_custom_voice_select;
        }

        @Override
        public int getType() {
            return R.id.uploadDoc;
        }

        @Override
        public void bindView(ViewHolder viewHolder, List<?> payloads) {
            super.bindView(viewHolder, payloads);
            if (type == 1) {
                viewHolder.tvTitle.setText(R.string.text_custom_voice_collection);
                viewHolder.ivImage.setImageResource(R.drawable.icon_download_64_2);
            }else if (type == 2){
                viewHolder.tvTitle.setText(R.string.title_favourite);
                viewHolder.ivImage.setImageResource(R.drawable.icon_favourite);
            }
        }
    }
}
