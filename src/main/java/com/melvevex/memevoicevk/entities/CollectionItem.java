/*
 * Plain holder for a collection row; description, avatar and tags stay null unless set after
 * construction.
 */
package com.melvevex.memevoicevk.entities;

public class CollectionItem {
	public String title;
	public String name;
	public int id;
	public String description;
	public String avatar;
	public String tags;
	
	public CollectionItem(int id, String name, String title){
		this.title = title;
		this.name = name;
		this.id = id;
	}
}
