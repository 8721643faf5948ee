/*
 * Holds three avatar URL sizes and picks one, treating an empty string as absent.
 */
package com.melvevex.memevoicevk.entities;

public class Avatar {
	public String photo_50 = "";
	public String photo_100 = "";
	public String photo_200 = "";
	
	
	
	public boolean isEmpty(){
		return photo_50.isEmpty() && photo_100.isEmpty() && photo_200.isEmpty();
	}
	
	/**
	 * The largest non-empty size wins. With only photo_100 set, both getters return it, and with
	 * all empty they return "".
	 */
	public String getAvatar(){
		if(!this.photo_200.isEmpty()){
			return photo_200;
		} else if(!this.photo_100.isEmpty()){
			return photo_100;
		} else
			return photo_50;
	}
	
	public String getAvatarSmall(){
		if(!this.photo_50.isEmpty()){
			return photo_50;
		} else if(!this.photo_100.isEmpty()){
			return photo_100;
		} else
			return photo_200;
	}
}
