/*
 * Cache entry for one user: an id, an optional username, and a parameter map that is created on
 * demand. A missing name reads as the string "null", which isEmpty checks for. Missing parameters
 * read as "" or as a caller-supplied default.
 */
package com.melvevex.memevoicevk.vk.entities;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class VKUser{
	public String id;
	public String username;
	public Map<String, String> params = null;
	
	public String getName(){
		return TextUtils.isEmpty(username) ? "null" : username;
	}
	
	public boolean isEmpty(){
		return getName().equals("null");
	}
	
	public String getParam(String key){
		return params == null||!params.containsKey(key) ? "" : params.get(key);
	}
	
	public String getParam(String key, String defValue){
		return params == null||!params.containsKey(key) ? defValue : params.get(key);
	}
	
	public void setParam(String key, String val){
		// The map is created on the first write, so readers must handle params being null.
		if(params == null) params = new HashMap<String,String>();
		params.put(key, val);
	}

	public boolean isOnline() {
		// A user is online only when the "online" param equals "1". A missing param gives false.
		return getParam("online").equals("1");
	}
	
	public int getParamInt(String key){
		String str = getParam(key);
		// A missing or empty value gives 0. Any other value is parsed, and non-numeric text throws
		// NumberFormatException.
		return str.isEmpty() ? 0 : Integer.parseInt(str);
	}
}
