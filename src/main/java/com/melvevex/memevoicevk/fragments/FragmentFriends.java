/*
 * Shows a paged list of VK users: friends of the signed-in user or of another user, a user's
 * followers, or a group's members. Scrolling to the last row starts a FriendsLoader. Each loader
 * cancels the one before it, asks the API for the next page at offset, stores each user's details
 * through VkUtils, and then appends the users to the adapter. Searching, the friends-only checkbox
 * and logout all clear the adapter and reset offset and isEndList before loading again. Tapping a
 * row passes the user id to the select callback or opens a dialog.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.Const;
import com.melvevex.memevoicevk.MainActivity;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivityDialog;
import com.melvevex.memevoicevk.activity.ActivityLogin;
import com.melvevex.memevoicevk.adapters.AdapterFriends;
import com.melvevex.memevoicevk.view.SearchBar;
import com.melvevex.memevoicevk.vk.VKParse;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.VKUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFriends extends BaseFragment {

	/**
	 * Number of rows already received. It grows by the size of each page and goes back to 0
	 * whenever a new query starts.
	 */
	private int offset = 0;
	/**
	 * Set before a load starts and cleared in postExecute; while it is true, onScroll starts no
	 * further load.
	 */
	private boolean isLoading = false;
	private FriendsLoader mLoader; // the newest load; starting another cancels it
	/**
	 * Set when a page comes back shorter than requested, which stops scroll-triggered loads.
	 */
	private boolean isEndList = false;
	/**
	 * Blocks scroll loads after a failed page until the reload button clears it.
	 */
	private boolean isError = false;
	private boolean showFriendsGroupOnly = false;
	Button btnLogin;
	Button buttonReload;
	ListView mListView;
    AdapterFriends mAdapter;
	private ProgressBar prgLoading, prgLoadingMore;
	TextView tvScrollPosition;
	/**
	 * Set only by newInstance; row taps then go to onUserSelected instead of opening a dialog.
	 */
	boolean isStartedForSelect = false;
	private String mSearchText;
	public boolean isGetFollowers = false;
	public boolean isGetGroupMembers = false;
	private String photoSizeTag = "photo_100";
	/**
	 * A non-empty value is the user or group whose list is loaded. It is also the only case in
	 * which state is saved and a title is set.
	 */
	private String owner_id = ""; // пусто, любое непустое или null
	boolean isSelected = false;

	public static FragmentFriends newInstance(Callback onSelect){
		FragmentFriends f = new FragmentFriends();
		f.onUserSelected = onSelect;
		f.isStartedForSelect = true;
		return f;
	}
	/**
	 * Same as the overload above, but sets whose friends, followers or members are listed.
	 */
	public static FragmentFriends newInstance(Callback onSelect, String user_id){
		FragmentFriends f = new FragmentFriends();
		f.onUserSelected = onSelect;
		f.isStartedForSelect = true;
		f.owner_id = user_id;
		return f;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
    	// The adapter outlives view recreation, so it is released only here with the fragment.
    	if(mAdapter!=null)       
    		mAdapter.onDestroy();
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_friends, container, false);
		// The threshold is in pixels. A 48dp avatar at density 2 is 96px and gets photo_100; at
		// density 1 it is 48px and gets photo_50.
		photoSizeTag = getResources().getDimensionPixelSize(R.dimen.avatar_small_size)>54 ? "photo_100" : "photo_50";
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Booleans are written only when true, because getBoolean returns false for a missing key
		// on restore.
		if(!TextUtils.isEmpty(owner_id)){
			outState.putString("owner_id", owner_id);
			if(isGetFollowers) outState.putBoolean("isGetFollowers", true);
			if(isGetGroupMembers) outState.putBoolean("isGetGroupMembers", true);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		prgLoading = (ProgressBar) getView(R.id.prgLoading);
		btnLogin = (Button) getView(R.id.btnLogin);
		buttonReload = (Button) getView(R.id.buttonReload);
		buttonReload.setVisibility(View.GONE);
		mListView = (ListView) getView(R.id.lvFriends);
		prgLoadingMore = (ProgressBar) getView(R.id.prgLoadingMore);
		tvScrollPosition = (TextView) getView(R.id.tvScrollPosition);
		
		// Restored before the header and title are built so that both use the restored flags.
		if(savedInstanceState!=null && savedInstanceState.containsKey("owner_id")){
			owner_id = savedInstanceState.getString("owner_id");
			isGetFollowers = savedInstanceState.getBoolean("isGetFollowers");
			isGetGroupMembers = savedInstanceState.getBoolean("isGetGroupMembers");
		}
		
		// Added as a non-selectable header before setAdapter, which older ListView versions
		// require.
		if(isGetGroupMembers){ // добавляем чекбох "только друзья" для групп
			CheckBox chb = new CheckBox(getContext());
			chb.setText(R.string.check_only_friends);
			chb.setId(R.id.check_only_friends);
			chb.setOnClickListener(onClickListener);
			mListView.addHeaderView(chb, null, false);
		}
		
		if(!TextUtils.isEmpty(owner_id)){
			if(isGetGroupMembers)
				getActivity().setTitle(R.string.title_group_members);
			else{
				String name = VkUtils.getNameById(owner_id);
				// The literal text "null" is how an unknown name shows up here.
				if(!name.equals("null"))
					getActivity().setTitle(name);
				else 
					getActivity().setTitle(isGetFollowers ? "User Followers" : "User Friends");
				
				// Only a user's friends or followers get a search bar at this point; group members
				// get none.
				createSearchToolbar();
			}
		}
    	// A kept adapter also keeps offset and the end flag, so a recreated view resumes paging
    	// where it stopped.
    	if(mAdapter==null){
    		isEndList = false;
    		isLoading = false;
    		offset = 0;
    		mAdapter = new AdapterFriends(getContext());
    	}
    	mListView.setAdapter(mAdapter);
    		
    	mListView.setOnScrollListener(onScrollListener);
		mListView.setOnItemClickListener(onItemClickListener);
		
		prgLoadingMore.setVisibility(View.GONE);
		prgLoading.setVisibility(View.GONE);
		tvScrollPosition.setVisibility(View.GONE);
		UIUtils.setBatchClickListener(onClickListener,btnLogin, buttonReload);
		tvScrollPosition.setText("");

		animationfadeOut = new AlphaAnimation( 0.7f, 0.15f);
		animationfadeOut.setDuration(700);

		// When not authorized, the login button stays visible and nothing loads.
		if(VkApi.isAuthorized()){
			btnLogin.setVisibility(View.GONE);
			if(mAdapter.isEmpty()){
				prgLoading.setVisibility(View.VISIBLE);
				new FriendsLoader().load();
			}else
				prgLoading.setVisibility(View.GONE);
		}
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onSelect() {
		if(getActivity()==null) return;
		// Marks this fragment as the visible one, so load errors are toasted only while it is
		// true.
		isSelected = true;
		createSearchToolbar();
	}
	
	void createSearchToolbar(){
		new SearchBar(getActivity()){
			@Override
			public void onSearch(String query) {
				if(!VkApi.isAuthorized()) return;
				mSearchText = query;
				// Set early so that onScroll over the now-empty list cannot start a second load
				// first.
				isLoading = true;
				isEndList = false;
				offset = 0;
				mAdapter.list.clear();
				mAdapter.notifyDataSetChanged();
				new FriendsLoader().execute();
			}
			@Override
			public void onCloseSearch() {
				if(!VkApi.isAuthorized()) return;
				isLoading = true;
				isEndList = false;
				offset = 0;
				mSearchText = null;
				mAdapter.list.clear();
				mAdapter.notifyDataSetChanged();
				new FriendsLoader().execute();
			}
			@Override
			public void onRealtimeSearch(String text) {
				// Clearing the text returns to the unfiltered list.
				if(text.isEmpty())
					onCloseSearch();
				else
					onSearch(text);
			}
		};
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnLogin:
				// Already signed in, so loading starts without opening the login screen.
				if(VkApi.isAuthorized()) 
					onLoggedIn();
				else{
					Intent intent = new Intent(getActivity(), ActivityLogin.class);
					startActivityForResult(intent, Const.ACTION_LOGIN);
				}
				break;
			case R.id.buttonReload:
				buttonReload.setVisibility(View.GONE);
				// Offset is left as it was, so the failed page is requested again.
				isError = false;
				new FriendsLoader().execute();
				break;
			case R.id.check_only_friends:
				CheckBox chb = (CheckBox)v;
				showFriendsGroupOnly = chb.isChecked();
				isLoading = true;
				isEndList = false;
				offset = 0;
				mSearchText = null;
				mAdapter.list.clear();
				mAdapter.notifyDataSetChanged();
				new FriendsLoader().execute();
				break;
			}
		}
	};
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position,
				long id) {
			// List positions count header rows; a tap on the checkbox header gives a negative
			// index.
			position = position - mListView.getHeaderViewsCount();
			if(position<0) return;
			
			VKUser user = mAdapter.getItem(position);
			if(isStartedForSelect && onUserSelected!=null)
				onUserSelected.onCallback(user.id, 0);
			else
				ActivityDialog.showDialog(user.id, getActivity());
		}
	};
	
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// Image downloads are paused while scrolling and resumed 150 ms after the list goes
			// idle.
			case SCROLL_STATE_IDLE:
				updateScrollPositionText(); 
				tvScrollPosition.setVisibility(View.GONE);
				tvScrollPosition.startAnimation(animationfadeOut);

				isHolded = false;
				// Only one delayed runnable is pending at a time. If scrolling starts again within
				// 150 ms, isHolded keeps downloads paused.
				if(posting) return;
				posting = true;
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						posting = false;
						if(isHolded) return;
						mAdapter.imageCache.ignoreDownload = false;
						mAdapter.notifyDataSetChanged();
					}
				}, 150);
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
			case SCROLL_STATE_FLING:
				isHolded = true;
				mAdapter.imageCache.ignoreDownload = true;
			    if(scrollState == SCROLL_STATE_TOUCH_SCROLL)
			    	showScrollPosition();
			    else
			    	updateScrollPositionText();
				break;
			default:
				break;
			}
		}
		@Override
		public void onScroll(
				AbsListView view,
				int firstVisibleItem,
				int visibleItemCount,
				int totalItemCount) 
		{
			if(!isError && !isLoading && !isEndList  && visibleItemCount > 0){
				// Requiring more than the header and footer rows stops a load from firing when
				// only the checkbox header is on screen.
				if(visibleItemCount > mListView.getFooterViewsCount() + mListView.getHeaderViewsCount()){
					if((firstVisibleItem + visibleItemCount)==totalItemCount){
						isLoading = true;
						new FriendsLoader().execute();
					}
				}
			}
			
			// периодически обновляет показание текущей позиции во время скролла
			if(!isPosRefreshing){
				// Refreshes at most once every 300 ms, however often onScroll fires.
				isPosRefreshing = true;
				mListView.postDelayed(new Runnable(){
					@Override
					public void run() {
					    if(tvScrollPosition.getVisibility()==View.VISIBLE) 
					    	updateScrollPositionText();
					    isPosRefreshing = false;
					}
				}, 300);
			}
		}
	};
	
	boolean isHolded = false;
	boolean posting = false;
	boolean isPosRefreshing = false;
	int mTotalCount = 0;
	Animation animationfadeOut;
	private class FriendsLoader extends DataLoader {

		private ArrayList<VKUser> list;

		@Override
		public void preExecute() {
			// A replaced loader is cancelled, so only the newest one applies its results.
			if(mLoader != null) mLoader.cancel();
			mLoader = this;
			isLoading = true;
			if(mAdapter.isEmpty())
				prgLoading.setVisibility(View.VISIBLE);
			else
				prgLoadingMore.setVisibility(View.VISIBLE);
		}

		@Override
		public void doInBackground() {
			VkApi vk = new VkApi(getActivity());
			// Page size grows with the list. An empty list asks for 25; at 25 to 100 rows it asks
			// for 50; above 100 it asks for 100. For example, 100 rows gives 50 and 125 rows gives
			// 100.
			int count = 100;
			if(mAdapter.isEmpty())
				count = 25;
			else if(mAdapter.getCount()<=100)
				count = 50;
				
			if(isGetFollowers)
				vk.api("users.getFollowers", 
						"offset", String.valueOf(offset), 
						"count", String.valueOf(count),
						"fields", photoSizeTag + ",online,last_seen,sex",
						"user_id", owner_id);
			else if(isGetGroupMembers){
				vk.api("groups.getMembers", 
						"offset", String.valueOf(offset), 
						"count", String.valueOf(count),
						"fields", photoSizeTag + ",online,last_seen,sex",
						"group_id", VKParse.getAbsGroupId(owner_id),
						"filter", showFriendsGroupOnly ? "friends" : "");
			}
			else{
				if(mSearchText!=null){
					// Without an owner the search omits user_id.
					if(TextUtils.isEmpty(owner_id))
						vk.api("friends.search",
								"q", mSearchText, "offset", ""+offset, "count", ""+count,
								"fields", photoSizeTag + ",online,last_seen,sex");
					else
						vk.api("friends.search",
								"q", mSearchText, "offset", ""+offset, "count", ""+count,
								"fields", photoSizeTag + ",online,last_seen,sex",
								"user_id", owner_id);
				}else
					vk.api("friends.get", 
						"order", "hints",
						"offset", ""+offset, 
						"count", ""+count, 
						"fields", photoSizeTag + ",online,last_seen,sex",
						"user_id", owner_id);
			}
			
			// On an API error list stays null, and postExecute shows the reload button instead of
			// adding rows. A cancelled load leaves the offset and the list to the newer one.
			if(vk.hasError() || cancelled)
				return;

			try {
				JSONArray arr = vk.getArrayFromResponse("items");
				// The total from the response feeds the position text, such as 19/250.
				mTotalCount = vk.getResponseInt("count");
				// Offset advances by what arrived, not by what was asked for.
				offset += arr.length();
				
				list = new ArrayList<VKUser>(arr.length());
				
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jsonUser = arr.getJSONObject(i);
					// Details are stored by id in VkUtils, and the list holds only the user
					// objects.
					VKUser user = VkUtils.getUser(jsonUser.getString("id"));
					boolean isOnline = jsonUser.optInt("online")==1;
					
					
				    VkUtils.setUserName(user.id, String.format("%s %s", jsonUser.optString("first_name"), jsonUser.optString("last_name")));
				    VkUtils.setPhotoUrl(user.id, VKParse.getPhoto(jsonUser, photoSizeTag));
		    		VkUtils.setParam(user.id, "online", isOnline ? "1" : "0");
		    		// Sex defaults to 2 when the field is missing.
		    		VkUtils.setParam(user.id, "sex", jsonUser.optString("sex", "2"));

		    		// Online users get online_mobile; offline users get the last_seen time
		    		// instead.
		    		if(isOnline){
		    			if(jsonUser.has("online_mobile"))
		    				VkUtils.setParam(user.id, "online_mobile", ""+jsonUser.getInt("online_mobile"));
		    		}else if(jsonUser.has("last_seen")){
		    			long sec =  jsonUser.getJSONObject("last_seen").getLong("time");
		    			VkUtils.setParam(user.id, "last_seen", ""+sec);
		    		}
		    			
					list.add(user);
				}
				// Asking for 50 and getting 30 marks the end of the list.
				if(arr.length() < count)
					isEndList = true;
				
			} catch (JSONException e) {
				// If parsing fails before the list is made, list stays null and the reload button
				// appears; a later failure keeps the users parsed so far.
				MyLog.log(e);
			}
		}

		@Override
		public void postExecute() {
			if(cancelled) return;
			// The load may finish after the fragment is detached, and its views must not be
			// touched then; its rows still go to the kept adapter.
			if(!isAdded() || getActivity()==null) {
				isLoading = false;
				if(list != null) mAdapter.list.addAll(list);
				return;
			}
			prgLoading.setVisibility(View.GONE);
			prgLoadingMore.setVisibility(View.GONE);
			// Refreshed here so the text picks up the new total.
			updateScrollPositionText();
			isLoading = false;
			if(list==null){
				buttonReload.setVisibility(View.VISIBLE);
				isError = true;

				String text = getString(R.string.loading_data_error);
				if(!NetUtils.isConnected(getContext()))
					text += ".\n" + getString(R.string.toast_no_internet_connection);
				// The reload button is always shown, but the toast appears only while this
				// fragment is selected.
				if(isSelected) MyToast.toast(getActivity(), text);
			}else{
				mAdapter.list.addAll(list);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	// показывает текущую позицию в списке
	private void showScrollPosition(){
		// Cancels a running fade so the label shows at once.
		tvScrollPosition.clearAnimation();
		tvScrollPosition.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both login request codes count as a successful sign-in.
		if((requestCode==Const.ACTION_LOGIN || requestCode==Const.ACTION_LOGIN_COMMUNITY_MESSAGE) && resultCode==Activity.RESULT_OK){
			onLoggedIn();
			if(MainActivity.getInstance()!=null)
				MainActivity.getInstance().onLoginSuccess();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onLoggedIn(){
		// Views are needed below, so nothing happens when the fragment is not attached.
		if(!isAdded()) return;
		
	    // Loads only into an empty, idle list, so a repeated login does not duplicate rows.
	    if(mAdapter!=null && mAdapter.isEmpty() && !isLoading){
	    	btnLogin.setVisibility(View.GONE);
	    	new FriendsLoader().execute();
	    }
	}
	
	public void onLogout(){
		// Resets paging so the next sign-in loads from the first page.
		btnLogin.setVisibility(View.VISIBLE);
		mAdapter.list.clear();
		mAdapter.notifyDataSetChanged();
		offset = 0;
		isLoading = false;
		isEndList = false;
		isError = false;
	}
	
	// обновляет позицию в листе (текущий/всего)
	private void updateScrollPositionText(){
		int first = mListView.getFirstVisiblePosition();
		// While the first visible row is 0 or 1, the count shows 1. Otherwise it is the last
		// visible row minus headers plus one; with rows 10 to 19 visible and one header, it shows
		// 19.
		int cur = first>1 ? mListView.getLastVisiblePosition()-mListView.getHeaderViewsCount() + 1 : first;
		cur = Math.max(1, cur);
		tvScrollPosition.setText(cur+"/"+mTotalCount);
	}

	/**
	 * A no-op default, replaced by newInstance in select mode.
	 */
	Callback onUserSelected = new Callback() {
		@Override
		public void onCallback(Object object, int flags) { }
	};
	@Override
	public void onDetach() {
		// Stops error toasts once the fragment is detached.
		isSelected = false;
		super.onDetach();
	}
}
