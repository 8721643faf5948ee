/*
 * Keeps process-wide static caches of users, group names and photo URLs, and offers helpers that
 * gather ids from messages, attachments and reposts and that call the VK API for likes and for
 * refreshing a message's forwards. getUser creates a blank VKUser on first request, so name and
 * parameter setters always have an object to write to. setUserName and setGroupName call
 * trimStaticLists afterwards, which keeps each map from growing past 700 entries. getNameById
 * sends ids that start with "-" to the group map and all other ids to the user map. getUser, the
 * photo URL accessors and trimStaticLists synchronize on the shared lock string.
 */
package com.melvevex.memevoicevk.vk;

import android.content.Context;
import android.text.TextUtils;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.Sets;
import com.melvevex.memevoicevk.entities.News;
import com.melvevex.memevoicevk.vk.entities.Attachment;
import com.melvevex.memevoicevk.vk.entities.VKMessage;
import com.melvevex.memevoicevk.vk.entities.VKUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

/** Статические методы */
public class VkUtils {
	

	/**
	 * Monitor for getUser, setPhotoUrl, getPhotoUrl and trimStaticLists.
	 */
	private static final String lock = "lock";
	/**
	 * Keyed by user id. Because this is a HashMap, trimming removes entries in hash order, not in
	 * insertion or access order.
	 */
	private static HashMap<String, VKUser> mUsers = new HashMap<String, VKUser>();
	/**
	 * Keyed by group id. getNameById routes ids beginning with "-" here.
	 */
	public static HashMap<String, String> mGroupNames = new HashMap<String, String>();
	/**
	 * Keys are chosen by the callers of setPhotoUrl. Empty URLs are never stored here.
	 */
	private static HashMap<String, String> mPhotoUrls = new HashMap<String, String>();

	/**
	 * Returns the cached instance whenever one exists, so setters and readers share the same
	 * VKUser object for a given id.
	 */
	public static VKUser getUser(final String userId) { 
		synchronized(lock) {
			if(!mUsers.containsKey(userId)){
				VKUser user = new VKUser();
				user.id = userId;
				mUsers.put(userId, user);
				return user; // возвращаем сразу для избежания nullPointer
			}else{
				return mUsers.get(userId); 
			}
		}
		
	}
	
	public static void setUserName(final String userId, final String username){
		// The trim that follows can drop any keys, including the one just written. The VKUser
		// object itself keeps the name it was given.
		getUser(userId).username = username;
		trimStaticLists();
	}
	
	public static void setParam(String userId, String key, String val){
		// Creates the user entry if it is missing, but does not trim.
		getUser(userId).setParam(key, val);
	}
		
	public static void setUser(VKUser user){
		// Replaces any cached instance for user.id. This runs outside the lock and without
		// trimming.
		mUsers.put(user.id, user);
	}
	
	public static void setGroupName(String groupId, String name){
		mGroupNames.put(groupId, name);
		trimStaticLists();
	}
	
	public static void setPhotoUrl(String key, String url){
		synchronized(lock) {
			// A null or empty url leaves any earlier value for the key in place.
			if(!TextUtils.isEmpty(url))
				mPhotoUrls.put(key, url);
		}
	}
	
	public static String getUserName(String userId) {
		return getUser(userId).getName();
	}
	
	/**
	 * Runs under the shared lock and is called after setUserName and setGroupName. It only acts
	 * once a map holds more than 700 entries, and then drops that map's first keys in its own
	 * order.
	 */
	public static void trimStaticLists(){
		synchronized(lock) {
			int countPeoples = mUsers.size();
			
			// Removes 451 keys (i runs from 450 down to 0), so a map at 701 entries drops to 250.
			if(countPeoples > 700){
				Iterator<String> keys = mUsers.keySet().iterator();
				for(int i=450;i>=0;i--){
					keys.next();
					keys.remove();
				}
			}
			
			if(mGroupNames.size() > 700){
				Iterator<String> keys = mGroupNames.keySet().iterator();
				// Removes 450 keys (i runs from 700 down to 251), so a map at 701 entries drops to
				// 251. The photo map below is trimmed the same way.
				for(int i=700;i>250;i--){
					keys.next();
					keys.remove();
				}
			}
	
			if(mPhotoUrls.size() > 700){
				Iterator<String> keys = mPhotoUrls.keySet().iterator();
				for(int i=700;i>250;i--){
					keys.next();
					keys.remove();
				}
			}
		}
	}
	
	
	public static String getNameById(String id){
		// Example: "-42" goes to getGroupName, and "42" goes to getUserName. Either path returns
		// the string "null" when no name is known, and the user path also creates an empty entry.
		if(id.startsWith("-")){
			return getGroupName(id);
		}else{
			return getUserName(id);
		}
		
	}
	
	public static boolean isGroup(String id){
		return id.startsWith("-");
	}
	
	public static boolean hasProfileInfo(String id){
		// Because && binds tighter than ||, this is true when a cached user has a name, or when
		// the group map has the id. containsKey runs first, so getUser here never creates an
		// entry.
		return mUsers.containsKey(id)&&!getUser(id).isEmpty()||mGroupNames.containsKey(id);
	}
	
