// Stand-in for VK (none of it can be had here), part of StandIns: the API methods that the app
// calls (https://api.vk.com/method/..., see VK-API.md), the OAuth token endpoint for the VK SDK
// stand-in (https://oauth.vk.com), the long poll server, the upload server and the files its
// answers link to. Everything is kept in memory, seeded from stubs/data/vk.json, and every call
// works on that state: sends store messages, uploads store files, likes count, deletes delete.
package com.melvevex.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps users, communities, chats, messages, documents, photos, posts, polls, likes, comments and
 * long-poll events in memory, built from the seed and changed by each call under one lock, so that
 * long-poll waits and sends see the same state. Some of VK's behaviour is not kept: the API
 * version parameter v is ignored, calls are never rate-limited, conversation_message_id is the
 * global message id, and errors carry no request_params.
 */
public final class VkServer implements StandIns.Site {
    static final long CHAT = 2000000000L;
    private static final String FILES = "https://psv4.userapi.com", IMAGES = "https://sun9-1.userapi.com";
    /**
     * Only these eight rights are known. Any other scope name adds nothing to a token's mask,
     * while VK grants further rights, such as video or notes, by their own bits.
     */
    private static final Map<String, Integer> SCOPES = new LinkedHashMap<>();

    static {
        SCOPES.put("friends", 2);
        SCOPES.put("photos", 4);
        SCOPES.put("status", 1024);
        SCOPES.put("messages", 4096);
        SCOPES.put("wall", 8192);
        SCOPES.put("offline", 65536);
        SCOPES.put("docs", 131072);
        SCOPES.put("groups", 262144);
    }

    /** An API error: VK's code and message. */
    static final class VkError extends Exception {
        final int code;

        VkError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final JSONObject seed;
    private final Map<Long, JSONObject> users = new LinkedHashMap<>(), groups = new LinkedHashMap<>();
    private final Map<Long, JSONObject> chats = new LinkedHashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, Long> readMarks = new HashMap<>();
    private final Map<String, JSONObject> docs = new LinkedHashMap<>(), photos = new LinkedHashMap<>();
    private final Map<String, JSONObject> posts = new LinkedHashMap<>(), videos = new LinkedHashMap<>(), products = new LinkedHashMap<>();
    private final Map<String, JSONObject> albums = new LinkedHashMap<>(), polls = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> comments = new HashMap<>();
    private final Set<String> likes = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JSONObject> uploads = new HashMap<>();
    private final Map<String, long[]> tokens = new HashMap<>();
    private final Map<String, Long> lpKeys = new HashMap<>();
    private final List<Object[]> lpEvents = new ArrayList<>();
    private long lpTs = 1000, nextId = 1000;

    VkServer(String seedJson) throws Exception {
        seed = new JSONObject(seedJson);
        long now = now();
        for (JSONObject u : objects(seed.getJSONArray("users"))) users.put(u.getLong("id"), u);
        for (JSONObject g : objects(seed.getJSONArray("groups"))) groups.put(g.getLong("id"), g);
        for (JSONObject c : objects(seed.getJSONArray("chats"))) {
            JSONArray members = new JSONArray();
            for (int i = 0; i < c.getJSONArray("members").length(); i++) {
                long id = c.getJSONArray("members").getLong(i);
                members.put(new JSONObject().put("member_id", id).put("invited_by", c.getLong("admin"))
                        .put("join_date", now - 86400 * 30 + i * 3600).put("is_admin", id == c.getLong("admin")));
            }
            chats.put(c.getLong("id"), c.put("members", members).put("left", new JSONArray()).put("kicked", new JSONArray()));
        }
        for (JSONObject d : objects(seed.getJSONArray("docs"))) {
            byte[] data = d.has("voice") ? Media.speak(d.getString("voice"), "en", "opus")
                    : d.has("image") ? Media.image(d.getString("title"), 240, 180)
                    : d.optString("text").getBytes(StandardCharsets.UTF_8);
            newDoc(d.getLong("owner"), d.getString("title"), data, d.has("voice") ? "audio_message" : "doc", now - d.optLong("ago", 86400));
        }
        for (JSONObject a : objects(seed.getJSONArray("albums")))
            albums.put(a.getLong("owner") + "_" + a.getLong("id"), a.put("updated", now - 86400));
        for (JSONObject p : objects(seed.getJSONArray("photos"))) {
            JSONObject photo = newPhoto(p.getLong("owner"), p.getLong("album"), p.optString("text"), p.optInt("w", 800), p.optInt("h", 600), now - p.optLong("ago", 86400));
            if (p.has("id")) // a photo the app names by its id
                photos.put(p.getLong("owner") + "_" + p.getLong("id"), photos.remove(p.getLong("owner") + "_" + photo.getLong("id")).put("id", p.getLong("id")));
        }
        for (JSONObject v : objects(seed.getJSONArray("videos"))) {
            String key = v.getLong("owner") + "_" + (++nextId);
            videos.put(key, v.put("id", nextId).put("access_key", "vk" + nextId).put("date", now - 86400));
            seedComments("video" + key, v);
        }
        for (JSONObject m : objects(seed.getJSONArray("products"))) {
            long id = m.optLong("id", ++nextId);
            String key = m.getLong("owner") + "_" + id;
            products.put(key, m.put("id", id));
            seedComments("market" + key, m);
        }
        for (JSONObject p : objects(seed.getJSONArray("posts"))) {
            JSONObject post = newPost(p.getLong("owner"), p.getLong("from"), p.optString("text"), attachments(p.optJSONArray("attachments"), p.getLong("from")), now - p.optLong("ago", 3600));
            if (p.has("poll")) {
                JSONObject poll = p.getJSONObject("poll");
                long pollId = ++nextId;
                JSONArray answers = new JSONArray();
                for (int i = 0; i < poll.getJSONArray("answers").length(); i++)
                    answers.put(new JSONObject().put("id", ++nextId).put("text", poll.getJSONArray("answers").getString(i)).put("votes", new JSONArray()));
                JSONObject pollObj = new JSONObject().put("id", pollId).put("owner_id", p.getLong("owner")).put("question", poll.getString("question"))
                        .put("answers", answers).put("multiple", poll.optBoolean("multiple")).put("anonymous", false).put("can_vote", true);
                polls.put(p.getLong("owner") + "_" + pollId, pollObj);
                post.getJSONArray("attachments").put(new JSONObject().put("type", "poll").put("poll_ref", p.getLong("owner") + "_" + pollId));
            }
            seedComments("wall" + p.getLong("owner") + "_" + post.getLong("id"), p);
        }
        List<Long> seedIds = new ArrayList<>();
        for (JSONObject m : objects(seed.getJSONArray("messages"))) {
            long to = m.get("to").toString().startsWith("chat") ? CHAT + Long.parseLong(m.getString("to").substring(4)) : m.getLong("to");
            JSONObject msg = newMessage(m.getLong("from"), to, m.optString("text"), attachments(m.optJSONArray("attachments"), m.getLong("from")), now - m.getLong("ago"));
            seedIds.add(msg.getLong("id"));
            if (m.has("action")) msg.put("action", m.getJSONObject("action"));
            JSONArray fwd = new JSONArray();
            for (int i = 0; m.has("fwd") && i < m.getJSONArray("fwd").length(); i++) fwd.put(seedIds.get(m.getJSONArray("fwd").getInt(i)));
            if (fwd.length() > 0) msg.put("fwd", fwd);
            for (long box : m.optBoolean("read", true) ? mailboxes(m.getLong("from"), to) : List.of(m.getLong("from"))) readAll(box, msg);
        }
        for (String key : seed.getJSONObject("read").keySet()) readMarks.put(key, seed.getJSONObject("read").getLong(key));
        for (String token : seed.getJSONObject("tokens").keySet())
            tokens.put(token, new long[]{seed.getJSONObject("tokens").getJSONArray(token).getLong(0), seed.getJSONObject("tokens").getJSONArray(token).getLong(1)});
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private void seedComments(String key, JSONObject owner) throws Exception {
        for (JSONObject c : objects(owner.optJSONArray("comments")))
            addComment(key, c.getLong("from"), c.getString("text"), new JSONArray(), 0, now() - c.optLong("ago", 1800));
    }

    // ---------------------------------------------------------------------------------------------
    // Dispatch

    @Override
    public synchronized void handle(StandIns.Request r) throws Exception {
        switch (r.host) {
            case "oauth.vk.com":
                oauth(r);
                return;
            case "lp.vk.com":
                longPoll(r);
                return;
            case "pu.vk.com":
                r.json(upload(r));
                return;
            case "api.vk.com":
                JSONObject answer;
                try {
                    answer = new JSONObject().put("response", api(r.path.substring(r.path.lastIndexOf('/') + 1), r));
                } catch (VkError e) {
                    // VK's error object also echoes request_params; that field is left out here.
                    answer = new JSONObject().put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()));
                }
                r.json(answer);
                return;
            default:
                serveFile(r);
        }
    }

