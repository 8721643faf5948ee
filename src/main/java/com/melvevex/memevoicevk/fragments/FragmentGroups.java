/*
 * Shows a paged list of VK communities the user belongs to, or in admin mode only those the user
 * edits, with a search mode that replaces paging. onViewCreated builds the RecyclerView and
 * adapter, then requests the "groups" permission, and acceptance starts the first LoadGroups. Each
 * LoadGroups calls the API in doInBackground, appends the parsed VKGroup objects to the adapter in
 * postExecute and advances the shared offset. isLoading and isListEnd gate the further loads that
 * the scroll listener starts near the end of the list. Starting a load cancels the previous one
 * through mLoader, and a cancelled load's results are dropped, while a floating counter shows the
 * scroll position over mTotalCount.
 */
package com.melvevex.memevoicevk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.Const;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivityFragment;
import com.melvevex.memevoicevk.activity.ActivityWallView;
import com.melvevex.memevoicevk.adapters.AdapterGroups;
import com.melvevex.memevoicevk.utils.AdHelper;
import com.melvevex.memevoicevk.view.SearchBar;
import com.melvevex.memevoicevk.vk.VKParse;
import com.melvevex.memevoicevk.vk.VKPermissionsHelper;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.VKGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGroups extends BaseFragment{

	ProgressBar prgLoadingGroups, prgLoadingMore;
	TextView tvTextStatus, tvScrollPosition;
    AdapterGroups mAdapter;
    LinearLayoutManager mLayoutManager;
    RecyclerView rvGroups;

    /**
     * Set through setShowAdminGroups or restored from saved state; it switches the API filter,
     * header text, title and click action, and turns off search.
     */
    private boolean isShowAdminGroups = false;

    /**
     * Null means paging through memberships; non-null switches LoadGroups to a single search
     * request.
     */
    private String mSearchText;
    
    /**
     * Avatar field name sent in the fields parameter and used again as the JSON key for each
     * item's photo.
     */
    private String photo_size_tag;

    /**
     * Number shown after the slash in the scroll counter: the server's count when paging, or the
     * number of results when searching.
     */
    int mTotalCount = 0;
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// Only a true flag is written, and onViewCreated checks only that the key is present, so
    	// its absence means normal mode.
    	if(isShowAdminGroups){
    		outState.putBoolean("show_admin_groups", true);
    	}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.fragment_groups, container, false);
    }
    
    Animation animationfadeOut;
   
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	if(savedInstanceState != null){
            if(savedInstanceState.containsKey("show_admin_groups")){
                isShowAdminGroups = true;
            }
        }

    	UIUtils.setToolbarWithBackArrow((AppCompatActivity) getActivity(),R.id.toolbar);
    	AdHelper.showBanner(getView().findViewById(R.id.layerBanner));

        if(isShowAdminGroups) getActivity().setTitle(R.string.section_group_messages);
        
        // Read here because every load builds its fields parameter from it.
        photo_size_tag = getString(R.string.small_avatar_size);

    	rvGroups = (RecyclerView) findViewById(R.id.rvGroups);
        mLayoutManager = new LinearLayoutManager(getActivity());
        rvGroups.setLayoutManager(mLayoutManager);

        mAdapter = new AdapterGroups(getActivity());
        mAdapter.setOnItemClickListener(onItemClickListener);
        rvGroups.setAdapter(mAdapter);
        rvGroups.addOnScrollListener(onScrollListener);

        // Admin mode also turns on the adapter's group-messages label.
        if(!isShowAdminGroups)
            mAdapter.header.setText(getString(R.string.text_groups_hint));
        else{
            mAdapter.header.setText(getString(R.string.text_admin_groups_hint));
            mAdapter.isShowGroupMessagesLabel = true;
        }

    	prgLoadingGroups = (ProgressBar) findViewById(R.id.prgLoadingGroups);
        prgLoadingMore = (ProgressBar) findViewById(R.id.prgLoadingMoreGroups);

        tvTextStatus = (TextView) findViewById(R.id.tvTextStatus);
        tvScrollPosition = (TextView) findViewById(R.id.tvScrollPosition);
        // Fades from 0.7 to 0.15 alpha over one second; it is played when scrolling stops and the
        // counter is hidden.
        animationfadeOut = new AlphaAnimation(0.7f, 0.15f);
        animationfadeOut.setDuration(1000);

        tvScrollPosition.setText("");

        UIUtils.setBatchVisibility(View.GONE, prgLoadingGroups, prgLoadingMore, tvTextStatus);

        // Paging restarts from the first item each time the view is built.
        offset = 0;
        isListEnd = false;

        if(!isShowAdminGroups) setSearchBar();

        // No load starts here directly; the permission callback starts the first LoadGroups.
        checkGroupPermissions();
    }

    /**
     * Each search callback clears the list and the offset before loading, so search results never
     * mix with the paged list. isLoading is set first so that the scroll listener does not start a
     * second load.
     */
    private void setSearchBar(){
        new SearchBar(getActivity()) {
            @Override
            public void onCloseSearch() {
                mSearchText = null;
                resetList();
                isLoading = true;
                new LoadGroups().execute();
            }

            @Override
            public void onSearch(String text) {
                mSearchText = text;
                resetList();
                isLoading = true;
                new LoadGroups().execute();
            }

            @Override
            public void onRealtimeSearch(String text) {
                // An empty query leaves search mode; for example, clearing the text brings back
                // the paged membership list.
                if (text.isEmpty()) {
                    onCloseSearch();
                } else {
                    onSearch(text);
                }
            }
        };
    }
    
    /**
     * Accepting starts the first load, and cancelling finishes the hosting activity, so the list
     * is never shown without the permission.
     */
    void checkGroupPermissions(){
    	new VKPermissionsHelper(getActivity()).setOnAcceptedCallback(new Callback() {
			public void onCallback(Object result, int code) {
				new LoadGroups().execute();
			}
		}).setOnCancelCallback(new Callback() {
			public void onCallback(Object result, int code) {
				getActivity().finish();
			}
		}).requestPermissions(getString(R.string.title_groups),getString(R.string.text_request_permission_groups), "groups");
    	
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// On return from the permission screen, a success loads the list and any other result asks
    	// again.
    	if(requestCode == Const.VK_ADD_PERMISSIONS){
    		if(resultCode == Activity.RESULT_OK){
    			new LoadGroups().execute();
    		}else{
    			checkGroupPermissions();
    		}
    	}
    }

    /**
     * In normal mode a click opens the community's wall, using the id prefixed with a minus sign.
     * In admin mode it opens the community's dialogs only when can_message is set, and otherwise
     * shows a toast.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
            VKGroup group = mAdapter.getItem(pos);
            
            if(!isShowAdminGroups){
                ActivityWallView.startProfileActivity(getContext(), "-"+group.id);
            }else{
                if(group.can_message) showAdminGroupDialog(group.id);
                else{
                    MyToast.toast(getContext(), "Сообщения сообщества выключены.\nНедоступно");

                }
            }
        }
    };

    /**
     * This also clears isLoading, so each caller that starts a load right after sets it back to
     * true itself.
     */
    private void resetList(){
    	isListEnd = false;
        isLoading = false;
        offset = 0;
    	mAdapter.clear();
    }
    
    /**
     * Cancels any running fade so the counter appears at once.
     */
    private void showScrollPosition(){
    	tvScrollPosition.clearAnimation();
    	tvScrollPosition.setVisibility(View.VISIBLE);
    }
    
    private class LoadGroups extends DataLoader{
    	
    	/**
    	 * Stays null when a request fails or returns early, which postExecute treats as an error.
    	 */
    	private ArrayList<VKGroup> list;
    	
    	@Override
    	public void preExecute() {
    		// Only the newest load may write results; the previous one is cancelled, and its
    		// postExecute returns early.
    		if(mLoader != null) mLoader.cancel();
    		mLoader = this;
    		isLoading = true;
    		tvTextStatus.setVisibility(View.GONE);
    		
    		// The full-screen spinner is for the first page; the footer spinner is for later
    		// pages.
    		if(mAdapter.isEmpty()){
    			
    			prgLoadingGroups.setVisibility(View.VISIBLE);
    		}else{
    			
    			prgLoadingMore.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	/**
    	 * Keeps the id of each hint whose type is public, group or event, read from a nested
    	 * object keyed by that type, so {type:group, group:{id:...}} yields that id. Hints of any
    	 * other type are skipped.
    	 */
    	private ArrayList<String> getSearchGroupIds(JSONArray response) throws JSONException{
            ArrayList<String> list = new ArrayList<String>(response.length());

            String profileTypes[] = {"public", "group", "event"};

            List<String> validProfileTypes = Arrays.asList(profileTypes);

            for(int i = 0; i < response.length(); i++){
                String type = response.getJSONObject(i).getString("type");

                if(validProfileTypes.contains(type)){
                    list.add(response.getJSONObject(i).getJSONObject(type).getString("id"));
                }
            }

            return list;
        }
    	
    	
    	@Override
    	public void doInBackground() {

    		VkApi api = new VkApi();

            try {
                JSONArray items;

                // Search path: search.getHints returns up to 200 hints, and their ids are then
                // resolved with groups.getById to get member counts and avatars.
                if(mSearchText != null){
                    api.api_p("search.getHints", "q="+mSearchText, "limit=200", "search_global=0", "filters=publics,groups,events");
                    if(api.hasError()) return;

                    // Поиск требует два запроса, дальше поиск через groups.getById
                    String ids = TextUtils.join(",", getSearchGroupIds(api.getJsonResponse().getJSONArray("items")));

                    api.clear();
                    api.api_p("groups.getById", "fields=members_count,"+photo_size_tag, "group_ids="+ids);
                    if(api.hasError() || cancelled) return; // a newer load owns the list

                    items = api.getResponseArray();
                    mTotalCount = items.length();
                    isListEnd = true; // Сразу же указываем, что список закончился (так выйдет не более 200 результатов)
                }else{
                    // The page size grows with the list: 25 for the first page, 50 while fewer
                    // than 75 items are loaded, and 150 after that. For example, with 80 items
                    // loaded the next request asks for 150.
                    int step =50;

                    if(mAdapter.isEmpty()){
                        step = 25;
                    }else{

                        if(mAdapter.getListCount() < 75){
                            step = 50;
                        }else{
                            step = 150;
                        }
                    }

                    String fields = "fields="+photo_size_tag + ",members_count";

                    // offset counts the items already received, so each page continues where the
                    // previous one ended.
                    ArrayList<String> params = VkApi.paramsAsList("extended=1","count=" + step, "offset="+offset);

                    // Загрузка из группы для админов
                    if(isShowAdminGroups){
                        params.add("filter=editor"); // Все группы, где я админ
                        // can_message is requested only in admin mode; elsewhere optInt reads 0
                        // and the flag stays false.
                        fields += ",can_message";
                    }

                    params.add(fields);

                    api.api("groups.get", params);
                    if(api.hasError() || cancelled) return;

                    mTotalCount = api.getResponseInt("count");
                    items = api.getJsonResponse().getJSONArray("items");

                    // A page shorter than requested ends paging; for example, asking for 50 and
                    // getting 12 sets isListEnd.
                    if(items.length() < step) isListEnd = true;
                    offset += items.length();
                }

                // The list is built only after a successful response, so any earlier return leaves
                // it null.
                list = new ArrayList<>(items.length());

                for(int i=0; i<items.length(); i++){
                    JSONObject obj = items.getJSONObject(i);

                    VKGroup group = new VKGroup();
                    group.id = obj.getString("id");
                    group.name = obj.getString("name");
                    // opt getters give 0 or an empty string when a field is missing, so a group
                    // without an avatar still loads.
                    group.followers_count = obj.optInt("members_count");
                    group.photo = obj.optString(photo_size_tag);
                    group.can_message = obj.optInt("can_message") == 1;

                    list.add(group);

                    // Обновить кеш фоток для сообщений
                    VkUtils.setPhotoUrl("-" + group.id, VKParse.getPhoto(obj, null));

                    // Обновить кеш заголовков чатов потенциально
                    VkUtils.setGroupName("-"+group.id, group.name);
                }
            } catch (JSONException e) {
                // If parsing fails partway, list keeps the groups built so far, and postExecute
                // adds them.
                e.printStackTrace();
            }

    	}

    	@Override
    	public void postExecute() {
    		// A superseded load leaves the spinners and isLoading to the newer load.
    		if(cancelled) return;
    		if(list != null){
                mAdapter.getList().addAll(list);
                mAdapter.notifyDataSetChanged();
            }else{
                // getString and the toast below need an attached activity.
                if(!hasActivity()) return;

                // An empty list shows the error in the status text: "not found" for a search,
                // otherwise a load error plus a no-connection note when offline. A non-empty list
                // keeps its items and only shows a toast.
                if(mAdapter.isEmpty()){

                    if(mSearchText != null){
                        tvTextStatus.setText(R.string.text_not_found);
                        tvTextStatus.setVisibility(View.VISIBLE);

                    }else{
                        String error = getString(R.string.loading_data_error);

                        if(!NetUtils.isConnected(getContext())) error += "\n"+getString(R.string.toast_no_internet_connection);

                        tvTextStatus.setText(error);
                        tvTextStatus.setVisibility(View.VISIBLE);
                    }

                }else{
                    MyToast.toast(getActivity(), Integer.valueOf(R.string.loading_data_error));
                }
            }

    		isLoading = false;

    		// Показываем позицию скролла
    		if(mAdapter.isEmpty()){
    			tvScrollPosition.setText("");
    		}else{
    			// Shows the first visible position over the total, for example 12/340.
    			tvScrollPosition.setText((mLayoutManager.findFirstVisibleItemPosition()) + "/" + mTotalCount);
    		}

    		UIUtils.setBatchVisibility(View.GONE, prgLoadingGroups, prgLoadingMore);
    	}
    }
    
    /**
     * Number of items received from groups.get so far; only the paging path advances it.
     */
    int offset = 0;
    
    /**
     * isLoading blocks overlapping scroll-triggered loads. isListEnd stops them after a short page
     * or a finished search.
     */
    boolean isListEnd = false, isLoading = false;
    private LoadGroups mLoader; // the newest load; starting another cancels it
    
    /**
     * isHolded is true while the user drags, and posting marks a pending image-refresh runnable so
     * that only one is queued.
     */
    boolean isHolded = false, posting = false;

    /**
     * Limits counter updates from onScrolled to one every 300 ms.
     */
    boolean isPosRefreshing = false;
    
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener(){

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            if (!isPosRefreshing) {
                isPosRefreshing = true;

                // Positions are read after the delay, so the counter shows where scrolling has
                // reached, not where the first event was.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (tvScrollPosition.getVisibility() == View.VISIBLE) {
                            // One is subtracted and the result floored at 1. When the visible rows
                            // reach the last item, the layout's item count is shown instead; for
                            // example, at the bottom of 101 items it shows 101/total.
                            int pos = mLayoutManager.findFirstVisibleItemPosition() - 1;

                            int shownPos = Math.max(1, pos);

                            if ((mLayoutManager.getChildCount() + pos) >= mLayoutManager.getItemCount() - 1) {
                                shownPos = mLayoutManager.getItemCount();
                            }
                            tvScrollPosition.setText(shownPos + "/" + mTotalCount);
                        }

                        isPosRefreshing = false;
                    }
                }, 300);

            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int scrollState) {
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE
                    || scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {

                // Dragging shows the counter with the last visible position, unless a throttled
                // update is pending. Going idle hides it and plays the fade.
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    tvScrollPosition.clearAnimation();
                    if (tvScrollPosition.getVisibility() != View.VISIBLE) {
                        int pos = mLayoutManager.findLastVisibleItemPosition();

                        if (!isPosRefreshing) {
                            tvScrollPosition.setText(pos + "/" + mTotalCount);
                        }

                        tvScrollPosition.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvScrollPosition.setVisibility(View.GONE);

                    tvScrollPosition.startAnimation(animationfadeOut);
                }

                // Если долистали до последнего элемента, а список ещё не загружен полностью
                if (!isLoading && !isListEnd) {
                    int visibleItemCount = mLayoutManager.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int firstItem = mLayoutManager.findFirstVisibleItemPosition();

                    // Loads the next page once the visible rows reach the end; for example, 8 rows
                    // visible from position 42 with 50 items qualifies. More than one visible
                    // child is required.
                    if (visibleItemCount > 1 && (visibleItemCount + firstItem) >= totalItemCount) {
                        isLoading = true;
                        // Загружаем данные и добавляем в лист

                        new LoadGroups().execute();
                    }
                }

            }

            // Image downloads pause while dragging. After release, a runnable delayed by 150 ms
            // resumes them and rebinds the rows, unless dragging has started again in the
            // meantime.
            if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
                isHolded = true;
                mAdapter.imageCache.ignoreDownload = true;
            } else {
                isHolded = false;

                if (posting) return;
                posting = true;
                rvGroups.postDelayed(new Runnable() {
                    public void run() {

                        posting = false;
                        if (isHolded) return; // Если продолжаем удерживать
                        mAdapter.imageCache.ignoreDownload = false;
                        mAdapter.notifyDataSetChanged();

                    }
                }, 150);

                isHolded = false;
            }
        }
    };

    /**
     * Must be called before the view is created, because onViewCreated reads the flag to set the
     * title, header and search bar.
     */
    public void setShowAdminGroups(){
	    isShowAdminGroups = true;
    }

    private void showAdminGroupDialog(final String gid) {
        ActivityFragment.showAdminGroupDialogs(getActivity(), gid);
    }


    @Override
    public void onDestroy(){
	    // mAdapter is null if the view was never created.
	    if(mAdapter != null) mAdapter.onDestroy();
        super.onDestroy();
    }
}
