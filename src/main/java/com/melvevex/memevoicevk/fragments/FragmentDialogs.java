/*
 * Shows the user's VK conversations in a RecyclerView, either as a page in the host activity or as
 * a dialog for picking or forwarding to a conversation, and shows a group's conversations when a
 * group id is set. Each load is an inner GetDialogs loader: preExecute cancels the previous loader
 * and sets spinners; doInBackground runs a search, or reads the database cache and then calls
 * messages.getConversations; postExecute merges the rows into the adapter and shows errors. The
 * isLoading flag keeps loads from overlapping, offset tracks paging, and chat_ids maps each peer
 * id to the same VKMessage object the adapter shows, so long-poll events edit rows in place under
 * listlock. The long poll starts only once the fragment is selected with auto update on, and it is
 * stopped on pause, on view destruction and on logout.
 */
package com.melvevex.memevoicevk.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.Const;
import com.melvevex.memevoicevk.MainActivity;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivityDialog;
import com.melvevex.memevoicevk.activity.ActivityLogin;
import com.melvevex.memevoicevk.adapters.AdapterDialogs;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.VKDialogCached;
import com.melvevex.memevoicevk.view.SearchBar;
import com.melvevex.memevoicevk.vk.LongPoll;
import com.melvevex.memevoicevk.vk.UserLoader;
import com.melvevex.memevoicevk.vk.VKParse;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.VKMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works in two modes chosen by isShowAsDialog from BaseFragment: a page that titles the host
 * activity, or a dialog with its own toolbar. A non-null admin_group switches every request and
 * the row tap action to that group's conversations.
 */
public class FragmentDialogs extends BaseFragment {
	private ProgressBar prgLoading,prgLoadingMore;
    private TextView tvScrollPosition,tvListStatus,tvLoginVKHelp;
	private Button btnLogin,btnMultiSelect,buttonReload;
	/**
	 * Survives view recreation: onViewCreated builds an adapter only when this is null, so loaded
	 * rows are kept.
	 */
	AdapterDialogs mAdapter;
	private GetDialogs mLoader; // the newest load; starting another cancels it
    LongPoll mLongPoll;
	LinearLayoutManager mLayoutManager;
    private Toolbar toolbar;
    private String mSearchText;
	/**
	 * Values are the same objects stored in mAdapter.mList, so the long-poll handler changes a
	 * visible row by mutating the map entry.
	 */
	private Map<String, VKMessage> chat_ids = Collections.synchronizedMap(new ArrayMap<String, VKMessage>()); // filled by the loaders' threads

	private Callback onDialogSelectCallback = null;
	/**
	 * isStartedForSelect is set only by newInstance; isEndList stops scroll paging; isLoading
	 * blocks a second load until postExecute clears it; isSelected is set by onSelect and cleared
	 * in onDestroyView and onDetach.
	 */
	private boolean 
		isStartedForSelect = false,
		isMultiSelectDialogs = false,
		isEndList = false,
		isLoading = false, 
		isSelected = false;
	/**
	 * Guards structural edits of mAdapter.mList made by the long-poll handler, the cache loader,
	 * the top-rows merge and postExecute.
	 */
	private final Object listlock = new Object();
	/**
	 * Gates startLongPoll; it is forced on for group conversations and restored from saved state.
	 */
	private boolean isAutoUpdate = false;

    /**
     * Group id without a sign; lookups for the group's name and photo prefix it with "-".
     */
    private String admin_group = null;

	/**
	 * Select mode: a single tap passes the tapped VKMessage to the callback with code 1, and the
	 * multi-select button passes the selected list with its size as the code.
	 */
	public static FragmentDialogs newInstance(Callback onDialogSelectCallback){
		FragmentDialogs dialogs = new FragmentDialogs();
		dialogs.onDialogSelectCallback = onDialogSelectCallback;
		dialogs.isStartedForSelect = true;
		return dialogs;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Keys are written only for a true flag or a non-null group, and onViewCreated tests
	    // containsKey, so an absent key restores false or null.
	    if(isAutoUpdate){
            outState.putBoolean("isAutoUpdate", isAutoUpdate);
        }

	    if(admin_group != null){
            outState.putString("admin_group", admin_group);
        }
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(isShowAsDialog){
			setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
			setRetainInstance(false);
		}

		// isAutoUpdate is read here and again in onViewCreated, so the flag is back before
		// startLongPoll can run.
		if(savedInstanceState != null){
		    isAutoUpdate = savedInstanceState.getBoolean("isAutoUpdate");
        }
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dialogs, container, false);
		toolbar = (Toolbar) UIUtils.getView(v,R.id.toolbar);

