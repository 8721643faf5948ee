/*
 * Models a conversation message, including forwarded messages, attachments and chat metadata.
 * setText stores the raw text, builds bodyText from it immediately, and resets textParsed.
 * getTextParsed then builds textParsed on demand with LinkParser and the argument "0". peer_id
 * defaults to "0", and getPeerId formats it as an API parameter.
 */
package com.melvevex.memevoicevk.vk.entities;

import com.melvevex.memevoicevk.entities.Avatar;
import com.melvevex.memevoicevk.entities.LinkParser;

import java.util.ArrayList;

public class VKMessage {
	public int id, unread_count, conversation_message_id;
	private String text;
	private CharSequence textParsed = null;
	public String peer_id = "0";
	public String date, action = "", action_mid = "", from_id, action_text, action_old_text, title;
	private CharSequence bodyText;
	public boolean isRead = false;
	public boolean out = false, isChat = false;
	public boolean important = false, isRequireUpdateLongPollFwd = false, isDeleted = false, canEdit = false, isEdited = false;
	public boolean isMentioned = false; //если пользователь был упомянут в беседе
	
	
	public Avatar avatar;
	public Attachment attachments;
	public ArrayList<VKMessage> fwdMessages;
	public String[] chat_users;
	public boolean isMuted = false, isPinned, isReplyMsg = false;
	public long guid = 0;
	public int pDisplayedFwdCount = 0;
	public boolean is_expired = false;
	public boolean mIsChecked = false;
	
	public CharSequence getBodyText(){
		return bodyText;
	}
	
	public boolean hasSticker(){
		return attachments != null && attachments.sticker !=null;
	}
	
	public boolean hasGraffiti(){
		return attachments != null && attachments.graffiti !=null;
	}
	
	public boolean hasGift(){
		return attachments != null && attachments.gift != null;
	}
	
	 public boolean isEmpty(){
		 // text starts null, so setText must be called before this.
		 return text.isEmpty();
	 }
	 
	public void setText(String text){
		this.text = text;
		this.bodyText = LinkParser.parseLinks(text);
		// Reset so the next getTextParsed rebuilds from the new text rather than returning the old
		// result.
		this.textParsed = null;
	}
	
	public String getText(){
		return text;
	}
	
	public CharSequence getTextParsed(){
		if(textParsed == null) textParsed = LinkParser.parseLinks(text, "0");

		return textParsed;
	}
	
	
	public String getPeerId(){
		// Example: peer_id "5" gives "peer_id=5".
		return "peer_id="+peer_id;
	}

}
