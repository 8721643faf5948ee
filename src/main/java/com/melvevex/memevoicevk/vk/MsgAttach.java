/*
 * Describes one message attachment and builds its identifier strings. getId joins the parts; for
 * example, "photo", "-1", "45", "ab" give "photo-1_45_ab". getRandomId is created once and then
 * reused.
 */
package com.melvevex.memevoicevk.vk;

import android.text.TextUtils;

import java.util.Map;
import java.util.Random;

public class MsgAttach{
	public String type;
	public String owner_id;
	public String media_id;
	private String random_id;
	public String access_key;
	
	public String getId(){		
		String id = type + owner_id + "_" + media_id;
		if(!TextUtils.isEmpty(access_key)) id += "_" + access_key;
		
		return id;
	}	
	
	public String getRandomId(){		
		if(random_id == null) random_id = System.currentTimeMillis()+new Random().nextInt(99999)+"";
		
		return random_id;
	}	
	
	/**
	 * Joins ids with commas in map iteration order. The map must not be empty, since substring(0,
	 * -1) throws.
	 */
	public static String compileAttachents(Map<String, MsgAttach> attachList){
		String res = "";
		
		for(Map.Entry<String, MsgAttach> map: attachList.entrySet()){
			res += map.getValue().getId()+",";
		}
		return res.substring(0,res.length()-1);
	}
}
