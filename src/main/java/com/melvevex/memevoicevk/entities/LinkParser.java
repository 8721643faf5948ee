/*
 * Turns plain post text into a SpannableStringBuilder in which URLs, hashtags and VK-style markup
 * become clickable LinkSpans, and sends clicks on those spans to in-app screens or a browser.
 * parseLinks runs up to three passes chosen by a bitmask. URLs go first: they are shortened and
 * their positions recorded. Hashtags come next and are skipped where they touch a recorded URL.
 * Mention markup is last and is replaced by its display text. Each LinkSpan keeps its target and
 * passes it to openVKLink on click, which tries profile, community, wall-post and chat-invite
 * routes before falling back to a plain web URL. stripMentions gives the same text with the
 * mention markup removed.
 */
package com.melvevex.memevoicevk.entities;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivitySingleWallPost;
import com.melvevex.memevoicevk.activity.ActivityWallView;
import com.melvevex.memevoicevk.fragments.FragmentJoinChatDialog;
import com.melvevex.memevoicevk.utils.Analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkParser {
	// Regex patterns
	public static final Pattern URL_PATTERN = 
			Pattern.compile("(?:http(?:s)?:\\/\\/)?(?:(?:[a-zа-я]|[a-zа-я0-9_-]{2,})\\.)+(?:[a-z][a-z0-9-]{1,20}|рф)(?:\\/[!a-zа-я0-9ё_z%~:\\.,-]*)*(?:[\\?&#][a-z0-9\\[\\]_]*(?:=?[a-z0-9~\\._=,%\\|+!-]*))*(?<![\\.,:!?-])",
					Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
	/**
	 * Matches markup such as [id1|Pavel] or [club5|Group]; group 1 is the id and group 2 is the
	 * display text.
	 */
	public static final Pattern MENTIONS_PATTERN = Pattern.compile("\\[((?:id|club)[0-9]+)\\|([^\\]]+)\\]");
    public static final Pattern BOARD_REPLIES_PATTERN = Pattern.compile("\\[((?:id|club)[0-9]+):bp[0-9_-]+\\|([^\\]]+)\\]");
    /**
     * Accepts both plain and board-post forms, such as [id5:bp-10_20|Ann]. The display text is
     * group 3, because group 2 is the inner id/club alternation.
     */
    public static final Pattern STRING_PATTERN_REPLY = Pattern.compile("\\[((id|club)[0-9]+)(?::bp[-_0-9]+)?\\|([^\\]]+)\\]");
	public static final Pattern PATTERN_CUSTOM_LINKS = Pattern.compile("\\[((?:setid_)[a-z0-9_]+)\\|([^\\]]+)\\]",Pattern.CASE_INSENSITIVE);
    public static final Pattern PATTERN_AT_MENTION = Pattern.compile("\\B(?:@)+([A-Za-z0-9-_]+)", Pattern.CASE_INSENSITIVE);
	public static final Pattern HASHTAGS_PATTERN =
			Pattern.compile("(#[a-zA-Zа-яА-ЯёЁєЄҐґЇїІіЈјЎў_\\d]*[a-zA-Zа-яА-ЯёЁіјїєґІЈЄЇҐЎў][a-zA-Zа-яА-ЯёЁіјїєґІЈЄЇҐЎў_\\d]+|#[a-zA-Zа-яА-ЯёЁіјїєґІЈЄЇҐЎў_\\d]+[a-zA-Zа-яА-ЯёЁіјїєґІЈЄЇҐЎў][a-zA-Zа-яА-ЯёЁіјїєґІЈЄЇҐЎў_\\d]*)(?:@([a-zA-Z0-9\\._]{2,}))?(?<![\\.,:-])");

	/**
	 * Bit flags for match_type, combined with |; ALL (7) enables every pass.
	 */
	public static final int URLS = 1;
	public static final int VK_MENTIONS = 2;
	public static final int HASHTAGS = 4;
	public static final int ALL = URLS | VK_MENTIONS | HASHTAGS;

	public static CharSequence parseLinks(CharSequence str){
		return parseLinks(str, ALL, null);
	}

	public static CharSequence parseLinks(CharSequence str, String color){
		return parseLinks(str, ALL, color);
	}

	/**
	 * A null color keeps LinkSpan's default color. The builder is returned as the result, with
	 * spans set using flag 0.
	 */
	public static CharSequence parseLinks(CharSequence str, int match_type, String color){
		// ranges of the found URLs, used to skip hashtags inside links
		ArrayList<CharRange> ranges = new ArrayList<>();

		SpannableStringBuilder ssb = new SpannableStringBuilder(str);
		if ( (match_type & URLS) > 0){
			Matcher matchner = URL_PATTERN.matcher(str);
			// offset counts the characters that earlier shortened URLs removed, mapping matcher
			// positions in the original str onto ssb.
			int offset = 0;

			while(matchner.find()){
				if( matchner.start() > 0 ){
					if( ssb.charAt(matchner.start()-1-offset) == '@' )
						continue;
				}

				// The span keeps the full match as its target; only the displayed text may be
				// shortened.
				LinkSpan span = new LinkSpan(matchner.group(),color);
				String url_text = matchner.group();
				int slashIndex;
				if( !url_text.startsWith("http:") && !url_text.startsWith("https:") )
					slashIndex = url_text.indexOf('/');
				else
					slashIndex = url_text.indexOf('/', 7);
				if( slashIndex != -1 && url_text.length()-slashIndex > 30 ){
					slashIndex += 30;
					url_text = url_text.substring(0,slashIndex)+"...";
				}

				ssb = ssb.replace(matchner.start()-offset, matchner.end()-offset, url_text);
				ssb.setSpan(span, matchner.start()-offset, matchner.start()-offset+url_text.length(), 0);
				// Ranges are in ssb coordinates after shortening, which is the text the hashtag
				// pass matches.
				ranges.add(new CharRange(matchner.start()-offset, matchner.start()-offset+url_text.length()));
				offset += matchner.group().length() - url_text.length();
			}
		}

		if ((match_type & HASHTAGS) > 0){
			// This pass only adds spans and changes no text, so it matches ssb directly with no
			// offset.
			Matcher matchner = HASHTAGS_PATTERN.matcher(ssb);
			while(matchner.find()){
				// check if inside URL
				boolean inside_url = false;
				int start_index = matchner.start();
				int end_index = matchner.end();
				for(int i = 0; i< ranges.size(); i++){
					CharRange range = ranges.get(i);
					// Both bounds are inclusive, so a hashtag that merely touches a URL's start or
					// end also counts as inside and gets no span.
					if( (start_index >= range.start && start_index <= range.end) ||
							(end_index >= range.start && end_index <= range.end) ){
						inside_url = true;
						break;
					}
				}

				if( !inside_url ){
					if( matchner.group(2) == null ){
						LinkSpan span = new LinkSpan("vkontakte://search/"+matchner.group(),color);
						ssb.setSpan(span, matchner.start(), matchner.end(), 0);
					}
					else{
						// has mention to user/group/page
						LinkSpan span = new LinkSpan("vkontakte://vk.com/"+matchner.group(2)+"/"+ Uri.encode(matchner.group(1).substring(1)), color);
						ssb.setSpan(span, matchner.start(), matchner.end(), 0);
					}

				}

			}
		}

		// Each replace() below shrinks the text, and SpannableStringBuilder moves the URL and
		// hashtag spans already set to follow it. The replacing passes match a copy of the text
		// as it was before them, and offset maps those positions onto ssb.
		if ( (match_type & VK_MENTIONS) > 0){
			Matcher matchner = MENTIONS_PATTERN.matcher(ssb.toString());
			int offset = 0;

			// First: VK links
			while(matchner.find()){
                String user_id = matchner.group(1);
                String app = user_id.startsWith("setid") ? "vkstickers://" : "vkontakte://vk.com/";
				LinkSpan span = new LinkSpan(app + user_id,color);
				ssb = ssb.replace(matchner.start()-offset, matchner.end()-offset, matchner.group(2));
				ssb.setSpan(span, matchner.start()-offset, matchner.start()-offset+matchner.group(2).length(),0);
				offset += matchner.group().length()-matchner.group(2).length();
			}

			// Second: Custom links
			matchner = PATTERN_CUSTOM_LINKS.matcher(ssb.toString());
			offset = 0;
			while(matchner.find()){
				String user_id = matchner.group(1);
				LinkSpan span = new LinkSpan("vkstickers://" + user_id, color);
				ssb = ssb.replace(matchner.start()-offset, matchner.end()-offset, matchner.group(2));
				ssb.setSpan(span, matchner.start()-offset, matchner.start()-offset+matchner.group(2).length(),0);
				offset += matchner.group().length()-matchner.group(2).length();
			}

            // Third: @mentions, the text is left as is
            matchner = PATTERN_AT_MENTION.matcher(ssb);
            while(matchner.find()){
				MyLog.log(matchner.group().length()+matchner.group(1).length()+matchner.group(1));
                String id = matchner.group(1);
                LinkSpan span = new LinkSpan("vkontakte://vk.com/"+id, color);
                ssb.setSpan(span, matchner.start(), matchner.start()+matchner.group().length(), 0);
            }

            // Fourth: Reply string
            matchner = STRING_PATTERN_REPLY.matcher(ssb.toString());
            offset = 0;
            while(matchner.find()){
                String user_id = matchner.group(1);
                LinkSpan span = new LinkSpan("vkontakte://vk.com/"+user_id,color);
                ssb = ssb.replace(matchner.start()-offset, matchner.end()-offset, matchner.group(3));
                ssb.setSpan(span, matchner.start()-offset, matchner.start()-offset+matchner.group(3).length(),0);
                offset += matchner.group().length()-matchner.group(3).length();
            }

        }

        return ssb;
	}
	
	/**
	 * Replaces markup with its display name, for example "[id1|Pavel], hi" becomes "Pavel, hi". A
	 * second pass is needed because MENTIONS_PATTERN requires '|' right after the digits and so
	 * never matches the ":bp" board-reply forms.
	 */
	public static String stripMentions(String source){
		Matcher matchner = MENTIONS_PATTERN.matcher(source);
		StringBuffer sb = new StringBuffer();
		while( matchner.find() ){
			matchner.appendReplacement(sb, matchner.group(2));
		}
		matchner.appendTail(sb);
		String tmp = sb.toString();
		
		// Strip board replies
		sb = new StringBuffer();
		matchner = BOARD_REPLIES_PATTERN.matcher(tmp);
		while( matchner.find() ){
			matchner.appendReplacement(sb, matchner.group(2));
		}
		matchner.appendTail(sb);
		return sb.toString();
	}
	

	public static class LinkSpan extends ClickableSpan{
		private String link;
		/**
		 * Default link color, replaced only when the constructor receives a non-null color;
		 * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		 */
		private int COLOR = Color.parseColor("#4c75a3");
		
		public LinkSpan(String link,String color){
			this.link = link;
			if( color != null )
				COLOR = color.equals("0") ? Color.WHITE : Color.parseColor(color);
		}
		
		@Override
		public void onClick(View widget) {
			// The view's click-state tag is set to "1" before handling and set back to "0" for the
			// placeholder links below.
			widget.setTag(R.id.id_text_click_state, "1");
			Context context = widget.getContext();
			// placeholder links are not opened
			if( link.equals("vkontakte://vk.com/club000000") || link.equals("vkontakte://vk.com/club0000001") ){
				widget.setTag(R.id.id_text_click_state, "0");
				return;
			}

			openVKLink(context, link);
		}

		/**
		 * Does not call super, so ClickableSpan's default underline and link color are not
		 * applied; only COLOR is set.
		 */
		public void updateDrawState(TextPaint ds) {
			if( COLOR != -1 )
				ds.setColor(COLOR);
		}
		
	}

	/**
	 * The order of checks picks the route: numeric profile, community or public ids, events, chat
	 * invites, then other vk.com links. Anything else goes to openUrl. Any exception, or openUrl
	 * returning false, lands in the catch fallback.
	 */
	public static void openVKLink(Context context, String link){
		try {
            if( !link.contains("://") && link.toLowerCase().startsWith("vk.com/") ){
                link = "http://"+link;
            }

			// The lowercase copy makes matching case-insensitive. The id branches apply its
			// indexes to link, so the ids passed on keep their original case.
			String _link = link.toLowerCase();
			if( _link.contains("vk.com/id"))
			{
				// 9 is the length of "vk.com/id", so "vk.com/id123" opens profile "123". An id
				// followed by '?', or a non-numeric tail such as "123/x", skips the return and
				// ends at openUrl after the chain.
				int index = _link.indexOf("vk.com/id");
				int startIndex = index+9;
				if( link.indexOf("?",startIndex) == -1 ){
					String _id = link.substring(startIndex);
					if( Utils.isNumeric(_id) ){
						ActivityWallView.startProfileActivity(context, _id);
						return;
					}
				}
			}
			else if( _link.contains("vk.com/club")  )
			{ // group
				int index = _link.indexOf("vk.com/club");
				int startIndex = index+11;
				
				if( link.indexOf("?",startIndex) == -1 ){
					String _id = link.substring(startIndex);
					if( Utils.isNumeric(_id) ){
						// Communities open with a negated id: "vk.com/club42" passes "-42". The
						// public branch does the same with an offset of 13, the length of
						// "vk.com/public".
						ActivityWallView.startProfileActivity(context, "-"+_id);
						return;
					}
				}
			}
			else if( _link.contains("vk.com/public")  ) // for public pages
			{
				int index = _link.indexOf("vk.com/public");
				int startIndex = index+13;

				if( link.indexOf("?",startIndex) == -1 ){
					String _id = link.substring(startIndex);
					if( Utils.isNumeric(_id) ){
						ActivityWallView.startProfileActivity(context, "-"+_id);
						return;
					}
				}
			}
			// Events
			else if( _link.contains("vk.com/event") ){
				Utils.openUrl(link, context);
				return;
			}
			else if( _link.contains("vk.me/join/") ){ // chat invite link
                FragmentJoinChatDialog dialog = FragmentJoinChatDialog.getInstance(link);
                // The cast requires an AppCompatActivity context; a ClassCastException lands in
                // the catch, which then tries to open the link as a URL.
                dialog.show(((AppCompatActivity)context).getSupportFragmentManager(),"joinchat");
                return;
            }
            else if( _link.contains("://vk.com/")){
                int index = _link.indexOf("://vk.com/");
                int startIndex = index+10;
                if( _link.contains("-") ){
                    if( _link.contains("w=wall") || _link.contains("/wall") ){
                        ActivitySingleWallPost.loadPostAndStartNewInstance(_link.substring(_link.indexOf("wall")+4, _link.lastIndexOf("_")), _link.substring(_link.lastIndexOf("_")+1), context);
                        return;
                    }
                    Utils.openUrl(link, context);
                    return;
                }
                else{
                    int index2 = link.indexOf("?",startIndex);
                    String link_lite = (index2 == -1) ? link.substring(startIndex) : link.substring(startIndex, index2);
                    MyLog.log(link_lite);
                    if( link_lite.startsWith("wall") ){
                        ActivitySingleWallPost.loadPostAndStartNewInstance(link_lite.substring(4, link_lite.indexOf("_")), link_lite.substring(link_lite.indexOf("_")+1, link_lite.length()), context);
                        return;
                    }

                    ActivityWallView.startProfileActivity(context, link_lite, link);
                    return;
                }
            }

			// A false result is turned into an exception so the catch fallback runs.
			if( !Utils.openUrl(link,context) )
				throw new Exception("");

		} catch (Exception e) {
			String url = link;
			if (url.startsWith("vkontakte")){
				url = url.substring(link.indexOf("://")+3);
				if( url.startsWith("search"))
				{
                    String request = url.substring(url.indexOf("search")+7);
					try {
                        url = "m.vk.com/feed?section=search&q="+URLEncoder.encode(request, "UTF-8");
					} catch ( UnsupportedEncodingException e1 ){
						e1.printStackTrace();
					}
				}
				url = "http://" + url;
			} else {
				if( !url.contains("://") ){
					url = "http://"+url;
				}
			}
			try {
				Utils.openUrl(url,context);
			}catch(Exception e1){
				// If the web URL also fails, a toast shows it and a "BadLink" report is sent.
				new MyToast(context).fast("Ошибка при отрытии ссылки:\n"+url);
				Analytics.sendReport("BadLink", url);
			}
		}
	}

	
	/**
	 * Position of a linked URL in ssb, with end one past its last character.
	 */
	private static class CharRange{
		int start, end;
		public CharRange(int start, int end){
			this.start = start;
			this.end = end;
		}
	}

}
