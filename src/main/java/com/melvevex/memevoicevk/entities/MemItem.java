/*
 * Sound entry with file URL and title; db_id, index and the other fields are assigned after
 * construction.
 */
package com.melvevex.memevoicevk.entities;

public class MemItem {
	public int db_id, index;
	public String title, fav_title, file_url, collection_id;
	
	public boolean isMP3 = false;
	
	public MemItem(String url, String title){
		this.title = title;
		this.file_url = url;
	}
}
