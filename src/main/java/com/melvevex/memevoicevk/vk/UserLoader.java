/*
 * Queues user and group ids whose profiles are not cached, then load fetches them in at most two
 * requests. The requests ask for photo_100 plus any added fields, pass the results to VKParse and
 * clear the queues. Callers queue ids with add, addGroup, addFromArray or addFromList, optionally
 * call addField, and then call load; loadUser is the shortcut for one id.
 */
package com.melvevex.memevoicevk.vk;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;

public class UserLoader{	
	ArrayList<String> ids = new ArrayList<>();
	ArrayList<String> group_ids = new ArrayList<>();
	ArrayList<String> fields = new ArrayList<>(1);
	
	private boolean contains(String uid){
		// Group peers are negative and stored without the minus, so "-42" matches "42" in
		// group_ids.
		return ids.contains(uid)||uid.startsWith("-")&&group_ids.contains(uid.substring(1));
	}
	
	public void addPeer(String uid){	
		// Once extra fields are requested, any non-empty id is queued again even if cached or
		// already queued, so those fields get fetched.
		if((!uid.isEmpty() && !fields.isEmpty()) || (!VkUtils.hasProfileInfo(uid) && !contains(uid))){
			if(uid.startsWith("-")) group_ids.add(uid.substring(1));
			else ids.add(uid);
		}
	}
	
	public UserLoader add(String uid){
		if(!uid.isEmpty() && !VkUtils.hasProfileInfo(uid) && !contains(uid)) addPeer(uid);								 
		return this;
	}
	
	public void addGroup(String uid){
		if(!VkUtils.mGroupNames.containsKey(uid) && !group_ids.contains(uid)) group_ids.add(uid);			
	}
	
	public void addFromArray(String[] arr, int count){
		// A count of zero or less means the whole array; a larger count is clamped to its length.
		if(count <= 0) count = arr.length;
		for(int i = 0; i < Math.min(count, arr.length); i++) {
			add(arr[i]);
		}
	}
	
	public void addFromList(ArrayList<String> list, int count){
		addFromArray(list.toArray(new String[0]), count);
	}
	
	@SuppressWarnings("unchecked")
	public void preload(){		
		load();
	}
	
	public void load(){				
		// For example, fields ["status"] gives "status,photo_100".
		String _fields = fields.isEmpty() ? "photo_100" : TextUtils.join(",",fields) + ",photo_100";
		
		if(ids.isEmpty() && group_ids.isEmpty())return;
		
		VkApi api = new VkApi();
		if(!ids.isEmpty()){
			api.api("users.get", VkApi.paramsAsList("user_ids=" + TextUtils.join(",", ids), "fields="+ _fields));
			if(api.ok()){
				try{
					VKParse.readUsers(api.getResponseArray(), false);
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			// Cleared so the groups request can reuse the same api object.
			api.clear();
		}
		
		if(!group_ids.isEmpty()){
			ArrayList<String> group_params = new ArrayList<>(2);
			group_params.add("group_ids="+ TextUtils.join(",", group_ids));
			group_params.add("fields="+ _fields);
			
			try{
				api.api("groups.getById", group_params);
				VKParse.readGroups(api.getResponseArray(), false);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		// The queues are cleared even when a request failed, so a second load does not retry those
		// ids.
		group_ids.clear();
		ids.clear();	
	}
	
	public static void loadUser(String uid){
		if(VkUtils.hasProfileInfo(uid))return;
		
		new UserLoader().add(uid).load();
	}
	
	public void addField(String name){
		fields.add(name);
	}
}
