/*
 * Groups every attachment parsed for one message, post or comment: lists for kinds that can
 * repeat, single references for the rest, and a nested class per kind. AttachEntity builds the
 * owner_id_id[_key] identifier, and toString joins these into a comma-separated string such as
 * "photo1_2,video3_4". hasAttachments reports whether any counted kind is present. The static
 * helpers test a VKMessage for stickers, graffiti and images. The static closest_image_size is
 * shared by all photos and steers Photo.getMidImage.
 */
package com.melvevex.memevoicevk.vk.entities;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.entities.Avatar;
import com.melvevex.memevoicevk.entities.LinkParser;
import com.melvevex.memevoicevk.entities.News;

import java.util.ArrayList;

public class Attachment{
		/**
		 * Only the value "photo_807" changes what getMidImage returns. It is shared by every
		 * Photo.
		 */
		public static String closest_image_size = "";
		public static boolean hasSticker(VKMessage msg){
			return msg.attachments != null && msg.attachments.sticker !=null;
		}
		
		public static boolean hasGraffiti(VKMessage msg){
			return msg.attachments != null && msg.attachments.graffiti !=null;
		}
		
		public static boolean hasImage(VKMessage msg){
			// Relies on images never being null, which the field initializer below guarantees.
			return msg.attachments != null && !msg.attachments.images.isEmpty();
		}
		
		/**
		 * Lists start empty with capacity 0, so callers can test isEmpty or size without null
		 * checks.
		 */
		public ArrayList<Attachment.Photo> images = new ArrayList<Attachment.Photo>(0);
		public ArrayList<Attachment.Audio> audios = new ArrayList<Attachment.Audio>(0);
		public ArrayList<Attachment.Doc> gifs = new ArrayList<Attachment.Doc>(0);
		public ArrayList<Attachment.Video> videos = new ArrayList<Attachment.Video>(0);
		public ArrayList<Attachment.Note> notes = new ArrayList<Attachment.Note>(0);
		public ArrayList<Attachment.Doc> docs = new ArrayList<Attachment.Doc>(0);
		public Link link;
		public Attachment.WikiPage wikipage;
		public ArrayList<Attachment.PhotoAlbum> albums = new ArrayList<Attachment.PhotoAlbum>(0);
		public Poll poll;
		public Sticker sticker;
		public WallReply wallreply = null;
		public News wall;
		public Graffiti graffiti;
		public Product product;
		public VKMessage messageParent;
		/**
		 * Set once by the constructor. It may be null, as when VKComment creates an attachment
		 * without a parent post.
		 */
		public final News attachParent;
		public Story story;
		public Geo geo;
		public Gift gift;
		public ArrayList<Voice> voices = new ArrayList<Voice>(0);
		public VKCall call;
		
		
		public Attachment(News currentNews){
			attachParent = currentNews;
		}
		
		public static class Audio{
			public String id, artist, song, url, owner_id;
		}
		
		public static class Photo extends AttachEntity{
			public int srcW, srcH;
			public String photo_75, photo_130, photo_604, photo_807, photo_1280, photo_2560, text; // acc_key is AttachEntity's, read by getID

			public int likes_count = -1;
			private String bigImage;
			public int comments_count = 0;
			public boolean isLiked = false;
			public boolean can_comment = true;
			public boolean is_deleted = false;
			
			/**
			 * Scans from the largest size to the smallest and caches the first non-empty URL. For
			 * example, if photo_2560 is null and photo_1280 is set, it returns photo_1280, and
			 * later calls keep returning it even if the fields change. When every size is empty it
			 * returns "" without caching, so the next call scans again.
			 */
			public String getBigImageUrl(){
				if(bigImage != null) return bigImage;
			
				String[] result = {photo_75, photo_130, photo_604, photo_807, photo_1280, photo_2560};
				int max = result.length;
				
				for(int i=max-1;i>=0;i--){
					if(result[i] == null || result[i].isEmpty()) continue;
					
					bigImage = result[i];
					return  bigImage;
				}
				
				return "";
			}
			
			/**
			 * Returns photo_807 only when the shared preference asks for it. Otherwise it tries
			 * photo_604, then photo_130, and finally returns photo_75 even if that one is empty.
			 */
			public String getMidImage(){
				if(closest_image_size.equals("photo_807") && !photo_807.isEmpty()) return photo_807;
				
				if(!photo_604.isEmpty()) return photo_604;
				if(!photo_130.isEmpty()) return photo_130;
				
				return photo_75;
			}
			
		}
		
		public static class Video extends AttachEntity{
			public String title, duration, photo_url, access_key;
		
			public void setDuration(int duration) {
				// Stores a readable string built from the seconds, not the raw number.
				this.duration = Utils.convertSecToReadableDate(duration);
			}
		}
		
		public static class Product extends Link{
			public String price, description, owner_id, id;
		}
		
		public static class Voice extends Doc{
			public String link_mp3;
			public int durationSec, error_code = 0;
			public String transcript = "";
			public boolean isTranscriptExpanded = false;
			public VKMessage messageParent;
			
			@Override
			public String getType() {
				return "audio_message";
			}
		}
		
		public static class Doc extends AttachEntity{
			/**
			 * type defaults to "doc", and getType returns it unless a subclass overrides it.
			 */
			public String title, ext, type = "doc"; // acc_key is AttachEntity's, read by getID
			public String url, preview_url;
			public String size = "";
			public long sizeBytes;
			public long date;
		
