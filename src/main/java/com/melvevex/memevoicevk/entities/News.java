/*
 * Holds one wall post: counters, permission and state flags, reposts, attachments and body text.
 * setBody derives a fully linked body and a shortened preview from the raw text. getDate formats
 * the timestamp lazily and caches the result. The post-source methods check this post first, then
 * follow the first repost recursively.
 */
package com.melvevex.memevoicevk.entities;

import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.vk.entities.Attachment;

import java.util.ArrayList;

public class News {

	public int likes,comments,views, countReposts;
	private String date;
	public String postId, ownerId, from_id = "", signerId = "";
	private String hash;
	public boolean isPostponed = false, isAdminPrivileges = false, isGroup = true,
			isPinned = false, isLiked = false, isReposted = false, can_post_comment = false,
			can_delete = false, can_edit = false, is_deleted = false, friends_only = false,
            final_post = false,
            isExternalSource = false;
	public long date_ts = 0;
	public ArrayList<News> reposts;
    private boolean hasText;
	public String bodySource = "";// with links tagged
	public Attachment attachment;
    public PostSource mPostSource = null;
	public CharSequence bodyOriginal, bodyShort;
	public boolean canShareToWall = true;
    public boolean isPostFromFeed = false;
	
	public News(){
		hasText = false;
		this.hash = "";
		attachment = new Attachment(this);
		bodyOriginal = "";
		bodyShort = "";
	}
	
	public boolean hasPostSource(){
		// When reposts is non-null it must hold at least one entry, since get(0) is called without
		// a size check.
		return mPostSource != null || (reposts !=null && reposts.get(0).hasPostSource());
	}

	/**
	 * Call only when hasPostSource() is true; otherwise a null reposts throws
	 * NullPointerException.
	 */
	public PostSource getPostSource(){
		return mPostSource != null ? mPostSource : reposts.get(0).getPostSource();
	}
	
	public boolean hasAttachments(){
		return attachment.hasAttachments();
	}
	
	public boolean hasText(){
		return hasText;
	}
	
	/**
	 * For example, a 600-character text is cut to 512, then to 10 lines if it has more.
	 * "...\n[club000000|Показать полностью...]" is appended, which parseLinks turns into a link
	 * whose clicks LinkSpan ignores. Empty text only clears hasText and bodySource, leaving both
	 * bodies as they were.
	 */
	public void setBody(String text){
		hasText = text.length() > 0;
		bodySource = text;
		if( hasText ){
			bodyOriginal = LinkParser.parseLinks(text);
			boolean isShort = false;
			if( text.length() > 512 ){
				isShort = true;
				text = text.substring(0, 512);
			}
			
			int lines = Utils.getStringLinesCount(text);
			if( lines > 10 ){
				isShort = true;
				text = Utils.getLinesFromString(text,10);
			}
			
			if( isShort )
				bodyShort = LinkParser.parseLinks(text+"...\n[club000000|Показать полностью...]");
			else
				bodyShort = bodyOriginal;
		}
	}

	public String getDate() {
		// Cached on first call, so changing date_ts afterwards does not change the returned
		// string.
		if( date == null )
			date = CommonUtils.timestampToDate(date_ts);
		return date;
	}
}
