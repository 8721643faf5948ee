/*
 * Receives real-time message events over long polling. connect starts a thread that looks up the
 * server, key and ts, then loops requests that each wait up to 25 s. Each response advances ts,
 * and its updates go through parseUpdates to mCallback with the event code. Lookup failures and
 * exhausted retries are reported as onCallback(null, -1). disconnect sets canceled, which the loop
 * checks before each request and after each response. init must set mCallback before new-message
 * events arrive, because that branch calls it directly.
 */
package com.melvevex.memevoicevk.vk;

import android.text.Html;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.vk.entities.VKMessage;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongPoll{
	/**
	 * Peer ids at or above this value are chats; a chat-local id plus this value gives the chat's
	 * peer id.
	 */
	public static long CHAT_FROM = 2000000000L;

	private boolean canceled = false;
	/**
	 * An empty value means the server's own ts is used on the next lookup.
	 */
	private String mLastTimeStamp = "";
	private boolean isConnected = false;	
	public Callback mCallback;
	/**
	 * This counts failed=2/3 replies across reconnects. Once it passes 5, polling stops with a -1
	 * callback.
	 */
	private int failed_count = 0;
	private String listenForPeer = null;
	private String admin_group_id = null;

	public void init(Callback callback){
		mCallback = callback;
	}

	public void connect(){
		isConnected = true;
		canceled = false;
		new Thread(new Runnable(){
			public void run() {
				getLongPollServer();
			}
		}).start();
	}
	
	private void getLongPollServer(){		
		VkApi api = new VkApi();
		// group_id is added only after setGroupId set one.
		ArrayList<String> params = VkApi.paramsAsList("lp_version=3");
		if(admin_group_id != null)params.add("group_id="+admin_group_id);

		api.api("messages.getLongPollServer",params);

		if(api.ok()){
			try {
				String key = api.getJsonResponse().getString("key");
				String server = api.getJsonResponse().getString("server");
				String ts = api.getJsonResponse().getString("ts");

				// A saved ts replaces the server's, so polling resumes from that point. It is then
				// cleared so later lookups take the server value.
				if(!mLastTimeStamp.isEmpty())ts = mLastTimeStamp;
				mLastTimeStamp = "";

				getLongPollUpdates(key, server, ts);
			} catch (Exception e) {
				e.printStackTrace();
				MyLog.log(e);
				isConnected = false;
				onCallback(null, -1);
			}
		} else { // the lookup failed: not connected, so a later start connects again
			isConnected = false;
			onCallback(null, -1);
		}
	}

	private void getLongPollUpdates(String key, String server, String ts) throws Exception{
		while(!canceled){
			String url = "https://"+String.format("%s?act=a_check&key=%s&ts=%s&wait=25&mode=%s&version=3",server, key, ts,138); //mode 138 - get additional fields

			long timeStart = System.currentTimeMillis();
			String response = null;
			NetUtils httpXl = new NetUtils().withTimeout(30000);//+5 sec of 25sec
			try {
				response = httpXl.get(url);
				if(canceled) break;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				
				// A timeout that fires before 25 s sleeps out the rest, so a socket that fails
				// fast does not spin. For example, a timeout at 10 s sleeps 15 s before retrying
				// with the same ts.
				long dt = System.currentTimeMillis() - timeStart;
				if(dt < 25*1000) {
					Utils.sleep(25*1000 - dt);
				}
				continue;//Time out
			} catch(IOException e){
				MyLog.log(e);					
				isConnected = false;
				break;
			}

			JSONObject json = new JSONObject(response);
			int failed = json.optInt("failed",-1);
			// failed=1 returns a new ts. The loop retries with it and the same key.
			if(failed == 1){
				mLastTimeStamp = "";
				ts = json.optString("ts");
				continue;
			}else if(failed == 2 || failed == 3){//failed=2 - new key, failed=3 - new whole min info
				mLastTimeStamp = "";
				failed_count++;
				if(failed_count > 5) {
					MyLog.log("Connect to longpoll failed after bad retryes");
					onCallback(null,-1);
					break;
				}
				
				// The reconnect runs on a fresh thread while this one returns. mLastTimeStamp was
				// cleared, so the new lookup uses the server's ts.
				connect();
				return;
			}

			// Stored before parsing, so getLastTS returns the ts that follows the updates just
			// received.
			mLastTimeStamp = ts = json.optString("ts");
			parseUpdates(json);
		}
	}

	public String getLastTS(){
		return mLastTimeStamp;
	}
	
	/**
	 * Each update is an array whose element 0 is the event code, and unknown codes are ignored. A
	 * JSONException abandons the remaining updates in this response.
	 */
	private void parseUpdates(JSONObject json){
		try{
			JSONArray updates = json.getJSONArray("updates");
			
			for( int j = 0; j < updates.length(); j++){
				JSONArray arrUpdate = updates.getJSONArray(j);
				int code = arrUpdate.getInt(0);//事件代码
				MyLog.log(code+" lp code");
				switch( code ){					
					case 4: //New message
									//new message 
									//flags(pe FLAGS: &2-out msg, &4-has attachment, &32768-group)
									long peer_id = arrUpdate.optLong(3); //&32768-group
		
									// The continue skips only this update.
									if(!isListenForPeer(peer_id))continue;			
		
									int flags = arrUpdate.getInt(2);
		
									VKMessage msg = new VKMessage();						
									// Negative ids and chat ids are kept numeric; chats are
									// flagged. Other peers take the raw string at index 3.
									if(peer_id < 0){
										msg.peer_id = String.valueOf(peer_id);
									}else if(peer_id >= CHAT_FROM){//if from chat
										msg.peer_id = String.valueOf(peer_id);
										msg.isChat = true;
									}else{
										msg.peer_id = arrUpdate.getString(3);
									}
		
		
									msg.id = arrUpdate.optInt(1);//id of message
									msg.date = arrUpdate.getString(4);
									msg.setText(Html.fromHtml(arrUpdate.optString(5)).toString());
									JSONObject attach = arrUpdate.getJSONObject(7);
									msg.guid = arrUpdate.optLong(8);
		
									// For example, flags 3 gives 3&2 = 2, so the message is
									// outgoing; flags 1 marks it as incoming and unread.
									if((flags&2) == 2){//2 - out message bit
										msg.out = true;
									}else{
										msg.isRead = false;
									}
		
									JSONObject from = arrUpdate.getJSONObject(6);
		
									if(msg.isChat){//chat
										msg.from_id = from.optString("from");											
									}
		
									if(from.has("source_act")){//если совершено действие над чатом
										msg.action = from.optString("source_act");//chat_kick_user, chat_invite_user, chat_create, chat_title_update
										msg.action_mid = from.optString("source_mid");//id of kicked/addded user
										msg.action_text = from.optString("source_text");//new chat title
										msg.action_old_text = from.optString("source_old_text");//old chat title
									}
		
									//if fwd or attachments - re-read message from getHistory
									@SuppressWarnings("unchecked")
									Iterator<String> iter = attach.keys();
									while(iter.hasNext()){
										String key = iter.next();
										if(key.equals("reply")){
											msg.isRequireUpdateLongPollFwd = true;
										}else if(key.equals("fwd")){
											msg.isRequireUpdateLongPollFwd = true;										
										}else if(key.startsWith("attach")){ //attach1, attach1_type
											if(attach.has(key+"_type")){
												String type = attach.getString(key+"_type");
												if(type.equals("photo") || type.equals("doc") || type.equals("sticker") || type.equals("video") || type.equals("audio")){													
													msg.isRequireUpdateLongPollFwd = true;
												}else if(type.equals("wall")){
													msg.isRequireUpdateLongPollFwd = true;
													msg.setText("[Запись на стене]");
												}
											}
		
											MyLog.log("attach: "+key+", id="+attach.getString(key));
										}
									}
		
									mCallback.onCallback(msg, code);
									break;						
		
					case 5: //edited
									long cnt = arrUpdate.optLong(3);
									
									if(!isListenForPeer(cnt))continue;			
									
									msg = new VKMessage();
									int msg_id = arrUpdate.optInt(1);
									String _text = arrUpdate.optString(5);
									JSONObject _from = arrUpdate.getJSONObject(6);
		
									// For edited messages, from_id is filled only for chats. Any
									// attach* key marks the message for re-reading.
									if(cnt >= CHAT_FROM){//chat, as isChat is set below
										msg.from_id = _from.optString("from");											
									}
									
									JSONObject _attach = arrUpdate.getJSONObject(7);
									
									msg.id = msg_id;
									msg.peer_id = String.valueOf(cnt);
		
									if(cnt >= CHAT_FROM){
										msg.isChat = true;
									}
									msg.setText(_text);
		
									Iterator<String> _iter = _attach.keys();
									while(_iter.hasNext()) {
										String _key = _iter.next();
										if (_key.startsWith("attach")) {
											msg.isRequireUpdateLongPollFwd = true;
											break;
										}
									}								
		
									onCallback(msg, code);
									break;	
					case 6:
					case 7://Прочитали все свои/чужие исходящие до
									// Callers get a Long[] of {peer, id of the last read message}.
									cnt = arrUpdate.optLong(1); //CNT - peer_id of user or chat
									flags = arrUpdate.optInt(2);
									
									if(!isListenForPeer(cnt))continue;
									
									onCallback(new Long[]{cnt, (long)flags}, code);
									break;				
					case 61:{//[61, user_id]		
							// Event 61 is passed on without the listenForPeer filter.
							String user_id = arrUpdate.getString(1);			
							onCallback(user_id, code);
							break;
					}
					case 62:{//[62, user_id, chat_id]		
							// For example, chat-local id 5 becomes peer 2000000005 before
							// filtering.
							long chat_id = arrUpdate.getLong(2) + CHAT_FROM;
							
							if(!isListenForPeer(chat_id))continue;							
							
							String user_id = arrUpdate.getString(1);
							// This loads the profile synchronously on the polling thread before
							// the callback fires.
							UserLoader.loadUser(user_id);
							onCallback(new String[]{String.valueOf(chat_id),user_id}, code);
							break;
					}
					case 64:{//[64, peer_id, [user_id, ...]]		
							long chat_id = arrUpdate.getLong(1);
							
							if(!isListenForPeer(chat_id))continue;							
							
							// Only the first user id in the list is used.
							String user_id = arrUpdate.getJSONArray(2).getLong(0)+"";
							
							String uid = String.valueOf(chat_id);
							String userid = String.valueOf(user_id);
							
							UserLoader.loadUser(userid);
							onCallback(new String[]{uid,userid}, code);
							break;
					}
				}
			}			
		}catch(JSONException ex){
			ex.printStackTrace();
		}			

	}

	/**
	 * A null filter accepts every peer. Otherwise the string forms are compared, so 2000000005
	 * matches "2000000005".
	 */
	private boolean isListenForPeer(long peer_id){
		if(listenForPeer == null)return true;
		return listenForPeer.equals(peer_id+"");
	}

	private void onCallback(Object obj, int code){
		if(mCallback!=null)mCallback.onCallback(obj,code);
	}

	public void disconnect(){
		// The polling thread notices this only after its current request returns, up to about 30 s
		// later.
		canceled = true;
		isConnected = false;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setLastTS(String ts){
		// Stores the next ts after the one saved; for example, "100" becomes "101". An empty
		// string is ignored, and a non-numeric string throws NumberFormatException.
		if(!ts.isEmpty())mLastTimeStamp = String.valueOf(Long.valueOf(ts)+1L);
	}

	public void setListenPeer(String peer_id){
		listenForPeer = peer_id;
	}

	public void setGroupId(String id){
		admin_group_id = id;
	}
}
