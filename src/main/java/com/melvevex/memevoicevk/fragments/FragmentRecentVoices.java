/*
 * Full-screen dialog that shows the saved history of generated voice texts from DBHelper, read off
 * the UI thread by GetRecent in pages of 200. offset counts the rows already taken from the
 * database: postExecute advances it by each page and a removal moves it back by one. The scroll
 * listener asks for the next page when the end of the list comes into view while isLoading is
 * false. Tapping an entry hands its RecentVoice to the callback given to newInstance and closes
 * the dialog, and the toolbar menu clears the whole history after confirmation.
 */
package com.melvevex.memevoicevk.fragments;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.adapters.AdapterRecents;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.RecentVoice;

import java.util.ArrayList;

/**
 * Recent voices fragment that displays history - recent generated voices messages
 */
public class FragmentRecentVoices extends BaseFragment {

    /**
     * The click callback is set only here; onListClickCallback ignores taps when it is null.
     */
    public static FragmentRecentVoices newInstance(Callback onVoiceClickCallback){
        FragmentRecentVoices fragment = new FragmentRecentVoices();
        fragment.onVoiceClickCallback = onVoiceClickCallback;
        return fragment;
    }

    private Callback onVoiceClickCallback;
    LinearLayoutManager mLayoutManager;
    RecyclerView rvSavedList;
    TextView tvTextStatus;
    ProgressBar prgLoading;
    private AdapterRecents mAdapter;
    private int offset = 0;
    private boolean isLoading = false;
    private boolean isEnd = false;
    private Toolbar toolbar;

    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Checked when scrolling stops or a drag starts. Example: with 200 rows loaded, the
            // first visible at 192 and 8 visible, 8 + 192 >= 200, so the next page loads. A single
            // visible row never triggers a load.
            if((newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) && !isLoading && !isEnd){
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                if (visibleItemCount > 1 && (visibleItemCount + firstVisibleItem) >= totalItemCount) {
                    // Set before the load starts so repeated scroll events do not request the same
                    // page twice.
                    isLoading = true;
                    new GetRecent().load();
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        if (getDialog() != null) {
            // Shown as a dialog, the window fills the screen in both directions.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        super.onStart();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recent_voices, container, false);
        toolbar = (Toolbar) UIUtils.getView(v, R.id.toolbar);
        toolbar.setTitle(R.string.text_recent_voices);

        Drawable arrowBack = UIUtils.getVectorDrawableFiltered(getContext(), R.drawable.back_arrow_white_material, R.color.md_grey_500);
        toolbar.setNavigationIcon(arrowBack);
        toolbar.setNavigationOnClickListener(new View .OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Built here because the toolbar is known only once the layout is inflated.
        setCustomMenu();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        rvSavedList = (RecyclerView) getView(R.id.rvSavedList);

        mLayoutManager = new LinearLayoutManager(getActivity());
        rvSavedList.setLayoutManager(mLayoutManager);

        mAdapter = new AdapterRecents(getContext());
        mAdapter.setOnClickCallback(onListClickCallback);
        mAdapter.setOnRemoveItemCallback(onItemRemove);
        rvSavedList.setAdapter(mAdapter);


        tvTextStatus = (TextView) getView(R.id.tvTextStatus);
        prgLoading = (ProgressBar) getView(R.id.prgLoading);

        rvSavedList.addOnScrollListener(onScrollListener);

        new GetRecent().execute();
    }


    private void setCustomMenu() {
        final Menu menu = toolbar.getMenu();
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_card_menu_down));
        menu.clear();
        // The string resource id also serves as the menu item id, which is what
        // onOptionsItemSelected compares against.
        menu.add(0, R.string.action_menu_clear_recent, 0, R.string.action_menu_clear_recent);
        // The toolbar belongs to the fragment's own layout, so its item clicks are forwarded to
        // onOptionsItemSelected by hand.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.string.action_menu_clear_recent){
            dialogConfirmClear();
        }

        return super.onOptionsItemSelected(item);
    }

    private void dialogConfirmClear(){
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.action_menu_clear_recent)
                .setMessage(R.string.dialog_confirm_clearrecent)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnClear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the database and the shown list together, then shows the empty
                        // text.
                        DBHelper.getInstance().clearRecent();
                        mAdapter.list.clear();
                        mAdapter.notifyDataSetChanged();
                        tvTextStatus.setText(R.string.text_list_is_empty);
                        tvTextStatus.setVisibility(View.VISIBLE);
                    }
                }).show();

    }


    /**
     * Callback listener to display detail information about selected recent voice message
     */
    private final Callback onListClickCallback = new Callback() {
        @Override
        public void onCallback(Object item, int action) {
            // action carries the tapped position, not an action code.
            if(mAdapter.list.size() < action || onVoiceClickCallback == null)
                return;

            RecentVoice rv = (RecentVoice) mAdapter.getItem(action);
            onVoiceClickCallback.onCallback(rv, 0);
            dismiss();
        }
    };

    /**
     * On remove click listener
     */
    private final Callback onItemRemove = new Callback() {
        @Override
        public void onCallback(Object item, int action) {
            // Deletes by voice text in the database, then removes the row by position with an
            // item-removal notification.
            RecentVoice rv = (RecentVoice) mAdapter.getItem(action);
            DBHelper.getInstance().removeRecentVoice(rv.voiceText);
            mAdapter.list.remove(action);
            mAdapter.notifyItemRemoved(action);
            // After a removal the next unread database row moves down one index, so offset drops
            // by one to avoid skipping it. Example: 200 rows loaded and offset 200; after one
            // removal the next row sits at index 199, and offset 199 fetches it.
            offset--;
        }
    };

    private class GetRecent extends DataLoader {

        ArrayList<RecentVoice> list;

        @Override
        public void preExecute() {
            // Set here as well, which covers the first execute that does not go through the scroll
            // listener.
            isLoading = true;
        }

        @Override
        public void doInBackground() {
            // Pages of 200. offset advances in postExecute, on the main thread that also removes
            // rows, as the rows are appended.
            list = DBHelper.getInstance().getRecentTexts(200, offset);
        }

        @Override
        public void postExecute() {
            // A null result leaves offset alone and shows the empty text only if nothing was
            // loaded before.
            if(list != null) {
                offset += list.size();
                mAdapter.list.addAll(list);
                tvTextStatus.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }else{
                if(mAdapter.list.isEmpty()) {
                    tvTextStatus.setText(R.string.text_list_is_empty);
                }
            }
            // On both branches the progress bar is hidden and loading is allowed again.
            prgLoading.setVisibility(View.GONE);
            isLoading = false;
        }
    }
}
