// Stand-ins for the app's own servers and the other outside services it calls (none of them can be
// had here), part of StandIns (see APP-SERVERS.md): the config and promos, the meme collections
// and their audio, the speechkit TTS, Amazon Polly with Cognito (sign-in is not rebuilt: Cognito
// hands out plain credentials), the time servers, the other-apps list, placeholder images and the
// crash report host. Seeded from stubs/data/app.json; every voice is spoken by espeak-ng.
package com.melvevex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Routes each request by host, and for the app's own hosts by path, to answers built from the
 * seed, the clock or espeak-ng speech, and records the host and path of each. Where it imitates
 * public services it does less than they do: Cognito accepts any identity pool, Polly checks only
 * that some signature is present, and the time services answer every path with a single field.
 */
public final class AppServers implements StandIns.Site {
    private final JSONObject seed;
    private final Map<String, String> cachedSynthesized = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private String configBody;

    AppServers(String seedJson) throws Exception {
        seed = new JSONObject(seedJson);
        configBody = seed.getJSONObject("config").toString();
    }

    /** Replaces the config the servers answer (a test may make it broken). */
    public void setConfigBody(String body) {
        configBody = body;
    }

    /** The host and path of every request so far. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public void handle(StandIns.Request r) throws Exception {
        requests.add(r.host + r.path);
        String path = r.path;
        if (r.host.startsWith("cognito-identity.")) {
            cognito(r);
        } else if (r.host.startsWith("polly.")) {
            polly(r);
        } else if (r.host.equals("worldtimeapi.org")) {
            // worldtimeapi.org answers its timezone paths with many fields; here every path gets
            // only unixtime.
            r.json(new JSONObject().put("unixtime", now()));
        } else if (r.host.equals("worldclockapi.com")) {
            // Only currentDateTime is given, to the minute and in GMT, for any path; the service's
            // other fields are left out.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            r.json(new JSONObject().put("currentDateTime", format.format(new Date())));
        } else if (r.host.equals("crash-reports.example")) {
            System.err.println("[stubs] crash report: " + new String(r.body, StandardCharsets.UTF_8));
            r.send(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else if (r.host.equals("promo-apps.example")) {
            r.json(seed.getJSONObject("other_apps"));
        } else if (r.host.equals("images.example")) {
            r.send(200, "image/png", Media.image(path, 480, 320));
        } else if (path.endsWith("/app_config.json")) {
            r.send(200, "application/json", configBody.getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/promo/list.json")) {
            r.json(seed.getJSONArray("promos"));
        } else if (r.host.equals("memes-host.example")) {
            memes(r);
        } else if (r.host.equals("api.example") && path.startsWith("/tts/")) {
            speechkit(r);
        } else {
            r.send(404, "text/plain", new byte[0]);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Meme collections (Firebase-like: ?orderBy="id"&startAt=N&limitToFirst=M)

    private static JSONArray page(JSONArray entries, StandIns.Request r) throws Exception {
        long startAt = r.param("startAt").isEmpty() ? 0 : Long.parseLong(r.param("startAt"));
        int limit = r.param("limitToFirst").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(r.param("limitToFirst"));
        JSONArray page = new JSONArray();
        for (int i = 0; i < entries.length() && page.length() < limit; i++)
            if (entries.getJSONObject(i).getLong("id") >= startAt) page.put(entries.getJSONObject(i));
        return page;
    }

    /** A collection's items: the seed's list, or "count" generated ones named by "title" (e.g. "Sound %d"). */
    private JSONArray items(JSONObject collection) throws Exception {
        JSONArray items = new JSONArray();
        String name = collection.getString("name");
        if (collection.has("generate")) {
            JSONObject generate = collection.getJSONObject("generate");
            for (int id = 1; id <= generate.getInt("count"); id++)
                items.put(item(name, id, String.format(Locale.US, generate.getString("title"), id), ""));
            return items;
        }
        for (int i = 0; i < collection.getJSONArray("items").length(); i++) {
            JSONObject item = new JSONObject(collection.getJSONArray("items").getJSONObject(i).toString());
            if (!item.has("type")) item = item(name, item.getInt("id"), item.getString("title"), item.optString("ext"));
            items.put(item);
        }
        return items;
    }

    private JSONObject item(String collection, int id, String title, String ext) throws Exception {
        String url = "https://memes-host.example/audio/" + collection + "/" + id + (ext.equals("mp") ? ".mp3" : ".ogg")
                + "?text=" + java.net.URLEncoder.encode(title, "UTF-8");
        JSONObject item = new JSONObject().put("id", id).put("title", title).put("url", url);
        if (!ext.isEmpty()) item.put("ext", ext);
        return item;
    }

