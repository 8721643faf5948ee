/*
 * Shows a paged list of VK documents, either the user's own or a group's when admin_group_id is
 * set, with live search, file upload and a per-item long-press menu, and can run as a dialog.
 * onViewCreated wires the views, search bar, scroll listener and adapter callbacks, then starts
 * the first LoadDocs. Later pages are fetched from the scroll listener when the end of the list
 * comes into view. Paging state (offset, mTotalCount, isLoading, isListEnd, isError, mSearchQuery,
 * mLoader) is shared between the UI callbacks and the loaders, and each reset clears offset and
 * the adapter before a new LoadDocs, which cancels the previous one. Uploading runs from
 * uploadNewDocument through a permission request or the file picker to onActivityResult and then
 * UploadDocument, which puts the new document at the top.
 */
package com.melvevex.memevoicevk.fragments;

import android.Manifest.permission;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.Const;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.adapters.AdapterDocs;
import com.melvevex.memevoicevk.helpers.OpenFileHelper2;
import com.melvevex.memevoicevk.view.SearchBar;
import com.melvevex.memevoicevk.vk.VKParse;
import com.melvevex.memevoicevk.vk.VKUploadUtils;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.entities.Attachment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDocuments extends BaseFragment {

    private TextView tvListIsEmpty;
    private ProgressBar prgLoadingDocs;
    private RecyclerView rvDocs;
    private AdapterDocs mAdapter;
    private TextView tvScrollPosition;
    private LinearLayoutManager mLayoutManager;
    private Animation animationfadeOut;
    private Callback onSelectCallback = null;
    private SearchBar searchBar;
    /**
     * Number of items already received for the current listing or search; sent as the offset
     * parameter, advanced by the page's item count in doInBackground and reset to 0 whenever a
     * search starts or closes.
     */
    private int offset = 0;
    /**
     * Taken from the server's count, capped at 1000 for searches and 2000 otherwise.
     */
    private int mTotalCount = 0;  // для отображения в scroll position

    /**
     * isListEnd is set when a page returns no items and isError when a response fails to parse;
     * either one stops scroll-triggered loading until a search or search close clears both.
     */
    private boolean isListEnd = false;
    private boolean isError = false;
    private boolean isLoading = false;
    private LoadDocs mLoader; // the newest load; starting another cancels it

    private String mSearchQuery = null;

    // id группы, документы которой показываются и в которую загружается файл
    // если null то документ загружается в свой акк
    private String admin_group_id = null;

    /**
     * The callback receives the tapped document in onItemClick and may be null, in which case a
     * tap only dismisses the dialog.
     */
    public static FragmentDocuments newInstance(Callback callback) {
        FragmentDocuments f = new FragmentDocuments();
        f.onSelectCallback = callback;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // In dialog mode the fragment uses a titleless Holo light dialog theme and is not retained
        // across configuration changes.
        if (isShowAsDialog) {
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
            setRetainInstance(false);
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only when a group is set, and onViewCreated restores it, so a
        // recreated fragment reloads the same group's documents.
        if (admin_group_id != null) {
            outState.putString("admin_group_id", admin_group_id);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog to full width with height fitting the content, and installs the key
        // listener that lets Back close an open search first.
        if (isShowAsDialog && getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            getDialog().setOnKeyListener(onKeyListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Read by every LoadDocs and UploadDocument when they run, so it must be set before the view
     * is created for the first page to come from that group.
     */
    public void setAdminGroup( String group_id )
    {
        admin_group_id = group_id;
    }
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate( R.layout.fragment_documents, container, false );
    }

    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState ) {
        if( savedInstanceState != null && savedInstanceState.containsKey("admin_group_id") ){
            admin_group_id = savedInstanceState.getString("admin_group_id");
        }

        rvDocs = (RecyclerView) findViewById( R.id.rvDocs );
        mAdapter = new AdapterDocs( rvDocs, getActivity() );
        tvListIsEmpty = (TextView) findViewById( R.id.tvListIsEmpty );
        prgLoadingDocs = (ProgressBar) findViewById( R.id.prgLoadingDocs );
        tvScrollPosition = (TextView) findViewById( R.id.tvScrollPosition );

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if( admin_group_id == null ) toolbar.setTitle(R.string.title_documents);
        else toolbar.setTitle(R.string.title_documents);
        toolbar.setNavigationIcon(UIUtils.getVectorDrawableFiltered(getContext(), R.drawable.back_arrow_white_material,
                R.color.md_grey_500));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                dismiss();
            }
        });
        tvScrollPosition.setText("");
        // Fades the position label from 70% to 15% opacity over 700 ms; it is played when
        // scrolling goes idle.
        animationfadeOut = new AlphaAnimation(.70f, .15f);
        animationfadeOut.setDuration(700);

        // The header row holds the upload button, and it shifts every adapter position by
        // getHeadersCount(), which is why the delete and insert code adds that count.
        View header = UIUtils.inflate(getContext(), R.layout.header_doc_upload);
        mAdapter.addHeader(header);

        // Both search callbacks reset the paging state and clear the adapter before loading, so
        // results never mix with the previous listing. Blank queries are ignored so whitespace
        // does not wipe the list, and a query such as "  cat " is stored as "cat".
        searchBar = new SearchBar(toolbar, getActivity()) {
            @Override
            public void onRealtimeSearch( String query ) {
                onSearch(query);
            }

            @Override
            public void onCloseSearch() {
                mSearchQuery = null;
                isError = isListEnd = false;
                offset = 0;
                mAdapter.clear();
                new LoadDocs().execute();
            }

            @Override
            public void onSearch( String query ) {
                if (query.trim().isEmpty()) return;
                mSearchQuery = query.trim();
                isError = isListEnd = false;
                offset = 0;
                mAdapter.clear();
                new LoadDocs().execute();
            }
        };
        searchBar.setSearchTimeout(600);

        tvListIsEmpty.setVisibility(View.INVISIBLE);

        header.findViewById(R.id.uploadDoc).setOnClickListener(onClickListener);

        mLayoutManager = new LinearLayoutManager(getActivity());
        rvDocs.setLayoutManager( mLayoutManager );
        rvDocs.addOnScrollListener(onScrollListener);
        rvDocs.setAdapter(mAdapter);

        mAdapter.setClickCallback(onItemClick);
        // Documents owned by someone else offer "add to my documents" (id 1), the user's own
        // documents offer delete (id 2), and every document offers opening its URL (id 3).
        mAdapter.setLongClickCallback(new Callback() {
            @Override
            public void onCallback( Object data, final int position ) {
                View anchor = (View) data;
                final Attachment.Doc doc = mAdapter.list.get(position);
                PopupMenu popup = new PopupMenu(getContext(), anchor);
                if (!doc.owner_id.equals(VkApi.getUserId())) {
                    popup.getMenu().add(0, 1, 0, R.string.action_add_to_doc);
                } else {
                    popup.getMenu().add(0, 2, 0, R.string.title_delete);
                }
                popup.getMenu().add(0, 3, 0, R.string.menu_title_open_browser);
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick( MenuItem item ) {
                        switch (item.getItemId()) {
                            case 1:
                                CommonUtils.addDocument( getContext(), doc.owner_id, doc.id, doc.acc_key );
                                break;
                            case 2:
                                deleteDoc(doc);
                                break;
                            case 3:
                                Utils.openUrl( doc.url, getContext() );
                                break;
                        }
                        return true;
                    }
                });
            }
        });

        // First page; later pages are started by the scroll listener.
        new LoadDocs().execute();
    }

    private void uploadNewDocument() {
        // On API 23 and later, a missing storage permission triggers a request and returns;
        // onRequestPermissionsResult calls this method again once access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // для начала проверяем разрешения на чтение storage
            boolean hasReadPermission = CommonUtils.hasReadStoragePermission( getContext() );
            if (!hasReadPermission) {   // требуем доступ к чтению storage
                requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE}, Const.ACTION_REQUEST_PERMISSION_API23);
                return;
            }
        }
        // Any MIME type is allowed, and the chosen file comes back to onActivityResult under
        // ACTION_SELECT_FILE_FOR_ATTACH.
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, Const.ACTION_SELECT_FILE_FOR_ATTACH); // Launch Explorer
        } catch (Exception e) {
            MyToast.toast(getContext(), "Error opening File Manager.\n" + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
        if (requestCode == Const.ACTION_REQUEST_PERMISSION_API23) {
            // Only the first result is checked, which belongs to WRITE_EXTERNAL_STORAGE, the first
            // permission requested; an empty result array counts as a denial.
            if (grantResults.length == 0
                    || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // в доступе отказано
                Sets.set("can_ask_storage_permission_api23", false);
                MyToast.toast(getContext(), R.string.toast_required_externalstorage_permission_read);
                return;
            }
            // иначе вызываем отправку файлов
            uploadNewDocument();
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns without any message, and a URI that cannot be turned into a
        // file path gives a toast and no upload.
        if (requestCode == Const.ACTION_SELECT_FILE_FOR_ATTACH) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            // получаем путь выбранного файла
            Uri uri = data.getData();
            String filePath = OpenFileHelper2.getPath( getContext(), uri);

            if (filePath == null) {
                MyToast.toast(getContext(), R.string.toast_error_file_not_found);
                return;
            }

            new UploadDocument( filePath ).execute();
        }
    }

    /**
     * Asks for confirmation, then calls docs.delete and removes the row locally right away without
     * reading the API result.
     */
    private void deleteDoc(final Attachment.Doc doc) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_delete)
                .setMessage(getString(R.string.dialog_confirm_delete_doc, doc.title))
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.title_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        MyToast.toast(getContext(), R.string.toast_deleted);
                        new VkApi(getActivity()).threadApi("docs.delete", "owner_id", doc.owner_id, "doc_id", doc.id);
                        rvDocs.post(new Runnable() {
                            @Override
                            public void run() {
                                // Adapter positions are list indexes shifted by the header count.
                                // Example: with one header, 10 items and the document at index 3,
                                // position 4 is removed and positions 4 onward are refreshed with
                                // count 9 - 3 = 6.
                                int pos = mAdapter.list.indexOf( doc );
                                mAdapter.list.remove( doc );
                                mAdapter.notifyItemRemoved( mAdapter.getHeadersCount() + pos );
                                mAdapter.notifyItemRangeChanged( mAdapter.getHeadersCount() + pos, mAdapter.list.size() - pos );
                            }
                        });
                    }
                })
                .show();
    }


    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            if (v.getId() == R.id.uploadDoc) {
                uploadNewDocument();
            }
        }
    };

    /**
     * Back closes an open search and consumes the key; otherwise it returns false so the dialog
     * handles Back as usual.
     */
    DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (searchBar.isOpened()) {
                    searchBar.closeSearch();
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * The document goes to onSelectCallback with position 0, and dialog mode then closes.
     */
    private final Callback onItemClick = new Callback() {
        @Override
        public void onCallback( Object data, int position ) {
            Attachment.Doc doc = mAdapter.list.get(position);
            if( onSelectCallback != null ){
                onSelectCallback.onCallback(doc , 0);
            }
            if( isShowAsDialog ) dismiss();
        }
    };

    /**
     * isPosRefreshing limits label updates to one every 300 ms. posting allows only one pending
     * runnable for re-enabling image downloads, and isHolded cancels that runnable if dragging
     * starts again first.
     */
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        boolean isHolded = false;
        boolean isPosRefreshing = false;
        boolean posting = false;
        @Override
        public void onScrolled( RecyclerView recyclerView, int dx, int dy ) {
            if( !isPosRefreshing ){
                isPosRefreshing = true;
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if( tvScrollPosition.getVisibility() == View.VISIBLE ){
                            // The shown position is at least 1. Once the last visible position
                            // reaches the item count minus headers, the label shows that count
                            // instead. Example: with 1 header and 26 items it shows 25/total at
                            // the bottom.
                            int firstItemPos = Math.max(1, mLayoutManager.findFirstVisibleItemPosition());
                            int currentPos = firstItemPos;
                            if( mLayoutManager.findLastVisibleItemPosition() >= mLayoutManager.getItemCount() - mAdapter.getHeadersCount() )
                            {
                                currentPos = mLayoutManager.getItemCount() - mAdapter.getHeadersCount();
                            }
                            tvScrollPosition.setText( currentPos + "/" + mTotalCount);
                        }
                        isPosRefreshing = false;
                    }
                }, 300);
            }
        }

        @Override
        public void onScrollStateChanged( RecyclerView recyclerView, int newState ) {
            // Dragging shows the label and idle hides it with the fade. Both states check for the
            // near-end condition: 8 visible children plus first visible position 18 reaches an
            // item count of 26, so the next page loads. Requiring more than one child keeps a
            // layout with at most one child from triggering a load.
            if( newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING ){
                if( newState == RecyclerView.SCROLL_STATE_DRAGGING ){
                    tvScrollPosition.clearAnimation();
                    if( tvScrollPosition.getVisibility() != View.VISIBLE ){
                        int currentPos = mLayoutManager.findLastVisibleItemPosition();
                        if( !isPosRefreshing ) tvScrollPosition.setText( currentPos + "/" + mTotalCount);
                        tvScrollPosition.setVisibility( View.VISIBLE );
                    }
                } else {
                    tvScrollPosition.setVisibility( View.GONE );
                    tvScrollPosition.startAnimation( animationfadeOut );
                }
                if( !isLoading && !isListEnd && !isError ){
                    int total = mLayoutManager.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int visibleitem = mLayoutManager.findFirstVisibleItemPosition();
                    if (total > 1 && (total + visibleitem) >= totalItemCount ) {
                        isLoading = true;
                        new LoadDocs().execute();
                    }
                }
            }
            // While dragging, the image cache skips downloads. 150 ms after the drag ends, if no
            // new drag has started, downloads are turned back on and all rows are rebound so the
            // skipped images load.
            if ( newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                isHolded = true;
                mAdapter.imageCache.ignoreDownload = true;
            } else {
                isHolded = false;
                if( posting ) return;
                posting = true;
                rvDocs.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        posting = false;
                        if( isHolded ) return;
                        mAdapter.imageCache.ignoreDownload = false;
                        mAdapter.notifyDataSetChanged();
                    }
                }, 150);
                isHolded = false;
            }
        }
    };

    @Override
    public void onDestroyView() {
        // For a retained dialog, the dismiss message is cleared before the view is torn down.
        if (isShowAsDialog && getDialog() != null
                && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * One page request. list holds only this page's documents, which postExecute appends to the
     * adapter unless this loader has been superseded.
     */
    private class LoadDocs extends DataLoader {

        ArrayList<Attachment.Doc> list = new ArrayList<>();
        private int error_code = 0;

        @Override
        public void preExecute() {
            // Cancelling the previous loader makes this one the only one that advances offset and
            // appends rows. The spinner is shown only when nothing is on screen yet.
            if (mLoader != null) mLoader.cancel();
            mLoader = this;
            isLoading = true;
            if (mAdapter.list.isEmpty()) {
                prgLoadingDocs.setVisibility(View.VISIBLE);
            }
            tvListIsEmpty.setVisibility(View.GONE);
        }

        @Override
        public void doInBackground() {
            VkApi vk = new VkApi(getActivity());
            // The page size grows with what is already loaded: 25 first, 50 when exactly 25 are
            // present, 100 while fewer than 375, then 200. Example: after 75 items the request
            // asks for 100, and after 375 it asks for 200.
            int loadCount = 25;
            int size = mAdapter.list.size();
            if (size != 0) {
                if (size == 25) loadCount = 50;
                else if (size < 25 * 15) loadCount = 100;
                else loadCount = 200;
            }
            if (mSearchQuery == null) {
                ArrayList<String> params = VkApi.paramsAsList("count=" + loadCount, "offset=" + offset);
                // Group documents are requested with a negative owner_id built from the group id.
                if( admin_group_id != null ) {
                    params.add( "owner_id=-" + admin_group_id);
                }
                vk.api("docs.get", params);
            } else {
                vk.api_p("docs.search", "count=" + loadCount, "offset=" + offset, "q=" + mSearchQuery);
            }
            if (cancelled) return; // a newer load owns the offset and the list
            try {
                JSONObject resp = vk.getJsonResponse();
                // Example: a search reporting 3500 shows 1000; a listing reporting 3500 shows
                // 2000; a listing reporting 1500 keeps 1500.
                mTotalCount = resp.getInt( "count" );
                if( mSearchQuery != null && mTotalCount > 1000 ) mTotalCount = 1000;
                else if( mTotalCount > 2000 ) mTotalCount = 2000;
                JSONArray items = resp.getJSONArray("items");
                // offset advances by the items actually returned, not by loadCount, and an empty
                // page marks the end of the list.
                offset += items.length();
                if (items.length() == 0) isListEnd = true;
                for( int i = 0; i < items.length(); i++ ){
                    JSONObject item = items.getJSONObject(i);
                    Attachment.Doc doc = new Attachment.Doc();
                    doc.owner_id = item.getString("owner_id");
                    doc.id = item.getString("id");
                    doc.title = item.getString("title");
                    doc.url = item.getString("url");
                    doc.sizeBytes = item.getLong("size");
                    doc.ext = item.getString("ext");
                    doc.acc_key = item.optString( "access_key" );
                    doc.date = item.getLong("date");
                    // The preview is optional; when present, preview_url comes from its photo
                    // sizes, chosen with "s".
                    JSONObject preview = item.optJSONObject("preview");
                    if( preview != null && preview.has("photo") ){
                        doc.preview_url = VKParse.getMidDocPreview( preview.getJSONObject("photo").getJSONArray("sizes"), "s" );
                    }
                    list.add( doc );
                }
            } catch (JSONException e) {
                isError = true;
                error_code = vk.getError();
            }
        }

        @Override
        public void postExecute() {
            // A detached fragment or a superseded loader leaves the views and the adapter
            // untouched.
            if( !hasActivity() || cancelled ) return;
            prgLoadingDocs.setVisibility(View.GONE);
            if (!list.isEmpty()) {
                mAdapter.list.addAll(list);
                mAdapter.notifyDataSetChanged();
            }
            // The empty-state text is chosen in this order: a search shows "not found"; an error
            // shows the group-access text for code 15 with a group set, or else the generic error;
            // otherwise it shows the empty-list text. When rows are already shown, a failed page
            // only raises a toast.
            if (mAdapter.list.isEmpty()) {
                tvListIsEmpty.setVisibility(View.VISIBLE);
                if (mSearchQuery != null) {
                    tvListIsEmpty.setText(R.string.text_not_found);
                } else if (isError) {
                    // error_code == 15 - нет доступа к документам группы
                    if( error_code == 15 && admin_group_id != null ){
                        tvListIsEmpty.setText("Ошибка. Нет доступа к документам группы");
                    } else {
                        tvListIsEmpty.setText(R.string.loading_data_error);
                    }
                } else {
                    tvListIsEmpty.setText(R.string.text_list_is_empty);
                }
            } else if (list.isEmpty() && isError) {
                MyToast.toastL(getContext(), R.string.loading_data_error);
            }
            // A cancelled loader returns before this line, so the newer loader is the one that
            // clears the flag.
            isLoading = false;
        }
    }

    /**
     * Uploads one file path to the user's documents or to admin_group_id, showing a cancellable
     * progress dialog, and on success inserts the result at the top of the list.
     */
    private class UploadDocument  extends DataLoader {
        final String file;
        private ProgressDialog dialog;
        private VkApi vk;

        UploadDocument(String file) {
            this.file = file;
        }

        private int current;
        /**
         * current is set before progressUpdate() because onProgressUpdate reads it to move the
         * dialog.
         */
        private Callback onDownloadProgressUpdate = new Callback() {
            @Override
            public void onCallback( Object data, int percent ) {
                current = percent;
                progressUpdate();
            }
        };
        private Attachment.Doc doc;
        private String errorText;

        @Override
        public void preExecute() {
            dialog = new ProgressDialogBuilder( getContext() )
                    .setCancelable( false )
                    .setTitle( R.string.title_uploading_file )
                    .setMessage( R.string.text_please_wait )
                    .setIndeterminate(true)
                    .setMax( 100 )
                    .setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                        // vk is null until doInBackground starts, so an early cancel only marks
                        // the loader cancelled, which makes postExecute skip its work.
                        @Override public void onClick(DialogInterface dialog, int which) {
                            if( vk != null ) vk.setCanceled();
                            cancel();
                        }
                    }).show();
        }

        @Override
        public void onProgressUpdate() {
            dialog.setProgress( current );
            // The dialog stays indeterminate until the first progress value arrives.
            dialog.setIndeterminate( false );
        }

        @Override
        public void doInBackground() {
            vk = new VkApi( getActivity() );
            // uploadDoc returns a Doc on success or a VkApi holding the failed response. A null
            // result sets neither doc nor errorText, so postExecute only closes the dialog.
            Object response = VKUploadUtils.uploadDoc( vk, file, admin_group_id, onDownloadProgressUpdate );
            if (cancelled) return;
            if( response == null ) return;
            if( response instanceof Attachment.Doc ) {
                doc = (Attachment.Doc)response;
            } else if( response instanceof VkApi) {
                vk = (VkApi)response;
                try {
                    JSONObject locResp = vk.getResponseAsObject();
                    // Known server errors get specific messages. Example: "clip.exe" rejected as
                    // wrong_file shows the extension text with "EXE". Anything else falls through
                    // to "#code", a line break and the API error description.
                    if( locResp.has( "error" ) ){
                        if( locResp.optString("error").equals("wrong_mp3_file") ){
                            errorText = getString( R.string.toast_error_upload_audiotodoc);
                            return;
                        }
                        if( locResp.optString("error").equals("wrong_file") ){
                            String ext = FileUtils2.getFileExt(file).toUpperCase();
                            errorText = getString( R.string.toast_error_uplpad_fileext_todoc, ext );
                            return;
                        }
                    }
                }catch( Exception e ){ e.printStackTrace(); }
                errorText = "#" + vk.getError() + "\n" + vk.getErrorDescription();
            }
        }

        @Override
        public void postExecute() {
            if( !hasActivity() || cancelled ) return;
            CommonUtils.dismissDialog(dialog);
            if( errorText != null ){
                MyToast.toastL( getActivity(), errorText );
                return;
            }
            if( doc != null ){
                // The new document goes to list index 0, which is adapter position
                // getHeadersCount(), just below the upload header, and the list scrolls to the
                // top.
                mAdapter.list.add( 0, doc );
                mAdapter.notifyItemInserted( mAdapter.getHeadersCount() );
                rvDocs.scrollToPosition( 0 );
            }
        }
    }
}
