/*
 * Shows the members of a VK group conversation in a fragment that can be shown as a full-screen
 * dialog, and lets the user filter, sort, rename, invite, kick and leave. newInstance stores
 * peer_id, and onCreateView derives chat_id2 from it; the chat-level API calls use chat_id2, while
 * the member list request uses peer_id. onViewCreated builds a header row inside the adapter,
 * wires its controls to one shared click listener, and starts LoadUsers. LoadUsers fetches chat
 * info and members in doInBackground, then fills the adapter and header in postExecute. A row
 * click opens a context menu whose mention item relies on a callback set through
 * setOnUserMentionCallback.
 */
package com.melvevex.memevoicevk.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivityWallView;
import com.melvevex.memevoicevk.adapters.AdapterConversationUsers;
import com.melvevex.memevoicevk.utils.AdHelper;
import com.melvevex.memevoicevk.vk.LongPoll;
import com.melvevex.memevoicevk.vk.UserLoader;
import com.melvevex.memevoicevk.vk.VKCallback;
import com.melvevex.memevoicevk.vk.VKParse;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.VKUser;
import com.vanniktech.emoji.EmojiEditText;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentChatUsers extends BaseFragment {
	
	/**
	 * Key under which peer_id is saved in onSaveInstanceState and read back in onCreateView.
	 */
	final static String BUNDLE_ID = "peer_id";
	/**
	 * peer_id is the conversation peer id passed to newInstance; chat_id2 is computed from it in
	 * onCreateView by subtracting LongPoll.CHAT_FROM.
	 */
	private String peer_id, chat_id2;
	private ProgressBar prgLoadingUsers;
	private Toolbar toolbar;
	private AdapterConversationUsers mAdapter;
	private RecyclerView rvChatUsersView;
	private LinearLayoutManager mLayoutManager;
	private TextView tvUsersCount;
	private EmojiEditText editTextTitle;
	private Button btnLeftConversation, btnInviteFriend;
	private EditText edtUserFilter;
	private ImageButton btnClearFilter;
	/**
	 * Set through setOnUserMentionCallback; it must be set before the mention menu item is chosen,
	 * because that item calls it directly.
	 */
	private Callback onUserMentionCallback;
	private TextView tvOrderBy;
	/**
	 * Header row added to the adapter; it stays invisible until LoadUsers.postExecute has filled
	 * it.
	 */
	private View header;
	/**
	 * Toggled by tvOrderBy and passed to mAdapter.sortUsers; false matches the join-date label in
	 * setOrderBy.
	 */
	private boolean orderByLastSeen = false; //сортировка по добавлению в чат, последней активности
	
	/**
	 * The adapter hands over the clicked row view; registering and opening a context menu on it
	 * leads to onCreateContextMenu, which reads the row position from that view's tag.
	 */
	private final Callback onItemClickCallback = new Callback() {
		
		@Override
		public void onCallback(Object data, int position) {
			View v = (View)data;
			registerForContextMenu(v);
			getActivity().openContextMenu(v);
		}
	};
	
	/**
	 * peer_id is stored as a field rather than in arguments, so it survives through the retained
	 * instance and the onSaveInstanceState bundle.
	 */
	public static FragmentChatUsers newInstance(String peer_id) {
		FragmentChatUsers users = new FragmentChatUsers();
		users.peer_id = peer_id;
		users.setRetainInstance(true);
		return users;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(BUNDLE_ID, peer_id);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The style is set before super.onCreate so it applies when the fragment is shown as a
		// dialog.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// For a retained dialog, the dismiss message is cleared so tearing down the view on a
		// configuration change does not dismiss the dialog.
		if(isShowAsDialog && getDialog() != null && getRetainInstance())
    		getDialog().setDismissMessage(null);
    	if(mAdapter != null)
    		mAdapter.onDestroy();
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		 // Repeats the dismiss-message clearing after super.onDestroy, under the same conditions.
		 if(isShowAsDialog && getDialog() != null && getRetainInstance())
	    		getDialog().setDismissMessage(null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When the fragment is recreated from saved state, peer_id is read back here before it is
		// parsed below.
		if(savedInstanceState != null)
			peer_id = savedInstanceState.getString(BUNDLE_ID);
		
		// Long.parseLong throws NumberFormatException if peer_id is null or not numeric, so
		// peer_id must come from newInstance or the saved bundle.
		chat_id2 = String.valueOf(Long.parseLong(peer_id) - LongPoll.CHAT_FROM);
		
		View v = inflater.inflate(R.layout.dialog_conversation_info, container, false);
		toolbar = UIUtils.getView(v, R.id.toolbar);
		toolbar.setTitle(R.string.dialog_type_conversation);
		Drawable iconBack = UIUtils.getVectorDrawableFiltered(getContext(), 
				R.drawable.back_arrow_white_material, R.color.md_grey_500);
		toolbar.setNavigationIcon(iconBack);
		// The back arrow closes the fragment.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		 rvChatUsersView = (RecyclerView) findViewById(R.id.rvChatUsers);
		 prgLoadingUsers = (ProgressBar) findViewById(R.id.prgLoadingUsers);
		 
		 AdHelper.showBanner((ViewGroup)findViewById(R.id.layerBanner));
		 
		 mLayoutManager = new LinearLayoutManager(getActivity());
		 RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

		 rvChatUsersView.setLayoutManager(mLayoutManager);
		 rvChatUsersView.setItemAnimator(itemAnimator);
		 
		 mAdapter = new AdapterConversationUsers(getActivity());
		 mAdapter.setItemClickCalback(onItemClickCallback);
		 mAdapter.setOnKickUser(onKickUserCallback);
		 
		 rvChatUsersView.setAdapter(mAdapter);
		 
		 
		 header = UIUtils.inflate(getContext(), R.layout.header_conversation_users);
		 // The header becomes a row of the adapter, so its child views are looked up through
		 // header rather than the fragment root.
		 mAdapter.addHeader(header);
		 header.setVisibility(View.INVISIBLE);
		 
		 tvUsersCount = UIUtils.getView(header, R.id.tvUsersCount);
		 btnLeftConversation = UIUtils.getView(header, R.id.btnLeftConversation);
		 btnInviteFriend = UIUtils.getView(header, R.id.btnInviteFriend);
		 editTextTitle = UIUtils.getView(header, R.id.editTextTitle);
		 edtUserFilter = (EditText)header.findViewById(R.id.edtUserFilter);
		 btnClearFilter = (ImageButton)header.findViewById(R.id.btnClearFilter);
		 btnClearFilter.setVisibility(View.INVISIBLE);
		 tvOrderBy = (TextView)header.findViewById(R.id.tvOrderBy);
		 
		 // On focus, the title field requests focus again and shows the soft keyboard after 200
		 // ms.
		 editTextTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					editTextTitle.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							editTextTitle.requestFocus();
							UIUtils.showSoftKeyboard(editTextTitle);
						}
					}, 200);
			}
		});
		 
		 // All four controls share one listener, which switches on the view id.
		 btnLeftConversation.setOnClickListener(onClickListener);
		 btnInviteFriend.setOnClickListener(onClickListener);
		 btnClearFilter.setOnClickListener(onClickListener);
		 tvOrderBy.setOnClickListener(onClickListener);
		 
		 // Only the Done action submits the trimmed title; any other action returns false and gets
		 // default handling.
		 editTextTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					changeTitle(editTextTitle.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		 
		 edtUserFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on the IME search action or a hardware Enter key-down; event is null for
				// IME actions, hence the null check.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
		                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
		                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String search = edtUserFilter.getText().toString().trim();
					// The filter is applied only when the search is submitted; the TextWatcher
					// below only toggles the clear button.
					mAdapter.setFilter(search);
					return true;
		            }
		            return false;
			}
		});
		 
		 edtUserFilter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Same delayed focus-and-keyboard step as the title field, but after 250 ms.
				if(hasFocus)
					edtUserFilter.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							edtUserFilter.requestFocus();
							UIUtils.showSoftKeyboard(edtUserFilter);
						}
					}, 250);
			}
		});
		 
		 edtUserFilter.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() == 0)
					btnClearFilter.setVisibility(View.INVISIBLE);
				else
					btnClearFilter.setVisibility(View.VISIBLE);
			}
		});
		 
		 // A fresh load starts every time the view is created.
		 new LoadUsers().execute();
	}
	
	@Override
	public void onStart() {
		// When shown as a dialog, the window is stretched to fill the screen before super.onStart.
		if(getDialog() != null)
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
		
		super.onStart();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The row position comes from the view's tag, converted to a string and parsed, so the tag
		// must hold a number.
		int position = Integer.parseInt(v.getTag().toString());
		final VKUser user = mAdapter.getItem(position);
		
		menu.add(0, 1, 0, R.string.context_action_open_profile).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				ActivityWallView.startProfileActivity(getContext(), user.id, true);
				
				return true; // handled here, so no selection without menu info follows
			}
		});
		
		menu.add(0, 2, 0, R.string.context_action_mention_user).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Passes the selected user with mode 1 to the mention callback, then closes this
				// fragment.
				onUserMentionCallback.onCallback(user, 1);
				dismiss();
				return true;
			}
		});
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Reached only for items whose own click listener returns false; both items above return
		// true.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		MyLog.log(info.targetView.toString());
		return super.onContextItemSelected(item);
	}

