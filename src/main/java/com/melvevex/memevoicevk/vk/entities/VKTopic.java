/*
 * Plain data holder for a discussion topic's ids, title, timestamps, counts and flags.
 */
package com.melvevex.memevoicevk.vk.entities;

public class VKTopic {

	public int comments_count;
	public long updated_ts, created;
	public String updated_by_id, first_comment,title,id,owner_id, last_comment;
	public boolean is_closed, is_fixed;
	public int created_by;
	
}
