/*
 * Shows one collection of short voice clips in a three-column grid, and lets the user preview,
 * share, save or send a selected clip as a voice message. It also keeps favourites and a
 * user-uploaded collection in the local database. MemesLoader pages rows out of DBHelper into
 * itemsAdapter, first syncing ordinary collections through FirebaseApi, while footerAdapter holds
 * a progress row and the endless scroll listener asks for more until a short page ends the list.
 * Tapping an item stores it in mSelectedMemItem, which the play, share, send, save and favourite
 * actions then read; its audio is cached as the MD5 of its URL plus an extension, downloaded by
 * DownloadVoice when missing, and played through SpeechUtil. Sending goes through
 * SendVoiceBackground, either straight to the peer given to setDialogToSend or to a dialog picked
 * in FragmentDialogs; the same class uploads user-picked files, which saveVoiceAsCustomFile then
 * adds to the custom collection.
 */
package com.melvevex.memevoicevk.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.DownloadFile;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.Const;
import com.melvevex.memevoicevk.MainActivity;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivityDialog;
import com.melvevex.memevoicevk.activity.ActivityLogin;
import com.melvevex.memevoicevk.api.FirebaseApi;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.CollectionItem;
import com.melvevex.memevoicevk.entities.LinkParser;
import com.melvevex.memevoicevk.entities.MemItem;
import com.melvevex.memevoicevk.helpers.DownloadToGalleryHelper;
import com.melvevex.memevoicevk.helpers.FFmpegHelper;
import com.melvevex.memevoicevk.helpers.OpenFileHelper2;
import com.melvevex.memevoicevk.helpers.VoiceRecordHelper;
import com.melvevex.memevoicevk.utils.AdHelper;
import com.melvevex.memevoicevk.utils.Analytics;
import com.melvevex.memevoicevk.utils.BackupUtils;
import com.melvevex.memevoicevk.utils.SpeechUtil;
import com.melvevex.memevoicevk.view.EmojiTextViewTouchFix;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.Attachment;
import com.melvevex.memevoicevk.vk.entities.VKMessage;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.adapters.FastItemAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.select.SelectExtension;
import com.mikepenz.fastadapter.ui.items.ProgressItem;
import com.mikepenz.fastadapter.scroll.EndlessRecyclerOnScrollListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kotlin.jvm.functions.Function4;

/**
 * Works either embedded or, when isShowAsDialog is set, as a full-width dialog without a title;
 * the dialog-only parts (volume keys, dismiss message) check for a dialog before acting.
 */
public class FragmentMemVoiceItems extends BaseFragment {


    /**
     * Chooses the data source: exactly "_custom_user_collection" means the user's uploads, any
     * name ending in "_favourite_collection" means favourites, and anything else is a synced
     * collection; isCustomCollection dereferences it, so it must be set by newInstance or restored
     * before onViewCreated.
     */
    private String mCollectionName;
    /**
     * Filled by setupToolbar from the collection's database row; it is read only while the adapter
     * is first built, where a non-empty value adds a HeaderTextItem at the top of the grid.
     */
    private String mCollectionDescription;
    private String mToolbarTitle; //в строке поиска, чтобы не получать каждый раз текст из toolbar
    /**
     * Null means no filter; any other value is passed to every DBHelper page query, and its
     * presence turns the search menu item into a "clear search" button.
     */
    private String mSearchText = null;

    private RecyclerView rvVoices;

    /**
     * Built once per retained instance: optional header adapter at the front, then itemsAdapter
     * with the clips, then footerAdapter with the loading row.
     */
    private FastItemAdapter fastAdapter;
    private ItemAdapter<MemAdapterItem> itemsAdapter;
    private ItemAdapter footerAdapter;
    private SelectExtension mSelectExtension;

    private ImageButton btnSendMemVoice;
    private ImageButton btnPlayMem;
    private ImageView btnPlayIcon;
    private ImageButton btnShareMemVoice;
    private ImageButton btnFavourite;
    private TextView tvSelectedCaption;
    private TextView tvSelectedTitle;
    private TextView tvListIsEmpty;
    private TextView tvToolbarTitle;
    private ProgressBar prgLoadingVoice;
    private ImageView btnAutoPlayIcon;


    /**
     * Pulses the play icon when a clip is ready but was not played automatically, hinting that the
     * user can press play.
     */
    private Animation scale;
    /**
     * When true, the next loaded page that adds items scrolls back to the position saved under
     * "last_test_pos"; restoreLastPosition clears it, so the jump happens once.
     */
    public boolean isRestoreScrollPosition = false;

    private AudioManager audioManager;
    /**
     * These three are set together by setDialogToSend; a non-null target_peer_id makes the send
     * button post directly to that peer and keeps the banner from showing.
     */
    private Callback onVoiceSelectedCallback;
    private String admin_group_id;
    private String target_peer_id;

    private MemItem mSelectedMemItem;
    /**
     * Playback state shared by playMem, playMemesClick and onPlayStopCallback: pressing a clip
     * while another plays stores it in mNextFile, sets isPlayNextOnManualStop, and stops the
     * current one so the stop callback starts the stored file.
     */
    private boolean isPlayNextOnManualStop = false;
    private String mNextFile = null;
    private boolean isPlaying = false;


    /**
     * setRetainInstance(true) keeps this object, its adapter and its paging counters alive when
     * the view is recreated, which is why onViewCreated builds the adapter only when fastAdapter
     * is null and loads only when offset is still 0.
     */
    public static FragmentMemVoiceItems newInstance(String collectionName) {
        FragmentMemVoiceItems frag = new FragmentMemVoiceItems();
        frag.mCollectionName = collectionName;
        frag.setHasOptionsMenu(true);
        frag.setRetainInstance(true);
        return frag;
    }


