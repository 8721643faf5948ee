/*
 * Extends VKMessage with outgoing-only state: the send state, upload progress, attachments to
 * upload, forwarded ids and an optional group to send as. Each instance gets its own VkApi bound
 * to the given activity and a random guid. onMessageSended hands this message to the callback
 * given at construction.
 */
package com.melvevex.memevoicevk.vk.entities;

import android.app.Activity;
import android.text.TextUtils;

import com.melvevex.apphelpers.Callback;
import com.melvevex.memevoicevk.vk.MsgAttach;
import com.melvevex.memevoicevk.vk.VkApi;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

public class VKSendMessage extends VKMessage{
	public SEND_STATE send_state;
	public Object payload;
	public int uploadAttachmentProgress = -1;
	public HashMap<String, MsgAttach> msg_attaches;
	public final VkApi mVkApi;
	public boolean is_reply_to = false;
	public String mForwardMessagesIds = "";
	public String send_as_group_id = null;
	

	/** guid is a random int from 10 to 10000008 */
	public VKSendMessage(Activity activity, Callback onSendMessage, String send_as_group_id) {
		this.guid = new Random().nextInt(9999999)+10; 
		this.onSendCallback = onSendMessage;
		mVkApi = new VkApi(activity);
		this.send_as_group_id = send_as_group_id;
	}

	public VKSendMessage(Activity activity, Callback onSendMessage) {
		this(activity, onSendMessage, null);
	}
	
	public void putForwardMessages(HashSet list, boolean allow_reply){
		// Joins the ids with commas in the set's iteration order; for example, {3, 7} may give
		// "3,7". The reply flag is set only when replies are allowed and exactly one id is given.
		this.mForwardMessagesIds = TextUtils.join(",", list);
		
		if(allow_reply && list.size()==1) this.is_reply_to = true;
	}
		private final Callback onSendCallback; //sended
		
		public void onMessageSended() {
			// The callback receives this message and 0.
			onSendCallback.onCallback(this, 0);
		}
		
    public enum SEND_STATE{
    	SENDED, ERROR, SENDING;
    }

}