		// Only dialog mode uses this toolbar; page mode leaves the title to the host activity
		// through updateTitle.
		if(!isShowAsDialog){
			toolbar.setVisibility(View.GONE);
		}else{
            Drawable icon = UIUtils.getVectorDrawableFiltered(getContext(),R.drawable.back_arrow_white_material,R.color.md_grey_500);
            toolbar.setNavigationIcon(icon);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The adapter is torn down before dismissing, because the fragment may keep it
					// across views.
					if(mAdapter != null)
						mAdapter.onDestroy();
					dismiss();
				}
			});

			if(isStartedForSelect){
				updateTitle(getString(R.string.title_select_dialog));
			}else{
				updateTitle(getString(R.string.action_forward_message));
			}
		}

		return v;
	}

    /**
     * The argument is ignored in one case: in dialog mode without select mode the toolbar always
     * shows the forward-message title. For example, postExecute passing the forwarded-messages
     * title there still ends up as the forward title.
     */
    private void updateTitle(String title){
        if(!isShowAsDialog){
            if(getActivity() != null)getActivity().setTitle(title);
        }else if(isStartedForSelect) {
            toolbar.setTitle(title);
        }else
            toolbar.setTitle(R.string.action_forward_message);
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// Only a multi-select dialog is stretched to full screen; other dialogs keep the theme's
		// size.
		if(isShowAsDialog && isMultiSelectDialogs){
			if(getDialog() != null)
				getDialog().getWindow().setLayout(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
					android.view.ViewGroup.LayoutParams.MATCH_PARENT
				);
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    if(savedInstanceState != null){
            if(savedInstanceState.containsKey("admin_group"))
                admin_group = savedInstanceState.getString("admin_group");

            if(savedInstanceState.containsKey("isAutoUpdate"))
                isAutoUpdate = true;
        }

	    if(isShowAsDialog){
            createSearchToolbar();
        }else{
	        // Page from group admins
            if(isAdminDialogs()) {
                setGroupAdminAvatar();
                // Group conversations always get live updates, whatever the caller passed to
                // setAutoUpdate.
                isAutoUpdate = true;
            }
        }

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        mSwipeRefreshLayout = refreshLayout;
		btnLogin = (Button) findViewById(R.id.btnLogin);
		rvDialogs = (RecyclerView) findViewById(R.id.rvDialogs);
		btnMultiSelect = (Button)findViewById(R.id.btnMultiSelect);
		rvDialogs.addOnScrollListener(onScrollListener);

		prgLoading = (ProgressBar) findViewById(R.id.prgLoading);
		prgLoadingMore = (ProgressBar) findViewById(R.id.prgLoadingMore);
		buttonReload = (Button) findViewById(R.id.buttonReload);
		tvScrollPosition = (TextView) findViewById(R.id.tvScrollPosition);
		tvListStatus = (TextView) findViewById(R.id.tvListStatus);
		tvLoginVKHelp = (TextView) findViewById(R.id.tvLoginVKHelp);
		// Everything optional starts hidden; the loader and the click handlers show the parts they
		// need.
		UIUtils.setBatchVisibility(View.GONE, prgLoading, prgLoadingMore, tvScrollPosition, 
			tvListStatus, btnMultiSelect, buttonReload);
		UIUtils.setBatchClickListener(onClickListener, btnLogin, btnMultiSelect, buttonReload);

		tvScrollPosition.setText("");
		// Played when scrolling stops, fading the position counter from 0.7 to 0.15 opacity over
		// 700 ms.
		animationfadeOut = new AlphaAnimation(0.7f, 0.15f);
		animationfadeOut.setDuration(700);
		
		if(mAdapter == null){
			mAdapter = new AdapterDialogs(getContext());
			// Multi-select is applied only when the adapter is built, so setSelectableDialogs has
			// to be called before the first onViewCreated.
			if(isMultiSelectDialogs)
				mAdapter.setMultiSelect();
		}
		
		mLayoutManager = new LinearLayoutManager(getActivity());
		rvDialogs.setLayoutManager(mLayoutManager);
		rvDialogs.setAdapter(mAdapter);
		mAdapter.addOnItemClickCallback(onItemClickCallback);

		// Without authorization nothing loads and the login button and help text stay visible.
		if(VkApi.isAuthorized()){
			btnLogin.setVisibility(View.GONE);
			tvLoginVKHelp.setVisibility(View.GONE);

			if(mAdapter.isEmpty()){
				prgLoading.setVisibility(View.VISIBLE);
				loadDialogs();
			}
		}

		mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);
		mSwipeRefreshLayout.setColorSchemeResources(
				R.color.primary_dark,
				R.color.primary,
				R.color.md_blue_grey_500,
				R.color.md_white_1000);
 		
		super.onViewCreated(view, savedInstanceState);
	}

    /**
     * Puts the group's name and round avatar into the action bar's custom view; the cast needs an
     * AppCompatActivity that has a support action bar.
     */
    private void setGroupAdminAvatar(){
	    LayoutInflater inflater = LayoutInflater.from(getActivity());
	    View customNav = inflater.inflate(R.layout.toolbar_admin_conversations, null);

	    AppCompatActivity activity = (AppCompatActivity) getActivity();

        ActionBar actionBar = activity.getSupportActionBar();
        ActionBar.LayoutParams layout = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        actionBar.setCustomView(customNav, layout);
        actionBar.setDisplayShowCustomEnabled(true);

        // Set titles, avatar and etc
        ImageView ivGroupAvatar = customNav.findViewById(R.id.ivGroupAvatar);
        TextView tvGroupTitle = customNav.findViewById(R.id.tvGroupTitle);
        String group_title = VkUtils.getGroupName("-"+admin_group);
        // The group name helper can return the text "null", which falls back to the generic
        // group-messages title.
        tvGroupTitle.setText(group_title.equals("null") ? getString(R.string.section_group_messages) : group_title);

        // The avatar is sized from the theme's actionBarSize minus UIUtils.getPixelsFromDp(16).
        // For example, if actionBarSize is 168 px and the helper returns 48, the avatar is 120 px.
        // If the first lookup gives 0, the resolved attribute is used without the subtraction, and
        // 42 px is used if that fails too.
        int avatarSize;
        TypedArray styledAttributes = activity.getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        avatarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        if (avatarSize != 0) {
            avatarSize = avatarSize - UIUtils.getPixelsFromDp(16);
        } else {
            TypedValue typedValue = new TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                avatarSize = TypedValue.complexToDimensionPixelSize(typedValue.data,
                        getResources().getDisplayMetrics());
            }else
                avatarSize = 42;
        }

        ImageCache imageCache = new ImageCache(getActivity())
                .setRounded(true).setSaveImagesAsUrlHashSet(true);

        String url = VkUtils.getPhotoUrl("-"+admin_group);
        // The size is registered for the URL before loading so the cache scales the image to it;
        // camera_50 is shown until the image arrives.
        imageCache.setSize(url, avatarSize, avatarSize);
        imageCache.loadImageToView(url, ivGroupAvatar, R.drawable.camera_50);
    }
	
	@Override
	public void onSelect() {
		if(getActivity() != null && !isShowAsDialog){
			createSearchToolbar();
		}
		isSelected = true;

		if(VkApi.isAuthorized()){
			updateDialogs();
			startLongPoll();
		}
	}

	private void stopLongPoll(){
		// Only disconnects; the LongPoll object is kept and startLongPoll re-inits and reconnects
		// the same instance.
		if(mLongPoll != null){
			mLongPoll.disconnect();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// A dialog does not survive a pause; it is dismissed instead of being restored.
		if(isShowAsDialog)
			dismiss();

		stopLongPoll();
		MyLog.log("FragmentDialogs onPause");
	}

	@Override
	public void onDestroyView() {
	    // Clear the dismiss message of a retained dialog
		if(isShowAsDialog && getDialog() != null && getRetainInstance()){
			getDialog().setDismissMessage(null);
        }
		
		isSelected = false;
		stopLongPoll();
		
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        if(VkApi.isAuthorized()) {

			btnLogin.setVisibility(View.GONE);
			tvLoginVKHelp.setVisibility(View.GONE);

			if(mAdapter != null && isSelected){
				if(mAdapter.isEmpty()){
					prgLoading.setVisibility(View.VISIBLE);
					loadDialogs();
				}else
					updateDialogs();

				startLongPoll();
			}

        } else if(btnLogin.getVisibility() == View.GONE){
			onLogout();
		}
	}

	/**
	 * Allows one flash at a time: events arriving within 150 ms of delay plus 500 ms of animation
	 * are absorbed, so two messages 100 ms apart give a single flash.
	 */
	private boolean animating = false;
	private void animateUpdatedDialog(){
        if(animating) return;

        animating = true;
        rvDialogs.postDelayed(()->{
            if(!hasActivity()) return;

            final View firstContent = mLayoutManager.findViewByPosition(0);
            // Row 0 may not be laid out yet; the flag is released so a later event can try again.
            if(firstContent == null){
                animating = false;
                return;
            }

            int colorFrom = getResources().getColor(R.color.bgr_unread_dialog_item_animatefrom);
            int colorTo = getResources().getColor(R.color.bgr_unread_dialog_item);

            View msgContent = firstContent.findViewById(R.id.msgContentView);
            if(msgContent != null){
                ObjectAnimator.ofObject(msgContent, "backgroundColor",
                        new ArgbEvaluator(), colorFrom, colorTo)
                        .setDuration(500)
                        .start();}

            // Released only after the 500 ms color animation has finished.
            rvDialogs.postDelayed(()-> animating = false, 500);
        },150);
    }

	void startLongPoll(){
		// Needs both live updates enabled and the fragment visible; otherwise onResume and
		// postExecute calls do nothing.
		if(!isAutoUpdate || !isSelected)
			return;

	    if(mLongPoll == null)
            mLongPoll = new LongPoll();

	    // init runs on every call so the callback is bound again, but connect runs only when the
	    // connection is down, which avoids duplicate connections.
	    mLongPoll.init(onLongPollCallback);
	    if(!mLongPoll.isConnected()){
	        // The group id is set before connect so the poll listens to the group's events instead
	        // of the user's.
	        if(isAdminDialogs())
                mLongPoll.setGroupId(admin_group);

            mLongPoll.connect();
        }
    }
    
    private void updateDialogs(){
		// Skipped while loading, while a search is shown, or when the list is empty, which needs a
		// full load through loadDialogs instead.
		if(isLoading || mAdapter == null || mSearchText != null || mAdapter.isEmpty()) return;
		isLoading = true;

		GetDialogs load = new GetDialogs();
		// Makes the loader fetch from offset 0, sized to the visible rows, and merge the result on
		// top without touching offset.
		load.isUpdateFirstItems = true;
		load.execute();
    }

	// Codes: 4 - new message, 6 - incoming read, 7 - outgoing read, -1 - connection lost
	private final Callback onLongPollCallback = new Callback() {
		@Override
		public void onCallback(final Object obj, int code) {
			// Other event codes, and events arriving before an adapter exists, are dropped.
			if((code == 4 || code == 6
					|| code == 7 || code == -1
			) && mAdapter != null) {

				runOnUi(new Runnable() {
					@Override
					public void run() {
						MyLog.log("dialogs longpoll code: " + code);

						switch (code) {
							case 4: {
								VKMessage msg = (VKMessage) obj;

								synchronized (listlock) {
									// An unknown peer means a conversation not yet in the list, so
									// the top rows are fetched again instead.
									VKMessage lastMsg = chat_ids.get(msg.peer_id);

									if(lastMsg != null){
										// Only incoming messages raise the unread count and mark
										// the dialog unread; the user's own messages leave both
										// alone.
										if(!msg.out)lastMsg.unread_count++;
										if(!msg.out)lastMsg.isRead = false;

										// Messages with no text whose forwarded content the poll
										// didn't resolve get a placeholder text; isAdded guards
										// getString on a detached fragment.
										if(msg.isEmpty() && msg.isRequireUpdateLongPollFwd && isAdded()){
											msg.setText(getString(R.string.text_attachment_entity));
										}
										lastMsg.setText(msg.getText());
										lastMsg.date = msg.date;
										lastMsg.out = msg.out;

										// Chat rows also take the sender and any service action,
										// so the row can show who wrote or what changed.
										if(msg.isChat){
											lastMsg.peer_id = msg.peer_id;
											lastMsg.action = msg.action;
											lastMsg.action_mid = msg.action_mid;
											lastMsg.action_text = msg.action_text;
											lastMsg.from_id = msg.from_id;
										}

										// Moves the row to the top: at index 3 it is removed and
										// re-inserted at 0, and the rows before it shift down one.
										// Index 0 is left in place, and -1 (mapped but not in the
										// list, such as after a clear) only redraws.
										int oldPos = mAdapter.mList.indexOf(lastMsg);
										if(oldPos > 0){
											mAdapter.mList.remove(lastMsg);
											mAdapter.mList.add(0, lastMsg);
											mAdapter.notifyDataSetChanged();
											animateUpdatedDialog();
										}else{
											mAdapter.notifyDataSetChanged();
											animateUpdatedDialog();
										}

									}else{
										updateDialogs();
									}
								}
								break;
							}

							case 6:{
								// The first element is the peer; only a dialog whose last message
								// is incoming is marked read by this event.
								Long[] array = ((Long[])obj);

								// {peer, id of the last read message}: the dialog is found by its
								// peer, a user's or a chat's alike.
								VKMessage dialog = chat_ids.get(String.valueOf(array[0]));

								if(dialog != null && !dialog.out){
									dialog.isRead = true;
									mAdapter.notifyDataSetChanged();
								}
								break;
							}

							case 7:{
								final Long[] array = ((Long[])obj);

								VKMessage dialog = chat_ids.get(String.valueOf(array[0]));

								// The mirror of code 6: only a dialog whose last message is the
								// user's own is marked read.
								if(dialog != null && dialog.out){
									dialog.isRead = true;
									mAdapter.notifyDataSetChanged();
								}
								break;
							}

							case -1:{
								// A lost connection is only logged; nothing here reconnects, a
								// later startLongPoll does.
								MyLog.log("Longpoll: connection lost");
								break;
							}
						}
					}
				});
			}
		}
	};
    
    @Override
	public void onDetach() {
		isSelected = false;
    	MyLog.log("ondetach fragment_dialogs");
		super.onDetach();
	}
    
    /**
     * isHolded records that scrolling resumed; posting keeps more than one pending re-enable
     * runnable from being queued.
     */
    boolean isHolded = false;
	boolean posting = false;

	/**
	 * The search bar attaches to this fragment in dialog mode and to the activity in page mode. A
	 * search clears the list and runs a loader that takes the search path; closing it clears
	 * mSearchText and reloads with manual refresh, which skips the cache.
	 */
	void createSearchToolbar(){
        Object onObj = null;
	    if(isShowAsDialog)
	        onObj = this;
	    else
	        onObj = getActivity();

		new SearchBar(onObj) {
			@Override
			public void onSearch(String query) {
				if(!VkApi.isAuthorized()) return;

				mSearchText = query;
				// isLoading is not checked here: each keystroke starts a new loader, and its
				// preExecute cancels the one before.
				isLoading = true;
				isEndList = false;
				offset = 0;

				mAdapter.clear();
				mAdapter.notifyDataSetChanged();

				new GetDialogs().execute();
			}

			@Override
			public void onCloseSearch() {
				if(!VkApi.isAuthorized()) return;

				isLoading = true;
				isEndList = false;
				offset = 0;
                mSearchText = null;

				mAdapter.clear();
				new GetDialogs().setIsManualRefresh(true).execute();
			}

			@Override
			public void onRealtimeSearch(String query) {
				// Clearing the query field behaves like closing the search.
				if(query.isEmpty()){
                    onCloseSearch();
				}else{
					onSearch(query);
				}
			}
		};
	}
    
    boolean isPosRefreshing = false;
    /**
     * Total reported by the API, or the number of search results; it is the right side of the
     * "position/total" counter.
     */
    int mTotalCount = 0;
    private Animation animationfadeOut;
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
    	
    	@Override
    	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			// Dragging shows the position counter and idle hides it; both states also check
			// whether the last rows are in view to load the next page.
			if(newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING){
    			
    			if(newState == RecyclerView.SCROLL_STATE_DRAGGING){
    				showScrollPosition();
				}else{
					tvScrollPosition.setVisibility(View.GONE);
					tvScrollPosition.startAnimation(animationfadeOut);
				}

				int visibleItemCount = mLayoutManager.getChildCount();
				int totalItemCount = mLayoutManager.getItemCount();
				int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

				// Example: with 5 rows on screen, the first at position 25 and 30 items loaded, 5
				// + 25 >= 30 starts the next page. Requiring more than one visible row keeps an
				// empty or single-row list from paging.
				if (!isLoading && !isEndList && visibleItemCount > 1 && (visibleItemCount + pastVisiblesItems) >= totalItemCount) {
					isLoading = true;
					new GetDialogs().load();
				}
    		}

    		// While the list moves, image downloads are paused. On idle, downloads resume and rows
    		// rebind 150 ms later unless dragging started again in between; isHolded is cleared
    		// right after posting, so the runnable sees it true only if scrolling resumed.
    		if(newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING){
				isHolded = true;
				mAdapter.imgCache.ignoreDownload = true;
			}else{
				if(posting)return;

				posting = true;
				
				rvDialogs.postDelayed(new Runnable() {
					@Override
					public void run() {
						posting = false;
						if(isHolded)return;
						
						mAdapter.imgCache.ignoreDownload = false;
						mAdapter.notifyDataSetChanged();
					}
				}, 150);
				
				isHolded = false;
			}
    	}
    	
    	@Override
    	public void onScrolled(RecyclerView rv, final int dx, final int dy) {
    		// Limits counter updates to one per 300 ms however many scroll events arrive.
    		if(isPosRefreshing) return;
    		isPosRefreshing = true;
    		final View view = rv;
    		view.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(tvScrollPosition.getVisibility() == View.VISIBLE){
						// Shows the first visible position minus one, at least 1, or the item
						// count near the end. Example: first visible 52, 8 rows on screen, 60
						// items: first is 51, and 8 + 51 >= 59 shows 60.
						int first = mLayoutManager.findFirstVisibleItemPosition() - 1;
		                
		                int position = Math.max(1, first);
						if(mLayoutManager.getChildCount() + first >= mLayoutManager.getItemCount() - 1){
							position = mLayoutManager.getItemCount();
						}
						
						tvScrollPosition.setText(position+"/"+mTotalCount);
					}
					isPosRefreshing = false;
				}
			}, 300);
    	}
    };

    private void showScrollPosition(){
        // A running fade-out is cleared first, otherwise it would keep dimming the counter after
        // it is shown.
        if(tvScrollPosition.getAnimation() != null)
            tvScrollPosition.setAnimation(null);

        if(tvScrollPosition.getVisibility() != View.VISIBLE)
            tvScrollPosition.setVisibility(View.VISIBLE);
    }

    private void updateScrollPositionText(){
        int lastVisibleIndex = mLayoutManager.findLastVisibleItemPosition();

        // Shows the first visible position, at least 1, unless the last visible index equals the
        // item count.
        int mLastVisible = Math.max(1, mLayoutManager.findFirstVisibleItemPosition());
        if(lastVisibleIndex == mLayoutManager.getItemCount())
            mLastVisible = lastVisibleIndex;

        tvScrollPosition.setText(mLastVisible + "/" + mTotalCount);
    }
	
	/**
	 * Number of conversations fetched by paging loads; refresh, search and logout reset it to 0,
	 * and top-row updates leave it unchanged.
	 */
	int offset = 0;
	SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// A pull during a load or while logged out just stops the spinner.
			if(isLoading || !VkApi.isAuthorized()){
				mSwipeRefreshLayout.setRefreshing(false);
				return;
			}
			
			isLoading = true;
			mSwipeRefreshLayout.setRefreshing(true);
			// A pull clears the rows and reloads from offset 0 with manual refresh set, so the
			// database cache is not shown first.
			mAdapter.clear();
			offset = 0;
			isEndList = false;
			new GetDialogs().setIsManualRefresh(true).execute();
		}
	};
    
    Callback onItemClickCallback = new Callback() {
		public void onCallback(Object obj, int position) {
			// A non-null object is the multi-select count from the adapter, not a tap; the button
			// shows only while the count is above 0.
			if(obj != null){
				// Multi select

				int selected = Integer.parseInt(String.valueOf(obj));
				btnMultiSelect.setVisibility(selected > 0 ? View.VISIBLE : View.GONE);
                if(selected > 0)
                    btnMultiSelect.setText(getString(R.string.btn_title_select_multidialogs) + " (" + selected + ")");
				return;
			}

            VKMessage currSelectedDialog = mAdapter.getItem(position);
			
			if(isStartedForSelect){
				// In select mode the tapped dialog goes to the caller with code 1 instead of being
				// opened.
				onDialogSelectCallback.onCallback(currSelectedDialog, 1);
				if(isShowAsDialog)
					dismiss();
            }else{
	            if(!isAdminDialogs()){
                    ActivityDialog.showDialog(currSelectedDialog, getActivity());
                    // The mention flag is cleared after opening, so the row stops showing the
                    // mention mark.
                    currSelectedDialog.isMentioned = false;
                }else{
                    ActivityDialog.showGroupDialog(getActivity(), currSelectedDialog.peer_id, admin_group);
                }
            }
		}
	};
	
	View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnMultiSelect:
				// Sends the selected dialogs with their number as the code, then closes the
				// dialog.
				ArrayList<VKMessage> list = mAdapter.getSelected();
				if(onDialogSelectCallback != null)
					onDialogSelectCallback.onCallback(list, list.size());

                if(isShowAsDialog)
                    dismiss();
				break;
			case R.id.buttonReload:
				v.setVisibility(View.GONE);
				loadDialogs();
				break;
			case R.id.btnLogin:
				// If a session already exists the login screen is skipped and the list loads
				// directly.
				if(VkApi.isAuthorized()){
					onLoggedIn();
				}else
					startActivityForResult(new Intent(getActivity(), ActivityLogin.class), Const.ACTION_LOGIN);
				break;
			}
		}
	};
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both login request codes are handled the same way: on success the list loads and
		// MainActivity is told.
		if(requestCode == Const.ACTION_LOGIN || requestCode == Const.ACTION_LOGIN_COMMUNITY_MESSAGE){
			if(resultCode == Activity.RESULT_OK){
				onLoggedIn();
				if(MainActivity.getInstance() != null){
					MainActivity.getInstance().onLoginSuccess();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void loadDialogs(){
		// isLoading is set before posting, so a second call made before the runnable runs returns
		// at once.
		if(isLoading)return;
		
		isLoading = true;
		
		runOnUi(new Runnable() {
			@Override
			public void run() {
				new GetDialogs().load();
			}
		});
	}
	
	// Callback for successful login
	public void onLoggedIn(){
		// Loads only when the view is attached, no load is running and the list is empty.
		if(!isAdded()) return;

		if(!isLoading && (mAdapter != null && mAdapter.isEmpty())){
			btnLogin.setVisibility(View.GONE);
			tvLoginVKHelp.setVisibility(View.GONE);

			if(mAdapter != null && mAdapter.isEmpty() && !isLoading){
				loadDialogs();
			}
		}
	}
	
	public void onLogout() {
		// A null button means no view yet, so the views and the adapter are left untouched. The
		// paging state is always reset and isLoading released, so the next login can start a load.
		if(btnLogin != null){
			btnLogin.setVisibility(View.VISIBLE);
			tvLoginVKHelp.setVisibility(View.VISIBLE);
			mAdapter.clear();
		}
		offset = 0;
		isLoading = false;
		isEndList = false;
		stopLongPoll();
	}

	// Загрузчик диалогов
	private class GetDialogs extends DataLoader {
		ArrayList<VKMessage> list;
		boolean isUpdateFirstItems = false, isCacheLoaded = false, isManualRefresh = false;
		int countFirstItems = 0, error_code = 0;
		private String error_message = null;

		@Override
		public void preExecute() {
			// The older loader sees its cancelled flag in loadConversations and postExecute, so it
			// neither advances offset nor touches the list.
			if(mLoader != null) mLoader.cancel();
			mLoader = this;
			isLoading = true;

			tvListStatus.setVisibility(View.GONE);
			buttonReload.setVisibility(View.GONE);
			
			if(!isUpdateFirstItems){
				// A full spinner is shown for an empty list and the bottom spinner when appending.
				// A top-rows update shows neither and fetches twice the visible span: rows 0 to 9
				// in view give (9 - 0) * 2 = 18.
				if(mAdapter.isEmpty()){
					prgLoading.setVisibility(View.VISIBLE);
				}else {
					prgLoadingMore.setVisibility(View.VISIBLE);
				}
			}else{
				int last = mLayoutManager.findLastVisibleItemPosition();
		        int first = mLayoutManager.findFirstVisibleItemPosition();
		        countFirstItems = (last - first) * 2;
			}
			
			if(!isUpdateFirstItems)
				updateTitle(getString(R.string.title_updating));
		}
		
		/**
		 * Fetches up to 100 matches; the total becomes the number returned. Chat, user and group
		 * peers become dialogs with empty text and date "0", and any other peer type is skipped.
		 * list is created before the loop, so a JSON error keeps the rows parsed so far.
		 */
		void searchDialogs(){
	        VkApi api = new VkApi(getActivity());
	        api.api_p("messages.searchConversations", "q="+mSearchText, "count=100");
	        
	        if(api.ok()){
	        	try {
	        		JSONArray items = api.getArrayFromResponse("items");
	        		mTotalCount = items.length();
	        		
	        		list = new ArrayList<VKMessage>();
	        		UserLoader ul = new UserLoader();
	        		
	        		for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						JSONObject peer = item.getJSONObject("peer");
						String type = peer.getString("type");
						
						if(type.equals("chat")){
							JSONObject jsonChat = item.getJSONObject("chat_settings");
							
							VKMessage dialog = new VKMessage();
							dialog.date = "0";
							dialog.isChat = true;
							dialog.setText("");
							dialog.avatar = VKParse.getAvatarsList(jsonChat);
							dialog.peer_id = peer.optString("id");
							dialog.title = jsonChat.optString("title");
							// The member ids are joined and split into strings for the user loader
							// and the adapter.
							dialog.chat_users = jsonChat.getJSONArray("active_ids").join(",").split(",");
							
							if(dialog.avatar.isEmpty())
								ul.addFromArray(dialog.chat_users, 4);
							
							list.add(dialog);
						}else if(type.equals("user")){
							VKMessage dialog = new VKMessage();
							dialog.date = "0";
							dialog.peer_id = peer.optString("id");
							
							ul.add(dialog.peer_id);
							dialog.setText("");
							list.add(dialog);
						}else if(type.equals("group")){
							VKMessage dialog = new VKMessage();
							dialog.date = "0";
							dialog.peer_id = peer.optString("id");

							ul.add(dialog.peer_id);
							dialog.setText("");
							list.add(dialog);
						}
					}

	        		ul.preload();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
		}
		
		@Override
		public void onProgressUpdate() {
			// Fired by progressUpdate after the top-rows merge so the adapter redraws.
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void doInBackground() {
			// A top-rows update waits 350 ms first, and a fragment not yet visible waits another
			// 500 ms.
			if(isUpdateFirstItems) Utils.sleep(350);

			// Список ещё не показан - немного ждём
			if(!isSelected) Utils.sleep(500);
						
			if(mSearchText != null){
				searchDialogs();
				// Search results come in a single page, so paging stops unless a newer loader took
				// over.
				if(!cancelled) isEndList = true;
				return;
			}

			// Кэш можно только для обычных диалогов (не из группы)
			if((!isAdminDialogs()
                    && offset == 0 && mAdapter.isEmpty() && !isUpdateFirstItems && !isManualRefresh))
				getCached();

			// The network load runs even after the cache was shown; postExecute then replaces the
			// cached rows.
			loadConversations();
		}

		/**
		 * The page size grows with the list: 30 when empty, 100 up to 130 loaded rows, then 200. A
		 * top-rows update uses countFirstItems from offset 0 instead.
		 */
		private void loadConversations(){
			VkApi api = new VkApi();
			// Only the first page requests extended data and writes profiles, groups and
			// conversations to the database cache. It is decided by offset, not offset_tmp, so a
			// top-rows update after paging skips it.
			boolean handleData = offset == 0;
			int count = 30;
			if(mAdapter.isEmpty()){
			    count = 30; // Если пустой список - только первые
            } else if(mAdapter.getItemCount() <= 130){
                count = 100;
            }else // Если список большой - по 200
                count = 200;

			int offset_tmp = isUpdateFirstItems ? 0 : offset;
			if(isUpdateFirstItems){
				count = countFirstItems;
			}

			ArrayList<String> params = VkApi.paramsAsList("offset=" + offset_tmp, "count=" + count);

            if(isAdminDialogs()){
                params.add("group_id=" + admin_group);
            }

            // extended необходимо только для свежих (первоначальных)
            // диалогов. Если идёт подгрузка - он ненужен.
			if(handleData)
            	params.add("extended=1");
			
			api.api("messages.getConversations", params);
			// On error list stays null. With no network the code is kept for the message. For
			// codes 5 and 15, personal dialogs drop authorization and open login if visible; group
			// dialogs query the group to explain: messages disabled, admin_level below 2, or else
			// the API's description with its code, such as "... #15".
			if(api.hasError()){
				error_code = api.getError();

				if(!Utils.isNetworkExists(getContext()))return;

				// Если нет доступа к сообщениям - показываем кнопку авторизации
				if(error_code == 5 || error_code == 15){
				    if(!isAdminDialogs()){
                        VkApi.setNotAuthorized();

                        if(hasActivity() && isSelected) {
                            Intent intent = new Intent(getContext(), ActivityLogin.class);
                            startActivityForResult(intent, Const.ACTION_LOGIN);
                        }
                    }else{
                        VkApi api2 = new VkApi().vkapi_p("groups.getById", "group_id", admin_group , "fields", "can_message");
                        if(api2.ok()){
                            try {
                                JSONObject group = api2.getResponseArray().getJSONObject(0);

                                int admin_level = group.optInt("admin_level", 0);
                                boolean can_message = group.optInt("can_message") == 1;

                                if(!can_message){
                                    error_message = getString(R.string.group_messages_disabled);
                                }else if(admin_level < 2){
                                    error_message = "Недостаточно прав для доступка к сообщениям.\n" +
                                            "Необходим уровень админа: Редактор";
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if(error_message == null){
                            error_message = api.getErrorDescription() + " #" + api.getError();
                        }
                    }
				}
				return;
			}

			// A newer load owns the offset and the list.
			if(cancelled) return;

			try {
				// The server's total, shown on the counter's right side.
				mTotalCount = api.getResponseInt("count");

				JSONObject response = api.getJsonResponse();
				JSONArray itemsArray = api.getArrayFromResponse("items");
				list = new ArrayList<>(itemsArray.length());
				ArrayList<VKDialogCached> cachedList = null;

				if(handleData && !isAdminDialogs()) {
					cachedList = new ArrayList<>(itemsArray.length());

					// Groups are read and cached only inside the profiles branch, so a response
					// without profiles caches neither.
					if (response.has("profiles")) {
						JSONArray profilesJson = response.getJSONArray("profiles");
						VKParse.readUsers(profilesJson, false);
						DBHelper.getInstance().cacheUsers(VkApi.getUserId(), profilesJson.toString(), "profiles");

                        JSONArray groupsJson = response.optJSONArray("groups");
                        if (groupsJson != null) {
                            VKParse.readGroups(groupsJson, false);
                            DBHelper.getInstance().cacheUsers(VkApi.getUserId(), groupsJson.toString(), "groups");
                        }
					}
				}

				for (int i = 0; i < itemsArray.length(); i++) {
					JSONObject json = itemsArray.getJSONObject(i);
					VKMessage dialog = VKParse.parseVKDialog(json);
					list.add(dialog);
					// Each parsed dialog replaces the map entry for its peer, so long-poll events
					// reach the newly shown object.
					chat_ids.put(dialog.peer_id, dialog);

					// Speed up: no need to fill cache when load more items
					if(handleData && !isAdminDialogs()){
						VKDialogCached cachedItem = new VKDialogCached();
						cachedItem.peer_id = dialog.peer_id;
						cachedItem.owner = VkApi.getUserId();
						cachedItem.message_date = Long.parseLong(dialog.date);
						cachedItem.jsonData = json.toString();
						cachedList.add(cachedItem);
					}
				}
				
				if(handleData && !isAdminDialogs())
					DBHelper.getInstance().addCachedChats(cachedList);
				
				// Загружаем информацию о пользователях
				loadUsersInfo(list);

				if(!isUpdateFirstItems){
					// Fewer rows than requested ends paging: asking for 100 and getting 40 sets
					// isEndList and moves offset by 40.
					if(itemsArray.length() < count){
						isEndList = true;
					}

                    offset += itemsArray.length();
                }

				// Если идёт обновление первых элементов списка
				if(isUpdateFirstItems) {
					// The fresh rows go on top, and the other rows keep their order after them: a
					// row that moved up leaves its old place, and a row pushed past the fresh rows
					// stays. chat_ids already points at the new objects, the same ones mList gets.
					synchronized (listlock){
						// Example: fresh rows [B, A] over a list [A, C, B, D] give [B, A, C, D].
						ArrayMap<String, VKMessage> fresh = new ArrayMap<>();
						for (VKMessage msg : list) fresh.put(msg.peer_id, msg);
						ArrayList<VKMessage> rest = new ArrayList<>();
						for (VKMessage row : mAdapter.mList) if (!fresh.containsKey(row.peer_id)) rest.add(row);
						mAdapter.mList.clear();
						mAdapter.mList.addAll(list);
						mAdapter.mList.addAll(rest);
						progressUpdate();
					}

				}
			} catch (JSONException e) {MyLog.log(e);}
		}

		/**
		 * Shows the cached first page before the network answers. Unparsable entries are skipped,
		 * names come from the cached profiles and groups, and the network fills them only when the
		 * profiles cache is missing or unreadable.
		 */
		private void getCached(){
			ArrayList<String> cachedChats = DBHelper.getInstance().getChatsCache(VkApi.getUserId());
			if(cachedChats == null || cachedChats.isEmpty())
				return;

			final ArrayList<VKMessage> messages = new ArrayList<>(cachedChats.size());
			for (String json : cachedChats) {

				try {
					VKMessage dialog = VKParse.parseVKDialog(new JSONObject(json));
					messages.add(dialog);
					chat_ids.put(dialog.peer_id, dialog);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			boolean successLoadConversationsCache = false;
			try {
				String jsonProfiles = DBHelper.getInstance().getUsersCache(VkApi.getUserId(), "profiles");
				if(jsonProfiles != null)
					VKParse.readUsers(new JSONArray(jsonProfiles), false);

                String jsonGroups = DBHelper.getInstance().getUsersCache(VkApi.getUserId(), "groups");
                if(jsonGroups != null)
                    VKParse.readGroups(new JSONArray(jsonGroups), false);

				// Only the profiles cache counts; a groups cache alone still triggers the network
				// user load.
				successLoadConversationsCache = jsonProfiles != null;
			} catch (Exception e) {
			}
			
			if(!successLoadConversationsCache)
				loadUsersInfo(messages);
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					prgLoading.setVisibility(View.GONE);
					prgLoadingMore.setVisibility(View.GONE);
					mSwipeRefreshLayout.setRefreshing(false);

					// Set before the rows are added, so postExecute clears the cached rows instead
					// of appending after them.
					isCacheLoaded = true;
					rvDialogs.post(new Runnable() {
						@Override
						public void run() {
							synchronized (listlock){
								mAdapter.addItems(messages);
							}

						}
					});
					// The counter shows a loading notice while the network request is still
					// running.
					tvScrollPosition.setText("Загрузка диалогов...");
				}
			});
		}
		
		/**
		 * Preloads users for every peer, the author of any chat action, members of chats without
		 * an avatar, and the current user, requesting the online field.
		 */
		private void loadUsersInfo(ArrayList<VKMessage> list) {
			UserLoader ul = new UserLoader();
			for (VKMessage item : list) {
				ul.addPeer(item.peer_id);
				
				if(item.isChat){
					if(!TextUtils.isEmpty(item.action_mid))
						ul.add(item.action_mid);

					if(item.avatar.isEmpty())
						ul.addFromArray(item.chat_users, 4);
				}
			}
			
			ul.add(VkApi.getUserId());
			ul.addField("online");
			ul.preload();
		}
		
		@Override
		public void postExecute() {
			// A cancelled loader leaves isLoading and the UI to the newer one.
			if(!isAdded() || cancelled) return;

			// The "updating" title from preExecute is replaced by the mode's own title; a top-rows
			// update never changed it.
			if(!isUpdateFirstItems) {
                if (isAdminDialogs())
                    updateTitle(getString(R.string.section_group_messages));
			    else if(isStartedForSelect)
			        updateTitle(getString(R.string.title_select_dialog));
				else
                    updateTitle(getString(isShowAsDialog ? R.string.title_forwarded_messages : R.string.section_dialogs));
			}

			if (mSwipeRefreshLayout.isRefreshing()) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
			
			prgLoading.setVisibility(View.GONE);
			prgLoadingMore.setVisibility(View.GONE);
			updateScrollPositionText();

			if(list != null){

                // The top-rows merge has already edited mList, so only full and paging loads add
                // here; a load that showed the cache replaces those rows instead of appending.
                if(!isUpdateFirstItems){
					synchronized (listlock){
						if(isCacheLoaded)
							mAdapter.mList.clear();
						mAdapter.addItems(list);

					}

					// The long poll starts after a full load so its events find the rows in
					// chat_ids.
					if(isAutoUpdate){
                        startLongPoll();
                    }
                }

                mAdapter.notifyDataSetChanged();

				// Zero results during a search shows "not found"; otherwise the empty text is
				// shown only when no rows exist at all.
				if(list.isEmpty()){
					if(mSearchText != null){
						MyToast.toast(getContext(), Integer.valueOf(R.string.text_not_found));
						tvListStatus.setText(R.string.text_not_found);
						tvListStatus.setVisibility(View.VISIBLE);
					}else if(mAdapter.mList.isEmpty()){
						tvListStatus.setText(R.string.text_list_is_empty);
						tvListStatus.setVisibility(View.VISIBLE);
					}
				}
			}else{
				// A group-specific message is shown as-is. The generic text gets an extra line for
				// code 10 and a no-connection line when offline.
				String msg = error_message != null ? error_message : getString(R.string.loading_data_error);

				if(error_message == null){
					if(error_code == 10)
						msg += "\nСервер ВКонтакте не отвечает.";

					if(!NetUtils.isConnected(getContext()))
						msg += ".\n"+getString(R.string.toast_no_internet_connection);
				}

				if(isSelected)MyToast.toast(getActivity(), msg);
                // With nothing on screen, the generic error offers the reload button, and a
                // specific message is shown as the status text instead.
                if(mAdapter.mList.isEmpty()){
                    if(error_message == null)
                        buttonReload.setVisibility(View.VISIBLE);
                    else{
                        tvListStatus.setText(error_message);
                        tvListStatus.setVisibility(View.VISIBLE);
                    }
                }
			}

			// Released only here, so the next scroll, refresh or long-poll update can start a
			// load.
			isLoading = false;
		}

        /**
         * Returns the loader so the flag can be set in the same expression that executes it.
         */
        public GetDialogs setIsManualRefresh(boolean manual) {
            isManualRefresh = manual;
            return this;
        }
    }

	private RecyclerView rvDialogs;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Has effect only before the adapter is built in onViewCreated.
     */
    public void setSelectableDialogs(){
		isMultiSelectDialogs = true;
    }

    public void setAutoUpdate(boolean update){
        isAutoUpdate = update;
    }

    /**
     * Any non-null id switches the fragment to group conversations; it should be set before the
     * view is created, since onViewCreated sets up the group header.
     */
    public void setGroupDialogs(String gid){
	    admin_group = gid;
    }

    private boolean isAdminDialogs(){
	    return admin_group != null;
    }

}