    /**
     * In dialog mode the no-title full-width style is set before the base onCreate runs, and
     * onStart then asks the base class to size the dialog full screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(isShowAsDialog)
            setStyle(STYLE_NO_TITLE, R.style.FullWidthDialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(isShowAsDialog)
            setShowAsFullScreenDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_memes_items_collection, container, false);
    }

    /**
     * Saves the collection key and, when present, the admin group id; onViewCreated reads them
     * back only into fields that are still null.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("collection", mCollectionName);
        if (admin_group_id != null)
            outState.putString("admin_group_id", admin_group_id);
        super.onSaveInstanceState(outState);
    }

    /**
     * Binds views, restores state, builds the adapter chain once and starts the first page load;
     * setupToolbar must run before the adapter block because it fills mCollectionDescription used
     * for the header.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Only with a dialog: the audio service is fetched and a key listener routes volume keys
        // to MainActivity.setVolumeChange.
        if (getDialog() != null) {
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            setOnKeyDownListener();
        }

        btnPlayMem = view.findViewById(R.id.btnPlayMem);
        btnPlayIcon = view.findViewById(R.id.btnPlayMemIcon);
        btnSendMemVoice = view.findViewById(R.id.btnSendMem);

        tvSelectedCaption = view.findViewById(R.id.tvSelectedCaption);
        tvSelectedTitle = view.findViewById(R.id.tvSelectedTitle);

        btnShareMemVoice = view.findViewById(R.id.btnShareMemVoice);
        tvListIsEmpty = view.findViewById(R.id.tvListIsEmpty);
        prgLoadingVoice = (ProgressBar) findViewById(R.id.prgLoadingVoice);
        btnAutoPlayIcon = (ImageView) findViewById(R.id.btnAutoPlayIcon);
        btnFavourite = (ImageButton) findViewById(R.id.btnFavourite);

        findViewById(R.id.frameHelp).setVisibility(View.GONE);
        rvVoices = view.findViewById(R.id.rvVoices);

        // The tag tracks whether the favourite button still has its initial grey tint;
        // setIsFavourite switches it to "true" and the primary colour on the first selection only.
        btnFavourite.setTag("false");
        btnFavourite.setColorFilter(getContext().getResources().getColor(R.color.md_grey_400));

        // Fields already set by newInstance or kept by the retained instance win over the bundle;
        // the bundle fills only what is null.
        if (savedInstanceState != null) {
            if (mCollectionName == null) {
                mCollectionName = savedInstanceState.getString("collection");
            }

            if (admin_group_id == null) {
                admin_group_id = savedInstanceState.getString("admin_group_id");
            }

        }

        scale = AnimationUtils.loadAnimation(getContext(), R.anim.scale_in_out);

        // One listener serves all six views and dispatches on the view id.
        UIUtils.setBatchClickListener(onClickListener, btnPlayMem, btnSendMemVoice, btnShareMemVoice,
                tvListIsEmpty, btnAutoPlayIcon, btnFavourite);

        setLongClickDescriptionForButtons();

        tvListIsEmpty.setVisibility(View.GONE);
        tvSelectedTitle.setText("");
        prgLoadingVoice.setVisibility(View.GONE);

        // The autoplay preference defaults to true here and in every other read of
        // "memes_autoplay", so an unset preference means autoplay on.
        setBtnAutoPlayIcon(Sets.getBoolean("memes_autoplay", true));

        if (getResources().getBoolean(R.bool.is_night)) {
            ImageButton btnAutoPlayIconCircle = (ImageButton) findViewById(R.id.btnAutoPlayIconCircle);
            btnAutoPlayIconCircle.setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.tts_btn_tint_color_disabled),
                    PorterDuff.Mode.MULTIPLY);
        }

        // Play, send and share stay disabled until a selected clip is present in the cache;
        // previewVoiceMem and DownloadVoice enable them.
        setEnabled(btnPlayMem, false);
        setEnabled(btnSendMemVoice, false);
        setEnabled(btnShareMemVoice, false);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_short_title);
        setupToolbar(toolbar);

        // Marking a favourite is not offered inside the custom or favourite collections;
        // changeFavourite also returns early for both.
        if (isCustomCollection() || isFavouriteCollection())
            btnFavourite.setVisibility(View.GONE);

        // Skipped when a retained instance already has an adapter, so a recreated view reattaches
        // the existing items instead of reloading them.
        if (fastAdapter == null) {
            fastAdapter = new FastItemAdapter();

            // Selection is handled by the extension; the item click listener calls select on the
            // tapped position so the chosen clip stays marked.
            mSelectExtension = new SelectExtension<>(fastAdapter);
            fastAdapter.addExtension(mSelectExtension);
            mSelectExtension.setSelectable(true);

            // itemsAdapter is inserted at order 0 and footerAdapter at 1; a header adapter added
            // later at 0 pushes both down, keeping the footer last.
            itemsAdapter = ItemAdapter.items();
            fastAdapter.addAdapter(0, itemsAdapter);
            footerAdapter = ItemAdapter.items();
            fastAdapter.addAdapter(1, footerAdapter);


            fastAdapter.setOnClickListener(onAdapterItemClickListener);

            ItemAdapter headerAdapter = null;
            if (!TextUtils.isEmpty(mCollectionDescription)) {
                headerAdapter = ItemAdapter.items();
                fastAdapter.addAdapter(0, headerAdapter);
                headerAdapter.add(new HeaderTextItem(mCollectionDescription));
            }


            // A custom collection gets the upload tile; when a description header already exists
            // the tile joins the same adapter after the text, otherwise a new header adapter is
            // made.
            if (isCustomCollection()) {
                if (headerAdapter == null) {
                    headerAdapter = ItemAdapter.items();
                    fastAdapter.addAdapter(0, headerAdapter);
                }
                headerAdapter.add(new HeaderItem());
            }

        }

        // Three vertical columns; headers call setFullSpan so they stretch across all three.
        StaggeredGridLayoutManager sm = new StaggeredGridLayoutManager(3, OrientationHelper.VERTICAL);
        rvVoices.setLayoutManager(sm);

        rvVoices.setAdapter(fastAdapter);
        rvVoices.setHasFixedSize(false);

        // Long press opens the context menu only for clip items; returning false for headers
        // leaves the event unhandled.
        fastAdapter.setOnLongClickListener(new Function4<View, IAdapter<IItem<?>>, IItem, Integer, Boolean>() {
            @Override
            public Boolean invoke(View view, IAdapter<IItem<?>> iiAdapter, IItem item, Integer position) {
                if(item instanceof MemAdapterItem){
                    customVoiceShowContextMenu((MemAdapterItem) item, view, position);
                    return true;
                }
                return false;
            }
        });

        //button labels are shown only the first two times
        int buttonsShowOnce = Sets.getInteger("show_once_buttons", 0);
        // Counter trace: stored 0 shows the labels and stores 1, stored 1 shows them and stores 2,
        // and from 2 on the labels are hidden and the counter is no longer written.
        if(buttonsShowOnce<2){
            Sets.set("show_once_buttons", buttonsShowOnce+1);
        } else {
            findViewById(R.id.labelPlayShowOnce).setVisibility(View.GONE);
            findViewById(R.id.labelSendShowOnce).setVisibility(View.GONE);
        }

        // Created here, after footerAdapter exists, since the listener is built around the footer
        // adapter.
        rvVoices.addOnScrollListener(endlessRecyclerOnScrollListener = newEndlessRecyclerOnScrollListener());

        // offset stays 0 until a page has loaded, so a retained instance whose pages are already
        // in the adapter does not start a second load.
        if(offset == 0)
            new MemesLoader().execute();

        // The banner is shown only when the screen is not in direct-send mode.
        if(target_peer_id == null)
            AdHelper.showBanner(findViewById(R.id.layerBanner));

    }

    /**
     * Returning true consumes the volume key events so the dialog does not pass them on; all other
     * keys return false and keep their default handling.
     */
    private void setOnKeyDownListener() {
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        MainActivity.setVolumeChange(audioManager, AudioManager.ADJUST_RAISE);
                        return true; // prevent the event from propagating
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        MainActivity.setVolumeChange(audioManager, AudioManager.ADJUST_LOWER);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    /**
     * A long press on any of the five toolbar-like buttons toasts its content description, giving
     * a text hint for the icon.
     */
    private void setLongClickDescriptionForButtons() {
        final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String text = v.getContentDescription().toString();
                MyToast.toast(getContext(), text);

                return true;
            }
        };
        btnAutoPlayIcon.setOnLongClickListener(onLongClickListener);
        btnShareMemVoice.setOnLongClickListener(onLongClickListener);
        btnSendMemVoice.setOnLongClickListener(onLongClickListener);
        btnPlayMem.setOnLongClickListener(onLongClickListener);
        btnFavourite.setOnLongClickListener(onLongClickListener);
    }

    private void setBtnAutoPlayIcon(boolean autoPlayIsEnable) {
        btnAutoPlayIcon.setImageResource(autoPlayIsEnable ?
                R.drawable.btn_volume_on_icon : R.drawable.btn_volume_off_icon);
    }

    /**
     * Menu ids: 1 deletes from the custom collection, 3 renames there, 2 removes from favourites,
     * and 4 saves to Downloads for every collection; save is enabled only when the pressed item is
     * the selected one, because saveFileToSdcard works on mSelectedMemItem rather than on the
     * pressed item.
     */
    private void customVoiceShowContextMenu(final MemAdapterItem memAdapterItem, View v, final int pos) {
        PopupMenu popupMenu = new PopupMenu(getContext(), v);

        if (isCustomCollection()) {
            popupMenu.getMenu().add(0, 1, 0, R.string.title_delete);
            popupMenu.getMenu().add(0, 3, 0, R.string.title_rename);
        } else if (isFavouriteCollection())
            popupMenu.getMenu().add(0, 2, 0, R.string.title_delete);

        final boolean isItemSelected = mSelectExtension.getSelectedItems().contains(memAdapterItem);
        MenuItem menuItem = popupMenu.getMenu().add(0, 4, 0, R.string.menu_save_to_file);
        menuItem.setEnabled(isItemSelected);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                MemItem mItem = memAdapterItem.memItem;

                switch (item.getItemId()) {
                    case 1: //удалить
                        DBHelper.getInstance().actionDeleteItem(mItem.collection_id, mItem.index);
                        break;
                    case 2: //удалить из избранного
                        DBHelper.getInstance().deleteFavourite("1", mItem.collection_id, mItem.index);
                        break;
                    case 3: //Переименовать
                        renameCustomVoiceTitle(mItem, pos);
                        break;

                    case 4:
                        saveFileToSdcard();
                        break;
                }

                // For both deletes the database row is gone already; the in-memory list entry is
                // removed and the whole adapter refreshed on the RecyclerView's next UI pass, and
                // a toast confirms the deletion.
                if (item.getItemId() == 1 || item.getItemId() == 2) {
                    rvVoices.post(new Runnable() {
                        @Override
                        public void run() {
                            itemsAdapter.getItemList().getItems().remove(memAdapterItem);
                            fastAdapter.notifyAdapterDataSetChanged();
                        }
                    });

                    MyToast.toast(getContext(), "Запись удалена");
                }

                return true;
            }

        });

        popupMenu.show();

    }


    /**
     * Edits the title of a custom clip in a one-line input dialog prefilled with the current
     * title.
     */
    private void renameCustomVoiceTitle(final MemItem memItem, final int pos) {
        View lay = UIUtils.inflate(getContext(), R.layout.dialog_input);
        TextView title = lay.findViewById(R.id.tvTitleInput);
        final EditText edt = lay.findViewById(R.id.edtMessage);
        edt.setLines(1);
        edt.setMaxLines(1);
        edt.setSingleLine(true);
        edt.setHint("");
        edt.setText(memItem.title);

        title.setText("Введите название");
        UIUtils.setTextColotRes(title, R.color.md_grey_500);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.menu_action_search)
                .setView(lay)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnSave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = edt.getText().toString().trim();
                        // An empty entry only shows a toast; the dialog is closing anyway, so
                        // nothing is saved and the old title stays.
                        if (value.isEmpty()) {
                            MyToast.toast(getContext(), "Введите название");
                            return;
                        } else {
                            // by collection and index: an item added in this session has no row id yet
                            DBHelper.getInstance().actionUpdateItemTitle(memItem.collection_id, memItem.index, value);
                            // The in-memory title is changed as well so the rebind shows it; pos
                            // is the adapter position, including headers, and is refreshed only
                            // while it is still inside the item count.
                            memItem.title = value;
                            if (rvVoices.getAdapter().getItemCount() > pos)
                                rvVoices.getAdapter().notifyItemChanged(pos);
                        }
                    }
                })
                .create();

        // Focus and the soft keyboard are requested after the dialog is shown so the field is
        // ready for typing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                edt.requestFocus();
                UIUtils.showSoftKeyboard(edt);
            }
        });

        dialog.show();

    }


    /**
     * Wires navigation, the menu and the title block; its title lookup also sets
     * mCollectionDescription, which onViewCreated needs right after this call.
     */
    private void setupToolbar(Toolbar toolbar) {
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetStartWithNavigation(0);

        toolbar.setNavigationIcon(
                UIUtils.getVectorDrawableFiltered(getContext(), R.drawable.back_arrow_white_material, R.color.md_grey_500));
        // Going back clears "last_used_collection" (written by sendMemVoice) and restores
        // MainActivity's banner; dismiss is called only while resumed, since dismissing commits a
        // fragment transaction that is not allowed after state has been saved.
        toolbar.setNavigationOnClickListener(v -> {
            AdHelper.onCloseFragment(getActivity());
            Sets.removeSetting("last_used_collection");

            if(getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).restoreBanner();

            if (isResumed())
                dismiss();
        });

        //menu
        ImageView toolbarNameIcon = toolbar.findViewById(R.id.toolbarImage);
        tvToolbarTitle = toolbar.findViewById(R.id.tvToolbarTitle);

        toolbar.inflateMenu(R.menu.menu_memevoices);


        MenuItem miAutoPlay = toolbar.getMenu().findItem(R.id.action_memes_autoplay);
        // The menu checkbox and the round autoplay button show the same preference; either one
        // updates the other's icon or check state through Sets.
        miAutoPlay.setChecked(Sets.getBoolean("memes_autoplay", true));

        if (getResources().getBoolean(R.bool.is_night)) {
            UIUtils.setMenuItemColorFilter(toolbar.getMenu().findItem(R.id.action_memes_search),
                    R.color.menu_icon_tint_color, getContext());
        }


        // The clear action exists only for custom and favourite collections, and the backup group
        // only for the custom one.
        if (!isCustomCollection() && !isFavouriteCollection())
            toolbar.getMenu().findItem(R.id.action_custom_collection_clear).setVisible(false);

        if (isCustomCollection()) {
            toolbar.getMenu().findItem(R.id.group_backup_collection).setVisible(true);
        }

        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {

                case R.id.action_dbg_showtips:
                    showShareHelp();
                    break;

                case R.id.action_dbg_showsendtips:
                    showSendHelp();
                    break;

                case R.id.action_custom_collection_clear:
                    if (isCustomCollection())
                        clearCustomCollection();
                    else if (isFavouriteCollection())
                        clearFavourites();
                    break;

                // Flips the checked state and stores it; unlike the round button, this path
                // neither toasts nor stops a clip that is playing.
                case R.id.action_memes_autoplay:
                    boolean autoPlayIsEnable = !item.isChecked();
                    item.setChecked(autoPlayIsEnable);
                    Sets.set("memes_autoplay", autoPlayIsEnable);
                    setBtnAutoPlayIcon(autoPlayIsEnable);
                    break;

                case R.id.action_custom_collection_backup:
                    new BackupUtils(getActivity()).backupCustomCollection();
                    break;


                case R.id.action_custom_collection_backuprestore:
                    // After a restore the list is emptied and loaded again from offset 0 so the
                    // restored rows appear.
                    new BackupUtils(getActivity()).restoreCustomCollection(new Callback() {
                        @Override
                        public void onCallback(Object data, int flag) {
                            itemsAdapter.clear();
                            reloadList();
                        }
                    });
                    break;

                case R.id.action_memes_search:
                    showSearchDialog(item);
                    break;
            }

            return true;
        });

        if (isCustomCollection()) {
            toolbarNameIcon.setImageResource(R.drawable.ic_mic_black_36dp);
            mToolbarTitle = getString(R.string.text_custom_voice_collection);
            tvToolbarTitle.setText(mToolbarTitle);
        } else if (isFavouriteCollection()) {
            toolbarNameIcon.setImageResource(R.drawable.icon_favourite);
            mToolbarTitle = getString(R.string.title_favourite);
            tvToolbarTitle.setText(mToolbarTitle);
        } else {
            // For synced collections the title and description come from the collection's database
            // row; without a row, mToolbarTitle stays null and no description header is built.
            CollectionItem cInfo = DBHelper.getInstance().getCollectionInfo(mCollectionName);
            if (cInfo != null) {
                mToolbarTitle = cInfo.title;
                tvToolbarTitle.setText(mToolbarTitle);
                mCollectionDescription = cInfo.description;

                if (!CommonUtils.db_disabled)
                    setToolbarAvatar(cInfo, toolbarNameIcon);
            }
        }

    }

    /**
     * The search item works as a toggle: with a search active it clears the filter, restores the
     * plain title in black, reloads everything and swaps the icon back to a magnifier.
     */
    private void showSearchDialog(MenuItem menuItem) {
        if (mSearchText != null) {
            //clear search
            mSearchText = null;
            tvToolbarTitle.setText(mToolbarTitle);
            UIUtils.setTextColotRes(tvToolbarTitle, R.color.md_black_1000);
            reloadList();
            menuItem.setIcon(R.drawable.ic_search_black_24dp);
            return;
        }

        View lay = UIUtils.inflate(getContext(), R.layout.dialog_input);
        TextView title = lay.findViewById(R.id.tvTitleInput);
        final EditText edt = lay.findViewById(R.id.edtMessage);
        edt.setLines(1);
        edt.setMaxLines(1);
        edt.setSingleLine(true);
        edt.setHint("");

        title.setText("Введите текст поиска");
        UIUtils.setTextColotRes(title, R.color.md_grey_500);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.menu_action_search)
                .setView(lay)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnSearch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = edt.getText().toString().trim();
                        // An empty query toasts and reopens the dialog instead of running a
                        // search.
                        if (text.isEmpty()) {
                            MyToast.toast(getContext(), "Введите текст поиска");
                            showSearchDialog(menuItem);
                        } else {
                            // A query turns the icon into a close mark, shows "search: text" in
                            // grey as the title, and reloads from the first page with the filter.
                            menuItem.setIcon(R.drawable.ic_close_black_24dp);
                            mSearchText = text;
                            tvToolbarTitle.setText(getString(R.string.menu_action_search) + ": " + text);
                            UIUtils.setTextColotRes(tvToolbarTitle, R.color.md_grey_400);

                            reloadList();
                        }
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                edt.requestFocus();
                UIUtils.showSoftKeyboard(edt);
            }
        });

        dialog.show();
    }

    /**
     * Deletes the rows of the current user's custom collection, whose key is built by
     * getOwnerCollectionName, then empties the grid on the UI queue and shows the empty label.
     */
    private void clearCustomCollection() {
        DBHelper.getInstance().clearCollection(getOwnerCollectionName());

        rvVoices.post(new Runnable() {
            @Override
            public void run() {
                itemsAdapter.clear();
                tvListIsEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Clears favourites stored for the current user id, then empties the grid and shows the empty
     * label the same way.
     */
    private void clearFavourites() {
        DBHelper.getInstance().clearFavourites(VkApi.getUserId());

        rvVoices.post(new Runnable() {
            @Override
            public void run() {
                itemsAdapter.clear();
                tvListIsEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads the collection avatar as a thumbnail into the toolbar icon.
     */
    private void setToolbarAvatar(final CollectionItem cInfo, ImageView toolbarNameIcon) {
        new ImageCache(getActivity())
                .setSaveImagesAsUrlHashSet(true)
                .useThumbs(true)
                .setDestroyOnSingleLoad(true)
                .loadImageToView(cInfo.avatar, toolbarNameIcon, 0);
    }


    /**
     * Exact match for the custom collection, while favourites match any key ending in the suffix.
     */
    private boolean isCustomCollection() {
        return mCollectionName.equals("_custom_user_collection");
    }

    private boolean isFavouriteCollection() {
        return mCollectionName.endsWith("_favourite_collection");
    }


    /**
     * file_url is either an http link or a VK doc id that has to be resolved first
     */
    private void convertDocIdToUrl(final MemItem mItem) {
        // Only custom items come here; an http URL plays at once, and anything else is treated as
        // a document id and resolved in the background first.
        if (mItem.file_url.startsWith("http")) {
            boolean isAutoplayEnabled = Sets.getBoolean("memes_autoplay", true);
            previewVoiceMem(mItem, isAutoplayEnabled);
        } else {
            new ConvertDocIdToUrl(mItem).execute();
        }
    }


    /**
     * Items are loaded by page
     * first page size = 200 items
     * next pages = 500
     */
    private int offset = 0;
    /**
     * offset counts clips already loaded and is the start row of the next query; isListEnd is set
     * when a page returns fewer rows than asked; isLoading blocks a second loader while one runs.
     * Trace: 200 rows at offset 0, then a request for 500 at offset 200 that returns 130, leaves
     * offset 330 and ends the list.
     */
    private boolean isListEnd = false;
    private boolean isLoading = false;

    /**
     * Disabled by MemesLoader when the list ends and re-enabled by reloadList.
     */
    private EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;

    // Built once footerAdapter exists: the listener leaves the footer's items out of its count.
    private EndlessRecyclerOnScrollListener newEndlessRecyclerOnScrollListener() {
        // onLoadMore ignores the page number it is given; the next page's start comes from offset,
        // and a load is skipped while one is running or after the last page.
        return new EndlessRecyclerOnScrollListener(footerAdapter) {
                @Override
                public void onLoadMore(int currentPage) {
                    if (isListEnd || isLoading)
                        return;

                    new MemesLoader().execute();
                }
            };
    }

    /**
     * Tapping a clip makes it the selected item, shows its title (favourites show the stored
     * favourite title before it), marks it in the selection extension and starts the preview; the
     * upload tile instead opens the file picker.
     */
    private Function4 onAdapterItemClickListener = new Function4<View, IAdapter<IItem<?>>, IItem, Integer, Boolean>() {
        @Override
        public Boolean invoke(View v, IAdapter<IItem<?>> iiAdapter, IItem item, Integer position) {
            if (item instanceof MemAdapterItem) {
                MemAdapterItem memAdapterItem = ((MemAdapterItem) item);
                mSelectedMemItem = memAdapterItem.memItem;

                tvSelectedCaption.setText(R.string.text_selected_memvoice);
                if (!isFavouriteCollection())
                    tvSelectedTitle.setText(memAdapterItem.memItem.title);
                else {
                    tvSelectedTitle.setText(memAdapterItem.memItem.fav_title + " - " + memAdapterItem.memItem.title);
                }

                mSelectExtension.select(position, false);

                // Custom clips may still hold a document id, so they go through the URL resolver;
                // others preview directly, and outside favourites the favourite icon is refreshed
                // for the new clip.
                if (isCustomCollection()) {
                    convertDocIdToUrl(memAdapterItem.memItem);
                } else {
                    boolean isAutoplayEnabled = Sets.getBoolean("memes_autoplay", true);
                    previewVoiceMem(memAdapterItem.memItem, isAutoplayEnabled);

                    if (!isFavouriteCollection())
                        setIsFavourite();
                }


            } else if (item instanceof HeaderItem) {
                // The permission request code is passed so that a grant lands in
                // onRequestPermissionsResult, which opens the picker again.
                openSelectVoiceDialog(getActivity(), Const.ACTION_REQUEST_PERMISSION_SELECT_VOICE, FragmentMemVoiceItems.this, getView());
            }

            return true;
        }
    };

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Tapping the empty or error label hides it and reloads from the first page, which
                // acts as a retry after a failed sync.
                case R.id.tvListIsEmpty:
                    tvListIsEmpty.setVisibility(View.GONE);
                    reloadList();
                    break;

                case R.id.btnSendMem:
                    sendMemVoice();
                    break;

                case R.id.btnShareMemVoice:
                    shareVoiceFile();
                    break;

                case R.id.btnPlayMem:
                    playMemesClick();
                    break;

                // Flips autoplay, updates the icon and toasts the new state; turning it off also
                // stops whatever is playing.
                case R.id.btnAutoPlayIcon:
                    boolean enabled = !Sets.getBoolean("memes_autoplay", true);
                    Sets.set("memes_autoplay", enabled);
                    setBtnAutoPlayIcon(enabled);

                    MyToast.toast(getContext(), enabled ? R.string.toast_autoplay_enabled : R.string.toast_autoplay_disabled);

                    if (!enabled) { //если выключено
                        SpeechUtil.stop();
                    }

                    break;

                case R.id.btnFavourite:
                    changeFavourite();
                    break;
            }
        }
    };
    /**
     * Loads one page: preExecute marks loading and shows the footer progress, doInBackground
     * queries the database, and postExecute adds the page and updates the empty label.
     */
    private class MemesLoader extends DataLoader {
        ArrayList<MemAdapterItem> items = new ArrayList<>();
        boolean listLoadedFromWeb = false;


        @Override
        public void preExecute() {
            isLoading = true;
            setLoadingAdapter();
        }

        @Override
        public void doInBackground() {
            // Synced collections are refreshed from the server first; listLoadedFromWeb later
            // tells an empty collection apart from a failed download.
            if (!isCustomCollection() && !isFavouriteCollection())
                //синхронизируем список с сервера, если не custom
                listLoadedFromWeb = new FirebaseApi().syncCollectionItems(mCollectionName);

            // The first page asks for 200 rows and later pages for 500, chosen by whether offset
            // is still 0.
            int limit = 500; // page size

            if (offset == 0)
                limit = 200; // первая страница
            ArrayList<MemItem> memItemsList = null;
            if (isCustomCollection()) {
                String collection_id = getOwnerCollectionName();
                memItemsList = DBHelper.getInstance().getMemVoiceItems(collection_id, limit, offset, mSearchText);

            } else if (isFavouriteCollection()) {
                memItemsList = DBHelper.getInstance().getFavourites(limit, offset, mSearchText);
            } else {
                memItemsList = DBHelper.getInstance().getMemVoiceItems(mCollectionName, limit, offset, mSearchText);
            }

            // items holds only this page, so offset grows by the page's row count.
            if (memItemsList != null) {
                for (MemItem mItem : memItemsList) {
                    items.add(new MemAdapterItem(mItem));
                }

                offset += items.size();
            }

            // A null result or a page shorter than its limit marks the end; a last page that is
            // exactly full is followed by one more query that returns fewer rows.
            if (memItemsList == null || memItemsList.size() < limit)
                isListEnd = true;
        }

        @Override
        public void postExecute() {
            // The empty label appears only when the adapter has no clips and this page added none.
            if (itemsAdapter.getAdapterItemCount() == 0 && (items == null || items.isEmpty())) {
                tvListIsEmpty.setVisibility(View.VISIBLE);

                // Without a search, a synced or local collection shows "list is empty", while a
                // failed sync shows a loading error, with a no-internet line added when no network
                // exists; with a search it shows "not found".
                if (mSearchText == null) {
                    if (listLoadedFromWeb || isCustomCollection() || isFavouriteCollection()) {
                        tvListIsEmpty.setText(R.string.text_list_is_empty);
                    } else {
                        tvListIsEmpty.setText(R.string.loading_data_error);

                        if (!Utils.isNetworkExists(getContext())) {
                            String text = getString(R.string.loading_data_error) + "\n" + getString(R.string.toast_no_internet_connection);
                            tvListIsEmpty.setText(text);
                        }
                    }
                } else {
                    tvListIsEmpty.setText(R.string.text_not_found);
                }
            } else {
                tvListIsEmpty.setVisibility(View.GONE);
            }


            // setLoadingAdapter added its progress row through the same RecyclerView post queue,
            // so this later post removes the row after it has been added; isLoading is released
            // here, on the UI side, where the scroll listener checks it.
            rvVoices.post(new Runnable() {
                @Override
                public void run() {
                    footerAdapter.clear();
                    isLoading = false;

                    if(items==null || items.isEmpty()) return;

                    itemsAdapter.add(items);

                    // Runs once the page is in the adapter, so the saved position can exist.
                    if(isRestoreScrollPosition) {
                        restoreLastPosition();
                    }

                }
            });


            // Stops the scroll listener from asking for pages once the last one has arrived.
            if (isListEnd) {
                endlessRecyclerOnScrollListener.disable();
            }

        }

        /**
         * При выборе файла для отпраки из ActivtyDialogs, окно закрывается и запоминается позиция в списке
         * Нужно восстановить
         */
        private void restoreLastPosition() {
            // The flag is cleared first so only one page load performs the jump. The position is
            // restored only if it is above 0 and inside the page just loaded; for a saved 40 and a
            // 200-row first page, the list scrolls to 40 and then aligns item 39 to the top.
            isRestoreScrollPosition =false;


            int lastPos = Sets.getInteger("last_test_pos", 0);
            if(lastPos > 0 & items.size() > lastPos) {
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) rvVoices.getLayoutManager();

                rvVoices.scrollToPosition(lastPos);
                layoutManager.scrollToPositionWithOffset(lastPos-1, 0);
            }

        }
    }

    /**
     * The first call after the view is built swaps the grey tint for the primary colour; each call
     * then shows a filled or outline icon from the favourite state stored for the selected clip.
     */
    private void setIsFavourite() {
        if (btnFavourite.getTag().equals("false")) {
            btnFavourite.setTag("true");
            btnFavourite.setColorFilter(getContext().getResources().getColor(R.color.prim));
        }

        if (DBHelper.getInstance().isFavourite(mSelectedMemItem.collection_id, mSelectedMemItem.index)) {
            btnFavourite.setImageResource(R.drawable.icon_favourite_black);
        } else {
            btnFavourite.setImageResource(R.drawable.icon_favourite);
        }
    }


    /**
     * Toggles the selected clip's favourite state with the same fixed owner value the context menu
     * uses for removal, toasts the result and updates the icon; it does nothing without a
     * selection or inside custom and favourite collections.
     */
    private void changeFavourite() {
        if (mSelectedMemItem == null)
            return;

        if (isCustomCollection() || isFavouriteCollection()) {
            return;
        }

        if (!DBHelper.getInstance().isFavourite(mSelectedMemItem.collection_id, mSelectedMemItem.index)) {

            DBHelper.getInstance().addFavourite("1", mSelectedMemItem.collection_id, mSelectedMemItem.index);
            MyToast.toast(getContext(), R.string.favourite_voice_added);
            btnFavourite.setImageResource(R.drawable.icon_favourite_black);

        } else {
            DBHelper.getInstance().deleteFavourite("1", mSelectedMemItem.collection_id, mSelectedMemItem.index);
            MyToast.toast(getContext(), R.string.favourite_voice_deleted);

            btnFavourite.setImageResource(R.drawable.icon_favourite);
        }

    }



    /**
     * Everything runs in one post on the UI queue so it comes after pending adapter posts;
     * isLoading is set before the new loader so the scroll listener cannot start another one, and
     * the adapter is emptied before offset returns to 0, so the first page of 200 fills an empty
     * list.
     */
    final void reloadList() {
        rvVoices.post(new Runnable() {
            @Override
            public void run() {
                isLoading = true;

                isListEnd = false;
                itemsAdapter.clear();
                offset = 0;
                // A short page may have turned the scroll listener off; the new list pages again.
                endlessRecyclerOnScrollListener.resetPageCount();
                endlessRecyclerOnScrollListener.enable();
                new MemesLoader().execute();
            }
        });

    }



    /**
     * Upload tile for the custom collection; tapping it opens the file picker through the item
     * click listener.
     */
    static class HeaderItem extends AbstractItem<HeaderItem.ViewHolder> {

        @Override
        public ViewHolder getViewHolder(View v) {
            return new ViewHolder(v);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.header_custom_voice_select;
        }


        @Override
        public int getType() {
            // Resource ids serve as view type keys, keeping this tile, the text header and the
            // clips in separate view pools.
            return R.id.uploadDoc;
        }

        @Override
        public void bindView(ViewHolder holder, List<? extends Object> payloads) {
            // Fresh full-span layout params with 5dp margins on every side make the tile cover the
            // whole row above the three columns.
            StaggeredGridLayoutManager.LayoutParams layoutParams =
                    new StaggeredGridLayoutManager.LayoutParams(StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                            StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = UIUtils.getPixelsFromDp(5);
            layoutParams.rightMargin = layoutParams.leftMargin;
            layoutParams.topMargin = layoutParams.leftMargin;
            layoutParams.bottomMargin = layoutParams.leftMargin;
            layoutParams.setFullSpan(true);
            holder.itemView.setLayoutParams(layoutParams);

            super.bindView(holder, payloads);
        }




        /**
         * The caption is fixed, so it is set once when the holder is created rather than on every
         * bind.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View v) {
                super(v);
                TextView tvTitle = v.findViewById(R.id.tvUploadHeaderTitle);
                tvTitle.setText(R.string.text_select_voice_from_gallery);
                UIUtils.setTextColotRes(tvTitle, R.color.prim);
            }
        }

    }

    /**
     * Collection description shown above the clips, full width.
     */
    static class HeaderTextItem extends AbstractItem<HeaderTextItem.ViewHolder> {
        private CharSequence text;

        public HeaderTextItem(String txt) {
            // The HTML is parsed and link-processed once, when the item is created, and not on
            // every bind.
            this.text = LinkParser.parseLinks(Html.fromHtml(txt));
        }

        @Override
        public ViewHolder getViewHolder(View v) {
            return new ViewHolder(v);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.header_collection_description;
        }




        @Override
        public int getType() {
            return R.id.txtHeader;
        }

        @Override
        public void bindView(ViewHolder holder, List<? extends Object> payloads) {
            holder.tvDescriptionText.setText(text);
            StaggeredGridLayoutManager.LayoutParams layoutParams =
                    new StaggeredGridLayoutManager.LayoutParams(StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                            StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = UIUtils.getPixelsFromDp(5);
            layoutParams.rightMargin = layoutParams.leftMargin;
            layoutParams.topMargin = layoutParams.leftMargin;
            layoutParams.bottomMargin = layoutParams.leftMargin;
            layoutParams.setFullSpan(true);
            holder.itemView.setLayoutParams(layoutParams);

            super.bindView(holder, payloads);
        }


        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvDescriptionText;

            public ViewHolder(View v) {
                super(v);
                tvDescriptionText = v.findViewById(R.id.tvDescriptionText);
                // The custom movement method makes the parsed links clickable inside the text.
                tvDescriptionText.setMovementMethod(EmojiTextViewTouchFix.LocalLinkMovementMethod.getInstance());
            }
        }

    }

    /**
     * Wraps one MemItem; the view shows only its title, and the MemItem is what selection,
     * preview, rename and delete work with.
     */
    public class MemAdapterItem extends AbstractItem<MemAdapterItem.ViewHolder> {
        public MemItem memItem;

        MemAdapterItem(MemItem memItem) {
            this.memItem = memItem;
        }

        @Override
        public ViewHolder getViewHolder(View v) {
            return new ViewHolder(v);
        }


        @Override
        public int getLayoutRes() {
            return R.layout.item_meme_voice;
        }

        @Override
        public int getType() {
            return R.id.fastadapter_item;
        }

        protected class ViewHolder extends FastAdapter.ViewHolder<MemAdapterItem> {
            TextView tvTitle;

            public ViewHolder(View view) {
                super(view);

                tvTitle = view.findViewById(R.id.tvTitle);
            }

            @Override
            public void bindView(MemAdapterItem item, List<? extends Object> payloads) {
                MemItem titleItem = item.memItem;
                tvTitle.setText(titleItem.title);

            }

            /**
             * Clears the title when the holder is recycled so a stale title does not show before
             * the next bind.
             */
            @Override
            public void unbindView(MemAdapterItem item) {
                tvTitle.setText(null);
            }
        }
    }


    /**
     * Resolves a custom clip's stored document id into a download URL, then previews it.
     */
    private class ConvertDocIdToUrl extends DataLoader {
        private MemItem memItem;
        private boolean loaded = false;

        ConvertDocIdToUrl(MemItem memItem) {
            this.memItem = memItem;
        }

        @Override
        public void preExecute() {
            prgLoadingVoice.setVisibility(View.VISIBLE);
            tvSelectedCaption.setText(R.string.text_status_loading);
        }

        @Override
        public void doInBackground() {
            // Nothing is resolved unless the user is authorized, which leaves loaded false and
            // shows a download error.
            if (VkApi.isAuthorized()) {
                String url = SpeechUtil.requestVKDocUrlByDocId(memItem.file_url);
                if (url != null) {
                    // The URL replaces the id both in memory and in the database, so the next tap
                    // on this clip takes the direct http path in convertDocIdToUrl.
                    memItem.file_url = url;
                    loaded = true;

                    // A URL ending in "mp3" marks the clip as MP3, which makes getExt pick ".mp3"
                    // for its cache file.
                    if (url.endsWith("mp3"))
                        memItem.isMP3 = true;

                    DBHelper.getInstance().updateCustomVoiceUrl(memItem, url);
                }
            }
        }

        @Override
        public void postExecute() {
            // On failure the caption shows the error and the action buttons are disabled, since no
            // cached file exists for this clip.
            if (loaded) {
                boolean isAutoplayEnabled = Sets.getBoolean("memes_autoplay", true);
                previewVoiceMem(memItem, isAutoplayEnabled);
            } else {
                tvSelectedCaption.setText(R.string.toast_download_error);
                MyToast.toast(getContext(), R.string.toast_download_error);

                setEnabled(btnPlayMem, false);
                setEnabled(btnShareMemVoice, false);
                setEnabled(btnSendMemVoice, false);

            }
            prgLoadingVoice.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the sharing tip over the grid. A frame that already has children means a tip is open,
     * so the call returns; the placeholder tokens "_wa_" and "_tg_" in the help text are covered
     * with icon spans.
     */
    private void showShareHelp() {
        if(!hasActivity())
            return;

        FrameLayout frameHelp = (FrameLayout) findViewById(R.id.frameHelp);
        if (frameHelp.getChildCount() > 0) //already showed
            return;

        frameHelp.setVisibility(View.VISIBLE);

        View.inflate(getContext(), R.layout.layout_tips_share_other, frameHelp);

        TextView textCloseHelp = frameHelp.findViewById(R.id.textCloseHelp);
        TextView textHelp = frameHelp.findViewById(R.id.textTip);
        Spanned source = Html.fromHtml(getString(R.string.help_text_share_to_social));
        SpannableStringBuilder spannable = new SpannableStringBuilder(source);
        int index = source.toString().indexOf("_wa_");
        spannable.setSpan(
                new ImageSpan(getContext(),
                        R.drawable.icon_share_whatsapp24),
                index, index + "_wa_".length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        int index2 = source.toString().indexOf("_tg_");
        spannable.setSpan(
                new ImageSpan(getContext(),
                        R.drawable.icon_share_telegram24),
                index2, index2 + "_tg_".length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);


        textHelp.setText(spannable, TextView.BufferType.SPANNABLE);

        // The list is disabled while the tip is open; tapping the tip or its close text removes
        // it, records that it was shown, enables the list again and stops the send button
        // animation.
        rvVoices.setEnabled(false);
        UIUtils.setBatchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) findViewById(R.id.frameHelp);
                parent.removeAllViews();
                parent.setVisibility(View.GONE);
                Sets.set("tip_share_memes_showed", true);
                rvVoices.setEnabled(true);

                btnSendMemVoice.clearAnimation();
            }
        }, textHelp, textCloseHelp);
    }

    /**
     * Same overlay scheme as the sharing tip, with the "_send_" token shown as an icon and the
     * send area pulsing until the tip is closed.
     */
    private void showSendHelp() {
        if(!hasActivity())
            return;

        FrameLayout frameHelp = (FrameLayout) findViewById(R.id.frameHelp);
        if (frameHelp.getChildCount() > 0) //already showed
            return;

        frameHelp.setVisibility(View.VISIBLE);

        View.inflate(getContext(), R.layout.layout_tips_send_help, frameHelp);

        TextView textCloseHelp = frameHelp.findViewById(R.id.textCloseHelp);
        TextView textHelp = frameHelp.findViewById(R.id.textTip);

        Spanned source = Html.fromHtml(getString(R.string.help_text_send_mem));
        int index = source.toString().indexOf("_send_");
        SpannableStringBuilder spannable = new SpannableStringBuilder(source);
        spannable.setSpan(new ImageSpan(getContext(), R.drawable.send_help_icon),
                index, index + "_send_".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        textHelp.setText(spannable, TextView.BufferType.SPANNABLE);

        rvVoices.setEnabled(false);

        final View wrapperSend = findViewById(R.id.wrapperSend);
        UIUtils.setBatchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) findViewById(R.id.frameHelp);
                parent.removeAllViews();
                parent.setVisibility(View.GONE);
                Sets.set("tip_send_memes_showed", true);
                rvVoices.setEnabled(true);
                wrapperSend.clearAnimation();
            }
        }, textHelp, textCloseHelp);

        // Scales the send wrapper from 100% to 110% around the absolute point 50,50 px over 600
        // ms, then back in reverse, repeating until clearAnimation is called.
        final Animation an = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, 50f, 50f);
        an.setDuration(600);
        an.setInterpolator(new LinearInterpolator());
        an.setRepeatMode(Animation.REVERSE);
        an.setRepeatCount(Animation.INFINITE);
        wrapperSend.startAnimation(an);
    }


    /**
     * A disabled button gets the disabled tint multiplied in; an enabled one gets the normal tint
     * in night mode and no filter otherwise, and the enabled flag is set last.
     */
    private void setEnabled(ImageView btn, boolean enabled) {
        if (!enabled) {
            if (getResources().getBoolean(R.bool.is_night)) {
                btn.setColorFilter(ContextCompat.getColor(getContext(), R.color.tts_btn_tint_color_disabled),
                        PorterDuff.Mode.MULTIPLY);
            } else {
                btn.setColorFilter(ContextCompat.getColor(getContext(), R.color.tts_btn_tint_color_disabled),
                        PorterDuff.Mode.MULTIPLY);
            }
        } else {
            if (getResources().getBoolean(R.bool.is_night)) {
                btn.setColorFilter(ContextCompat.getColor(getContext(), R.color.tts_btn_tint_color),
                        PorterDuff.Mode.MULTIPLY);
            } else {
                btn.setColorFilter(null);
            }
        }

        btn.setEnabled(enabled);
    }


    /**
     * The footer is emptied at once, but the progress row is added on the UI queue; the row is
     * disabled so it cannot be clicked or selected.
     */
    private void setLoadingAdapter() {
        footerAdapter.clear();
        rvVoices.post(new Runnable() {
            @Override
            public void run() {
                ProgressItem progressItem = new ProgressItem();
                progressItem.setEnabled(false);
                footerAdapter.add(progressItem);
            }
        });
    }

    /**
     * Must be called before the view is created, since onViewCreated checks target_peer_id for the
     * banner and sendMemVoice checks it for the send path.
     */
    public void setDialogToSend(String peer_id, String admin_group_id, Callback callback) {
        this.target_peer_id = peer_id;
        this.onVoiceSelectedCallback = callback;
        this.admin_group_id = admin_group_id;
    }


    /**
     * Cache extension for a clip; previewVoiceMem, shareVoiceFile, sendMemVoice and
     * SaveFileToSdCard all build the same name, MD5 of file_url plus this, so they find the same
     * file.
     */
    private String getExt(MemItem mSelectedMemItem) {
        return mSelectedMemItem.isMP3 ? ".mp3" : ".opus";
    }

    /**
     * confirm means play once the file is ready; with a null item the selection is cleared, a hint
     * is shown and the action buttons are disabled.
     */
    private void previewVoiceMem(MemItem memItem, boolean confirm) {
        mSelectedMemItem = memItem;

        if (memItem == null) {
            MyToast.toast(getContext(), R.string.hint_select_voice_to_send);
            setEnabled(btnPlayMem, false);
            setEnabled(btnShareMemVoice, false);
            setEnabled(btnSendMemVoice, false);
            return;
        }
        // The cache path is the cache directory plus "memvoices/" plus the MD5 of the URL and the
        // extension, so each URL is downloaded once; mkdirs makes sure the folder exists before
        // DownloadVoice writes into it.
        String fileName = Utils.getStringMD5(mSelectedMemItem.file_url) + getExt(mSelectedMemItem);
        String file = FileUtils2.getCacheDir(getContext()) + "memvoices/";
        new File(file).mkdirs();
        file = file + fileName;

        // Before a download starts, current playback is stopped and the buttons are disabled;
        // DownloadVoice enables them and plays or pulses when the file arrives.
        if (!new File(file).exists()) {
            if (isPlaying)
                SpeechUtil.stop();

            setEnabled(btnPlayMem, false);
            setEnabled(btnShareMemVoice, false);
            setEnabled(btnSendMemVoice, false);

            new DownloadVoice(mSelectedMemItem.file_url, file)
                    .setPlayAfterDownload(confirm).execute();
        } else {
            setEnabled(btnPlayMem, true);
            setEnabled(btnShareMemVoice, true);
            setEnabled(btnSendMemVoice, true);

            if (confirm) {
                playMem(file);
            } else {
                btnPlayIcon.startAnimation(scale);
            }
        }

    }


    /**
     * Starts a cached file. While another clip plays, the path is queued and the current clip
     * stopped, and onPlayStopCallback then starts the queued one.
     */
    private void playMem(final String filepath) {
        File fileForPlay = new File(filepath);
        if (!fileForPlay.exists()) {
            MyToast.toast(getContext(), "Play file error. Not found");
            return;
        }

        if (isPlaying) {
            mNextFile = filepath;
            isPlayNextOnManualStop = true;
            SpeechUtil.stop();
            return;
        }

        setStopButton();

        // isPlaying is set before the call so the stop callback can clear it; if playVoice throws,
        // it is cleared here and the play icon restored.
        isPlaying = true;
        try {
            SpeechUtil.playVoice(fileForPlay, onPlayStopCallback);
        } catch (Exception e) {
            isPlaying = false;
            setPlayButton();
            MyToast.toastL(getContext(), "Error playing voice file\n" + e.getMessage());
        }

    }

    /**
     * Runs when a clip ends or is stopped; isPlaying is cleared at once and the UI work goes
     * through runOnUi.
     */
    private Callback onPlayStopCallback = new Callback() {
        @Override
        public void onCallback(Object data, int flag) {
            isPlaying = false;

            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // A queued file from a manual stop is taken out of mNextFile before playing,
                    // so it plays once. Otherwise the play icon returns and the send tip, then the
                    // share tip, is shown once each across later plays.
                    if (isPlayNextOnManualStop) {
                        isPlayNextOnManualStop = false;
                        String nextFile = mNextFile;
                        mNextFile = null;
                        playMem(nextFile);

                    } else {
                        setPlayButton();

                        if (!Sets.getBoolean("tip_send_memes_showed", false))
                            showSendHelp();
                        else if (!Sets.getBoolean("tip_share_memes_showed", false))
                            showShareHelp();
                    }
                }
            });

        }
    };

    private void setStopButton() {
        btnPlayIcon.setImageResource(R.drawable.btn_stop_play_icon);
    }

    private void setPlayButton() {
        btnPlayIcon.setImageResource(R.drawable.btn_play_icon);
    }



    /**
     * Works as play/stop: while playing it stops and resets the icon, otherwise it previews the
     * selected clip with playback forced on.
     */
    private void playMemesClick() {
        if (isPlaying) {
            SpeechUtil.stop();
            isPlaying = false;

            setPlayButton();
            return;
        }

        previewVoiceMem(mSelectedMemItem, true);
    }

    /**
     * Copies the cached clip of the given item into a "vk_voices" folder under the public
     * Downloads directory, and shows the saved path on success.
     */
    private class SaveFileToSdCard extends DataLoader {
        String savedFilePath;
        boolean savedSuccess = false;
        MemItem memItem;

        SaveFileToSdCard(MemItem memItem) {
            this.memItem = memItem;
        }

        @Override
        public void preExecute() {
            prgLoadingVoice.setVisibility(View.VISIBLE);
        }

        @Override
        public void doInBackground() {
            String fileName = Utils.getStringMD5(memItem.file_url) + getExt(memItem);
            String file = FileUtils2.getCacheDir(getContext()) + "memvoices/" + fileName;

            File f = new File(file);
            // The clip must already be in the cache, which happens only after it was selected and
            // downloaded; otherwise a toast asks the user to select it first.
            if (!f.exists()) {
                MyToast.toast(getContext(), "Ошибка, файл еще не загружен.\nДля загрузки выделите файл");
                return;
            }


            File dlFolder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);

            dlFolder = new File(dlFolder, "vk_voices");
            if (!dlFolder.exists())
                dlFolder.mkdirs();

            // Before Android Q the folder is written through the File API, so it must be writable;
            // on Q and later the copy goes through FileUtils2.copyFileNew with a relative
            // Downloads path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (!dlFolder.canWrite()) {
                    MyToast.toast(getContext(), "Ошибка, нет доступа к папке\n" + dlFolder.getAbsolutePath());
                    return;
                }
            }


            // Characters other than Latin and Cyrillic letters, digits, dot and hyphen become
            // underscores, and the name is cut to 32 characters; "Hello, world!" becomes
            // "Hello__world_" and is saved as "Hello__world_.ogg" for a non-MP3 clip.
            String title = memItem.title.replaceAll("[^a-zA-Zа-яА-Я0-9.-]", "_");
            if (title.length() > 32)
                title = title.substring(0, 32);

            // Non-MP3 clips, cached as ".opus", are saved with ".ogg".
            String ext = memItem.isMP3 ? ".mp3" : ".ogg";

            File saveTo = new File(dlFolder, title + ext);
            savedFilePath = saveTo.getAbsolutePath();

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FileUtils2.copyFileNew(getContext(), f, Environment.DIRECTORY_DOWNLOADS + "/vk_voices", title + ext);
                    savedSuccess = true;
                } else {
                    FileUtils2.copyFile(f, saveTo);
                    if (!saveTo.exists()) {
                        MyToast.toastL(getContext(), "Save file error:\n" + saveTo.getAbsolutePath());
                        return;
                    }

                    savedSuccess = true;
                }

            } catch (Exception e) {
                MyToast.toastL(getContext(), e.getMessage());
                MyLog.sendAcraReport(e, null);
            }

        }

        @Override
        public void postExecute() {
            prgLoadingVoice.setVisibility(View.GONE);
            if (savedSuccess) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Файл сохранен по пути:\n" + savedFilePath)
                        .setPositiveButton(R.string.btnOk, null)
                        .show();
            }
        }
    }


    /**
     * The write permission check comes first and may end the call; the selected clip is read after
     * it.
     */
    private void saveFileToSdcard() {
        if (!DownloadToGalleryHelper.checkStorageWritePermission(getContext()))
            return;

        if (mSelectedMemItem == null) {
            MyToast.toast(getContext(), "Ошибка null, выделите файл");
            return;
        }


        new SaveFileToSdCard(mSelectedMemItem).execute();
    }


    /**
     * Shares the selected clip through the system chooser, from a copy made on a background
     * thread.
     */
    private void shareVoiceFile() {
        if (mSelectedMemItem == null) {
            MyToast.toast(getContext(), R.string.hint_select_voice_to_send);
            setEnabled(btnPlayMem, false);
            setEnabled(btnShareMemVoice, false);
            setEnabled(btnSendMemVoice, false);
            return;
        }

        String fileName = Utils.getStringMD5(mSelectedMemItem.file_url) + getExt(mSelectedMemItem);
        String fileSource = FileUtils2.getCacheDir(getContext()) + "memvoices/" + fileName;
        // A unique share name is made from the current seconds and a random number from 0 to 99998
        // joined together; with seconds S and 42 the copy is "audiomessage_S42.opus.ogg" in the
        // cache directory.
        final String shareFilename = "audiomessage_" + System.currentTimeMillis() / 1000 + new Random().nextInt(99999);
        final File sourceFile = new File(fileSource);
        final File targetFile = new File(FileUtils2.getCacheDir(getContext()) + shareFilename + ".opus.ogg");
        final String fileOgg = targetFile.getAbsolutePath();

        // Share stays disabled while the copy runs, and at the end it is set back to whatever
        // state the play button has.
        setEnabled(btnShareMemVoice, false);

        new Thread() {

            public void run() {
                try {
                    FileUtils2.copyFile(sourceFile, targetFile);
                    if (!targetFile.exists())
                        throw new IOException("File not found " + fileOgg);

                } catch (Exception e) {
                    MyToast.toastL(getContext(), e.getMessage());
                    return;
                }

                try {

                    // The copy is exposed through the app's FileProvider authority, with read
                    // permission granted to the receiving app through the intent flags.
                    Uri uri = FileProvider.getUriForFile(getContext(), "com.melvevex.memevoicevk.fileprovider", targetFile);

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("audio/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.action_share)), 543);

                    Analytics.sendReport("Share", "MemShare", mCollectionName);

                } catch (Exception e) {
                    MyToast.toastL(getContext(), "Отсутствует приложение для отправки");
                    Analytics.sendError("Share", e);
                }

                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        setEnabled(btnShareMemVoice, btnPlayMem.isEnabled());
                    }
                });

            }


        }.start();
    }


    /**
     * Stops playback, remembers this collection as last used, and sends the cached clip either
     * straight to the target peer or to a dialog picked in FragmentDialogs after a confirmation.
     */
    private void sendMemVoice() {
        if (mSelectedMemItem == null) {
            MyToast.toast(getContext(), R.string.hint_select_voice_to_send);
            setEnabled(btnPlayMem, false);
            setEnabled(btnShareMemVoice, false);
            setEnabled(btnSendMemVoice, false);
            return;
        }

        final String fileName = Utils.getStringMD5(mSelectedMemItem.file_url) + getExt(mSelectedMemItem);
        String file = FileUtils2.getCacheDir(getContext()) + "memvoices/" + fileName;


        SpeechUtil.stop();

        Sets.set("last_used_collection", mCollectionName);

        if (target_peer_id != null) {
            sendVoiceToTargetPeer(file);
        } else {
            final String filepath = file;

            FragmentDialogs.newInstance(new Callback() {
                @Override
                public void onCallback(Object result, int flag) {
                    VKMessage dlg = (VKMessage) result;
                    dialogConfirmSend(dlg, filepath, false);
                }
            }).show(getFragmentManager(), "sendVoice");
        }


    }

    /**
     * Handles only the file picker result: the URI is turned into a path, and a path that is null
     * or does not exist ends with a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Const.ACTION_SELECT_FILE_FOR_ATTACH) {
            if (resultCode != Activity.RESULT_OK)
                return;

            String filePath = null;
            Uri uri = data.getData();
            filePath = OpenFileHelper2.getPath(getContext(), uri);

            if (filePath == null || !new File(filePath).exists()) {
                MyToast.toast(getContext(), R.string.toast_error_file_not_found);
                return;
            }

            onOpenVoiceFileSelected(filePath, true);
        }

    }

    /**
     * If auto-convert is on (default true) and CommonUtils.checkAudioChannels rejects the file,
     * FFmpeg converts it and this method runs again with checking off, so at most one conversion
     * happens. The file is then uploaded only, with the current user as peer, to become a custom
     * clip.
     */
    private void onOpenVoiceFileSelected(final String filePath, boolean checkNeedConvert) {
        if (checkNeedConvert && Sets.getBoolean("autoconvert_to_mono", true)) {
            if (!CommonUtils.checkAudioChannels(filePath)) {
                FFmpegHelper.convertAudio(getActivity(), filePath, new Callback() {
                    @Override
                    public void onCallback(Object data, int flag) {
                        String filenew = data.toString();
                        onOpenVoiceFileSelected(filenew, false);

                    }
                });
                return;
            }
        }

        VKMessage vkMessage = new VKMessage();
        vkMessage.isChat = false;
        vkMessage.peer_id = VkApi.getUserId();

        sendVoice(vkMessage, filePath, true);
    }


    /**
     * Static so it can be called without this fragment; with a fragment, both the permission
     * request and the picker result come back to that fragment.
     */
    public static void openSelectVoiceDialog(final Activity activity, int proc_request_code, final Fragment fragment,
                                             View view) {
        // Without authorization it only prompts to log in, as a toast when no view is given or as
        // a five-second snackbar whose action opens the login screen.
        if (!VkApi.isAuthorized()) {
            if (view == null) {
                MyToast.toastL(activity, R.string.toast_auth_required_action);
            } else {
                final Snackbar snackbar;
                snackbar = Snackbar.make(view, R.string.toast_auth_required_action, 5000);

                snackbar.setAction(R.string.text_login_snackbar,
                        view1 -> activity.startActivityForResult(new Intent(activity, ActivityLogin.class),
                                Const.ACTION_LOGIN));

                snackbar.setActionTextColor(activity.getResources().getColor(R.color.vk_color));
                ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(3);
                snackbar.show();
            }
            return;

        }


        // On Android M and later, a missing read permission leads to a request for both storage
        // permissions and a return; the picker opens on the next call once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !CommonUtils.hasReadStoragePermission(activity)) {
            //запрашиваем разрешение

            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            // asked through the fragment, whose onRequestPermissionsResult reads the answer
            if (fragment != null) fragment.requestPermissions(permissions, proc_request_code);
            else activity.requestPermissions(permissions, proc_request_code);

            return;
        }


        final Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {

            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/ogg", "*/ogg", "audio/*", "video/*"});
        }

        intent.setType("*/*");

        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, Const.ACTION_SELECT_FILE_FOR_ATTACH);
            } else {
                activity.startActivityForResult(intent, Const.ACTION_SELECT_FILE_FOR_ATTACH);
            }

        } catch (Exception e) {
            MyToast.toast(activity, "Error opening File Manager.\n" + e.getMessage());
        }
    }


    /**
     * A denial records that the storage permission should not be asked for again and toasts why it
     * is needed; a grant calls the opener again, which now passes the permission check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == Const.ACTION_REQUEST_PERMISSION_SELECT_VOICE) {
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Sets.set("can_ask_storage_permission_api23", false);
                MyToast.toastL(getContext(), R.string.toast_required_externalstorage_permission_read);
            } else {

                openSelectVoiceDialog(getActivity(), Const.ACTION_REQUEST_PERMISSION_SELECT_VOICE,
                        FragmentMemVoiceItems.this, getView());
            }
        }
    }


    /**
     * Builds the confirmation text from the chat title, or from the user's name for private
     * dialogs, and sends only after the user confirms.
     */
    private void dialogConfirmSend(final VKMessage vkDialog, final String voice_file, boolean isAddAsCustomFile) {
        String destWho;
        if (vkDialog.isChat)
            destWho = getString(R.string.dialog_confirm_send_voice_to_chat, vkDialog.title);
        else
            destWho = getString(R.string.dialog_confirm_send_voice_to_user, VkUtils.getNameById(vkDialog.peer_id));

        String msg = destWho;

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_send_voice_msg)
                .setMessage(msg)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnSend, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendVoice(vkDialog, voice_file, isAddAsCustomFile);
                    }
                })
                .show();

    }


    /**
     * Direct send to target_peer_id: the buttons and list are disabled while the send runs, and
     * the result callback either closes the screen or restores the controls.
     */
    private void sendVoiceToTargetPeer(String voice_file) {
        setEnabled(btnSendMemVoice, false);
        setEnabled(btnShareMemVoice, false);
        setEnabled(btnPlayMem, false);

        tvSelectedCaption.setText(R.string.text_sending_message);
        prgLoadingVoice.setVisibility(View.VISIBLE);
        rvVoices.setEnabled(false);
        // On success the first fully visible grid position is stored under "last_test_pos", which
        // restoreLastPosition uses when the screen reopens with isRestoreScrollPosition set; the
        // dialog is then dismissed and the caller's callback gets flag 1.
        Callback cb = new Callback() {
            @Override
            public void onCallback(Object data, final int flag) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (flag == 1) {// отправлено

                            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) rvVoices.getLayoutManager();
                            int[] pos = layoutManager.findFirstCompletelyVisibleItemPositions(null);
                            if (pos.length > 0)
                                Sets.set("last_test_pos", pos[0]);

                            if(getDialog()!=null)
                                getDialog().dismiss();

                            if (onVoiceSelectedCallback != null)
                                onVoiceSelectedCallback.onCallback(null, 1);

                        } else {
                            String error = "Send audio error";
                            // The message is more specific only for a Voice result with error_code
                            // 15 while an admin group is set; every other failure shows the
                            // generic text.
                            if(data!=null && data instanceof Attachment.Voice){
                                if(((Attachment.Voice)data).error_code == 15 && admin_group_id!=null){
                                    error = "Access denied 15: Документы группы выключены";
                                }
                            }

                            MyToast.toastL(getContext(), error);

                            tvSelectedCaption.setText(R.string.toast_send_msg_error);
                            rvVoices.setEnabled(true);
                            setEnabled(btnSendMemVoice, true);
                            setEnabled(btnShareMemVoice, true);
                            setEnabled(btnPlayMem, true);
                            prgLoadingVoice.setVisibility(View.GONE);
                        }
                    }
                });

            }
        };

        //если не указан source peer
        new SendVoiceBackground(getActivity(), null, voice_file, cb, null)
                .setTargetPeerId(target_peer_id, admin_group_id)
                .execute();


        // The audio-message typing status is sent only for sends not done as a group and only when
        // the "dlg.typing" setting is on.
        if (admin_group_id == null) {
            if (Sets.getBoolean("dlg.typing", Const.TYPING_DEFAULT_STATE))
                new VkApi().threadApi("messages.setActivity", "peer_id", target_peer_id, "type", "audiomessage");
        }
    }

    /**
     * Uploads with a progress dialog and then opens the chat, or, with isAddAsCustomFile, only
     * uploads and stores the result as a custom clip.
     */
    private void sendVoice(final VKMessage vkDialog, final String voice_file, boolean isAddAsCustomFile) {
        setEnabled(btnSendMemVoice, false);
        setEnabled(btnShareMemVoice, false);
        setEnabled(btnPlayMem, false);

        // A one-element array so the dismiss listener, the callbacks and SendVoiceBackground share
        // one flag; the dialog's cancel button dismisses it, which sets the flag and is passed on
        // as the upload's cancel flag.
        final boolean[] isDismissed = {false};
        final ProgressDialog progressDialog = new ProgressDialogBuilder(getContext())
                .setTitle(R.string.title_uploading_file)
                .setCancelable(false)
                .setIndeterminate(false)
                .setMax(100)
                .setNegativeButton(R.string.btnCancel, null).build();
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isDismissed[0] = true;
            }
        });
        progressDialog.show();

        // Receives upload progress from 0 to 100; at 100 in the custom collection the title
        // switches to "saving", as long as the dialog is still open.
        Callback callbackPmeter = new Callback() {
            @Override
            public void onCallback(Object data, final int proc) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setProgress(proc);
                        if(proc==100){
                            if (isCustomCollection() && !isDismissed[0]) {
                                progressDialog.setTitle(R.string.title_saving_file);
                            }
                        }
                    }
                });
            }
        };

        Callback cb = new Callback() {
            @Override
            public void onCallback(Object data, final int flag) {


                if (flag == 1) {

                    //если добавление файла пользователем
                    if (isAddAsCustomFile) {
                        // An upload-only success carries a Voice attachment, which becomes a new
                        // custom clip in the grid.
                        Attachment.Voice vkAudio = (Attachment.Voice) data;
                        saveVoiceAsCustomFile(vkAudio, voice_file);

                    } else {

                        // After a normal send the chat is opened unless the user dismissed the
                        // progress dialog; an error toast is shown only in that case too.
                        if(!isDismissed[0])
                            ActivityDialog.showDialog(vkDialog, getActivity());
                    }
                } else if(!isDismissed[0]){
                    MyToast.toastL(getContext(), "Send audio error");
                }

                // The buttons come back in every outcome, and the progress dialog is closed only
                // if the user has not closed it already.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        setEnabled(btnSendMemVoice, true);
                        setEnabled(btnShareMemVoice, true);
                        setEnabled(btnPlayMem, true);

                        if(!isDismissed[0])
                            CommonUtils.dismissDialog(progressDialog);
                    }
                });

            }
        };

        // The cancel flag lets the upload see the dismiss, and upload-only mode skips the document
        // cache and the message send.
        new SendVoiceBackground(getActivity(), vkDialog, voice_file, cb, callbackPmeter)
                .setCancelFlag(isDismissed)
                .setIsUploadOnly(isAddAsCustomFile)
                .execute();
    }


    /*
    * Отправка голосового сообщения
    * Если файл уже загружался, повторно отправляется сохраненный документ,
    * иначе файл загружается и отправляется заново
    * */

    public static class SendVoiceBackground extends DataLoader {
        /**
         * pVoice is the result handed to the callback; postExecute reports flag 1 only when it is
         * non-null with error_code 0, and flag 0 with whatever it holds otherwise.
         */
        Attachment.Voice pVoice;
        VKMessage vkDialog;
        String voice_file;
        Callback callback, onProgressUpdate = null;
        String peer_id = null;
        String admin_group_id = null;

        Activity activity;

        private boolean[] cancelFlag = null;
        private boolean isUploadOnly = false;

        /**
         * @param vkDialog - диалог-получатель, если не задан target peer
         * @param onProgressUpdate - анимация прогресса
         */
        public SendVoiceBackground(Activity activity, VKMessage vkDialog, String voice_file, Callback callback, Callback onProgressUpdate) {
            // vkDialog supplies the peer only when setTargetPeerId did not; a null vkDialog
            // therefore needs a target peer.
            this.vkDialog = vkDialog;
            this.voice_file = voice_file;
            this.callback = callback;
            this.activity = activity;
            this.onProgressUpdate = onProgressUpdate;
        }

        public SendVoiceBackground setTargetPeerId(String peer_id, String admin_group_id) {
            this.peer_id = peer_id;
            this.admin_group_id = admin_group_id;
            return this;
        }

        public SendVoiceBackground setCancelFlag(boolean[] isUploadCancelled) {
            this.cancelFlag = isUploadCancelled;
            return this;
        }

        @Override
        public void doInBackground() {

            // The cache key is the MD5 of the file path string, not of its contents, so the same
            // cached clip path maps to the same stored document.
            String md5VoiceFile = Utils.getStringMD5(voice_file);

            final File f = new File(voice_file);

            if (peer_id == null)
                peer_id = vkDialog.peer_id;

            // Upload-only mode uploads to the peer and returns without a cache lookup or cache
            // write; an exception leaves pVoice null, which is reported as flag 0.
            if (isUploadOnly) {
                //загружаем без проверик и в бд
                try {
                    pVoice = VoiceRecordHelper.uploadVoiceFile(activity, f, peer_id, "ogg",
                            onProgressUpdate, cancelFlag, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            //если не админскя группа
            String collectionName_forSearch = (admin_group_id != null) ? "-" + admin_group_id : VkApi.getUserId();
            // The document cache is searched under "-" plus the group id when sending as a group,
            // otherwise under the current user id.
            Attachment.Voice dbVoiceDoc = DBHelper.getInstance().getVoiceDocUrlCache(collectionName_forSearch, md5VoiceFile);

            if (dbVoiceDoc != null) {
                //пытаемся отправить
                VkApi vkApi = new VkApi(activity);

                // A cached document is re-sent with messages.send using a random_id from 0 to
                // 999998 and "doc" owner_id_id as the attachment, adding group_id for group sends.
                Random rnd = new Random();
                int randomId = rnd.nextInt(999999);

                String attachments = "doc" + dbVoiceDoc.owner_id + "_" + dbVoiceDoc.id;
                ArrayList<String> params = VkApi.paramsAsList("peer_id=" + peer_id, "random_id=" + randomId, "attachment=" + attachments);
                if (admin_group_id != null) {
                    params.add("group_id=" + admin_group_id);
                }

                vkApi.api("messages.send", params);
                pVoice = dbVoiceDoc;

                // Only an error-free re-send returns early; on an error the cached result is
                // overwritten by a fresh upload below.
                if (!vkApi.hasError())
                    return;

            }

            // Fresh upload and send; a successful result is cached by the file hash so the next
            // send of the same file can reuse the document.
            pVoice = VoiceRecordHelper.sendVoice(activity, f, peer_id, "ogg", onProgressUpdate, cancelFlag, admin_group_id);

            if (pVoice != null && pVoice.error_code == 0)
                DBHelper.getInstance().saveVoiceDocCache(md5VoiceFile, pVoice.owner_id, pVoice.id);

        }


        @Override
        public void postExecute() {
            if (pVoice != null && pVoice.error_code == 0) {
                callback.onCallback(pVoice, 1);
            } else {
                callback.onCallback(pVoice, 0);
            }

        }

        public SendVoiceBackground setIsUploadOnly(boolean isUploadOnly) {
            this.isUploadOnly = isUploadOnly;
            return this;
        }

    }

    /**
     * Downloads a clip URL into its cache file, then enables the controls and plays or pulses, or
     * disables them on failure.
     */
    private class DownloadVoice extends DataLoader {
        private String url, filename;
        boolean isDownloaded = false;
        boolean isAutoPlay = false;
        private boolean sendErrorReport = false;

        public DownloadVoice(String url, String filename) {
            this.url = url;
            this.filename = filename;
        }

        public DownloadVoice setPlayAfterDownload(boolean confirm) {
            isAutoPlay = confirm;
            return this;
        }

        @Override
        public void preExecute() {
            prgLoadingVoice.setVisibility(View.VISIBLE);
            tvSelectedCaption.setText(R.string.text_status_loading);
        }

        @Override
        public void doInBackground() {
            // With sendErrorReport set, a DownloadFile instance is used so its last exception can
            // be reported and shown in a dialog; otherwise the static helper returns only success
            // or failure.
            if (sendErrorReport) {
                DownloadFile df = new DownloadFile();
                isDownloaded = df.download(url, new File(filename));
                if (!isDownloaded) {
                    final Throwable ex = df.getLastException();
                    if (ex != null) {
                        MyLog.sendAcraReport(df.getLastException(), null);

                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.toast_download_error)
                                        .setMessage(ex.getMessage())
                                        .show();
                            }
                        });
                    }

                }
            } else {
                isDownloaded = DownloadFile.downloadToFile(url, new File(filename));
            }
        }

        @Override
        public void postExecute() {
            prgLoadingVoice.setVisibility(View.GONE);
            if (isDownloaded) {
                tvSelectedCaption.setText(R.string.text_selected_memvoice);
                setEnabled(btnPlayMem, true);
                setEnabled(btnSendMemVoice, true);
                setEnabled(btnShareMemVoice, true);

                // Playback starts only while the fragment still has an activity; without autoplay
                // the play icon pulses instead.
                if (isAutoPlay) {
                    if(hasActivity())
                        playMem(filename);
                } else {
                    btnPlayIcon.startAnimation(scale);
                }


            } else {
                tvSelectedCaption.setText(R.string.toast_download_error);
                MyToast.toast(getContext(), R.string.toast_download_error);

                setEnabled(btnPlayMem, false);
                setEnabled(btnShareMemVoice, false);
                setEnabled(btnSendMemVoice, false);
            }
        }
    }


    /**
     * Stores the uploaded attachment as a custom clip and inserts it at index 1 of itemsAdapter;
     * the empty label is hidden when that clip is now the only item.
     */
    private void saveVoiceAsCustomFile(Attachment.Voice vk, String filepath) {
        MemItem memItem = cacheCustomAudioAsVoice(vk, filepath);
        itemsAdapter.add(1, new MemAdapterItem(memItem));
        if (itemsAdapter.getAdapterItemCount() == 1)
            tvListIsEmpty.setVisibility(View.GONE);

    }

    /**
     * Static so other screens can store an upload without this fragment. The stored URL is the
     * attachment's document id, which ConvertDocIdToUrl resolves on first tap, and the title is
     * parsed from the file path.
     */
    public static MemItem cacheCustomAudioAsVoice(Attachment.Voice vk, String filepath) {
        String title = CommonUtils.parseAudioFileTitle(filepath);
        String url = vk.getID();
        MemItem mem = new MemItem(url, title);

        String collection_id = "_custom_user_collection_" + vk.owner_id;

        mem.collection_id = collection_id;

        // Indices come from a per-owner counter option: with the counter at 7 the clip gets index
        // 8, and 8 is written back only when addMemes reports the row was added.
        int last_index = DBHelper.getInstance().getOptionInt("custom_collection_last_id_" + vk.owner_id, 0);
        mem.index = last_index + 1;

        ArrayList<MemItem> items = new ArrayList<>(1);
        items.add(mem);

        // A duration under one second marks the clip as MP3, which decides its cache extension.
        if (vk.durationSec < 1)
            mem.isMP3 = true;

        if (DBHelper.getInstance().addMemes(items)) {
            //если добавлено
            DBHelper.getInstance().setOption("custom_collection_last_id_" + vk.owner_id, "" + mem.index);
        }

        return mem;
    }

    /**
     * Database key of the current user's custom collection, unlike the fixed
     * "_custom_user_collection" key used to pick the screen mode.
     */
    private String getOwnerCollectionName() {
        return "_custom_user_collection_" + VkApi.getUserId();

    }

    /**
     * Dismissing the dialog and pausing the fragment both stop playback, and pausing also restores
     * MainActivity's banner.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        SpeechUtil.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        SpeechUtil.stop();
        if(getActivity()!=null && getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).restoreBanner();
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog fragment the dialog's dismiss message is cleared before the view
        // is torn down, so destroying the view does not send a dismiss for an instance that stays.
        if(isShowAsDialog && getDialog()!=null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
