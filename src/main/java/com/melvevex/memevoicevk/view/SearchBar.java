/*
 * Builds a search bar from the search_bar layout and attaches it either to a fragment's toolbar or
 * to the activity's support action bar as a custom view; init then wires its controls. The search
 * icon opens the search layer with the soft keyboard. While the layer is open, the icon first
 * clears the text and, on a second press, closes the layer. The go button and the Enter key pass a
 * trimmed, non-empty query to onSearch, and each edit schedules a debounced onRealtimeSearch.
 * Subclasses override the empty hooks onSearch, onRealtimeSearch and onCloseSearch.
 */
package com.melvevex.memevoicevk.view;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvevex.apphelpers.UIUtils;
import com.melvevex.memevoicevk.R;

public abstract class SearchBar {
    private Activity mActivity;
    private ImageButton imgSearch;
    private EditText etSearchText;
    private RelativeLayout mLayerSearch;
    private final View abView;
    /**
     * Debounce delay in milliseconds.
     */
    private long mSearchTimeout = 350;

    public SearchBar(Toolbar fragmentToolbar, Activity activity){
        mActivity = activity;
        abView = LayoutInflater.from(mActivity).inflate(R.layout.search_bar, null);
        searchBarInFragmentToolbar(fragmentToolbar);
    }
    /**
     * A Fragment must already have its view, because the toolbar is looked up by R.id.toolbar
     * inside it; any other object is cast to AppCompatActivity.
     */
    public SearchBar(Object objectType) {
        if (objectType instanceof Fragment) {
            Fragment f = (Fragment) objectType;
            mActivity = f.getActivity();
            abView = LayoutInflater.from(mActivity).inflate(R.layout.search_bar, null);

            View view = f.getView();
            searchBarInFragmentToolbar((Toolbar) UIUtils.getView(view, R.id.toolbar));
        }else{
            mActivity = (Activity) objectType;
            abView = LayoutInflater.from(mActivity).inflate(R.layout.search_bar, null);
            searchBarInActivityActionBar((AppCompatActivity)mActivity);
        }
    }
    /**
     * Follows the same path as a tap: it opens a closed bar, and on an open bar it clears the text
     * or closes.
     */
    public void showSearch(){
        imgSearch.performClick();
    }

    private void searchBarInFragmentToolbar(Toolbar toolbar) {
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Pinned to the right, vertically centred and as tall as the toolbar.
        toolbar.addView(abView, params);

        init();
    }
    /**
     * Read both when a delayed check is posted and when it runs.
     */
    public void setSearchTimeout(long millis){
        mSearchTimeout = millis;
    }

    private void searchBarInActivityActionBar(AppCompatActivity activity){
        ActionBar actionBar = activity.getSupportActionBar();
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        actionBar.setCustomView(abView, params);
        // The custom view shows only once custom display is enabled.
        actionBar.setDisplayShowCustomEnabled(true);

        init();
    }
    public void closeSearch(){
        // Clearing the text fires the watcher, so onRealtimeSearch runs with an empty string after
        // the delay.
        etSearchText.setText("");
        UIUtils.hideKeyboard(mActivity);
        mLayerSearch.setVisibility(View.GONE);
        imgSearch.setImageResource(R.drawable.ic_search_black_24dp);
        onCloseSearch();
    }
    public boolean isOpened(){
        return mLayerSearch.getVisibility() != View.GONE;
    }

    void init(){
        etSearchText        = (EditText) abView.findViewById(R.id.etSearchText);
        imgSearch           = (ImageButton) abView.findViewById(R.id.imageButtonSearch);
        mLayerSearch        = (RelativeLayout) abView.findViewById(R.id.searchlayer);
        final ImageButton imgSearchGo = (ImageButton) abView.findViewById(R.id.imageButtonGoSearch);

        // The bar starts collapsed, with the layer and the go button hidden.
        UIUtils.setBatchVisibility(View.GONE, mLayerSearch, imgSearchGo);
        imgSearch.setImageResource(R.drawable.ic_search_black_24dp);

        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                if (mLayerSearch.getVisibility() == View.GONE) {
                    mLayerSearch.setVisibility(View.VISIBLE);
                    imgSearch.setImageResource(R.drawable.ic_close_black_24dp);
                    etSearchText.requestFocus();
                    UIUtils.showSoftKeyboard(etSearchText);
                }else{
                    // Closing takes two presses when text is present: the first only clears it.
                    if (etSearchText.getText().length() > 0){
                        etSearchText.setText("");
                    }else{
                        closeSearch();
                    }
                }
            }
        });
        imgSearchGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                String query = etSearchText.getText().toString().trim();
                if (! query.isEmpty()){
                    onSearch(query);
                }
            }
        });
        etSearchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is acted on, so each key press searches once; returning false
                // lets the EditText still handle the key.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
                        (event.getAction() == KeyEvent.ACTION_DOWN)){
                    imgSearchGo.performClick();
                }
                return false;
            }
        });

        etSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The tag records the time of the last edit, which the debounce runnable compares
                // against.
                etSearchText.setTag(System.currentTimeMillis());
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    imgSearchGo.setVisibility(View.VISIBLE);
                    imgSearch.setImageResource(R.drawable.ic_close_black_24dp);
                }else{
                    imgSearchGo.setVisibility(View.GONE);
                }

                // Each edit posts its own check, and only the check from the last edit sees enough
                // elapsed time. With a 350 ms timeout and edits at 0 and 200 ms, the first check
                // runs at 350, sees 150 < 300 and skips; the second runs at 550, sees 350 ≥ 300
                // and searches.
                imgSearchGo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long timeNow = Long.parseLong( etSearchText.getTag().toString() );

                        // The 50 ms margin allows for the posted runnable running slightly early
                        // relative to the recorded time.
                        if (System.currentTimeMillis() - timeNow < mSearchTimeout - 50) return;
                        String query = etSearchText.getText().toString().trim();

                        onRealtimeSearch(query);
                    }
                }, mSearchTimeout);
            }
        });
    }

    /**
     * setText fires the watcher, so onRealtimeSearch runs for the keyword after the delay, and the
     * go button shows when the keyword is non-empty.
     */
    public void setSearch(String keyword){
        etSearchText.setText(keyword);
        mLayerSearch.setVisibility(View.VISIBLE);
        imgSearch.setImageResource(R.drawable.ic_close_black_24dp);
    }
    /**
     * Called with the trimmed text, which may be empty, after typing pauses.
     */
    public void onRealtimeSearch(String keyword){
    }
    public void onSearch(String query) {}
    public void onCloseSearch() {

    }
}