	public static String getGroupName(String id) {
		// Returns the literal string "null" for an unknown id, the same marker VKUser.getName
		// uses.
		return mGroupNames.containsKey(id) ? mGroupNames.get(id) : "null";
	}
	
	public static String getPhotoUrl(String key) {
		synchronized(lock) {
			return !mPhotoUrls.containsKey(key) ? "" : mPhotoUrls.get(key);
		}
		
	}
	
	public static void clearProfile(){
		// Clears the API-side profile first, then removes three stored settings.
		VkApi.clearProfile();
	
		Sets.removeSetting("list_ids_changed");
		Sets.removeSetting("src_list_id");
		Sets.removeSetting("get_server_list_ts");
	}
	
	/**
	 * Walks the messages depth-first and records each sender, then the ids found in its forwards
	 * and its attachments. Duplicates are kept, and a null list yields an empty list.
	 */
	public static ArrayList<String> getIdsFromForwardMessages(ArrayList<VKMessage> list){
		if(list == null) return new ArrayList<String>();
		
		ArrayList<String> list2 = new ArrayList<String>();
	
		for(VKMessage msg:list){
			list2.add(msg.from_id);
			if(msg.fwdMessages != null) list2.addAll(getIdsFromForwardMessages(msg.fwdMessages));
			if(msg.attachments != null) list2.addAll(getIdsFromAttachments(msg.attachments));
		}
		
		return list2;

	}
	
	/**
	 * Collects ids from a wall post (author, owner, signer, then its reposts), from a wall reply,
	 * and from a story owner. A null attach yields an empty list.
	 */
	public static ArrayList<String> getIdsFromAttachments(Attachment attach){
		ArrayList<String> list = new ArrayList<String>();
		
		if(attach != null){
			if(attach.wall != null){
				list.add(attach.wall.from_id);
				list.add(attach.wall.ownerId);
				list.add(attach.wall.signerId);
				
				if(attach.wall.reposts != null) list.addAll(getIdsFromReposts(attach.wall.reposts));
				
			}
			
			if(attach.wallreply != null){
				list.add(attach.wallreply.from_id);
				list.add(attach.wallreply.owner_id);
			}
			
			if(attach.story != null){
				list.add(attach.story.owner_id);	
			}
		}
		
		return list;
	}
	
	private static ArrayList<String> getIdsFromReposts(ArrayList<News> reposts){
		ArrayList<String> list = new ArrayList<String>();
		
		for(News repost:reposts){
			list.add(repost.ownerId);
			list.add(repost.from_id);
			// The signer is added only when it is non-empty. The attachments and nested reposts
			// are walked recursively below.
			if(!repost.signerId.isEmpty()) list.add(repost.signerId);
			if(repost.hasAttachments()){
				list.addAll(getIdsFromAttachments(repost.attachment));
			}
			
			if(repost.reposts != null) list.addAll(getIdsFromReposts(repost.reposts));
		}
		
		return list;
	}

	public static void updateMsgFwd(final VKMessage msg, final Callback callback){

		// Fetches the message by id and copies the forwards and attachments of the first returned
		// item into msg. The callback runs only after a successful API call and parse.
		new VkApi().apiThreadWithCallback("messages.getById", VkApi.paramsAsList("message_ids="+msg.id), new VKCallback(){

					@Override
					public void onResult(VkApi api) {
						if(api.ok()){
							try {
								VKMessage m = VKParse.parseVKMessage(api.getArrayFromResponse("items").getJSONObject(0));
								msg.fwdMessages = m.fwdMessages;
								msg.attachments = m.attachments;
								
								callback.onCallback(null, 0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
			
		});
	}
	
	public static void like(Context context, String ownerId, String objectId, String type, final boolean isLiked, final Callback callback){
		like(context, ownerId, objectId, type, isLiked, null, callback);
	}
	
	public static void like(Context context, String ownerId, String objectId, String type, final boolean isLiked, String access_key, final Callback callback){
		// isLiked is the current state, so a liked item is sent likes.delete.
		String method = isLiked?"likes.delete":"likes.add"; 
		
		VKCallback cb = new VKCallback() {

			@Override
			public void onResult(VkApi api) {
				if(api.ok()){
					try {
						int likes_count = api.getResponseInt("likes");
						// On success the callback gets the new state and the server's likes count.
						// On an API error it gets the old state and -1. A JSON failure reaches no
						// callback.
						callback.onCallback(!isLiked, likes_count);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else{
					callback.onCallback(isLiked, -1);
				}
				
			}
		};

		ArrayList<String> params = VkApi.paramsAsList("type="+type, "owner_id="+ownerId, "item_id="+objectId);
		// The access_key parameter is sent only when one is given.
		if(access_key!=null) params.add("access_key="+access_key);
		
		new VkApi(context).apiThreadWithUiCallback(method, params, cb);
	}
	
}