    private void oauth(StandIns.Request r) throws Exception {
        if (r.path.equals("/accounts")) {
            JSONArray accounts = new JSONArray();
            for (int i = 0; i < seed.getJSONArray("accounts").length(); i++) {
                long id = seed.getJSONArray("accounts").getLong(i);
                accounts.put(new JSONObject().put("user_id", id).put("name", name(id)));
            }
            r.json(accounts);
        } else if (r.path.equals("/token")) {
            // No password, client id or secret is asked for: the username is taken as a user id,
            // and any seeded user gets a token, unlike VK's direct authorization.
            long userId = Long.parseLong(r.param("username"));
            if (!users.containsKey(userId)) {
                r.json(new JSONObject().put("error", "invalid_client"));
                return;
            }
            int scope = 0;
            for (String s : r.param("scope").split(",")) scope |= SCOPES.getOrDefault(s, 0);
            String token = "tok" + UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, new long[]{userId, scope});
            // expires_in is always 0, meaning no expiry, even without the offline scope, for which
            // VK gives a limited lifetime.
            r.json(new JSONObject().put("access_token", token).put("user_id", userId).put("expires_in", 0));
        } else {
            r.send(404, "text/plain", new byte[0]);
        }
    }

    /** The signed-in user (tokens issued here, or named "token<id>" in the seed). */
    private long[] account(StandIns.Request r) throws VkError {
        long[] account = tokens.get(r.param("access_token"));
        if (account == null) throw new VkError(5, "User authorization failed: invalid access_token (4).");
        return account;
    }

    private static void need(long[] account, String scope) throws VkError {
        if ((account[1] & SCOPES.get(scope)) == 0) throw new VkError(15, "Access denied: no access to call this method");
    }

    /** For messages: the mailbox of the user, or of the community (group_id) it administers. */
    private long viewer(StandIns.Request r, long[] account) throws Exception {
        if (r.param("group_id").isEmpty()) return account[0];
        JSONObject group = group(Long.parseLong(r.param("group_id")));
        if (!contains(group.getJSONArray("admins"), account[0])) throw new VkError(15, "Access denied: you are not an admin of this community");
        if (group.optInt("can_message") != 1) throw new VkError(15, "Access denied: community messages are disabled");
        return -group.getLong("id");
    }

    private Object api(String method, StandIns.Request r) throws Exception {
        if (method.equals("utils.getServerTime")) return now();
        long[] account = account(r);
        long me = account[0];
        switch (method) {
            // user_ids must be numeric here. VK also accepts screen names, which make
            // Long.parseLong throw, so the request ends in a 500.
            case "users.get": return usersGet(r.param("user_ids").isEmpty() ? String.valueOf(me) : r.param("user_ids"), r.param("fields"));
            case "account.getAppPermissions": return account[1];
            case "account.setOffline":
            case "stats.trackVisitor":
            case "wall.reportPost":
            case "messages.editAudioMessageTranscription":
                return 1;
            case "execute.getConfig": return seed.getJSONObject("app_config");
            // friends.get, users.getFollowers and groups.getMembers always answer with profile
            // objects, friends and members with online added. VK gives bare ids when no fields are
            // asked for.
            case "friends.get": need(account, "friends"); return page(friends(r, me, null), r, 5000);
            case "friends.search": need(account, "friends"); return page(friends(r, me, r.param("q")), r, 5000);
            case "users.getFollowers": return page(profiles(users.get(longParam(r, "user_id", me)).optJSONArray("followers"), r.param("fields")), r, 1000);
            case "groups.getMembers": return groupMembers(r, me);
            case "groups.getById": return groupsById(r.param("group_ids").isEmpty() ? r.param("group_id") : r.param("group_ids"), me);
            // groups.get always returns full community objects, which VK does only with
            // extended=1.
            case "groups.get": need(account, "groups"); return groupsGet(r, me);
            // search.getHints offers communities only; VK's hints include people too.
            case "search.getHints": return searchHints(r, me);
            case "messages.getConversations": need(account, "messages"); return conversations(r, viewer(r, account));
            case "messages.searchConversations": need(account, "messages"); return searchConversations(r, viewer(r, account));
            case "messages.getHistory": need(account, "messages"); return history(r, viewer(r, account));
            case "messages.getById": need(account, "messages"); return messagesById(r, viewer(r, account));
            case "messages.send": need(account, "messages"); return send(r, viewer(r, account));
            // messages.setActivity, markAsRead, getLongPollServer and the chat methods below skip
            // the messages right that VK requires of them.
            case "messages.setActivity": return setActivity(r, viewer(r, account));
            case "messages.markAsRead": return markAsRead(r, viewer(r, account));
            case "messages.getLongPollServer": return longPollServer(viewer(r, account));
            case "messages.getChat": return getChat(r, me);
            case "messages.getConversationMembers": return conversationMembers(r, me);
            case "messages.addChatUser": return addChatUser(r, me);
            case "messages.removeChatUser": return removeChatUser(r, me);
            case "messages.editChat": return editChat(r, me);
            case "messages.getChatPreview": return chatPreview(r, me);
            case "messages.joinChatByInviteLink": return joinChat(r, me);
            case "docs.getMessagesUploadServer":
            case "docs.getUploadServer":
            case "photos.getWallUploadServer":
                return uploadServer(method, r, account);
            case "docs.save": need(account, "docs"); return docsSave(r, me);
            case "docs.get": need(account, "docs"); return docsGet(r, me);
            case "docs.search": need(account, "docs"); return docsSearch(r, me);
            case "docs.getById": return docsById(r.param("docs"), me);
            case "docs.add": need(account, "docs"); return docsAdd(r, me);
            case "docs.delete": need(account, "docs"); return docsDelete(r, me);
            case "docs.edit": need(account, "docs"); ownDoc(r, me).put("title", r.param("title")); return 1;
            case "photos.get": return photosGet(r, me);
            case "photos.getById": return photosById(r.param("photos"), me);
            case "photos.getAlbums": return photoAlbums(r, me);
            case "photos.copy": need(account, "photos"); return photoCopy(r, me);
            case "photos.delete": need(account, "photos"); return setDeleted(photos, r.param("owner_id") + "_" + r.param("photo_id"), me, true);
            case "photos.restore": need(account, "photos"); return setDeleted(photos, r.param("owner_id") + "_" + r.param("photo_id"), me, false);
            case "photos.saveWallPhoto": need(account, "photos"); return saveWallPhoto(r, me);
            case "wall.getById": return wallById(r.param("posts"), me);
            case "wall.post": need(account, "wall"); return new JSONObject().put("post_id", newPost(me, me, r.param("message"), attachments(list(r.param("attachments")), me), now()).getLong("id"));
            case "wall.repost": need(account, "wall"); return repost(r, me);
            // wall.delete and wall.restore are not checked against the wall right here, though VK
            // requires it.
            case "wall.delete": return setDeleted(posts, r.param("owner_id") + "_" + r.param("post_id"), me, true);
            case "wall.restore": return setDeleted(posts, r.param("owner_id") + "_" + r.param("post_id"), me, false);
            case "likes.add":
            case "likes.delete":
                return like(r, me, method.equals("likes.add"));
            case "polls.addVote":
            case "polls.deleteVote":
                return vote(r, me, method.equals("polls.addVote"));
            case "video.get": return videosGet(r);
        }
        if (method.matches("(wall|photos|video|market|board)\\.(getComments|createComment|addComment|deleteComment|restoreComment)"))
            return commentsApi(method, r, account);
        // Methods not listed above fail with error 3, even where VK has them.
        throw new VkError(3, "Unknown method passed");
    }

    // ---------------------------------------------------------------------------------------------
    // People and communities

    private static long longParam(StandIns.Request r, String key, long def) {
        return r.param(key).isEmpty() ? def : Long.parseLong(r.param(key));
    }

    private String name(long id) throws Exception {
        if (id < 0) return group(-id).getString("name");
        JSONObject u = users.get(id);
        return u == null ? "DELETED" : u.getString("first_name") + " " + u.getString("last_name");
    }

    private JSONObject group(long id) throws Exception {
        JSONObject g = groups.get(Math.abs(id));
        if (g == null) throw new VkError(100, "One of the parameters specified was missing or invalid: group_id is undefined");
        return g;
    }

    private static String photoUrl(String key, int size) {
        return IMAGES + "/img/" + key + "_" + size + ".png";
    }

    private JSONObject profile(long id, String fields) throws JSONException {
        JSONObject u = users.get(id);
        JSONObject p = new JSONObject().put("id", id).put("first_name", u.getString("first_name")).put("last_name", u.getString("last_name"));
        for (String f : fields.split(",")) {
            switch (f.trim()) {
                case "photo_50": p.put("photo_50", photoUrl("u" + id, 50)); break;
                case "photo_100": p.put("photo_100", photoUrl("u" + id, 100)); break;
                case "photo_200": p.put("photo_200", photoUrl("u" + id, 200)); break;
                case "photo_400_orig": p.put("photo_400_orig", photoUrl("u" + id, 400)); break;
                case "online":
                    p.put("online", u.optInt("online"));
                    if (u.optInt("online_mobile") == 1) p.put("online_mobile", 1);
                    break;
                case "sex": p.put("sex", u.optInt("sex")); break;
                case "status": p.put("status", u.optString("status")); break;
                case "last_seen": p.put("last_seen", new JSONObject().put("time", now() - u.optLong("last_seen", 600))); break;
            }
        }
        return p;
    }

    private JSONArray profiles(JSONArray ids, String fields) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++)
            if (users.containsKey(ids.getLong(i))) list.put(profile(ids.getLong(i), fields));
        return list;
    }

    private JSONArray usersGet(String ids, String fields) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty() && users.containsKey(Long.parseLong(id.trim()))) list.put(profile(Long.parseLong(id.trim()), fields));
        }
        return list;
    }

    private JSONObject groupInfo(long id, long me) throws Exception {
        JSONObject g = group(id);
        boolean admin = contains(g.getJSONArray("admins"), me);
        return new JSONObject().put("id", g.getLong("id")).put("name", g.getString("name")).put("screen_name", "club" + g.getLong("id"))
                .put("type", g.getString("type")).put("photo_50", photoUrl("g" + id, 50)).put("photo_100", photoUrl("g" + id, 100))
                .put("photo_200", photoUrl("g" + id, 200)).put("members_count", g.getJSONArray("members").length())
                .put("is_admin", admin ? 1 : 0).put("admin_level", admin ? 3 : 0).put("is_member", contains(g.getJSONArray("members"), me) ? 1 : 0)
                .put("can_message", g.optInt("can_message"));
    }

    private JSONArray groupsById(String ids, long me) throws Exception {
        JSONArray list = new JSONArray();
        for (String id : ids.split(",")) if (!id.trim().isEmpty()) list.put(groupInfo(Math.abs(Long.parseLong(id.trim())), me));
        return list;
    }

    private static boolean contains(JSONArray array, long value) throws JSONException {
        for (int i = 0; i < array.length(); i++) if (array.getLong(i) == value) return true;
        return false;
    }

    private JSONArray friends(StandIns.Request r, long me, String query) throws JSONException {
        JSONArray all = profiles(users.get(longParam(r, "user_id", me)).getJSONArray("friends"), r.param("fields") + ",online");
        if (query == null) return all;
        JSONArray found = new JSONArray();
        for (JSONObject p : objects(all))
            if ((p.getString("first_name") + " " + p.getString("last_name")).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) found.put(p);
        return found;
    }

    /** {count, items} of one page (offset, count) of the list. */
    private static JSONObject page(JSONArray all, StandIns.Request r, int defCount) throws JSONException {
        int offset = (int) longParam(r, "offset", 0), count = (int) longParam(r, "count", defCount);
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(all.length(), offset + count); i++) items.put(all.get(i));
        return new JSONObject().put("count", all.length()).put("items", items);
    }

    private JSONObject groupMembers(StandIns.Request r, long me) throws Exception {
        JSONArray members = group(Long.parseLong(r.param("group_id"))).getJSONArray("members");
        if (r.param("filter").equals("friends")) {
            JSONArray friends = new JSONArray();
            for (int i = 0; i < members.length(); i++) if (contains(users.get(me).getJSONArray("friends"), members.getLong(i))) friends.put(members.getLong(i));
            members = friends;
        }
        return page(profiles(members, r.param("fields") + ",online"), r, 1000);
    }

    private JSONObject groupsGet(StandIns.Request r, long me) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject g : groups.values()) {
            boolean editor = contains(g.getJSONArray("admins"), me);
            if (r.param("filter").contains("editor") ? editor : contains(g.getJSONArray("members"), me)) list.put(groupInfo(g.getLong("id"), me));
        }
        return page(list, r, 1000);
    }

    private JSONObject searchHints(StandIns.Request r, long me) throws Exception {
        JSONArray items = new JSONArray();
        String q = r.param("q").toLowerCase(Locale.ROOT);
        for (JSONObject g : groups.values())
            if (g.getString("name").toLowerCase(Locale.ROOT).contains(q))
                items.put(new JSONObject().put("type", "group").put("section", "groups").put("group", groupInfo(g.getLong("id"), me)));
        return new JSONObject().put("count", items.length()).put("items", items);
    }

    // ---------------------------------------------------------------------------------------------
    // Messages

    private JSONObject newMessage(long from, long to, String text, JSONArray attachments, long date) throws JSONException {
        JSONObject msg = new JSONObject().put("id", ++nextId).put("from", from).put("to", to).put("date", date)
                .put("text", text).put("attachments", attachments);
        messages.add(msg);
        return msg;
    }

    /** The peer of a message in the viewer's mailbox. */
    private static long peer(JSONObject m, long viewer) throws JSONException {
        long to = m.getLong("to");
        if (to >= CHAT) return to;
        return m.getLong("from") == viewer ? to : m.getLong("from");
    }

    private boolean visible(JSONObject m, long viewer) throws JSONException {
        long to = m.getLong("to");
        if (to >= CHAT) {
            JSONObject chat = chats.get(to - CHAT);
            return isMember(chat, viewer) || contains(chat.getJSONArray("left"), viewer) || contains(chat.getJSONArray("kicked"), viewer);
        }
        return m.getLong("from") == viewer || to == viewer;
    }

    private static boolean isMember(JSONObject chat, long id) throws JSONException {
        for (JSONObject m : objects(chat.getJSONArray("members"))) if (m.getLong("member_id") == id) return true;
        return false;
    }

    /** The mailboxes that hold a message sent to this peer. */
    private List<Long> mailboxes(long from, long to) throws JSONException {
        List<Long> boxes = new ArrayList<>();
        if (to >= CHAT) {
            for (JSONObject m : objects(chats.get(to - CHAT).getJSONArray("members"))) boxes.add(m.getLong("member_id"));
        } else {
            boxes.add(from);
            if (to != from) boxes.add(to);
        }
        return boxes;
    }

    private long readMark(long viewer, long peer) {
        return readMarks.getOrDefault(viewer + ":" + peer, 0L);
    }

    /** Marks the conversation read up to msg for the viewer. */
    private void readAll(long viewer, JSONObject msg) throws JSONException {
        long peer = peer(msg, viewer);
        readMarks.put(viewer + ":" + peer, Math.max(readMark(viewer, peer), msg.getLong("id")));
    }

    private JSONObject messageJson(JSONObject m, long viewer) throws Exception {
        long peer = peer(m, viewer);
        JSONObject json = new JSONObject().put("id", m.getLong("id")).put("date", m.getLong("date"))
                .put("out", m.getLong("from") == viewer ? 1 : 0).put("from_id", m.getLong("from")).put("peer_id", peer)
                .put("conversation_message_id", m.getLong("id")).put("text", m.getString("text"))
                .put("attachments", attachmentsJson(m.getJSONArray("attachments"), viewer)).put("important", false)
                .put("update_time", m.optLong("update_time")).put("is_hidden", false);
        if (m.has("action")) json.put("action", m.getJSONObject("action"));
        JSONArray fwd = new JSONArray();
        for (int i = 0; m.has("fwd") && i < m.getJSONArray("fwd").length(); i++) {
            JSONObject original = byId(m.getJSONArray("fwd").getLong(i));
            if (original == null) continue;
            JSONObject forwarded = messageJson(original, viewer); // as VK forwards: no id or peer of its own
            forwarded.remove("id");
            forwarded.remove("peer_id");
            fwd.put(forwarded);
        }
        if (fwd.length() > 0) json.put("fwd_messages", fwd);
        if (m.has("reply_to") && byId(m.getLong("reply_to")) != null)
            json.put("reply_message", messageJson(byId(m.getLong("reply_to")), viewer));
        return json;
    }

    private JSONObject byId(long id) throws JSONException {
        for (JSONObject m : messages) if (m.getLong("id") == id) return m;
        return null;
    }

    private JSONObject conversation(long viewer, long peer) throws Exception {
        String type = peer >= CHAT ? "chat" : peer < 0 ? "group" : "user";
        long unread = 0, outRead = 0;
        for (JSONObject m : messages) {
            if (!visible(m, viewer) || peer(m, viewer) != peer || m.optBoolean("deleted")) continue;
            if (m.getLong("from") != viewer && m.getLong("id") > readMark(viewer, peer)) unread++;
        }
        if (peer >= CHAT) {
            for (JSONObject member : objects(chats.get(peer - CHAT).getJSONArray("members")))
                if (member.getLong("member_id") != viewer) outRead = Math.max(outRead, readMark(member.getLong("member_id"), peer));
        } else {
            outRead = readMark(peer, viewer);
        }
        JSONObject conv = new JSONObject().put("peer", new JSONObject().put("id", peer).put("type", type).put("local_id", peer >= CHAT ? peer - CHAT : peer))
                .put("unread_count", unread).put("in_read", readMark(viewer, peer)).put("out_read", outRead)
                .put("can_write", new JSONObject().put("allowed", true));
        if (contains(seed.getJSONArray("pinned"), peer))
            conv.put("sort_id", new JSONObject().put("major_id", 16).put("minor_id", peer));
        if (peer >= CHAT) {
            JSONObject chat = chats.get(peer - CHAT);
            JSONArray active = new JSONArray();
            for (JSONObject member : objects(chat.getJSONArray("members"))) active.put(member.getLong("member_id"));
            conv.put("chat_settings", new JSONObject().put("title", chat.getString("title")).put("members_count", active.length())
                    .put("active_ids", active).put("owner_id", chat.getLong("admin")));
            if (chat.optBoolean("muted")) conv.put("push_settings", new JSONObject().put("disabled_forever", true));
            JSONArray mentions = new JSONArray();
            for (JSONObject m : messages)
                if (peer(m, viewer) == peer && m.getLong("id") > readMark(viewer, peer) && m.getString("text").contains("[id" + viewer + "|"))
                    mentions.put(m.getLong("id"));
            if (mentions.length() > 0) conv.put("mentions", mentions);
        }
        return conv;
    }

    /** The latest message of each conversation of the viewer, newest first. */
    private List<JSONObject> lastMessages(long viewer) throws JSONException {
        Map<Long, JSONObject> last = new LinkedHashMap<>();
        for (JSONObject m : messages)
            if (visible(m, viewer) && !m.optBoolean("deleted")) last.put(peer(m, viewer), m);
        List<JSONObject> list = new ArrayList<>(last.values());
        list.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        List<JSONObject> pinned = new ArrayList<>();
        for (JSONObject m : list) if (contains(seed.getJSONArray("pinned"), peer(m, viewer))) pinned.add(m);
        list.removeAll(pinned);
        list.addAll(0, pinned);
        return list;
    }

    /**
     * The users and communities that an answered message names, as VK's extended answers carry
     * them: its sender, a chat action's member, the owners and authors of attached wall posts
     * (with the posts they repost) and wall replies, and the same of forwarded and replied
     * messages at any depth.
     */
    private static void namedIds(JSONObject item, Set<Long> ids) throws JSONException {
        for (String key : new String[]{"from_id", "owner_id"}) if (item.has(key)) ids.add(item.getLong(key));
        JSONObject action = item.optJSONObject("action");
        if (action != null && action.has("member_id")) ids.add(action.getLong("member_id"));
        for (JSONObject a : objects(item.optJSONArray("attachments")))
            if (a.getString("type").equals("wall") || a.getString("type").equals("wall_reply")) namedIds(a.getJSONObject(a.getString("type")), ids);
        for (String key : new String[]{"fwd_messages", "copy_history"})
            for (JSONObject nested : objects(item.optJSONArray(key))) namedIds(nested, ids);
        if (item.has("reply_message")) namedIds(item.getJSONObject("reply_message"), ids);
    }

    /** profiles and groups of the ids, as extended answers carry them. */
    private void putProfiles(JSONObject answer, Set<Long> ids, long viewer) throws Exception {
        JSONArray profiles = new JSONArray(), groupList = new JSONArray();
        for (long id : ids) {
            if (id > 0 && id < CHAT && users.containsKey(id)) profiles.put(profile(id, "photo_50,photo_100,online,sex,last_seen"));
            else if (id < 0 && groups.containsKey(-id)) groupList.put(groupInfo(-id, Math.abs(viewer)));
        }
        answer.put("profiles", profiles).put("groups", groupList);
    }

    /**
     * The filter parameter (unread, important and so on) is ignored: every conversation is counted
     * and listed.
     */
    private JSONObject conversations(StandIns.Request r, long viewer) throws Exception {
        List<JSONObject> last = lastMessages(viewer);
        int offset = (int) longParam(r, "offset", 0), count = (int) longParam(r, "count", 20);
        JSONArray items = new JSONArray();
        Set<Long> ids = new HashSet<>();
        for (int i = offset; i < Math.min(last.size(), offset + count); i++) {
            JSONObject m = last.get(i);
            long peer = peer(m, viewer);
            JSONObject message = messageJson(m, viewer);
            items.put(new JSONObject().put("conversation", conversation(viewer, peer)).put("last_message", message));
            ids.add(peer);
            namedIds(message, ids);
        }
        JSONObject answer = new JSONObject().put("count", last.size()).put("items", items);
        if (r.param("extended").equals("1")) putProfiles(answer, ids, viewer);
        return answer;
    }

    private JSONObject searchConversations(StandIns.Request r, long viewer) throws Exception {
        String q = r.param("q").toLowerCase(Locale.ROOT);
        JSONArray items = new JSONArray();
        for (JSONObject m : lastMessages(viewer)) {
            long peer = peer(m, viewer);
            String title = peer >= CHAT ? chats.get(peer - CHAT).getString("title") : name(peer);
            if (title.toLowerCase(Locale.ROOT).contains(q)) items.put(conversation(viewer, peer));
        }
        return new JSONObject().put("count", items.length()).put("items", items);
    }

    private long peerParam(StandIns.Request r) throws VkError {
        String peer = r.param("peer_id").isEmpty() ? r.param("user_id") : r.param("peer_id");
        if (peer.isEmpty()) throw new VkError(100, "One of the parameters specified was missing or invalid: peer_id is undefined");
        return Long.parseLong(peer);
    }

    /**
     * rev and start_message_id are not read: the history is always newest first, starting from
     * offset.
     */
    private JSONObject history(StandIns.Request r, long viewer) throws Exception {
        long peer = peerParam(r);
        List<JSONObject> conv = new ArrayList<>();
        for (JSONObject m : messages) if (visible(m, viewer) && peer(m, viewer) == peer && !m.optBoolean("deleted")) conv.add(m);
        Collections.reverse(conv);
        int offset = (int) longParam(r, "offset", 0), count = (int) longParam(r, "count", 20);
        JSONArray items = new JSONArray();
        Set<Long> ids = new HashSet<>();
        for (int i = offset; i < Math.min(conv.size(), offset + count); i++) {
            items.put(messageJson(conv.get(i), viewer));
            namedIds(items.getJSONObject(items.length() - 1), ids);
        }
        JSONObject answer = new JSONObject().put("count", conv.size()).put("items", items);
        if (r.param("extended").equals("1")) putProfiles(answer, ids, viewer);
        return answer;
    }

    private JSONObject messagesById(StandIns.Request r, long viewer) throws Exception {
        JSONArray items = new JSONArray();
        Set<Long> ids = new HashSet<>();
        for (String id : r.param("message_ids").split(",")) {
            JSONObject m = byId(Long.parseLong(id.trim()));
            if (m != null && visible(m, viewer)) {
                items.put(messageJson(m, viewer));
                namedIds(items.getJSONObject(items.length() - 1), ids);
            }
        }
        JSONObject answer = new JSONObject().put("count", items.length()).put("items", items);
        if (r.param("extended").equals("1")) putProfiles(answer, ids, viewer);
        return answer;
    }

    private Object send(StandIns.Request r, long viewer) throws Exception {
        long peer = peerParam(r);
        // VK requires random_id. Here it may be left out, and a repeat of a random_id already used
        // by this mailbox returns that message's id instead of sending again.
        for (JSONObject m : messages)
            if (m.getLong("from") == viewer && !r.param("random_id").isEmpty() && r.param("random_id").equals(m.optString("random_id")))
                return m.getLong("id");
        if (peer >= CHAT) {
            JSONObject chat = chats.get(peer - CHAT);
            if (chat == null) throw new VkError(100, "One of the parameters specified was missing or invalid: peer_id is undefined");
            if (contains(chat.getJSONArray("kicked"), viewer)) throw new VkError(917, "You don't have access to this chat");
            if (!isMember(chat, viewer)) throw new VkError(15, "Access denied: you are not a member of this chat");
        } else if (peer < 0) {
            if (group(-peer).optInt("can_message") != 1) throw new VkError(901, "Can't send messages for users without permission");
        } else if (!users.containsKey(peer)) {
            throw new VkError(100, "One of the parameters specified was missing or invalid: peer_id is undefined");
        }
        JSONArray attachments = attachments(list(r.param("attachment")), viewer);
        List<String> fwd = list(r.param("forward_messages"));
        if (r.param("message").trim().isEmpty() && attachments.length() == 0 && fwd.isEmpty() && r.param("reply_to").isEmpty())
            throw new VkError(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        JSONObject msg = newMessage(viewer, peer, r.param("message"), attachments, now()).put("random_id", r.param("random_id"));
        if (!fwd.isEmpty()) msg.put("fwd", new JSONArray(fwd));
        if (!r.param("reply_to").isEmpty()) msg.put("reply_to", Long.parseLong(r.param("reply_to")));
        readAll(viewer, msg);
        pushNewMessage(msg);
        return msg.getLong("id");
    }

    private void pushNewMessage(JSONObject msg) throws Exception {
        long from = msg.getLong("from");
        for (long box : mailboxes(from, msg.getLong("to"))) {
            JSONObject extra = new JSONObject();
            if (msg.getLong("to") >= CHAT) extra.put("from", String.valueOf(from));
            if (msg.has("action")) extra.put("source_act", msg.getJSONObject("action").getString("type"))
                    .put("source_mid", msg.getJSONObject("action").optString("member_id")).put("source_text", msg.getJSONObject("action").optString("text"));
            JSONObject attach = new JSONObject();
            JSONArray list = msg.getJSONArray("attachments");
            for (int i = 0; i < list.length(); i++) {
                JSONObject a = list.getJSONObject(i);
                attach.put("attach" + (i + 1) + "_type", a.getString("type").equals("audio_message") ? "doc" : a.getString("type"));
                attach.put("attach" + (i + 1), a.optString("ref"));
            }
            if (msg.has("fwd")) attach.put("fwd", "0_0");
            if (msg.has("reply_to")) attach.put("reply", "{\"conversation_message_id\":" + msg.getLong("reply_to") + "}");
            push(box, new JSONArray().put(4).put(msg.getLong("id")).put(box == from ? 3 : 1).put(peer(msg, box))
                    .put(msg.getLong("date")).put(msg.getString("text")).put(extra).put(attach).put(msg.optLong("random_id")));
        }
    }

    private Object setActivity(StandIns.Request r, long viewer) throws Exception {
        long peer = peerParam(r);
        boolean voice = r.param("type").equals("audiomessage");
        if (peer >= CHAT) {
            for (long box : mailboxes(viewer, peer))
                if (box != viewer) push(box, voice ? new JSONArray().put(64).put(peer).put(new JSONArray().put(viewer)).put(1).put(now())
                        : new JSONArray().put(62).put(viewer).put(peer - CHAT));
        } else {
            push(peer, voice ? new JSONArray().put(64).put(viewer).put(new JSONArray().put(viewer)).put(1).put(now())
                    : new JSONArray().put(61).put(viewer).put(1));
        }
        return 1;
    }

    private Object markAsRead(StandIns.Request r, long viewer) throws Exception {
        long peer = peerParam(r);
        JSONObject last = null;
        // start_message_id is not read: the conversation is always marked read up to its newest
        // message.
        for (JSONObject m : messages) if (visible(m, viewer) && peer(m, viewer) == peer) last = m;
        if (last == null) return 1;
        readAll(viewer, last);
        push(viewer, new JSONArray().put(6).put(peer).put(last.getLong("id")));
        for (long box : mailboxes(viewer, peer)) {
            if (box != viewer) push(box, new JSONArray().put(7).put(peer >= CHAT ? peer : viewer).put(last.getLong("id")));
        }
        return 1;
    }

    private JSONObject chat(StandIns.Request r) throws VkError {
        String id = r.param("chat_id").isEmpty() ? String.valueOf(Long.parseLong(r.param("peer_id")) - CHAT) : r.param("chat_id");
        JSONObject chat = chats.get(Long.parseLong(id));
        if (chat == null) throw new VkError(100, "One of the parameters specified was missing or invalid: chat_id is undefined");
        return chat;
    }

    private JSONObject getChat(StandIns.Request r, long me) throws Exception {
        JSONObject chat = chat(r);
        if (!visibleChat(chat, me)) throw new VkError(917, "You don't have access to this chat");
        JSONArray userIds = new JSONArray();
        for (JSONObject m : objects(chat.getJSONArray("members"))) userIds.put(m.getLong("member_id"));
        JSONObject answer = new JSONObject().put("id", chat.getLong("id")).put("type", "chat").put("title", chat.getString("title"))
                .put("admin_id", chat.getLong("admin")).put("members_count", userIds.length()).put("users", userIds);
        if (contains(chat.getJSONArray("left"), me)) answer.put("left", 1);
        if (contains(chat.getJSONArray("kicked"), me)) answer.put("kicked", 1);
        return answer;
    }

    private boolean visibleChat(JSONObject chat, long me) throws JSONException {
        return isMember(chat, me) || contains(chat.getJSONArray("left"), me) || contains(chat.getJSONArray("kicked"), me);
    }

    private JSONObject conversationMembers(StandIns.Request r, long me) throws Exception {
        JSONObject chat = chat(r);
        if (!isMember(chat, me)) throw new VkError(917, "You don't have access to this chat");
        JSONArray items = new JSONArray();
        Set<Long> ids = new HashSet<>();
        for (JSONObject m : objects(chat.getJSONArray("members"))) {
            items.put(new JSONObject(m.toString()).put("can_kick", m.getLong("member_id") != me && (chat.getLong("admin") == me || m.getLong("invited_by") == me)));
            ids.add(m.getLong("member_id"));
        }
        JSONObject answer = new JSONObject().put("count", items.length()).put("items", items);
        putProfiles(answer, ids, me);
        return answer;
    }

    private JSONObject action(JSONObject chat, long from, String type, long member, String text, String oldText) throws Exception {
        JSONObject msg = newMessage(from, CHAT + chat.getLong("id"), "", new JSONArray(), now());
        JSONObject action = new JSONObject().put("type", type);
        if (member != 0) action.put("member_id", member);
        if (text != null) action.put("text", text);
        if (oldText != null) action.put("old_text", oldText);
        msg.put("action", action);
        pushNewMessage(msg);
        return msg;
    }

    private Object addChatUser(StandIns.Request r, long me) throws Exception {
        JSONObject chat = chat(r);
        long user = Long.parseLong(r.param("user_id"));
        if (!isMember(chat, me)) throw new VkError(917, "You don't have access to this chat");
        if (!users.containsKey(user)) throw new VkError(100, "One of the parameters specified was missing or invalid: user_id is undefined");
        if (isMember(chat, user)) throw new VkError(15, "Access denied: user already in this chat");
        if (chat.getJSONArray("members").length() >= chat.optInt("member_limit", 500)) throw new VkError(103, "Out of limits");
        chat.getJSONArray("members").put(new JSONObject().put("member_id", user).put("invited_by", me).put("join_date", now()).put("is_admin", false));
        action(chat, me, "chat_invite_user", user, null, null);
        return 1;
    }

    private void removeMember(JSONObject chat, long user) throws JSONException {
        JSONArray members = chat.getJSONArray("members");
        for (int i = 0; i < members.length(); i++)
            if (members.getJSONObject(i).getLong("member_id") == user) {
                members.remove(i);
                return;
            }
    }

    private Object removeChatUser(StandIns.Request r, long me) throws Exception {
        JSONObject chat = chat(r);
        long user = Long.parseLong(r.param("member_id").isEmpty() ? r.param("user_id") : r.param("member_id"));
        if (!isMember(chat, user)) throw new VkError(15, "Access denied: the user is not in this chat");
        JSONObject member = null;
        for (JSONObject m : objects(chat.getJSONArray("members"))) if (m.getLong("member_id") == user) member = m;
        if (user != me && chat.getLong("admin") != me && member.getLong("invited_by") != me)
            throw new VkError(15, "Access denied: can't remove this user");
        action(chat, me, "chat_kick_user", user, null, null);
        removeMember(chat, user);
        chat.getJSONArray(user == me ? "left" : "kicked").put(user);
        return 1;
    }

    private Object editChat(StandIns.Request r, long me) throws Exception {
        JSONObject chat = chat(r);
        if (!isMember(chat, me)) throw new VkError(917, "You don't have access to this chat");
        String old = chat.getString("title");
        chat.put("title", r.param("title"));
        action(chat, me, "chat_title_update", 0, r.param("title"), old);
        return 1;
    }

    private JSONObject chatByLink(String link) throws Exception {
        for (JSONObject chat : chats.values()) if (chat.optString("invite_link").equals(link)) return chat;
        throw new VkError(100, "One of the parameters specified was missing or invalid: link is invalid");
    }

    private JSONObject chatPreview(StandIns.Request r, long me) throws Exception {
        JSONObject chat = chatByLink(r.param("link"));
        JSONObject preview = new JSONObject().put("title", chat.getString("title")).put("members_count", chat.getJSONArray("members").length())
                .put("joined", isMember(chat, me)).put("admin_id", chat.getLong("admin"))
                .put("photo", new JSONObject().put("photo_200", photoUrl("c" + chat.getLong("id"), 200)));
        if (isMember(chat, me)) preview.put("local_id", chat.getLong("id"));
        return new JSONObject().put("preview", preview);
    }

    private JSONObject joinChat(StandIns.Request r, long me) throws Exception {
        JSONObject chat = chatByLink(r.param("link"));
        if (!isMember(chat, me)) {
            if (contains(chat.getJSONArray("kicked"), me)) throw new VkError(917, "You don't have access to this chat");
            chat.getJSONArray("members").put(new JSONObject().put("member_id", me).put("invited_by", me).put("join_date", now()).put("is_admin", false));
            action(chat, me, "chat_invite_user_by_link", 0, null, null);
        }
        return new JSONObject().put("chat_id", chat.getLong("id"));
    }

    // ---------------------------------------------------------------------------------------------
    // Long poll

    private void push(long box, JSONArray event) {
        lpEvents.add(new Object[]{++lpTs, box, event});
        notifyAll();
    }

    private JSONObject longPollServer(long viewer) throws JSONException {
        String key = "lp" + UUID.randomUUID().toString().substring(0, 8);
        lpKeys.put(key, viewer);
        return new JSONObject().put("key", key).put("server", "lp.vk.com/im").put("ts", String.valueOf(lpTs));
    }

    /** a_check: the viewer's events after ts, waiting up to wait seconds for the first. */
    private void longPoll(StandIns.Request r) throws Exception {
        Long viewer = lpKeys.get(r.param("key"));
        if (viewer == null) {
            r.json(new JSONObject().put("failed", 2));
            return;
        }
        // A ts older than every stored event is not refused with failed 1, as VK refuses it once
        // its history is gone; all of the viewer's events after it are sent.
        long ts = longParam(r, "ts", lpTs);
        // Waits are capped at 25 seconds here, while VK accepts wait values up to 90.
        long deadline = System.currentTimeMillis() + Math.min(25, longParam(r, "wait", 25)) * 1000;
        while (true) {
            JSONArray updates = new JSONArray();
            for (Object[] e : lpEvents)
                if ((Long) e[0] > ts && (Long) e[1] == (long) viewer) updates.put(e[2]);
            long wait = deadline - System.currentTimeMillis();
            if (updates.length() > 0 || wait <= 0) {
                r.json(new JSONObject().put("ts", String.valueOf(lpTs)).put("updates", updates));
                return;
            }
            wait(wait);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Documents, voice messages, uploads, files

    private static List<String> list(String csv) {
        List<String> items = new ArrayList<>();
        for (String s : csv.split(",")) if (!s.trim().isEmpty()) items.add(s.trim());
        return items;
    }

    private static String ext(String title) {
        int dot = title.lastIndexOf('.');
        return dot < 0 ? "" : title.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private JSONObject newDoc(long owner, String title, byte[] data, String type, long date) throws Exception {
        long id = ++nextId;
        String handle = "d" + id;
        files.put(handle, data);
        JSONObject doc = new JSONObject().put("id", id).put("owner_id", owner).put("title", title).put("size", data.length)
                .put("ext", type.equals("audio_message") ? "ogg" : ext(title)).put("date", date).put("access_key", "k" + id)
                .put("url", FILES + "/doc/" + handle + "/" + title.replaceAll("[^A-Za-z0-9._-]", "_")).put("kind", type);
        if (type.equals("audio_message")) {
            files.put(handle + ".mp3", Media.encode(data, "mp3"));
            doc.put("duration", Media.oggSeconds(data)).put("link_ogg", FILES + "/audio/" + handle + ".ogg")
                    .put("link_mp3", FILES + "/audio/" + handle + ".mp3").put("type", 5);
        } else {
            // gif, jpg and png all become type 4, and every other file becomes type 8. VK gives
            // gif type 3 and has separate types for text, archives, video and books.
            doc.put("type", Set.of("gif", "jpg", "png").contains(ext(title)) ? 4 : 8);
            if (doc.getInt("type") == 4) doc.put("preview", new JSONObject().put("photo", new JSONObject().put("sizes",
                    new JSONArray().put(new JSONObject().put("type", "m").put("src", FILES + "/doc/" + handle + "/preview.png").put("width", 240).put("height", 180)))));
        }
        docs.put(owner + "_" + id, doc);
        return doc;
    }

    /** A document as docs.* answer it (an audio message carries audio_msg). */
    private static JSONObject docJson(JSONObject doc) throws JSONException {
        JSONObject json = new JSONObject(doc.toString());
        json.remove("kind");
        json.remove("deleted");
        if (doc.getString("kind").equals("audio_message"))
            json.put("preview", new JSONObject().put("audio_msg", new JSONObject().put("duration", doc.getInt("duration"))
                    .put("link_ogg", doc.getString("link_ogg")).put("link_mp3", doc.getString("link_mp3"))));
        return json;
    }

    private JSONObject audioMessageJson(JSONObject doc) throws JSONException {
        return new JSONObject().put("id", doc.getLong("id")).put("owner_id", doc.getLong("owner_id")).put("access_key", doc.getString("access_key"))
                .put("duration", doc.getInt("duration")).put("link_ogg", doc.getString("link_ogg")).put("link_mp3", doc.getString("link_mp3"))
                .put("waveform", new JSONArray()).put("transcript", doc.optString("transcript"));
    }

    private JSONObject uploadServer(String method, StandIns.Request r, long[] account) throws Exception {
        long owner = account[0];
        if (!r.param("group_id").isEmpty()) {
            JSONObject group = group(Long.parseLong(r.param("group_id")));
            if (group.optInt("docs_disabled") == 1) throw new VkError(15, "Access denied: documents are disabled in this community");
            owner = -group.getLong("id");
        }
        String token = "u" + UUID.randomUUID().toString().substring(0, 12);
        String kind = method.startsWith("photos") ? "photo" : r.param("type").equals("audio_message") ? "audio_message" : "doc";
        uploads.put(token, new JSONObject().put("owner", owner).put("kind", kind));
        return new JSONObject().put("upload_url", "https://pu.vk.com/c/upload.php?t=" + token).put("album_id", -14).put("user_id", account[0]);
    }

    private JSONObject upload(StandIns.Request r) throws Exception {
        JSONObject target = uploads.get(r.param("t"));
        if (target == null) return new JSONObject().put("error", "invalid_upload");
        String field = target.getString("kind").equals("photo") ? "photo" : "file";
        byte[] data = r.part(field);
        if (data == null || data.length == 0) return new JSONObject().put("error", "no_file");
        String disposition = new String(r.body, 0, Math.min(r.body.length, 600), StandardCharsets.ISO_8859_1);
        String fileName = disposition.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
        if (target.getString("kind").equals("audio_message") && !Media.isOgg(data)) {
            try { // other audio (an MP3) becomes an Ogg voice message, as VK transcodes it
                data = Media.encode(data, "opus");
            } catch (java.io.IOException e) {
                return new JSONObject().put("error", "wrong_file");
            }
        }
        String handle = "f" + (++nextId);
        files.put(handle, data);
        if (target.getString("kind").equals("photo"))
            return new JSONObject().put("server", 1).put("photo", "[{\"handle\":\"" + handle + "\"}]").put("hash", handle.hashCode());
        if (!target.getString("kind").equals("audio_message")) {
            if (ext(fileName).equals("mp3")) return new JSONObject().put("error", "wrong_mp3_file");
            if (Set.of("exe", "apk", "bat", "cmd", "msi", "dll").contains(ext(fileName))) return new JSONObject().put("error", "wrong_file");
        }
        return new JSONObject().put("file", handle + "|" + target.getLong("owner") + "|" + target.getString("kind") + "|" + fileName);
    }

    private JSONObject docsSave(StandIns.Request r, long me) throws Exception {
        String[] file = r.param("file").split("\\|", 4);
        byte[] data = file.length == 4 ? files.get(file[0]) : null;
        if (data == null) throw new VkError(100, "One of the parameters specified was missing or invalid: file is undefined");
        String title = r.param("title").isEmpty() ? file[3] : r.param("title");
        JSONObject doc = newDoc(Long.parseLong(file[1]), title, data, file[2], now());
        if (file[2].equals("audio_message")) return new JSONObject().put("type", "audio_message").put("audio_message", audioMessageJson(doc));
        return new JSONObject().put("type", "doc").put("doc", docJson(doc));
    }

    private JSONArray docsOf(long owner) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject d : docs.values()) if (d.getLong("owner_id") == owner && !d.optBoolean("deleted")) list.add(d);
        Collections.reverse(list);
        JSONArray items = new JSONArray();
        for (JSONObject d : list) items.put(docJson(d));
        return items;
    }

    private JSONObject docsGet(StandIns.Request r, long me) throws Exception {
        return page(docsOf(longParam(r, "owner_id", me)), r, 2000);
    }

    private JSONObject docsSearch(StandIns.Request r, long me) throws Exception {
        JSONArray found = new JSONArray();
        String q = r.param("q").toLowerCase(Locale.ROOT);
        for (JSONObject d : docs.values())
            if (!d.optBoolean("deleted") && d.getString("kind").equals("doc") && d.getString("title").toLowerCase(Locale.ROOT).contains(q))
                found.put(docJson(d));
        return page(found, r, 20);
    }

    /**
     * The access key part of each id is ignored, so any stored document is returned to any caller.
     */
    private JSONArray docsById(String ids, long me) throws Exception {
        JSONArray list = new JSONArray();
        for (String id : list(ids)) {
            String[] parts = id.split("_");
            JSONObject doc = docs.get(parts[0] + "_" + parts[1]);
            if (doc != null && !doc.optBoolean("deleted")) list.put(docJson(doc));
        }
        return list;
    }

    private Object docsAdd(StandIns.Request r, long me) throws Exception {
        JSONObject doc = docs.get(r.param("owner_id") + "_" + r.param("doc_id"));
        if (doc == null || doc.optBoolean("deleted")) throw new VkError(1150, "Invalid document id");
        String handle = doc.getString("url").split("/")[4];
        return newDoc(me, doc.getString("title"), files.get(handle), "doc", now()).getLong("id");
    }

    private JSONObject ownDoc(StandIns.Request r, long me) throws Exception {
        JSONObject doc = docs.get(r.param("owner_id") + "_" + r.param("doc_id"));
        if (doc == null || doc.optBoolean("deleted")) throw new VkError(1150, "Invalid document id");
        if (doc.getLong("owner_id") != me) throw new VkError(15, "Access denied");
        return doc;
    }

    private Object docsDelete(StandIns.Request r, long me) throws Exception {
        ownDoc(r, me).put("deleted", true);
        return 1;
    }

    private void serveFile(StandIns.Request r) throws Exception {
        String[] parts = r.path.split("/");
        if (r.path.startsWith("/img/")) {
            // /img/<key>_<size>.png: an avatar or photo placeholder of that size
            String name = parts[2].replace(".png", "");
            String[] size = name.substring(name.lastIndexOf('_') + 1).split("x");
            int w = Integer.parseInt(size[0]), h = size.length > 1 ? Integer.parseInt(size[1]) : w;
            r.send(200, "image/png", Media.image(name.substring(0, name.lastIndexOf('_')), w, h));
        } else if (r.path.startsWith("/doc/") && parts.length > 3 && files.containsKey(parts[2])) {
            r.send(200, parts[3].equals("preview.png") ? "image/png" : "application/octet-stream",
                    parts[3].equals("preview.png") ? Media.image(parts[2], 240, 180) : files.get(parts[2]));
        } else if (r.path.startsWith("/audio/") && files.containsKey(parts[2].replace(".ogg", ""))) {
            String name = parts[2];
            r.send(200, name.endsWith(".mp3") ? "audio/mpeg" : "audio/ogg", files.get(name.endsWith(".mp3") ? name : name.replace(".ogg", "")));
        } else if (r.host.endsWith("vk.com") || r.host.equals("vk.me")) {
            // Any other vk.com or vk.me page is a placeholder HTML page naming its path.
            r.send(200, "text/html; charset=utf-8", ("<html><body><h1>VK</h1><p>" + r.path + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            r.send(404, "text/plain", new byte[0]);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Photos, albums

    private JSONObject newPhoto(long owner, long album, String text, int w, int h, long date) throws JSONException {
        long id = ++nextId;
        JSONArray sizes = new JSONArray();
        String key = "photo" + owner + "_" + id;
        int[][] dims = {{75, 75 * h / w}, {130, 130 * h / w}, {604, 604 * h / w}, {807, 807 * h / w}};
        String[] types = {"s", "m", "x", "y"};
        for (int i = 0; i < types.length; i++)
            sizes.put(new JSONObject().put("type", types[i]).put("width", dims[i][0]).put("height", dims[i][1])
                    .put("url", IMAGES + "/img/" + key + "_" + dims[i][0] + "x" + dims[i][1] + ".png"));
        JSONObject photo = new JSONObject().put("id", id).put("owner_id", owner).put("album_id", album).put("text", text)
                .put("date", date).put("access_key", "p" + id).put("sizes", sizes).put("can_comment", 1);
        photos.put(owner + "_" + id, photo);
        return photo;
    }

    private JSONObject photoJson(JSONObject photo, long me, boolean extended) throws JSONException {
        JSONObject json = new JSONObject(photo.toString());
        json.remove("deleted");
        if (extended) {
            String key = photo.getLong("owner_id") + "_" + photo.getLong("id");
            json.put("likes", likesJson("photo", key, me)).put("comments", new JSONObject().put("count", count("photos" + key)));
        }
        return json;
    }

    private int count(String commentsKey) throws JSONException {
        int n = 0;
        for (JSONObject c : comments.getOrDefault(commentsKey, Collections.emptyList())) if (!c.optBoolean("deleted")) n++;
        return n;
    }

    private JSONObject photosGet(StandIns.Request r, long me) throws Exception {
        long owner = longParam(r, "owner_id", me);
        String album = r.param("album_id").equals("wall") ? "-7" : r.param("album_id").equals("saved") ? "-15" : r.param("album_id");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : photos.values())
            if (p.getLong("owner_id") == owner && String.valueOf(p.getLong("album_id")).equals(album) && !p.optBoolean("deleted")) list.add(p);
        if (r.param("rev").equals("1")) Collections.reverse(list);
        JSONArray items = new JSONArray();
        for (JSONObject p : list) items.put(photoJson(p, me, false));
        return page(items, r, 50);
    }

    /**
     * Likes and comments are always added here; VK adds them only with extended=1.
     */
    private JSONArray photosById(String ids, long me) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : list(ids)) {
            String[] parts = id.split("_");
            JSONObject photo = photos.get(parts[0] + "_" + parts[1]);
            if (photo != null) list.put(photoJson(photo, me, true));
        }
        return list;
    }

    private JSONObject photoAlbums(StandIns.Request r, long me) throws Exception {
        long owner = longParam(r, "owner_id", me);
        List<String> wanted = list(r.param("album_ids"));
        JSONArray items = new JSONArray();
        Map<String, String> all = new LinkedHashMap<>();
        all.put("-7", "Wall photos");
        for (JSONObject a : albums.values()) if (a.getLong("owner") == owner) all.put(String.valueOf(a.getLong("id")), a.getString("title"));
        for (Map.Entry<String, String> album : all.entrySet()) {
            if (!wanted.isEmpty() && !wanted.contains(album.getKey())) continue;
            JSONObject cover = null;
            int size = 0;
            for (JSONObject p : photos.values())
                if (p.getLong("owner_id") == owner && String.valueOf(p.getLong("album_id")).equals(album.getKey()) && !p.optBoolean("deleted")) {
                    size++;
                    cover = p;
                }
            if (size == 0 && album.getKey().equals("-7")) continue;
            JSONObject seedAlbum = albums.get(owner + "_" + album.getKey());
            items.put(new JSONObject().put("id", Long.parseLong(album.getKey())).put("owner_id", owner).put("title", album.getValue())
                    .put("description", seedAlbum == null ? "" : seedAlbum.optString("description")).put("size", size)
                    .put("updated", seedAlbum == null ? now() : seedAlbum.getLong("updated"))
                    .put("thumb_src", cover == null ? "" : cover.getJSONArray("sizes").getJSONObject(1).getString("url")));
        }
        return page(items, r, 100);
    }

    private Object photoCopy(StandIns.Request r, long me) throws Exception {
        JSONObject photo = photos.get(r.param("owner_id") + "_" + r.param("photo_id"));
        if (photo == null) throw new VkError(100, "One of the parameters specified was missing or invalid: photo is undefined");
        JSONObject big = photo.getJSONArray("sizes").getJSONObject(3);
        return newPhoto(me, -15, photo.optString("text"), big.getInt("width"), big.getInt("height"), now()).getLong("id");
    }

    private Object setDeleted(Map<String, JSONObject> items, String key, long me, boolean deleted) throws Exception {
        JSONObject item = items.get(key);
        if (item == null) throw new VkError(100, "One of the parameters specified was missing or invalid: id is undefined");
        long owner = item.getLong("owner_id");
        boolean allowed = owner == me || (owner < 0 && contains(group(-owner).getJSONArray("admins"), me));
        if (!allowed) throw new VkError(15, "Access denied");
        item.put("deleted", deleted);
        return 1;
    }

    /**
     * server and hash are not checked, and the saved photo always gets 800x600 sizes, whatever
     * image was uploaded.
     */
    private JSONArray saveWallPhoto(StandIns.Request r, long me) throws Exception {
        String handle = new JSONArray(r.param("photo")).getJSONObject(0).getString("handle");
        if (!files.containsKey(handle)) throw new VkError(100, "One of the parameters specified was missing or invalid: photo is undefined");
        return new JSONArray().put(photoJson(newPhoto(me, -14, "", 800, 600, now()), me, false));
    }

    // ---------------------------------------------------------------------------------------------
    // Walls, attachments, likes, polls, videos

    private JSONObject newPost(long owner, long from, String text, JSONArray attachments, long date) throws JSONException {
        long id = ++nextId;
        JSONObject post = new JSONObject().put("id", id).put("owner_id", owner).put("from_id", from).put("date", date)
                .put("text", text).put("attachments", attachments);
        posts.put(owner + "_" + id, post);
        return post;
    }

    /** Attachment objects for refs such as "photo101_5", "doc101_7_k7", "wall-201_3", "video101_9". */
    private JSONArray attachments(List<String> refs, long viewer) throws Exception {
        JSONArray list = new JSONArray();
        for (String ref : refs) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("([a-z_]+)(-?\\d+)_(\\d+)").matcher(ref);
            if (!m.lookingAt()) throw new VkError(100, "One of the parameters specified was missing or invalid: attachment " + ref);
            String key = m.group(2) + "_" + m.group(3);
            boolean found = m.group(1).equals("doc") ? docs.containsKey(key) : m.group(1).equals("photo") ? photos.containsKey(key)
                    : m.group(1).equals("wall") ? posts.containsKey(key) : m.group(1).equals("video") ? videos.containsKey(key)
                    : m.group(1).equals("market") && products.containsKey(key);
            if (!found) throw new VkError(100, "One of the parameters specified was missing or invalid: attachment " + ref);
            list.put(new JSONObject().put("type", m.group(1)).put("ref", key));
        }
        return list;
    }

    /** Seed attachments, named "photo:<text>", "doc:<title>", "wall:<text>" or "video:<title>". */
    private JSONArray attachments(JSONArray refs, long viewer) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; refs != null && i < refs.length(); i++) {
            String[] ref = refs.getString(i).split(":", 2);
            Map<String, JSONObject> items = ref[0].equals("photo") ? photos : ref[0].equals("doc") ? docs : ref[0].equals("wall") ? posts : videos;
            for (Map.Entry<String, JSONObject> e : items.entrySet())
                if (e.getValue().optString(ref[0].equals("doc") || ref[0].equals("video") ? "title" : "text").equals(ref[1])) list.add(ref[0] + e.getKey());
        }
        return attachments(list, viewer);
    }

    /** The stored refs as the full objects VK's answers carry. */
    private JSONArray attachmentsJson(JSONArray refs, long viewer) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject a : objects(refs)) {
            String type = a.getString("type");
            if (type.equals("poll")) {
                list.put(new JSONObject().put("type", "poll").put("poll", pollJson(polls.get(a.getString("poll_ref")), viewer)));
                continue;
            }
            String key = a.getString("ref");
            switch (type) {
                case "doc":
                    JSONObject doc = docs.get(key);
                    if (doc.getString("kind").equals("audio_message"))
                        list.put(new JSONObject().put("type", "audio_message").put("audio_message", audioMessageJson(doc)));
                    else list.put(new JSONObject().put("type", "doc").put("doc", docJson(doc)));
                    break;
                case "photo": list.put(new JSONObject().put("type", "photo").put("photo", photoJson(photos.get(key), viewer, false))); break;
                case "wall": { // as attached, a post names its wall's owner as to_id
                    JSONObject post = postJson(posts.get(key), viewer);
                    list.put(new JSONObject().put("type", "wall").put("wall", post.put("to_id", post.get("owner_id"))));
                    break;
                }
                case "video": list.put(new JSONObject().put("type", "video").put("video", videoJson(videos.get(key), key))); break;
                case "market": list.put(new JSONObject().put("type", "market").put("market", productJson(products.get(key), key))); break;
            }
        }
        return list;
    }

    private JSONObject videoJson(JSONObject v, String key) throws JSONException {
        return new JSONObject().put("id", v.getLong("id")).put("owner_id", v.getLong("owner")).put("title", v.getString("title"))
                .put("duration", v.getInt("duration")).put("access_key", v.getString("access_key")).put("date", v.getLong("date"))
                .put("photo_320", IMAGES + "/img/video" + key + "_320x180.png").put("image", new JSONArray().put(new JSONObject()
                        .put("url", IMAGES + "/img/video" + key + "_320x180.png").put("width", 320).put("height", 180)))
                .put("comments", count("video" + key));
    }

    private JSONObject productJson(JSONObject m, String key) throws JSONException {
        return new JSONObject().put("id", m.getLong("id")).put("owner_id", m.getLong("owner")).put("title", m.getString("title"))
                .put("description", m.optString("description")).put("price", new JSONObject().put("text", m.getString("price")))
                .put("thumb_photo", IMAGES + "/img/market" + key + "_200.png");
    }

    private JSONObject likesJson(String type, String key, long me) throws JSONException {
        int n = 0;
        for (String like : likes) if (like.startsWith(type + ":" + key + ":")) n++;
        return new JSONObject().put("count", n).put("user_likes", likes.contains(type + ":" + key + ":" + me) ? 1 : 0).put("can_like", 1);
    }

    private JSONObject postJson(JSONObject post, long me) throws Exception {
        String key = post.getLong("owner_id") + "_" + post.getLong("id");
        // reposts.count is always 0 here, even after wall.repost.
        JSONObject json = new JSONObject().put("id", post.getLong("id")).put("owner_id", post.getLong("owner_id"))
                .put("from_id", post.getLong("from_id")).put("date", post.getLong("date")).put("text", post.getString("text"))
                .put("attachments", attachmentsJson(post.getJSONArray("attachments"), me)).put("likes", likesJson("post", key, me))
                .put("reposts", new JSONObject().put("count", 0).put("user_reposted", 0))
                .put("comments", new JSONObject().put("count", count("wall" + key)).put("can_post", 1))
                .put("can_delete", post.getLong("owner_id") == me ? 1 : 0).put("post_type", "post");
        if (post.has("copy_of")) {
            JSONObject original = posts.get(post.getString("copy_of"));
            if (original != null) json.put("copy_history", new JSONArray().put(postJson(original, me)));
        }
        return json;
    }

    private JSONArray wallById(String ids, long me) throws Exception {
        JSONArray list = new JSONArray();
        for (String id : list(ids)) {
            JSONObject post = posts.get(id);
            if (post != null && !post.optBoolean("deleted")) list.put(postJson(post, me));
        }
        return list;
    }

    private JSONObject repost(StandIns.Request r, long me) throws Exception {
        String object = r.param("object");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("wall(-?\\d+_\\d+)").matcher(object);
        JSONArray attachments = new JSONArray();
        JSONObject post = newPost(me, me, r.param("message"), attachments, now());
        if (m.matches()) post.put("copy_of", m.group(1));
        else post.put("attachments", attachments(list(object), me));
        // reposts_count and likes_count are fixed at 1 and 0, not the original post's counts that
        // VK returns.
        return new JSONObject().put("success", 1).put("post_id", post.getLong("id")).put("reposts_count", 1).put("likes_count", 0);
    }

    private JSONObject like(StandIns.Request r, long me, boolean add) throws Exception {
        String type = r.param("type"), key = r.param("owner_id") + "_" + r.param("item_id");
        if (add) likes.add(type + ":" + key + ":" + me);
        else likes.remove(type + ":" + key + ":" + me);
        return new JSONObject().put("likes", likesJson(type, key, me).getInt("count"));
    }

    private JSONObject pollJson(JSONObject poll, long me) throws JSONException {
        JSONArray answers = new JSONArray(), answerIds = new JSONArray();
        int total = 0;
        for (JSONObject a : objects(poll.getJSONArray("answers"))) total += a.getJSONArray("votes").length();
        for (JSONObject a : objects(poll.getJSONArray("answers"))) {
            int votes = a.getJSONArray("votes").length();
            answers.put(new JSONObject().put("id", a.getLong("id")).put("text", a.getString("text")).put("votes", votes)
                    .put("rate", total == 0 ? 0 : 100.0 * votes / total));
            if (contains(a.getJSONArray("votes"), me)) answerIds.put(a.getLong("id"));
        }
        return new JSONObject().put("id", poll.getLong("id")).put("owner_id", poll.getLong("owner_id")).put("question", poll.getString("question"))
                .put("votes", total).put("answers", answers).put("answer_ids", answerIds).put("multiple", poll.optBoolean("multiple"))
                .put("anonymous", false).put("can_vote", answerIds.length() == 0).put("disable_unvote", false).put("created", now() - 3600);
    }

    private Object vote(StandIns.Request r, long me, boolean add) throws Exception {
        JSONObject poll = polls.get(r.param("owner_id") + "_" + r.param("poll_id"));
        if (poll == null) throw new VkError(100, "One of the parameters specified was missing or invalid: poll_id is undefined");
        List<String> ids = list(r.param("answer_ids"));
        for (JSONObject a : objects(poll.getJSONArray("answers"))) {
            JSONArray votes = a.getJSONArray("votes");
            for (int i = votes.length() - 1; i >= 0; i--) if (votes.getLong(i) == me && (!add || ids.isEmpty())) votes.remove(i);
            if (add && ids.contains(String.valueOf(a.getLong("id"))) && !contains(votes, me)) votes.put(me);
        }
        return 1;
    }

    private JSONObject videosGet(StandIns.Request r) throws Exception {
        JSONArray items = new JSONArray();
        for (String id : list(r.param("videos"))) {
            String[] parts = id.split("_");
            JSONObject v = videos.get(parts[0] + "_" + parts[1]);
            if (v == null) continue;
            if (!v.getString("access_key").equals(parts.length > 2 ? parts[2] : "") && v.getLong("owner") > 0)
                continue; // a private video needs its access key
            items.put(videoJson(v, parts[0] + "_" + parts[1]).put("player", "https://vk.com/video_ext.php?oid=" + parts[0] + "&id=" + parts[1]));
        }
        return new JSONObject().put("count", items.length()).put("items", items);
    }

    // ---------------------------------------------------------------------------------------------
    // Comments of posts, photos, videos, products and topics

    private JSONObject addComment(String key, long from, String text, JSONArray attachments, long replyTo, long date) throws Exception {
        JSONObject c = new JSONObject().put("id", ++nextId).put("from_id", from).put("date", date).put("text", text).put("attachments", attachments);
        if (replyTo != 0) {
            for (JSONObject other : comments.getOrDefault(key, Collections.emptyList()))
                if (other.getLong("id") == replyTo) c.put("reply_to_comment", replyTo).put("reply_to_user", other.getLong("from_id"));
        }
        comments.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
        return c;
    }

    private Object commentsApi(String method, StandIns.Request r, long[] account) throws Exception {
        String section = method.substring(0, method.indexOf('.')), action = method.substring(method.indexOf('.') + 1);
        long me = account[0];
        String owner = section.equals("board") ? "-" + r.param("group_id") : r.param("owner_id");
        String item = r.param(section.equals("wall") ? "post_id" : section.equals("photos") ? "photo_id" : section.equals("video") ? "video_id"
                : section.equals("market") ? "item_id" : "topic_id");
        String key = (section.equals("photos") ? "photos" : section) + owner + "_" + item;
        if (section.equals("wall")) {
            JSONObject post = posts.get(owner + "_" + item);
            if (post == null || post.optBoolean("deleted")) throw new VkError(15, "Access denied: post was deleted");
        }
        if (section.equals("photos") && !action.equals("getComments")) need(account, "photos");
        switch (action) {
            case "getComments": {
                // need_likes is optional in VK; a call without it fails here with error 100.
                if (r.param("need_likes").isEmpty()) throw new VkError(100, "need_likes is required here");
                JSONObject closed = section.equals("video") ? videos.get(owner + "_" + item) : null;
                if (closed != null && closed.optBoolean("comments_closed")) throw new VkError(7, "Permission to perform this action is denied");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject c : comments.getOrDefault(key, Collections.emptyList())) if (!c.optBoolean("deleted")) list.add(c);
                if (!r.param("start_comment_id").isEmpty()) {
                    List<JSONObject> after = new ArrayList<>();
                    boolean started = false;
                    for (JSONObject c : list) {
                        if (c.getString("id").equals(r.param("start_comment_id"))) started = true;
                        if (started) after.add(c);
                    }
                    list = after;
                }
                if (!r.param("sort").equals("asc")) Collections.reverse(list);
                JSONArray items = new JSONArray();
                Set<Long> ids = new HashSet<>();
                for (JSONObject c : list) {
                    // A topic comment is liked under the type board_comment here; VK names that
                    // type topic_comment.
                    JSONObject json = new JSONObject(c.toString()).put("likes", likesJson(section.equals("wall") ? "comment" : section.replace("photos", "photo") + "_comment", owner + "_" + c.getLong("id"), me))
                            .put("can_edit", c.getLong("from_id") == me ? 1 : 0).put("attachments", attachmentsJson(c.getJSONArray("attachments"), me));
                    items.put(json);
                    ids.add(c.getLong("from_id"));
                }
                JSONObject answer = page(items, r, 20);
                answer.put("count", list.size());
                putProfiles(answer, ids, me);
                return answer;
            }
            case "createComment":
            case "addComment": {
                // A wall comment's text comes from the text parameter here, though VK's
                // wall.createComment names it message.
                String text = r.param(section.equals("wall") ? "text" : "message");
                JSONArray attachments = attachments(list(r.param("attachments")), me);
                if (text.trim().isEmpty() && attachments.length() == 0) throw new VkError(100, "One of the parameters specified was missing or invalid: message is empty");
                long from = r.param("from_group").equals("1") && owner.startsWith("-") && contains(group(Long.parseLong(owner)).getJSONArray("admins"), me)
                        ? Long.parseLong(owner) : me;
                JSONObject c = addComment(key, from, text, attachments, longParam(r, "reply_to_comment", 0), now());
                return new JSONObject().put("comment_id", c.getLong("id"));
            }
            default: {
                for (JSONObject c : comments.getOrDefault(key, Collections.emptyList())) {
                    if (c.getString("id").equals(r.param("comment_id"))) {
                        boolean own = c.getLong("from_id") == me || owner.equals(String.valueOf(me))
                                || (owner.startsWith("-") && contains(group(Long.parseLong(owner)).getJSONArray("admins"), me));
                        if (!own) throw new VkError(15, "Access denied");
                        c.put("deleted", action.equals("deleteComment"));
                        return 1;
                    }
                }
                throw new VkError(100, "One of the parameters specified was missing or invalid: comment_id is undefined");
            }
        }
    }

    /** A message in the seed's chats, for tests: the text of the newest message from the user to the peer. */
    public synchronized String lastText(long from, long to) throws JSONException {
        String text = null;
        for (JSONObject m : messages) if (m.getLong("from") == from && m.getLong("to") == to) text = m.getString("text");
        return text;
    }

    /** Sends a message as another user (as a person would, for tests and the start's steps). */
    public synchronized long sendAs(long from, long to, String text) throws Exception {
        JSONObject msg = newMessage(from, to, text, new JSONArray(), now());
        readAll(from, msg);
        pushNewMessage(msg);
        return msg.getLong("id");
    }

    /** The newest post on the owner's wall, as the API answers it. */
    public synchronized JSONObject lastPost(long owner) throws Exception {
        JSONObject last = null;
        for (JSONObject p : posts.values()) if (p.getLong("owner_id") == owner) last = p;
        return last == null ? null : wallById(owner + "_" + last.getLong("id"), owner).getJSONObject(0);
    }

    /** The attachments of the newest message from the user to the peer, as the API answers them. */
    public synchronized JSONArray lastAttachments(long from, long to) throws Exception {
        JSONObject last = null;
        for (JSONObject m : messages) if (m.getLong("from") == from && m.getLong("to") == to) last = m;
        return last == null ? null : attachmentsJson(last.getJSONArray("attachments"), from);
    }
}