/**
 * Loads chat info and members. Results are handed from doInBackground to postExecute through the
 * fields below.
 */
class LoadUsers extends DataLoader{

	private ArrayList<VKUser> users = null;
	private String chatTitle = null;
	/**
	 * isError is set only when the members request fails; isLeft and isKicked come from the chat
	 * info response.
	 */
	boolean isLeft = false, isKicked = false, isError = false;

	@Override
	public void doInBackground() {
		VkApi api = new VkApi(getActivity());
		
		try {
			// If this request is not ok, owner_id stays empty and isOwner false, but loading still
			// goes on to the member list.
			api.api("messages.getChat", "chat_id", chat_id2, "fields", "photo_50,photo_100,last_seen,online,sex");
			String owner_id = "";
			boolean isOwner = false;
			
			if(api.ok()){
				owner_id = api.getResponseString("admin_id");
				chatTitle = api.getResponseString("title");
				isLeft = api.getJsonResponse().optInt("left", 0) == 1;
				isKicked = api.getJsonResponse().optInt("kicked", 0) == 1;
				// The current user is the owner when the chat's admin_id equals their id.
				isOwner = owner_id.equals(VkApi.getUserId());
			}
			api.api("messages.getConversationMembers", "peer_id", peer_id, "fields", "photo_50,photo_100,last_seen,online,sex");
			// On error, users stays null, so postExecute adds no rows and shows the error text.
			if(api.hasError()){
				isError = true;
				return;
			}
			
			JSONObject result = api.getJsonResponse();
			// items and profiles are required, and a missing one throws JSONException, which is
			// caught below; groups is optional and is parsed only when present.
			JSONArray items = result.getJSONArray("items");
			JSONArray profiles = result.getJSONArray("profiles");
			JSONArray groups = result.optJSONArray("groups");
			VKParse.readUsers(profiles, false);
			if(groups != null)
				VKParse.readGroups(groups, false);
			users = new ArrayList<VKUser>(items.length());
			// Collects every invited_by id, with the sex field, so their data can be loaded in one
			// call after the loop.
			UserLoader imeLoader = new UserLoader();
			imeLoader.addField("sex");
			boolean isAdminFound = false;
				for(int i = 0; i < items.length(); i++){
					JSONObject itemUser = items.getJSONObject(i);
					VKUser user = new VKUser();
						user.id = itemUser.getString("member_id");
						// join_date is stored as a string; a missing value becomes "0" through
						// optInt's default.
						user.setParam("join_date", itemUser.optInt("join_date") + "");
						
					if(itemUser.optBoolean("is_admin")){
						user.setParam("isAdmin", "1");
						// A member is marked as creator only when it is an admin whose id equals
						// owner_id from getChat.
						if(user.id.equals(owner_id))
							user.setParam("isCreator", "1");
						
						// Detects that the current user is listed as an admin without being the
						// owner.
						if(!isOwner && !isAdminFound && user.id.equals(VkApi.getUserId()))
							isAdminFound = true;
					}
					String invited_by = itemUser.optString("invited_by");
					imeLoader.add(invited_by);
					
						// Example: if the current user's id is "5", a member with invited_by "5"
						// gets canKick, while the member whose id is "5" never gets it from this
						// line.
						if((isOwner || invited_by.equals(VkApi.getUserId())) && !user.id.equals(VkApi.getUserId())) //если владелец, либо юзер, которого мы пригласили, то можно исключить
							user.setParam("canKick", "1");
					user.setParam("invited_by", invited_by);
					users.add(user);
				}
				if(!isOwner && isAdminFound){ //если нашли, что мы администратор беседы, то разрешаем исключать всех
					for(VKUser u : users)
						u.setParam("canKick", "1");
				}
				// Runs once, after every inviter id has been added.
				imeLoader.load();	
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void postExecute() {
		
		// Rows and the count are set only for a non-empty list; otherwise the count text comes
		// from the branches below or stays as laid out.
		if(users != null && !users.isEmpty()){
			mAdapter.addUsers(users);
			mAdapter.notifyDataSetChanged();
			updateMembersCount();
		}
		
		if(chatTitle != null){
			toolbar.setTitle(chatTitle);
		}
		
		// A user who left or was kicked loses the leave and invite buttons, and the title field is
		// disabled.
		if(isLeft || isKicked){
			btnLeftConversation.setVisibility(View.GONE);
			btnInviteFriend.setVisibility(View.GONE);
			editTextTitle.setEnabled(false);
		}
		// Only one message is shown, checked in order: left, then kicked, then error.
		if(isLeft)
			tvUsersCount.setText(R.string.text_you_left_conversation);
		else if(isKicked)
			tvUsersCount.setText(R.string.text_conversaton_you_kicked);
		else if(isError){
			tvUsersCount.setText(R.string.loading_data_error);
			UIUtils.setTextColotRes(tvUsersCount, R.color.md_red_400);
		}
		if(isLeft || isKicked){
			edtUserFilter.setVisibility(View.INVISIBLE);
			findViewById(R.id.viewOrderBy).setVisibility(View.INVISIBLE);
		}
		
		// When the title was not loaded, chatTitle is null and the field shows empty text.
		editTextTitle.setText(chatTitle);
		header.setVisibility(View.VISIBLE);
		// Moving focus to a dummy layout keeps both edit fields unfocused, so their delayed
		// keyboard handlers do not fire when the header appears.
		header.findViewById(R.id.dummyFocusLayout).requestFocus();
		
		prgLoadingUsers.setVisibility(View.GONE);
	}
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnInviteFriend:
				dialogInviteFriend();
				break;
			case R.id.btnLeftConversation:
				dialogLeaveConversation();
				break;
			case R.id.btnClearFilter:
				// The filter is reset here explicitly, because clearing the text only makes the
				// TextWatcher hide the button.
				btnClearFilter.setVisibility(View.INVISIBLE);
				edtUserFilter.setText("");
				mAdapter.setFilter("");
				break;
			case R.id.tvOrderBy:
				orderByLastSeen = !orderByLastSeen;
				setOrderBy();
				break;
			}
		}
	};
	
	private void setOrderBy(){
		if(orderByLastSeen)
			tvOrderBy.setText(R.string.order_by_last_seen);
		else 
			tvOrderBy.setText(R.string.order_by_join_date);
		// Re-sorts the adapter's list with the new flag each time the label is toggled.
		mAdapter.sortUsers(orderByLastSeen);
	}
	
	public void setOnUserMentionCallback(Callback onUserMentionCallback) {
		this.onUserMentionCallback = onUserMentionCallback;
	}
	
	private void updateMembersCount(){
		// Guarded because it is also called from asynchronous API callbacks. The plural form is
		// picked from plural_chat_users by the list size; for 3 members the text is "3 " followed
		// by the form for 3.
		if(!hasActivity()) return;
		String plural = Utils.pluralValue(getContext(), R.array.plural_chat_users, mAdapter.getListSize());
		tvUsersCount.setText(mAdapter.getListSize() + " " + plural);
	}
	
	//возможность исключать участника беседы
	private final Callback onKickUserCallback = new Callback() {
		
		@Override
		public void onCallback(Object target, final int position) {
			// The user is looked up by position before the dialog, so the confirm handler reuses
			// both.
			final VKUser user = mAdapter.getItem(position);
			new AlertDialog.Builder(getActivity()).setTitle(R.string.title_kick_chat_member).setMessage(getString(R.string.text_ask_kick_chat_user, VkUtils.getNameById(user.id)))
				.setNegativeButton(R.string.btnCancel, null)
				.setPositiveButton(R.string.btnKick, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The row is removed before the request is sent; the count is refreshed
						// only when the request succeeds.
						mAdapter.removeItem(position);
						mAdapter.notifyDataSetChanged();
						
						VkApi api = new VkApi(getActivity());
						api.setVersion("5.81");
						api.apiThreadWithUiCallback("messages.removeChatUser", VkApi.paramsAsList("chat_id=" + chat_id2, "member_id=" + user.id), new VKCallback() {
							
							@Override
							public void onResult(VkApi api) {
								if(api.ok()){
									MyToast.toast(getContext(), R.string.toast_user_was_kicked);
									updateMembersCount();
								}else
									MyToast.toast(getContext(), api.getErrorDescription());
							}
						});
					}
				}).show();
		}
	};
	
	private void dialogLeaveConversation(){
		new AlertDialog.Builder(getActivity()).setTitle(R.string.button_left_conversation).setMessage(R.string.text_left_conversation)
		.setNegativeButton(R.string.btnCancel, null)
		.setPositiveButton(R.string.btnApplyLeftConversation, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The leave request runs on a background thread, and the fragment closes right
				// away without waiting for the result.
				new VkApi(getActivity()).threadApi("messages.removeChatUser", 
						VkApi.paramsAsList("chat_id=" + chat_id2, "user_id=" + VkApi.getUserId()));
				dismiss();
			}
		})
		.show();
	}
	
	private void dialogInviteFriend(){
		// The friends picker returns the chosen user id as a String in target.
		FragmentFriends.newInstance(new Callback() {
			
			@Override
			public void onCallback(Object target, int mode) {
				String user_id = (String)target;
				confirmAddChatUser(user_id);
			}
		}).show(getFragmentManager(), "finvite");
		
	}
	
	private void confirmAddChatUser(final String user_id){
		// Guarded because it runs when the picker returns, possibly after this fragment has lost
		// its activity.
		if(!hasActivity()) return;
		new AlertDialog.Builder(getContext()).setCancelable(false).setTitle(R.string.button_chat_invite_friend)
		.setMessage(getString(R.string.dialog_confirm_invite_user, VkUtils.getUserName(user_id)))
		.setNegativeButton(R.string.btnCancel, null)
		.setPositiveButton(R.string.btnAdd, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The progress bar shown here is hidden in the failure branch, or by the new
				// LoadUsers after a successful reload.
				prgLoadingUsers.setVisibility(View.VISIBLE);
				VkApi api = new VkApi(getActivity());
				VKCallback callback = new VKCallback() {
					
					@Override
					public void onResult(VkApi api) {
						if(api.ok()){
							//после успешного добавления, заново перезагружаем юзеров
							mAdapter.clearList();
							mAdapter.notifyDataSetChanged();
							new LoadUsers().execute();
						}
						else{
							prgLoadingUsers.setVisibility(View.GONE);
							
							// Error code 103 gets the dedicated members-limit message; any other
							// error shows its code and description.
							if(api.getError() == 103)
								MyToast.toast(getContext(), R.string.toast_error_chat_members_limit);
							else
								MyToast.toast(getContext(), api.getError() + "\n" + api.getErrorDescription());
						
						}
							
					}
				};
				api.apiThreadWithUiCallback("messages.addChatUser", VkApi.paramsAsList("chat_id=" + chat_id2, "user_id=" + user_id), callback);
			}
		}).show();
	}
	
	private void changeTitle(String newTitle){
		// An empty title is rejected before any request is made.
		if(newTitle.isEmpty()){
			MyToast.toast(getActivity(), R.string.toast_title_cannot_be_empty);
			return;
		}
		UIUtils.hideKeyboard(getActivity());
		final ProgressDialog pd = new ProgressDialogBuilder(getActivity()).setTitle(R.string.title_loading).show();
		// The toolbar shows the new title before the request finishes, and the toast then reports
		// whether the change succeeded.
		toolbar.setTitle(newTitle);
		VkApi api = new VkApi(getActivity());
		api.apiThreadWithUiCallback("messages.editChat", VkApi.paramsAsList("chat_id=" + chat_id2, "title=" + newTitle), new VKCallback() {
			
			@Override
			public void onResult(VkApi api) {
				// The progress dialog is closed whatever the result.
				pd.dismiss();
				MyToast.toast(getContext(), api.ok() ? R.string.toast_title_changed : R.string.toast_change_title_error);
			}
		});
	}
}
