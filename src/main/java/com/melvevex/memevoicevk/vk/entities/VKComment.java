/*
 * Models one comment. setBody keeps the full link-parsed text and also builds a preview cut to 512
 * characters and 10 lines, with a "show full" link appended when anything was cut. getDate formats
 * date_ts on first call and caches the result.
 */
package com.melvevex.memevoicevk.vk.entities;

import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.entities.LinkParser;

public class VKComment {
	private String date;

	public Attachment.Photo mCommentOwnerPhoto;
	public boolean isLiked;
	public boolean can_delete = false;
	public boolean can_edit;
	public boolean deleted = false;
	public String id;
	public String from_id;
	public String reply_to_user_id; //если ответ на комментарий
	public long date_ts;
	public String owner_id;
	public String objectId;
	public int likes = 0;
	/**
	 * Starts as an empty parentless Attachment, so hasAttachments can delegate without a null
	 * test.
	 */
	public Attachment attachment = new Attachment(null);
	public CommentType mType;
	
	public CharSequence bodyOriginal = "";
	public CharSequence bodyShort = "";
	
	private boolean hasBody = false;
	
	public boolean hasText(){
		return hasBody;
	}
	
	public void setBody(String body){
		// An empty body leaves bodyOriginal and bodyShort at their previous values, which are ""
		// at first.
		hasBody = body.length() > 0;
		
		if(hasBody){
			boolean isCut = false;
			
			this.bodyOriginal = LinkParser.parseLinks(body);
			
			// Characters are cut before lines. For example, a 600-character single-line body keeps
			// its first 512 characters and then gets the suffix.
			if(body.length() > 512) {
				body = body.substring(0, 512);
				isCut = true;
			}
			
			int lines = Utils.getStringLinesCount(body);
			if(lines > 10){
				body = Utils.getLinesFromString(body, 10);
				isCut = true;
			}
			
			if(isCut){
				// The suffix is link markup, so LinkParser turns it into a clickable "show full"
				// entry.
				body += "...\n[club0000001|Показать полностью...]";
				bodyShort = LinkParser.parseLinks(body);
			}else{
				bodyShort = bodyOriginal;
			}
		}
	}
	
	public String getDate(){
		// Cached after the first call, so a later change to date_ts is not reflected.
		if(date == null){
			date = CommonUtils.timestampToDate(date_ts);
		}
		
		return date;
	}
	
	public boolean hasAttachments(){
		return attachment.hasAttachments();
	}
	
	public enum CommentType{
		comment,photo_comment,market_comment,video_comment,topic_comment
	}
}