    private void memes(StandIns.Request r) throws Exception {
        String path = r.path;
        if (path.startsWith("/audio/")) {
            r.send(200, path.endsWith(".mp3") ? "audio/mpeg" : "audio/ogg", Media.speak(r.param("text"), "en", path.endsWith(".mp3") ? "mp3" : "opus"));
            return;
        }
        JSONObject memes = seed.getJSONObject("memes");
        if (path.endsWith("/collections/update_time.json")) {
            r.json(memes.getLong("update_time"));
        } else if (path.endsWith("/collections/items.json")) {
            r.json(page(memes.getJSONArray("collections"), r));
        } else if (path.contains("/items_list/")) {
            String name = path.replaceAll(".*/items_list/([^/]+)/.*", "$1");
            JSONObject collection = null;
            for (int i = 0; i < memes.getJSONArray("collections").length(); i++) {
                JSONObject c = memes.getJSONArray("collections").getJSONObject(i);
                if (name.equals(c.optString("name"))) collection = c;
            }
            if (collection == null) r.json("null");
            else if (path.endsWith("/v.json")) r.json(collection.getInt("v"));
            else r.json(page(items(collection), r));
        } else {
            r.send(404, "text/plain", new byte[0]);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Speechkit TTS

    private void speechkit(StandIns.Request r) throws Exception {
        JSONObject speechkit = seed.getJSONObject("speechkit");
        String method = r.path.substring(r.path.lastIndexOf('/') + 1);
        switch (method) {
            case "getVoicesList":
                r.json(new JSONObject().put("ok", true).put("items", speechkit.getJSONArray("voices")));
                return;
            case "getServerTime":
                r.json(new JSONObject().put("unixtime", now()));
                return;
            case "synthesize": {
                String text = r.param("text");
                if (text.trim().isEmpty()) {
                    r.json(new JSONObject().put("ok", false).put("error", "empty_text"));
                } else if (text.length() > speechkit.getInt("max_length")) {
                    r.json(new JSONObject().put("ok", false).put("error", "text_length_exceeded"));
                } else {
                    // the mood changes the pitch: good speaks higher, evil lower
                    String emotion = r.param("emotion");
                    String voice = r.param("voice") + (emotion.equals("good") ? "+f2" : emotion.equals("evil") ? "+m3" : "");
                    String url = "https://api.example/tts/voice.ogg?voice=" + java.net.URLEncoder.encode(voice, "UTF-8")
                            + "&text=" + java.net.URLEncoder.encode(text, "UTF-8");
                    r.json(new JSONObject().put("ok", true).put("voice_url", url));
                }
                return;
            }
            case "voice.ogg":
                r.send(200, "audio/ogg", Media.speak(r.param("text"), r.param("voice"), "opus"));
                return;
            case "cacheSynthesized":
                cachedSynthesized.put(r.param("type") + ":" + r.param("hash"), r.param("url"));
                r.json(new JSONObject().put("ok", true));
                return;
            case "getCachedSynthesize": {
                String url = cachedSynthesized.get(r.param("type") + ":" + r.param("hash"));
                r.json(url == null ? new JSONObject().put("ok", false) : new JSONObject().put("ok", true).put("url", url));
                return;
            }
            default:
                r.send(404, "text/plain", new byte[0]);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Amazon Cognito and Polly

    private void cognito(StandIns.Request r) throws Exception {
        String target = r.header("X-Amz-Target");
        JSONObject request = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
        // Unlike Cognito, no pool is checked: any IdentityPoolId, even a missing one, yields an
        // identity, and the same pool string always yields the same one.
        String identity = "eu-west-1:00000000-stub-0000-0000-" + String.format("%012d", Math.abs(request.optString("IdentityPoolId").hashCode()));
        if (target != null && target.endsWith("GetId")) {
            r.send(200, "application/x-amz-json-1.1", new JSONObject().put("IdentityId", identity).toString().getBytes(StandardCharsets.UTF_8));
        } else {
            // Every target other than GetId is answered with these fixed credentials, and no
            // logins are checked; the keys are plain strings, not the temporary AWS keys that
            // Cognito issues.
            JSONObject credentials = new JSONObject().put("AccessKeyId", "STUBACCESSKEY").put("SecretKey", "stub-secret-key")
                    .put("SessionToken", "stub-session-token").put("Expiration", now() + 3600);
            r.send(200, "application/x-amz-json-1.1", new JSONObject().put("IdentityId", request.optString("IdentityId", identity))
                    .put("Credentials", credentials).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void polly(StandIns.Request r) throws Exception {
        JSONObject voices = seed.getJSONObject("polly");
        if (r.path.equals("/v1/voices")) {
            JSONArray list = new JSONArray();
            for (String language : voices.keySet()) {
                if (!r.param("LanguageCode").isEmpty() && !r.param("LanguageCode").equals(language)) continue;
                for (int i = 0; i < voices.getJSONArray(language).length(); i++) {
                    JSONObject v = voices.getJSONArray(language).getJSONObject(i);
                    list.put(new JSONObject().put("Id", v.getString("Id")).put("Name", v.getString("Id")).put("Gender", v.getString("Gender"))
                            .put("LanguageCode", language).put("LanguageName", language));
                }
            }
            r.json(new JSONObject().put("Voices", list));
        } else if (r.path.equals("/v1/speech")) {
            // Polly verifies the SigV4 signature; here any X-Amz-Signature parameter or any
            // Authorization header passes.
            if (r.param("X-Amz-Signature").isEmpty() && r.header("Authorization") == null) {
                r.send(403, "application/json", "{\"message\":\"Missing Authentication Token\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String espeak = "en";
            // An unknown VoiceId falls back to espeak's en voice here, where Polly rejects it with
            // an error.
            for (String language : voices.keySet())
                for (int i = 0; i < voices.getJSONArray(language).length(); i++)
                    if (voices.getJSONArray(language).getJSONObject(i).getString("Id").equals(r.param("VoiceId")))
                        espeak = voices.getJSONArray(language).getJSONObject(i).getString("espeak");
            // OutputFormat is not read: the answer is always Ogg Vorbis, whatever format Polly
            // would have been asked for.
            r.send(200, "audio/ogg", Media.speak(r.param("Text"), espeak, "vorbis"));
        } else {
            r.send(404, "text/plain", new byte[0]);
        }
    }
}
