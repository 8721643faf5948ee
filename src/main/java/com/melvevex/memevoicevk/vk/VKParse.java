/*
 * Turns JSON responses from the VK API into the app's model objects: wall and feed posts,
 * comments, messages and dialogs, topics, and the many attachment kinds they carry. The post,
 * comment, message and wall-reply parsers all pass their JSON to parseResponseAttachments. It runs
 * one extractor per attachment kind over the same "attachments" array and fills a single
 * Attachment. Wall attachments and forwarded or replied messages recurse back into the post and
 * message parsers. Profile and group arrays are not returned as objects; they are pushed into
 * VkUtils as names, photo URLs and parameters keyed by id, with group photos stored under a "-"
 * prefixed id. contentOfAttachments reduces a parsed Attachment to one localized label, using a
 * static per-resource string cache shared by all callers.
 */
package com.melvevex.memevoicevk.vk;

import android.util.Log;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.App;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.entities.Avatar;
import com.melvevex.memevoicevk.entities.News;
import com.melvevex.memevoicevk.entities.PostSource;
import com.melvevex.memevoicevk.utils.Analytics;
import com.melvevex.memevoicevk.vk.entities.Attachment;
import com.melvevex.memevoicevk.vk.entities.Attachment.Audio;
import com.melvevex.memevoicevk.vk.entities.Attachment.Doc;
import com.melvevex.memevoicevk.vk.entities.Attachment.Geo;
import com.melvevex.memevoicevk.vk.entities.Attachment.Gift;
import com.melvevex.memevoicevk.vk.entities.Attachment.Graffiti;
import com.melvevex.memevoicevk.vk.entities.Attachment.Link;
import com.melvevex.memevoicevk.vk.entities.Attachment.Note;
import com.melvevex.memevoicevk.vk.entities.Attachment.Photo;
import com.melvevex.memevoicevk.vk.entities.Attachment.PhotoAlbum;
import com.melvevex.memevoicevk.vk.entities.Attachment.Poll;
import com.melvevex.memevoicevk.vk.entities.Attachment.Product;
import com.melvevex.memevoicevk.vk.entities.Attachment.Sticker;
import com.melvevex.memevoicevk.vk.entities.Attachment.Story;
import com.melvevex.memevoicevk.vk.entities.Attachment.VKCall;
import com.melvevex.memevoicevk.vk.entities.Attachment.Video;
import com.melvevex.memevoicevk.vk.entities.Attachment.Voice;
import com.melvevex.memevoicevk.vk.entities.Attachment.WallReply;
import com.melvevex.memevoicevk.vk.entities.Attachment.WikiPage;
import com.melvevex.memevoicevk.vk.entities.VKComment;
import com.melvevex.memevoicevk.vk.entities.VKMessage;
import com.melvevex.memevoicevk.vk.entities.VKTopic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKParse {

    static String photoSizeTag = "photo_604";
    /**
     * Preferred thumbnail width in pixels for videos. getVideoImage uses it only on an exact width
     * match and otherwise falls back to the last image.
     */
    static int videoSizePrefer = 320;
    /**
     * Document extensions that count as images. A doc with one of these goes to the gifs list in
     * parseAttachedGifs and is left out of parseAttachedDocs, so each non-graffiti doc lands in
     * exactly one of the two lists.
     */
    private static final Set<String> DOC_IMAGES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("gif", "jpg", "png")));
    /**
     * Lazily filled cache from string resource id to its text, read and written only by
     * getStringAttachmentType. It is static, so entries are shared by every caller for as long as
     * the class is loaded.
     */
    private static HashMap<Integer, String> compiledAttachString = new HashMap<Integer, String>(6);

    /**
     * Builds a News from a newsfeed item (is_feed true) or a wall post (false). The flag picks the
     * keys for author and post id: "source_id"/"post_id" for feed items, "from_id"/"id" for wall
     * posts. Feed items whose type is not "post", "photo" or "wall_photo" return null, but only
     * after attachments and post source are parsed. A missing author key, "date" or post-id key
     * throws JSONException; counters read with optInt fall back to 0.
     */
    public static News parseFeedPost(JSONObject item, boolean is_feed) throws JSONException {

        String id_field = is_feed ? "source_id" : "from_id";
        String post_id_field = is_feed ? "post_id" : "id";

        News p = new News();

        if (is_feed) p.isPostFromFeed = true;

        p.from_id = item.getString(id_field);

        // Feed items carry no separate owner, so the author doubles as owner. Wall posts read
        // "owner_id", which optString turns into an empty string when absent.
        if (is_feed) {
            p.ownerId = p.from_id;
        } else {
            p.ownerId = item.optString("owner_id");
        }

        // A negative owner id marks a community, so only non-negative ids clear isGroup. Otherwise
        // isGroup keeps whatever value the new News already holds.
        if (!p.ownerId.startsWith("-"))
            p.isGroup = false;

        p.date_ts = item.getLong("date");
        p.postId = item.getString(post_id_field);
        p.setBody(item.optString("text"));
        // Flags arrive as 0/1 integers. Comparing with 1 turns a missing key, which optInt reads
        // as 0, into false.
        p.isPinned = item.optInt("is_pinned", 0) == 1;
        p.signerId = item.optString("signer_id", "");

        p.can_delete = item.optInt("can_delete") == 1;
        p.can_edit = item.optInt("can_edit") == 1;

        p.final_post = item.optInt("final_post") == 1;
        p.friends_only = item.optInt("friends_only") == 1;

        if (item.has("views"))
            p.views = item.getJSONObject("views").optInt("count");

        if (item.has("attachments")) {
            parseResponseAttachments(p.attachment, item);
        }

        if (item.has("post_source")) {
            p.mPostSource = parsePostSource(item);
        }

        // Photo feed items list their images under "photos.items" rather than "attachments".
        // parseFeedPhotos therefore replaces any images list set earlier, and any other non-post
        // feed type is dropped.
        if (is_feed) {
            String type = item.optString("type");

            if (type.equals("photo") || type.equals("wall_photo")) {
                parseFeedPhotos(p, item);
            } else if (!type.equals("post"))
                return null;
        }

        if (item.has("likes")) {
            p.likes = item.getJSONObject("likes").optInt("count");
            p.isLiked =  item.getJSONObject("likes").optInt("user_likes") == 1;
        }

        if (item.has("reposts")) {
            p.countReposts = item.getJSONObject("reposts").optInt("count");
            p.isReposted =  item.getJSONObject("reposts").optInt("user_reposted") == 1;
        }

        if (item.has("comments")) {
            p.comments = item.getJSONObject("comments").optInt("count");
            p.can_post_comment =  item.getJSONObject("comments").optInt("can_post") == 1;
        }

        // Each copy_history entry is a reposted original. Each becomes a lighter News without
        // counters, flags or views, added in array order so the list mirrors the API's order.
        if (item.has("copy_history")) {
            JSONArray copy_history = item.getJSONArray("copy_history");
            p.reposts = new ArrayList<>(copy_history.length());

            for (int i = 0; i < copy_history.length(); i++) {
                JSONObject c_post = copy_history.getJSONObject(i);

                News copy_post = new News();
                copy_post.ownerId = c_post.getString("owner_id");
                copy_post.from_id = c_post.optString("from_id");

                // When from_id is missing or empty, owner_id is used instead, so the copy's author
                // field is filled from the owner.
                if (copy_post.from_id.isEmpty())
                    copy_post.from_id = copy_post.ownerId;

                copy_post.postId = c_post.getString("id");
                copy_post.date_ts = c_post.getLong("date");
                copy_post.setBody(c_post.optString("text"));
                copy_post.signerId = c_post.optString("signer_id");

                if (!copy_post.ownerId.startsWith("-"))
                    copy_post.isGroup = false;

                if (c_post.has("attachments"))
                    parseResponseAttachments(copy_post.attachment, c_post);

                if (c_post.has("post_source")) {
                    copy_post.mPostSource = parsePostSource(c_post);
                }

                p.reposts.add(copy_post);
            }

        }


        return p;
    }

    /**
     * Parses a post with the same core fields as parseFeedPost, using from_id as both author and
     * owner. Inside "likes", "reposts" and "comments" it uses getInt, so a present block missing
     * any expected key throws JSONException instead of defaulting to 0. Views, pin, edit flags and
     * the repost chain are not read.
     */
    public static News parseRepostItem(JSONObject item) throws JSONException {

        News p = new News();

        p.from_id = item.getString("from_id");
        p.ownerId = p.from_id;

        if (!p.ownerId.startsWith("-"))
            p.isGroup = false;

        p.date_ts = item.getLong("date");
        p.postId = item.getString("id");
        p.setBody(item.optString("text"));

        if (item.has("attachments")) {
            parseResponseAttachments(p.attachment, item);
        }

        if (item.has("likes")) {
            p.likes = item.getJSONObject("likes").getInt("count");
            p.isLiked =  item.getJSONObject("likes").getInt("user_likes") == 1;
        }

        if (item.has("reposts")) {
            p.countReposts = item.getJSONObject("reposts").getInt("count");
            p.isReposted =  item.getJSONObject("reposts").getInt("user_reposted") == 1;
        }
        if (item.has("comments")) {
            p.comments = item.getJSONObject("comments").getInt("count");
            p.can_post_comment =  item.getJSONObject("comments").getInt("can_post") == 1;
        }

        return p;
    }

    /**
     * Builds a VKComment; "id", "from_id", "date" and "text" are required. can_delete is assigned
     * from the same can_edit flag, so the two are equal after this call. reply_to_user becomes an
     * empty string when absent, and a "likes" block lacking "count" or "user_likes" throws.
     */
    public static VKComment parseComment(JSONObject item) throws JSONException {

        VKComment c = new VKComment();
        c.id = item.getString("id");
        c.from_id = item.getString("from_id");
        c.can_delete = c.can_edit = item.optInt("can_edit") == 1;
        c.date_ts = item.getLong("date");
        c.setBody(item.getString("text"));
        c.reply_to_user_id = item.optString("reply_to_user");

        if (item.has("likes")) {
            c.likes = item.getJSONObject("likes").getInt("count");
            c.isLiked =  item.getJSONObject("likes").getInt("user_likes") == 1;
        }

        if (item.has("attachments")) {
            parseResponseAttachments(c.attachment, item);
        }

        return c;
    }

    /**
     * Returns a PostSource in only two cases, otherwise null. Type "widget" sends its optional
     * link through parseAttachedLinkSingle, where a null link gives a null ps.link. Type "vk"
     * counts only with data "profile_photo". The caller must check that "post_source" exists,
     * since getJSONObject throws otherwise.
     */
    public static PostSource parsePostSource(JSONObject item) throws JSONException {
        JSONObject post_source = item.getJSONObject("post_source");
        PostSource ps = null;

        String type = post_source.optString("type");

        if (type.equals("widget")) {
            ps = new PostSource();
            ps.link = parseAttachedLinkSingle(post_source.optJSONObject("link"));
        } else if (type.equals("vk")) {
            String data = post_source.optString("data");

            if (data.equals("profile_photo")) {
                ps = new PostSource();
                ps.data = data;
            }
        }

        return ps;
    }

    /**
     * Fills attach from r's "attachments" array; each per-kind extractor scans the whole array on
     * its own. Any exception is reported to Analytics and skips the remaining extractors: fields
     * assigned before the failure keep their new values, later ones keep what attach already held.
     * parseAttachedVoice reads attach.messageParent, so callers set it first. Geo is read from r
     * itself, since it sits beside "attachments" rather than inside it.
     */
    public static void parseResponseAttachments(Attachment attach, JSONObject r) {
        try {
            JSONArray att = r.getJSONArray("attachments");

            attach.images = parseAttachedPhotos(att);
            attach.audios = parseAttachedAudios(att);
            attach.gifs = parseAttachedGifs(att);
            attach.docs = parseAttachedDocs(att);
            attach.voices = parseAttachedVoice(att, attach);
            attach.graffiti = parseAttachedGraffiti(att);

            attach.poll = parseAttachedPoll(att);
            attach.videos = parseAttachedVideos(att);
            attach.link = parseAttachedLink(att);

            attach.albums = parseAttachedAlbums(att);
            attach.notes = readAttachmentsNotes(att);

            attach.wikipage = parseAttachedWikipage(att);
            attach.sticker = parseAttachedSticker(att);
            attach.geo = parseAttachedGeo(r);
            attach.gift = parseAttachedGift(att);
            attach.wallreply = readAttachmentsWallReply(att);
            attach.wall = readWallAttachments(att);
            attach.product = parseAttachedProduct(att);

            attach.story = parseAttachedStory(att);
            attach.call = parseVKCall(att, r);
        } catch (Exception e) {
            Analytics.sendError("VKAttachParseError", e);
        }
    }

    /**
     * Collects every "photo" attachment in array order, with ids and URLs filled by setImageInfo.
     * Returns an empty list, not null, when there are none.
     */
    private static ArrayList<Photo> parseAttachedPhotos(JSONArray att) throws JSONException {
        ArrayList<Photo> images = new ArrayList<>();

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("photo")) {
                JSONObject photo = item.getJSONObject("photo");

                Photo img = new Photo();
                setImageInfo(img, photo);

                images.add(img);
            }
        }

        return images;
    }

    /**
     * Requires "photos" with an "items" array, else JSONException. Overwrites
     * post.attachment.images with a new list sized to the number of items.
     */
    private static void parseFeedPhotos(News post, JSONObject item) throws JSONException {
        JSONObject photos = item.getJSONObject("photos");
        JSONArray photoItems = photos.getJSONArray("items");

        post.attachment.images = new ArrayList<>(photoItems.length());

        for (int j = 0; j < photoItems.length(); j++) {
            JSONObject photoItem = photoItems.getJSONObject(j);

            Photo image = new Photo();
            setImageInfo(image, photoItem);
            post.attachment.images.add(image);
        }
    }

    /**
     * Copies ids, access key and caption, then fills one URL field per size letter. A letter
     * absent from "sizes" leaves its field as an empty string, which parseAttachedLink tests with
     * isEmpty.
     */
    public static void setImageInfo(Photo img, JSONObject from) throws JSONException {
        img.id = from.getString("id");
        img.owner_id = from.getString("owner_id");
        img.acc_key = from.optString("access_key");
        img.text = from.optString("text");
        JSONArray sizes = from.getJSONArray("sizes");
        setPhotoMaxSize(img, sizes);
        img.photo_2560 = getPhotoSize(sizes, "w");
        img.photo_1280 = getPhotoSize(sizes, "z");
        img.photo_807 = getPhotoSize(sizes, "y");
        img.photo_604 = getPhotoSize(sizes, "x");
        img.photo_130 = getPhotoSize(sizes, "m");
        img.photo_75 = getPhotoSize(sizes, "s");
    }

    /**
     * Sets srcW/srcH from the largest size present. The outer loop walks the letters in order, and
     * the first letter found anywhere in sizes wins and returns. Example: sizes "m" 130x87 and "x"
     * 604x403; "w", "z" and "y" miss, "x" matches, giving 604x403. If no letter appears, 320x480
     * is used, and a matched size missing width or height gets that default for the missing value.
     */
    private static void setPhotoMaxSize(Photo img, JSONArray sizes) throws JSONException {
        // size types, largest first
        String sizesMax = "wzyxms";

        for (int i = 0; i < sizesMax.length(); i++) {
            String type = "" + sizesMax.charAt(i);

            for (int s = 0; s < sizes.length(); s++) {
                JSONObject size = sizes.getJSONObject(s);
                String sizeType = size.optString("type");

                if (sizeType.equals(type)) {
                    img.srcW = size.optInt("width", 320);
                    img.srcH = size.optInt("height", 480);
                    return;
                }
            }
        }

        img.srcW = 320;
        img.srcH = 480;
    }

    /**
     * Returns the "url" of the first size whose type equals the given letter, or an empty string
     * when none matches.
     */
    private static String getPhotoSize(JSONArray sizes, String type) throws JSONException {
        String url = "";

        for (int i = 0; i < sizes.length(); i++) {
            JSONObject size = sizes.getJSONObject(i);
            String sizeType = size.optString("type");

            if (sizeType.equals(type)) {
                url = size.optString("url");
                break;
            }
        }

        return url;
    }

    /**
     * Reads each "audio" attachment. id, url, artist and title are required, so one incomplete
     * audio throws and, through parseResponseAttachments, ends attachment parsing for that object.
     */
    public static ArrayList<Audio> parseAttachedAudios(JSONArray att) throws JSONException {
        ArrayList<Audio> audios = new ArrayList<>();

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("audio")) {
                JSONObject audio = item.getJSONObject("audio");

                Audio aud = new Audio();
                aud.id = audio.getString("id");
                aud.url = audio.getString("url");
                aud.artist = audio.getString("artist");
                aud.song = audio.getString("title");
                aud.owner_id = audio.optString("owner_id");

                audios.add(aud);
            }
        }

        return audios;
    }

    public static ArrayList<Doc> parseAttachedGifs(JSONArray att) throws JSONException {
        ArrayList<Doc> gifs = new ArrayList<>();

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("doc")) {
                JSONObject doc = item.getJSONObject("doc");
                String ext = doc.getString("ext");

                // Docs whose preview contains "graffiti" are skipped here and in
                // parseAttachedDocs, so they never become Doc objects.
                if (!doc.has("preview") || !doc.getJSONObject("preview").has("graffiti")) {

                    if (DOC_IMAGES.contains(ext)) { // if gif.. put to gifs, not docs
                        Doc d = new Doc();
                        d.id = doc.getString("id");
                        d.url = doc.getString("url");
                        d.title = doc.getString("title");
                        d.ext = doc.getString("ext");
                        d.acc_key = doc.optString("access_key");

                        // The preview is optional, with different empty results by case. A missing
                        // preview gives an empty string. A present preview must have
                        // "photo.sizes", and getMidDocPreview returns null when no "m", "s" or "o"
                        // size exists.
                        JSONObject preview = doc.optJSONObject("preview");

                        if (preview != null) {
                            d.preview_url = getMidDocPreview(preview.getJSONObject("photo").getJSONArray("sizes"));
                        } else {
                            d.preview_url = "";
                        }

                        d.owner_id = doc.optString("owner_id");

                        // Unlike getDocFromJsonObject, this path also keeps the raw byte count in
                        // sizeBytes next to the readable text.
                        long sizeB = doc.getLong("size");
                        d.sizeBytes = sizeB;
                        d.size = Utils.convertBytesToReadableSize(sizeB);

                        gifs.add(d);
                    }
                }
            }
        }

        return gifs;
    }

    /**
     * Returns only the first "graffiti" attachment, or null. The title is built from the id (id
     * "77" gives "GRAF_77"), the size is fixed text rather than read from JSON, and the preview
     * reuses the full image URL.
     */
    public static Graffiti parseAttachedGraffiti(JSONArray att) throws JSONException {

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("graffiti")) {
                JSONObject graffiti = item.getJSONObject("graffiti");
                Graffiti g = new Graffiti();
                g.id = graffiti.getString("id");
                g.title = "GRAF_" + g.id;
                g.owner_id = graffiti.optString("owner_id");
                g.url = graffiti.getString("url");
                g.size = "10 Kb";
                g.acc_key = graffiti.optString("access_key");
                g.preview_url = g.url;

                return g;
            }
        }

        return null;
    }

    /**
     * Returns every non-graffiti doc whose extension is outside DOC_IMAGES, built by
     * getDocFromJsonObject, in array order.
     */
    public static ArrayList<Doc> parseAttachedDocs(JSONArray att) throws JSONException {
        ArrayList<Doc> attachedDocs = new ArrayList<>();

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("doc")) {
                JSONObject doc = item.getJSONObject("doc");

                if (!doc.has("preview") || !doc.getJSONObject("preview").has("graffiti")) {
                    Doc doc_ = getDocFromJsonObject(doc);

                    // Doc can be image or gif; those go to gifs, not docs
                    if (!DOC_IMAGES.contains(doc_.ext))
                        attachedDocs.add(doc_);
                }
            }
        }

        return attachedDocs;
    }

    /**
     * Collects voice messages ("audio_message"). url takes the OGG link and link_mp3 the MP3 link;
     * both are empty strings when absent.
     */
    private static ArrayList<Voice>  parseAttachedVoice(JSONArray att, Attachment attachObj) throws JSONException {
        ArrayList<Voice> list = new ArrayList<>();

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("audio_message")) {
                JSONObject audio = item.getJSONObject("audio_message");
                Voice a = new Voice();
                a.id = audio.getString("id");
                a.owner_id = audio.optString("owner_id");
                a.acc_key = audio.optString("access_key");
                a.url = audio.optString("link_ogg");
                a.link_mp3 = audio.optString("link_mp3");
                a.durationSec = audio.optInt("duration");
                a.transcript = audio.optString("transcript", "");

                // Transcripts of 1 to 64 characters start expanded, while empty or longer ones
                // keep the Voice default. A 30-character transcript is expanded; a 65-character
                // one is not.
                if (a.transcript.length() > 0 && a.transcript.length() <= 64)
                    a.isTranscriptExpanded = true;

                list.add(a);
                // Links each voice to the message that owns this Attachment. The value is whatever
                // the caller put in messageParent before parseResponseAttachments ran.
                a.messageParent = attachObj.messageParent;
            }
        }

        return list;
    }

    /**
     * Builds a Doc from the required url, id, title, ext and size. The byte count is kept only as
     * a readable string from Utils.convertBytesToReadableSize.
     */
    public static Doc getDocFromJsonObject(JSONObject doc) throws JSONException {
        Doc d = new Doc();
        d.url = doc.getString("url");
        d.id = doc.getString("id");
        d.title = doc.getString("title");
        d.ext = doc.getString("ext");
        d.owner_id = doc.optString("owner_id"); // optional, as for gifs

        long sizeB = doc.getLong("size");
        d.acc_key = doc.optString("access_key");

        d.size = Utils.convertBytesToReadableSize(sizeB);

        return d;
    }

    /**
     * Collects every "note" attachment through parseNote; empty list when there are none.
     */
    public static ArrayList<Note> readAttachmentsNotes(JSONArray att) throws JSONException {
        ArrayList<Note> notes = new ArrayList<>();

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("note")) {
                JSONObject note = item.getJSONObject("note");
                notes.add(parseNote(note));
            }
        }

        return notes;
    }

    /**
     * All four fields are required; a missing one throws JSONException.
     */
    public static Note parseNote(final JSONObject note) throws JSONException {
        Note n = new Note();
        n.id = note.getString("id");
        n.owner_id = note.getString("owner_id");
        n.title = note.getString("title");
        n.view_url = note.getString("view_url");

        return n;
    }

    /**
     * Returns the first "page" attachment only, or null.
     */
    public static WikiPage parseAttachedWikipage(JSONArray att) throws JSONException {

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("page")) {
                WikiPage wikiPage = new WikiPage();
                JSONObject page = item.getJSONObject("page");

                wikiPage.id = page.getString("id");
                wikiPage.view_url = page.getString("view_url");
                wikiPage.title = page.getString("title");

                return wikiPage;
            }
        }

        return null;
    }

    /**
     * Returns the first "market" attachment, built by parseProductItem, or null.
     */
    public static Product parseAttachedProduct(JSONArray att) throws JSONException {

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("market")) {
                JSONObject product = item.getJSONObject("market");

                return parseProductItem(product);
            }
        }
        return null;
    }

    /**
     * Returns the first story that is expired, a video or a photo. A story of any other type is
     * passed over and the scan continues, giving null if nothing else matches.
     */
    public static Story parseAttachedStory(JSONArray att) throws JSONException {

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("story")) {
                JSONObject story = item.getJSONObject("story");
                Story s = new Story();
                s.id = story.getString("id");
                s.owner_id = story.getString("owner_id");
                s.expires_at = story.getInt("expires_at");

                // Expired stories return early with only id, owner and expiry, leaving thumb_url
                // and duration_sec unset.
                if (story.optBoolean("is_expired", false)) {
                    s.is_expired = true;
                    return s;
                }

                String t = story.optString("type");

                if (t.equals("video")) {
                    JSONObject video = story.getJSONObject("video");
                    JSONArray image = video.getJSONArray("image");

                    // The thumbnail is the last entry of the video's image list (and below, the
                    // last photo size). An empty array makes getJSONObject throw.
                    s.thumb_url = image.getJSONObject(image.length()-1).getString("url");
                    s.duration_sec = video.getInt("duration");

                    return s;
                } else if (t.equals("photo")) {
                    JSONObject photo = story.getJSONObject("photo");
                    JSONArray sizes = photo.getJSONArray("sizes");

                    s.thumb_url = sizes.getJSONObject(sizes.length()-1).getString("url");

                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first "call" attachment, or null. obj is the whole message, because direction
     * comes from its "out" and "from_id" rather than from the call itself.
     */
    private static Attachment.VKCall parseVKCall(JSONArray att, JSONObject obj) throws JSONException {
        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("call")) {
                JSONObject call = item.getJSONObject("call");
                VKCall c = new VKCall();
                c.initiator_id = call.optInt("initiator_id");
                c.video = call.optBoolean("video", false);

                // A call counts as outgoing only when the message is outgoing and its sender
                // started the call. With out=1, from_id 42 and initiator_id 42, out becomes true;
                // with initiator_id 7 it stays unset.
                if (obj.optInt("out") == 1 && obj.optInt("from_id") == c.initiator_id)
                    c.out = true;

                return c;
            }
        }
        return null;
    }

    /**
     * Every field is required, including "price.text" and "thumb_photo". url is the product's page
     * on the site, formatted from owner_id (used twice) and the item id.
     */
    public static Product parseProductItem(JSONObject product) throws JSONException {
        Product p = new Product();
        p.id = product.getString("id");
        p.owner_id = product.getString("owner_id");
        p.title = product.getString("title");
        p.description = product.getString("description");
        p.price = product.getJSONObject("price").getString("text");
        p.url = String.format("https://vk.com/market%s?w=product%s_%s", p.owner_id, p.owner_id, p.id);
        p.image_src = product.getString("thumb_photo");

        return p;
    }

    /**
     * Returns only the first "link" attachment, or null; url, title and description are required.
     */
    public static Link parseAttachedLink(JSONArray att) throws JSONException {

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("link")) {
                Link l = new Link();
                JSONObject link = item.getJSONObject("link");
                l.url = link.getString("url");
                l.title = link.getString("title");
                l.description = link.getString("description");
                l.image_src = link.optString("image_src");

                // The link's photo goes through setImageInfo. When no 604 URL results,
                // getMidPreview looks for an "m" size, then "s" or "o", and takes that entry's
                // "src" with a 640x480 default. If no size matches, photo_604 stays empty.
                if (link.has("photo")) {
                    JSONObject photo = link.getJSONObject("photo");
                    Photo img = new Photo();
                    setImageInfo(img, photo);

                    if (img.photo_604.isEmpty() && photo.has("sizes")) {
                        JSONObject c = getMidPreview(photo.getJSONArray("sizes"), "m");

                        if (c != null) {
                            img.photo_604 = c.optString("src");
                            img.srcW = c.optInt("width", 640);
                            img.srcH = c.optInt("height", 480);
                        }
                    }

                    l.cover = img;
                }

                return l;
            }
        }

        return null;
    }

    /**
     * Same mapping as parseAttachedLink for a single link object; a null link gives null. Errors
     * inside the photo block are sent to ACRA with the link's JSON attached, and the link is still
     * returned without a cover. A missing url, title or description still throws.
     */
    public static Link parseAttachedLinkSingle(JSONObject link) throws JSONException {

        if (link == null)
            return null;

        Link l = new Link();
        l.url = link.getString("url");
        l.title = link.getString("title");
        l.description = link.getString("description");
        l.image_src = link.optString("image_src");

        if (link.has("photo")) {
            try {
                JSONObject photo = link.getJSONObject("photo");
                Photo img = new Photo();
                setImageInfo(img, photo);

                if (img.photo_604.isEmpty() && photo.has("sizes")) {
                    JSONObject c = getMidPreview(photo.getJSONArray("sizes"), "m");

                    if (c != null) {
                        img.photo_604 = c.optString("src");
                        img.srcW = c.optInt("width", 640);
                        img.srcH = c.optInt("height", 480);
                    }
                }

                l.cover = img;
            } catch (Exception e) {
                ACRA.getErrorReporter().putCustomData("json", link.toString());
                ACRA.getErrorReporter().handleSilentException(e);
            }
        }

        return l;
    }

    /**
     * Collects every "album" attachment; id, owner, thumb, size and title are required.
     */
    public static ArrayList<PhotoAlbum> parseAttachedAlbums(JSONArray att) throws JSONException {
        ArrayList<PhotoAlbum> albums = new ArrayList<>(1);

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("album")) {
                PhotoAlbum album = new PhotoAlbum();
                JSONObject a = item.getJSONObject("album");
                album.id = a.getString("id");
                album.owner_id = a.getString("owner_id");
                album.thumb = getAlbumThumb(a.getJSONObject("thumb"));
                album.size = a.getInt("size");
                album.setTitle(a.getString("title"));


                albums.add(album);
            }
        }

        return albums;
    }

    /**
     * Picks the thumbnail URL by trying size "x", then "m", then "s". Returns an empty string when
     * none is present.
     */
    private static String getAlbumThumb(JSONObject thumb) throws JSONException {
        JSONArray sizes = thumb.getJSONArray("sizes");
        String t = getPhotoSize(sizes, "x");

        if (t.isEmpty())
            t = getPhotoSize(sizes, "m");

        if (t.isEmpty())
            t = getPhotoSize(sizes, "s");

        return t;
    }

    /**
     * Returns the first "poll" attachment, or null. question, id, owner_id, votes, "answer_ids"
     * and "answers" are required. answer_ids is copied into an Integer array of the same length
     * and order, and each answer keeps id, text and a vote count that defaults to 0.
     */
    public static Poll parseAttachedPoll(JSONArray att) throws JSONException {

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("poll")) {
                Poll poll = new Poll();
                JSONObject obj = item.getJSONObject("poll");
                poll.setQuestion(obj.getString("question"));
                poll.id = obj.getString("id");
                poll.ownerId = obj.getString("owner_id");
                poll.totalVotes = obj.getInt("votes");
                poll.canVote = obj.optBoolean("can_vote");
                poll.isMultiple = obj.optBoolean("multiple");
                poll.endDate = obj.optInt("end_date");

                JSONArray answer_ids = obj.getJSONArray("answer_ids");
                poll.answer_ids = new Integer[answer_ids.length()];

                for (int l = 0; l < answer_ids.length(); l++) {
                    poll.answer_ids[l] = answer_ids.getInt(l);
                }

                poll.isAnonimous = obj.optBoolean("anonymous");
                poll.disable_unvote = obj.optBoolean("disable_unvote");

                JSONArray answers = obj.getJSONArray("answers");
                poll.answers = new ArrayList<>(answers.length());

                for (int j = 0; j < answers.length(); j++) {
                    JSONObject answ = answers.getJSONObject(j);
                    Poll.Answer a = new Poll.Answer();

                    a.id = answ.getInt("id");
                    a.text = answ.getString("text");
                    a.votes = answ.optInt("votes");

                    poll.answers.add(a);
                }

                return poll;
            }
        }

        return null;
    }

    /**
     * Collects every "video" attachment through parseVideoObject, in array order.
     */
    public static ArrayList<Video> parseAttachedVideos(JSONArray att) throws JSONException {
        ArrayList<Video> videos = new ArrayList<>();

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("video")) {
                JSONObject video = item.getJSONObject("video");
                videos.add(parseVideoObject(video));
            }
        }

        return videos;
    }

    /**
     * id, owner_id and title are required; duration and access key default to 0 and an empty
     * string.
     */
    public static Video parseVideoObject(JSONObject video) throws JSONException {
        Video v = new Video();
        v.id = video.getString("id");
        v.owner_id = video.getString("owner_id");
        v.title = video.getString("title");
        v.photo_url = getVideoImage(video, videoSizePrefer);
        v.setDuration(video.optInt("duration"));
        v.acc_key = video.optString("access_key");

        return v;
    }

    /**
     * Returns the "url" of the image whose width equals prefer_width exactly, else the last
     * image's URL. Returns an empty string when "image" is missing or empty. With prefer_width 320
     * and widths 130, 320, 800, the 320 entry wins; with widths 130 and 800 the 800 entry is used.
     */
    private static String getVideoImage(JSONObject obj, int prefer_width) throws JSONException {
        JSONArray photos = obj.optJSONArray("image");

        if (photos == null || photos.length() == 0) {
            return "";
        }

        String url = photos.getJSONObject(photos.length() - 1).optString("url");

        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            int w = photo.optInt("width");

            if (w == prefer_width) {
                url = photo.optString("url");
                break;
            }
        }

        return url;
    }

    /**
     * Returns the first "sticker" attachment, or null. Each image goes to a slot by checking 512,
     * 352, 256, 128 and 64 in that order against width or height, so a 512x300 image fills
     * photo_512. An image matching none is ignored, and a later image for the same slot replaces
     * an earlier one.
     */
    public static Sticker parseAttachedSticker(JSONArray att) throws JSONException {

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("sticker")) {
                Sticker s = new Sticker();
                JSONObject sticker = item.getJSONObject("sticker");
                s.id = sticker.getString("sticker_id");
                s.product_id = sticker.getInt("product_id");

                JSONArray images = sticker.getJSONArray("images");
                for (int j = 0; j < images.length(); j++) {
                    JSONObject imageItem = images.getJSONObject(j);
                    String url = imageItem.getString("url");
                    int w = imageItem.getInt("width");
                    int h = imageItem.getInt("height");

                    if (w == 512 || h == 512)
                        s.photo_512 = url;
                    else if (w == 352 || h == 352)
                        s.photo_352 = url;
                    else if (w == 256 || h == 256)
                        s.photo_256 = url;
                    else if (w == 128 || h == 128)
                        s.photo_128 = url;
                    else if (w == 64 || h == 64)
                        s.photo_64 = url;
                }

                return s;
            }
        }

        return null;
    }


    /**
     * Takes the object that holds "geo" (a message or post), not the attachments array. Only
     * "point" geo is returned; other types give null. A missing "type" throws, while errors during
     * point parsing are printed and also give null.
     */
    public static Geo parseAttachedGeo(JSONObject att) throws JSONException {

        if (!att.has("geo"))
            return null;

        JSONObject item = att.getJSONObject("geo");
        String type = item.getString("type");

        if (!type.equals("point"))
            return null;

        try {
            Geo g = new Geo();
            JSONObject place = item.optJSONObject("place");

            JSONObject coordinates = item.getJSONObject("coordinates");
            // Missing coordinates default to 0. "place" is optional and only supplies title,
            // country and city.
            Double latitude = coordinates.optDouble("latitude", 0);
            Double longitude = coordinates.optDouble("longitude", 0);

            g.latitude = latitude;
            g.longitude = longitude;

            if (place != null) {
                g.title =   place.optString("title");
                g.country = place.optString("country");
                g.city =    place.optString("city");
            }

            // An empty title becomes "latitude,longitude" in Double's string form, so 55.75 and
            // 37.62 give "55.75,37.62".
            if (g.title.isEmpty())
                g.title = "" + g.latitude + "," + g.longitude;

            return g;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Finds the first "gift" attachment and maps its three thumbnails to photo_200, photo_100 and
     * photo_50 of g.image; missing thumbnails become empty strings. A JSONException while reading
     * is logged and gives null.
     */
    public static Gift parseAttachedGift(JSONArray att) throws JSONException {
        JSONObject gift = null;

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("gift")) {
                gift = item;
                break;
            }
        }

        if (gift == null)
            return null;

        try {
            Gift g = new Gift();
            JSONObject obj = gift.getJSONObject("gift");
            g.image.photo_200 = obj.optString("thumb_256");
            g.image.photo_100 = obj.optString("thumb_96");
            g.image.photo_50  = obj.optString("thumb_48");
            g.id = obj.optString("id");
            g.build_id = obj.optString("build_id");

            return g;
        } catch (JSONException e) {
            MyLog.log(e);
        }

        return null;
    }

    /**
     * Stores each entry's name, photo and some status values in VkUtils. Groups, events and pages
     * store their photo under "-" plus id and their name under the bare id. Entries typed
     * "profile" or untyped are users and need first_name, last_name and id. With parseArray, the
     * result has one slot per input entry, but only user entries fill theirs and the rest stay
     * null; without it, null is returned.
     */
    public static String[] readUsers(JSONArray profiles, boolean parseArray) throws JSONException {
        String[] userIds = (parseArray) ? new String[profiles.length()] : null;

        for (int i = 0; i < profiles.length(); i++) {

            JSONObject profile = profiles.getJSONObject(i);
            String type = profile.optString("type");

            if (type.equals("group") || type.equals("event") || type.equals("page")) {
                String title = profile.optString("name");
                String id = profile.optString("id");

                VkUtils.setPhotoUrl("-" + id, getPhoto(profile, null));
                VkUtils.setGroupName(id, title);

            } else if (type.isEmpty() || type.equals("profile")) {
                String name = profile.getString("first_name") + " " + profile.getString("last_name");
                String id = profile.getString("id");

                VkUtils.setPhotoUrl(id, getPhoto(profile, null));
                VkUtils.setUserName(id, name);

                // online, online_mobile, sex and last_seen.time are stored as decimal strings.
                // online_mobile is read only when "online" is present.
                if (profile.has("online")) {
                    VkUtils.setParam(id, "online", "" + profile.getInt("online"));

                    if (profile.has("online_mobile"))
                        VkUtils.setParam(id, "online_mobile", "" + profile.getInt("online_mobile"));
                }

                if (profile.has("sex")) {
                    VkUtils.setParam(id, "sex", "" + profile.getInt("sex"));
                }

                if (profile.has("last_seen")) {
                    VkUtils.setParam(id, "last_seen", "" + profile.getJSONObject("last_seen").optLong("time"));
                }

                if (parseArray) userIds[i] = id;
            } else  {
                Log.d(MyLog.TAG, "not support type " + type + profile);
            }

        }

        return userIds;
    }

    /**
     * Overload that only fills the VkUtils caches and returns no ids.
     */
    public static void parseProfilesAndGroupsInfo(JSONObject raw_result) throws JSONException {
        parseProfilesAndGroupsInfo(raw_result, false);
    }


    /**
     * Stores name and photo for each group, page or event under "-" plus its id and skips other
     * types. With parseArray, the result matches groups by index: "-"+id for stored entries, null
     * for skipped ones.
     */
    public static String[] readGroups(JSONArray groups, boolean parseArray) throws JSONException {
        String[] groupIds = (parseArray) ? new String[groups.length()] : null;

        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            String type = group.optString("type");

            if (!type.equals("group") && !type.equals("page") && !type.equals("event")) {
                continue;
            }

            String name = group.getString("name");
            String id = "-" + group.getString("id");

            VkUtils.setPhotoUrl(id, getPhoto(group, null));
            VkUtils.setGroupName(id, name);

            if (parseArray) groupIds[i] = id;
        }

        return groupIds;
    }



    /**
     * Reads "profiles" and then "groups" from one response into the VkUtils caches. With
     * parseArray, returns both id arrays concatenated, profiles first: 3 profiles and 2 groups
     * give 5 slots, with the groups at indexes 3 and 4. If only one key is present, its array is
     * returned as is; if neither is, null.
     */
    public static String[] parseProfilesAndGroupsInfo(JSONObject raw_result, boolean parseArray) throws JSONException {
        String[] profIds = null, groupIds = null;

        if (raw_result.has("profiles")) {
            JSONArray profiles = raw_result.getJSONArray("profiles");
            profIds = readUsers(profiles, parseArray);
        }

        if (raw_result.has("groups")) {
            JSONArray groups = raw_result.getJSONArray("groups");
            groupIds = readGroups(groups, parseArray);
        }

        if (!parseArray)
            return null;

        if (profIds == null)
            return groupIds;

        if (groupIds == null)
            return profIds;

        String[] result = new String[groupIds.length + profIds.length];
        System.arraycopy(profIds, 0, result, 0, profIds.length);
        System.arraycopy(groupIds, 0, result, profIds.length, groupIds.length);

        return result;
    }

    /**
     * Returns custom_tag's value when it is given and present. Otherwise returns the first present
     * key among photo_400_orig, photo_200, photo_100, photo_50 and photo, so the largest listed
     * size wins; empty string when none exists.
     */
    public static String getPhoto(JSONObject profile, String custom_tag) throws JSONException {
        if (custom_tag != null && profile.has(custom_tag)) {
            return profile.getString(custom_tag);
        }

        if (profile.has("photo_400_orig")) {
            return profile.getString("photo_400_orig");
        } else if (profile.has("photo_200")) {
            return profile.getString("photo_200");
        } else if (profile.has("photo_100")) {
            return profile.getString("photo_100");
        } else if (profile.has("photo_50")) {
            return profile.getString("photo_50");
        } else if (profile.has("photo")) {
            return profile.getString("photo");
        }

        return "";
    }

    /**
     * Fetches the user's profile page by id through VkApi.getRequest and finds the first
     * occurrence of "service_msg service_msg_null". It returns the text after the next ">" up to
     * the following "</div>", or an empty string when either the marker or the closing tag is
     * missing.
     */
    public static String parseBlockedPage(String uid) {

        String result = VkApi.getRequest("https://vk.com/id" + uid);
        int openDiv = result.indexOf("service_msg service_msg_null");

        if (openDiv == -1)
            return "";

        openDiv = result.indexOf(">", openDiv);
        int closeDiv = result.indexOf("</div>", openDiv);

        if (closeDiv == -1)
            return "";

        return result.substring(openDiv + 1, closeDiv);
    }

    /**
     * group_id must carry the leading "-", since each group's id is prefixed before comparison.
     * Returns is_admin of the first matching group; false when "groups" is absent or nothing
     * matches.
     */
    public static boolean checkIsAdmin(String group_id, JSONObject r) throws JSONException {
        if (!r.has("groups"))
            return false;

        JSONArray groups = r.getJSONArray("groups");

        for (int i = 0; i < groups.length(); i++) {
            JSONObject item = groups.getJSONObject(i);

            if(("-" + item.getString("id")).equals(group_id)) {
                return item.optInt("is_admin") == 1;
            }
        }

        return false;
    }

    /**
     * Always returns an Avatar. photo_50/100/200 are copied from "photo" when present, and a
     * missing size key becomes an empty string. Errors are printed, and fields already set keep
     * their values.
     */
    public static Avatar getAvatarsList(JSONObject raw_result) {

        Avatar a = new Avatar();

        if (raw_result.has("photo")) {

            try {
                JSONObject data = raw_result.getJSONObject("photo");

                a.photo_50  = data.optString("photo_50");
                a.photo_100 = data.optString("photo_100");
                a.photo_200 = data.optString("photo_200");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return a;

    }

    /**
     * Resolves a string resource through the app context once; later calls with the same id are
     * served from compiledAttachString.
     */
    public static String getStringAttachmentType(int resID) {

        if (compiledAttachString.containsKey(resID))
            return compiledAttachString.get(resID);

        String str = App.getContext().getString(resID);
        compiledAttachString.put(resID, str);
        return str;
    }

    public static String contentOfMessage(VKMessage msg) {
        return contentOfAttachments(msg.attachments);
    }

    /**
     * Returns one label for the whole attachment set, checking kinds in a fixed order where the
     * first match wins: audio, images, videos, gifs, graffiti, link, notes, gift, sticker, wall
     * reply, wall post, product, voice, geo, story, call, then a generic fallback. Counted kinds
     * use the singular label for exactly one item and the plural otherwise, so one audio plus
     * three images gives the singular audio label. Graffiti and stickers share the sticker label.
     */
    public static String contentOfAttachments(Attachment att) {
        if (!att.audios.isEmpty()) {
            return getStringAttachmentType(att.audios.size() == 1 ? R.string.attach_audio : R.string.attach_audios);
        }

        if (!att.images.isEmpty()) {
            return getStringAttachmentType(att.images.size() == 1 ? R.string.attach_image : R.string.attach_images);
        }

        if (!att.videos.isEmpty()) {
            return getStringAttachmentType(att.videos.size() == 1 ? R.string.attach_video : R.string.attach_videos);
        }

        if(!att.gifs.isEmpty()) {
            return getStringAttachmentType(att.gifs.size() == 1 ? R.string.attach_gif : R.string.attach_gifs);
        }

        if (att.graffiti != null) {
            return getStringAttachmentType(R.string.attach_sticker);
        }

        if (att.link != null) {
            return getStringAttachmentType(R.string.attach_link);
        }

        if (!att.notes.isEmpty()) {
            return getStringAttachmentType(att.notes.size() == 1 ? R.string.attach_note : R.string.attach_notes);
        }

        if (att.gift != null) {
            return getStringAttachmentType(R.string.attach_gift);
        }

        if (att.sticker != null) {
            return getStringAttachmentType(R.string.attach_sticker);
        }

        if (att.wallreply != null) {
            return getStringAttachmentType(R.string.attach_wall_comment);
        }

        if (att.wall != null) {
            return getStringAttachmentType(R.string.attach_wall_post);
        }

        if (att.product != null) {
            return getStringAttachmentType(R.string.attach_product);
        }

        if (att.voices.size() > 0)
            return getStringAttachmentType(R.string.attach_voice);

        if (att.geo != null)
            return getStringAttachmentType(R.string.attach_geotag);

        if (att.story != null) {
            return getStringAttachmentType(R.string.attach_story);
        }

        // Call labels join an icon (camera for video, handset otherwise), the direction label, a
        // space and the call-type label. An outgoing video call gives the camera icon, the
        // outgoing label and the video label.
        if (att.call != null) {
            String s =  att.call.video ? "🎥 " : "📞 ";
            s += getStringAttachmentType(att.call.out ? R.string.attach_call_outcoming : R.string.attach_call_incoming);
            s += " " + getStringAttachmentType(att.call.video ? R.string.attach_call_type_video : R.string.attach_call_type_audio);

            return s;
        }

        return getStringAttachmentType(R.string.attach_other);
    }

    /**
     * Builds the dialog's preview message from "last_message" and adds conversation state. Read
     * status compares the message id with the read marker for its direction: incoming id 105
     * counts as read when in_read is 105 or more, and outgoing messages use out_read.
     */
    public static VKMessage parseVKDialog(JSONObject item) throws JSONException {
        VKMessage msg = parseVKMessage(item.getJSONObject("last_message"));
        JSONObject conv = item.getJSONObject("conversation");

        msg.unread_count = conv.optInt("unread_count");
        int inReadMessageId = conv.optInt("in_read");
        int outReadMessageId = conv.optInt("out_read");

        if(!msg.out && msg.id <= inReadMessageId)
            msg.isRead = true;
        else if(msg.out && msg.id <= outReadMessageId)
            msg.isRead = true;

        // A positive sort_id.major_id marks the dialog pinned; without sort_id or major_id,
        // isPinned is left unchanged.
        JSONObject sort_id = conv.optJSONObject("sort_id");
        if (sort_id != null && sort_id.has("major_id")) {
            msg.isPinned = sort_id.optInt("major_id") > 0;
        }

        // Chat-only data, for which "chat_settings" and its "title" are required. active_ids is
        // turned into strings by joining with commas and splitting again, so [1,2,3] becomes "1",
        // "2", "3".
        if (msg.isChat) {
            JSONObject chat_settings = conv.getJSONObject("chat_settings");

            if (chat_settings.has("active_ids"))
                msg.chat_users = conv.getJSONObject("chat_settings").getJSONArray("active_ids").join(",").split(",");

            msg.title = chat_settings.getString("title");
            msg.avatar = getAvatarsList(chat_settings);

            // A non-empty "mentions" array sets isMentioned, and push_settings.disabled_forever
            // sets isMuted.
            if (conv.has("mentions") && conv.getJSONArray("mentions").length() > 0) {
                msg.isMentioned = true;
            }

            JSONObject push_settings = conv.optJSONObject("push_settings");
            if (push_settings != null && push_settings.optBoolean("disabled_forever")) {
                msg.isMuted = true;
            }
        }

        return msg;
    }

    /**
     * Builds a VKMessage in which all top-level fields are optional. from_id defaults to "0" and
     * peer_id to from_id. Forwarded messages and the reply are parsed recursively by this same
     * method.
     */
    public static VKMessage parseVKMessage(JSONObject msg) throws JSONException {
        VKMessage vkMessage = new VKMessage();

        vkMessage.id = msg.optInt("id");
        vkMessage.date = msg.optString("date");
        vkMessage.out = msg.optInt("out") == 1;
        vkMessage.from_id = msg.optString("from_id", "0");
        vkMessage.peer_id = msg.optString("peer_id", vkMessage.from_id);
        vkMessage.conversation_message_id = msg.optInt("conversation_message_id");
        vkMessage.setText(msg.optString("text"));

        if (msg.has("is_expired") && msg.optBoolean("is_expired"))
            vkMessage.is_expired = true;

        // peer_id must parse as an int, or Integer.parseInt throws NumberFormatException. Ids
        // above LongPoll.CHAT_FROM are treated as chats.
        vkMessage.isChat = Integer.parseInt(vkMessage.peer_id) > LongPoll.CHAT_FROM;
        vkMessage.important = msg.optInt("important") == 1;

        if (msg.has("update_time") && msg.getLong("update_time") > 0) // edited message
            vkMessage.isEdited = true;

        // Outgoing messages stay editable for 86400 seconds (24 hours) after "date", compared with
        // the current Unix time in seconds. date must parse as a long.
        if (vkMessage.out && System.currentTimeMillis() / 1000 - Long.parseLong(vkMessage.date) < 86400)
            vkMessage.canEdit = true;

        if (msg.has("attachments")) {
            // The Attachment is created and linked to this message before parsing, so
            // parseAttachedVoice can copy messageParent into each Voice.
            vkMessage.attachments = new Attachment(null);
            vkMessage.attachments.messageParent = vkMessage;

            parseResponseAttachments(vkMessage.attachments, msg);
        }

        // Covers messages with "geo" but no "attachments" array. When both exist, the geo already
        // set by parseResponseAttachments is replaced by an equal parse.
        if (msg.has("geo")) {
            Geo g = VKParse.parseAttachedGeo(msg);
            if (g != null) {
                if (vkMessage.attachments == null)
                    vkMessage.attachments = new Attachment(null);

                vkMessage.attachments.geo = g;
            }
        }

        // For chats, action fields come from "action", and a non-empty action type replaces the
        // message text, so a service message carries its type string as text.
        if (vkMessage.isChat) {
            if (msg.has("action")) {
                JSONObject action = msg.optJSONObject("action");

                vkMessage.action = action.optString("type");
                vkMessage.action_text = action.optString("text");
                vkMessage.action_mid = action.optString("member_id");
                vkMessage.action_old_text = action.optString("old_text"); // if changed title

            }

            if (!vkMessage.action.isEmpty())
                vkMessage.setText(vkMessage.action);

        }

        if (msg.has("fwd_messages")) {
            JSONArray fwd = msg.getJSONArray("fwd_messages");

            if (fwd.length() > 0) {
                ArrayList<VKMessage> fwdMessages = new ArrayList<>(fwd.length());

                for (int j = 0; j < fwd.length(); j++) {
                    JSONObject fwdItem = fwd.getJSONObject(j);
                    fwdMessages.add(parseVKMessage(fwdItem));
                }

                vkMessage.fwdMessages = fwdMessages;
            }
        }

        // The reply is appended after any forwarded messages and flagged with isReplyMsg, which
        // tells it apart in the shared list.
        if (msg.has("reply_message")) {
            VKMessage replyMsg = parseVKMessage(msg.getJSONObject("reply_message"));

            if (vkMessage.fwdMessages == null)
                vkMessage.fwdMessages = new ArrayList<>(1);

            replyMsg.isReplyMsg = true;
            vkMessage.fwdMessages.add(replyMsg);
        }

        return vkMessage;
    }

    /**
     * Strips one leading "-": "-123" gives "123", and "45" stays "45".
     */
    public static String getAbsGroupId(String gid) {
        return  (gid.startsWith("-")) ? gid.substring(1) : gid;
    }

    /**
     * Reads the first "wall" attachment as a non-feed post, then overrides ownerId with "to_id"
     * (empty when absent). Geo is parsed here so posts without an "attachments" array still get
     * it. Returns null when there is no wall attachment.
     */
    private static News readWallAttachments(JSONArray att) throws JSONException {
        News p = null;

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("wall")) {
                JSONObject wall_post = item.getJSONObject("wall");
                p = parseFeedPost(wall_post, false);
                p.ownerId = wall_post.optString("to_id");

                if (wall_post.has("geo")) {
                    p.attachment.geo = parseAttachedGeo(wall_post);
                }

                break;
            }
        }

        return p;
    }

    /**
     * Returns the first "wall_reply" attachment, or null; every field is optional. The reply
     * always gets its own Attachment, filled only when the comment has "attachments".
     */
    private static Attachment.WallReply readAttachmentsWallReply(JSONArray att) throws JSONException {

        for (int i = 0; i < att.length(); i++) {
            JSONObject item = att.getJSONObject(i);
            String type = item.getString("type");

            if (type.equals("wall_reply")) {
                JSONObject comment = item.getJSONObject("wall_reply");

                WallReply wall = new WallReply();
                wall.id = comment.optString("id");
                wall.from_id = comment.optString("from_id");
                wall.post_id = comment.optString("post_id");
                wall.owner_id = comment.optString("owner_id");
                wall.date = comment.optString("date");
                wall.setText(comment.optString("text"));

                wall.attachment = new Attachment(null);
                if (comment.has("attachments"))
                    VKParse.parseResponseAttachments(wall.attachment, comment);

                return wall;
            }
        }

        return null;
    }

    /**
     * Returns the first size whose type equals prefer, else falls back to getMidPreview's fixed
     * order. Returns null only if neither finds a size.
     */
    public static JSONObject getMidPreview(JSONArray sizes, String prefer) throws JSONException {

        for (int s = 0; s < sizes.length(); s++) {
            JSONObject size = sizes.getJSONObject(s);
            String sizeType = size.optString("type");

            if (sizeType.equals(prefer)) {
                return size;
            }
        }

        return getMidPreview(sizes);
    }




    /**
     * Tries types "m", "s" and "o" in that order across the whole array and returns the first
     * match, or null. Sizes [o, s] return the "s" entry.
     */
    public static JSONObject getMidPreview(JSONArray sizes) throws JSONException {
        String sizesMax = "mso";

        for (int i = 0; i < sizesMax.length(); i++) {
            String type = "" + sizesMax.charAt(i);

            for (int s = 0; s < sizes.length(); s++) {
                JSONObject size = sizes.getJSONObject(s);
                String sizeType = size.optString("type");

                if (sizeType.equals(type)) {
                    return size;
                }
            }
        }

        return null;
    }

    /**
     * Returns the "src" of getMidPreview's pick: null when no size matched, an empty string when
     * the entry lacks "src".
     */
    public static String getMidDocPreview(JSONArray sizes) throws JSONException {
        JSONObject t = getMidPreview(sizes);

        if (t != null) {
            return t.optString("src");
        }

        return null;
    }

    /**
     * Same as the one-argument form, but tries the given size type before the fixed order.
     */
    public static String getMidDocPreview(JSONArray sizes, String prefer) throws JSONException {
        JSONObject t = getMidPreview(sizes, prefer);

        if (t != null) {
            return t.optString("src");
        }

        return null;
    }

    /**
     * Builds a VKTopic; id, title, updated, updated_by and comments are required. A missing or
     * empty last_comment is replaced by a localized placeholder from the app resources.
     */
    public static VKTopic parseVKTopic(JSONObject item) throws JSONException {
        VKTopic topic = new VKTopic();
        topic.id = item.getString("id");
        topic.title = item.getString("title");
        topic.last_comment = item.optString("last_comment");
        topic.first_comment = item.optString("first_comment");

        if (topic.last_comment.isEmpty())
            topic.last_comment = App.getContext().getString(R.string.text_attachment_entity);

        topic.updated_ts = item.getLong("updated");
        topic.updated_by_id = item.getString("updated_by");
        topic.is_fixed = item.optInt("is_fixed") == 1;
        topic.is_closed = item.optInt("is_closed") == 1;
        topic.comments_count = item.getInt("comments");
        topic.created = item.optLong("created");
        topic.created_by = item.optInt("created_by");

        return topic;
    }

    /**
     * Returns true for exactly the six listed chat action types and false for any other. The
     * numbers set in the switch only mark a match, since every value from 0 to 5 passes the final
     * check. A null action throws NullPointerException in the string switch.
     */
    public static boolean isServiceMessage(String action) {

        int c;

        switch (action) {
            case "chat_create":
                c = 3;
                break;

            case "chat_title_update":
                c = 0;
                break;

            case "chat_invite_user":
                c = 4;
                break;

            case "chat_kick_user":
                c = 1;
                break;

            case "chat_photo_remove":
                c = 2;
                break;

            case "chat_pin_message":
                c = 5;
                break;

            default:
                c = -1;
        }

        return c == 0 || c == 1 || c == 2 || c == 3 || c == 4 || c == 5;
    }
}