			public String getType() {
				return type;
			}
		}
		
		public static class Note{
			public String id, owner_id, title, view_url;
		}
		
		public static class Gift{
			public String id, build_id;
			public Avatar image = new Avatar();
		}
		
		public static class PhotoAlbum{
			public String owner_id, id, parsedTitle, thumb_access_key, thumb;
			private String title;
			public int size;
			
			public void setTitle(String title){
				// Reads size at call time, so size must be set first. For example, size 5 and
				// title "Trip" give "Альбом: Trip", a newline, then "5 " and the plural word for
				// 5.
				this.parsedTitle = "Альбом: " + title + "\n" + size + " " + Utils.pluralValue(size, Utils.pluralPhotos);
			}
		}
	
		public static class Poll{
			public String id, ownerId;
			public Integer[] answer_ids;
			public boolean isMultiple, isAnonimous, canVote, disable_unvote;
			public ArrayList<Answer> answers;
			public Spanned parsedQuestion;
			public int totalVotes, endDate;
			String question;
			
			public boolean isAnswered(){
				return answer_ids != null && answer_ids.length > 0;
			}
			
			/**
			 * Keeps the raw title and also builds a Spanned with a localized prefix and the title
			 * in bold. The title is inserted into the HTML unchanged.
			 */
			public void setQuestion(String title) {
				this.question = title;
				this.parsedQuestion = Html.fromHtml(CommonUtils.getString(R.string.poll_title) + ": <b>" + title + "</b>");
			}
		
			public static class Answer{
				public int votes, id;
				public String text;
			}
		}
		

		public static class Sticker{
			public String photo_512, photo_352, photo_256, photo_128, photo_64, id;
			public int product_id = -1;

			/**
			 * Falls back from 512 to 352 to 256. photo_256 is returned even when it is empty.
			 */
			public String getMax(){
				if(!photo_512.isEmpty()) return photo_512;
				return !photo_352.isEmpty() ? photo_352 : photo_256;
			}
		}
			
		public static class WallReply{
			public String id, owner_id, post_id, date, from_id;
			public Attachment attachment;
			public String textSource = "";
			public CharSequence textCompiled = "";
			
			public boolean hasText(){
				return !textSource.isEmpty();
			}
			/**
			 * The raw text drives hasText, and the link-parsed copy is what getText returns for
			 * display.
			 */
			public void setText(String text) {
				this.textSource = text;
				this.textCompiled = LinkParser.parseLinks(text);
			}
			
			public CharSequence getText() {
				return textCompiled;
			}
		}
	
	
		public static class Story extends AttachEntity{
			public int duration_sec, expires_at;
			public boolean is_expired;
			public String thumb_url;
		}
		
		/** Геоположение */
		public static class Geo{
			public String title = "", country = "", city = "";
			public Double latitude, longitude;
		}
		
		public static class VKCall{
			public boolean out, video;
			public int initiator_id;
		}
		
		
		public static class Link{
			public String url, title, description, image_src;
			public Photo cover;
		}
		
	public static class AttachEntity{
		public String id, owner_id, acc_key;
		
		/**
		 * Example: owner_id "-1", id "5" and acc_key "abc" give "-1_5_abc". With a null or empty
		 * acc_key the result is "-1_5".
		 */
		public String getID(){
			if(TextUtils.isEmpty(acc_key)){
				return owner_id + "_" + id;
			}
			
			return owner_id + "_" + id + "_" + acc_key;
		}
	}

	public static class WikiPage{
		public String id, group_id, edited, title, view_url, who_can_edit, who_can_view, created, views;
	}

		/**
		 * Counts every kind except story and call.
		 */
		public boolean hasAttachments() {
			if(images.size() > 0 || audios.size() > 0 || gifs.size() > 0 || videos.size() > 0 || notes.size() > 0 
					|| docs.size() > 0 || link != null || wikipage != null || albums.size() > 0 
					|| poll != null  || sticker != null || wallreply != null || graffiti != null 
					|| product != null  || geo != null || gift != null || wall != null || voices.size() > 0) return true;

			return false;
		}
		
		@Override
		public String toString(){
			String result = "";
			
			if(!images.isEmpty()){
				for(Photo model:images){
					if(!result.isEmpty()) result += ",";
					result += "photo" + model.getID();
				}
			}
			
			if(!gifs.isEmpty()){
				for(Doc model:gifs){
					if(!result.isEmpty()) result += ",";
					result += "doc" + model.getID();
				}
			}
			
			if(!audios.isEmpty()){
				for(Audio model:audios){
					if(!result.isEmpty()) result += ",";
					// Audio is not an AttachEntity, so its id is assembled here without an access
					// key.
					result += "audio" + model.owner_id + "_" + model.id;
				}
			}
			
			if(!videos.isEmpty()){
				for(Video model:videos){
					if(!result.isEmpty()) result += ",";
					result += "video" + model.getID();
				}
			}
			
			if(wall != null){
				if(!result.isEmpty()) result += ",";
				result += "wall" + wall.ownerId + "_" + wall.postId;
			}
			
			if(product != null){
				if(!result.isEmpty()) result += ",";
				result += "market" + product.owner_id +"_"+product.id;
			}
			
			return result;
		}

	
	public static class Graffiti extends Doc{
		public long local_db_id = 0;
		public String localType = "";
		
		public String getTitle() {
			// Returns "" instead of null for a missing title.
			return TextUtils.isEmpty(title) ? "" : title;
		}
	}
	
}
