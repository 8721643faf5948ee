/*
 * Client for a text-to-speech HTTP API whose base URL can be overridden by the speechkit_host
 * setting; every request carries the v=4 parameter. It lists voices, caching them in the database
 * for a configurable number of days. It synthesizes speech through SynthesizeProcess and reads and
 * writes a shared cache of synthesized files keyed by hash. Synthesis reuses SpeechUtil's cache
 * directory and VK lookup, trying the local file, then VK, then the server, with result codes 1,
 * 2, 3 or -2.
 */
package com.melvevex.memevoicevk.utils;

import android.text.TextUtils;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.DownloadFile;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.VoiceItem;
import com.melvevex.memevoicevk.entities.VoiceYandex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YandexVoices {
    private static final String api_v = "v=4";
    private static final String host = "https://api.example/tts/api";

    /**
     * A stored setting wins whenever the key exists, even if its value is empty.
     */
    private static String getHost(){
        if (Sets.has("speechkit_host"))
            return Sets.getString("speechkit_host", YandexVoices.host);
        else
            return YandexVoices.host;
    }

    /**
     * Returns the database copy while it is younger than freq_yandex_voice_cache days (default 7,
     * that is 604800 seconds). Otherwise it fetches and re-caches the list, returning null when
     * the request fails or ok is false.
     */
    public static List<VoiceItem> getVoices(){

        // A missing timestamp reads as 0, so the age equals the current epoch seconds and the
        // cached list is skipped.
        long update_time = DBHelper.getInstance().getOptionInt("yandex_voices_list_ts", 0);

        if ((System.currentTimeMillis()/1000 - update_time) < Sets.getInteger("freq_yandex_voice_cache",7) * 86400){
            String json = DBHelper.getInstance().getOption("yandex_voices_list", "[]");
            try {
                JSONArray jArr = new JSONArray(json);
                // A parse failure here falls through to the network fetch below.
                return parseVoicesList(jArr);
            } catch (JSONException e) {e.printStackTrace();}
        }

        String url = getHost() + "/getVoicesList?"+api_v;
        try {
            String response = NetUtilsApp.getRequest(url);
            JSONObject json = new JSONObject(response);
            if (json.optBoolean("ok")){
                JSONArray jArr = json.getJSONArray("items");

                List<VoiceItem> voicesList = parseVoicesList(jArr);

                //Cache in DB
                DBHelper.getInstance().setOption("yandex_voices_list", jArr.toString());
                // Stored as epoch seconds in text form, matching the comparison above.
                DBHelper.getInstance().setOption("yandex_voices_list_ts",
                        (System.currentTimeMillis()/1000) + "");

                return voicesList;
            }

        } catch (Exception e) {e.printStackTrace();}
        return null;
    }

    /**
     * Each entry needs name, id and gender strings; a missing key throws JSONException and fails
     * the whole list.
     */
    private static List<VoiceItem> parseVoicesList(JSONArray jArr) throws JSONException{
        List<VoiceItem> voicesList = new ArrayList<>(jArr.length());
        for (int i = 0; i<jArr.length(); i++) {
            VoiceYandex v = new VoiceYandex();

            JSONObject jObj = jArr.getJSONObject(i);
            v.voiceName = jObj.getString("name");
            v.voiceId = jObj.getString("id");
            v.gender = jObj.getString("gender");
            voicesList.add(v);
        }
        return voicesList;
    }

    /**
     * The parts are joined without separators. Unknown emotions hash as "evil" and unknown
     * language ids as "ru-RU", so emotion 5 with language 0 gives the same key as emotion 2 with
     * language 9.
     */
    public static String getVoiceMd5(String text, String voice_id, int mCurrentLanguageId, int emotion){
        return Utils.getStringMD5
                (  text.toLowerCase()
                        + getEmotionName(emotion)
                        + voice_id
                        + getLanguageCode(mCurrentLanguageId)
                );
    }

    public static void synthesizeTextToSpeech(String text, String voiceId, int mCurrentLanguageId, int emotion, String owner_id,
                                              Callback callback) {
        new SynthesizeProcess(text, voiceId, mCurrentLanguageId, emotion, owner_id, callback).execute();
    }

    /**
     * Does nothing unless the url is non-empty and can_cache_sythesized is true. Otherwise it
     * posts from a separate thread and only logs the reply.
     */
    public static void cacheSynthesizedVoice(final String hash, final String voiceUrl, final String type){
        if (!TextUtils.isEmpty(voiceUrl) && Sets.getBoolean("can_cache_sythesized",false)){
            Thread t = new Thread(){
                @Override
                public void run() {
                    String result = NetUtilsApp.postRequest(getHost()+"/cacheSynthesized?"+api_v,
                            "hash", hash,
                            "url", voiceUrl,
                            "type", type
                    );
                    MyLog.log(result);
                }
            };
            t.start();
        }
    }

    /**
     * A blocking POST that returns url when ok is true. It returns null when ok is false, the
     * reply isn't JSON, or url is missing.
     */
    public static String getCachedVoice(String hash, String type){
        String url = getHost()+"/getCachedSynthesize?"+api_v;
        String result = NetUtilsApp.postRequest(url, "hash", hash, "type", type);
        MyLog.log(result);

        try{
            JSONObject jObj = new JSONObject(result);
            if (jObj.getBoolean("ok")){
                return jObj.getString("url");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the server's unixtime, or 0 on any failure, so 0 means no value was obtained.
     */
    public static int getServerTime(){
        String url = getHost() + "/getServerTime?"+api_v;
        try{
            String json = NetUtilsApp.getRequest(url);

            JSONObject jObj = new JSONObject(json);
            return jObj.getInt("unixtime");
        }catch (Exception e){}
        return 0;
    }

    private static String getEmotionName(int emotion){
        return emotion == 0 ? "neutral" : (emotion == 1 ? "good" : "evil");
    }

    private static String getLanguageCode(int mCurrentLanguageId){
        return mCurrentLanguageId == 1 ? "en-US" :
                (mCurrentLanguageId == 2 ? "tr-TR" : "ru-RU");
    }



    /**
     * Holds one request's parameters for doInBackground.
     */
    private static class SynthesizeProcess extends DataLoader {

        private Callback callback;
        private String text;
        private String voiceId;
        private int mCurrentLanguageId;
        private int emotion;
        private String owner_id;

        SynthesizeProcess(String text, String voiceId, int mCurrentLanguageId, int emotion, String owner_id,
                          Callback callback){
            this.callback = callback;
            this.text = text;
            this.voiceId = voiceId;
            this.mCurrentLanguageId = mCurrentLanguageId;
            this.emotion = emotion;
            this.owner_id = owner_id;
        }

        @Override
        public void doInBackground() {
            String url = YandexVoices.getHost()+"/synthesize?"+api_v;

            String language_code = getLanguageCode(mCurrentLanguageId);

            final String voice_md5 = getVoiceMd5(text, voiceId, mCurrentLanguageId, emotion);
            // The .opus name makes playVoice send the file to OpusPlayer.
            File voice_file = new File(SpeechUtil.getTTSCacheDir(), voice_md5+".opus");
            if (voice_file.exists() && voice_file.length()>0) {//в кеше
                callback.onCallback(voice_file, 1);
                return;
            }

            // getVKCachedVoice saves under this same hash with .opus in the same directory, so
            // vk_file and voice_file name the same path.
            File vk_file = SpeechUtil.getVKCachedVoice(voice_md5, owner_id);
            if (vk_file != null) {
                callback.onCallback(voice_file, 2);
                return;
            }

            // A form POST with the text, voice, language code and emotion name. The reply is JSON
            // with ok and either voice_url or error.
            String response = NetUtilsApp.postRequest(url, "text", text, "voice", voiceId, "lang", language_code,
                    "emotion", getEmotionName(emotion));

            try{
                JSONObject jObj = new JSONObject(response);
                if (jObj.optBoolean("ok")){
                    String voice_url = jObj.getString("voice_url");
                    // Downloads into .tmp and renames afterwards, so the cache check above never
                    // sees a partial file.
                    File voice_file_tmp = new File(voice_file.getAbsolutePath()+".tmp");

                    boolean downloaded = new DownloadFile().download(voice_url, voice_file_tmp);//synchronize
                    if (downloaded) {
                        voice_file_tmp.renameTo(voice_file);
                        callback.onCallback(voice_file, 3);
                        MyLog.log("voice size: " + voice_file.length());
                    }
                    else callback.onCallback("error download vks file", -2);
                }
                else {
                    // The server's error text is passed through, or "unknown error" when it sent
                    // none.
                    String error_text = jObj.optString("error", "unknown error");
                    callback.onCallback(error_text, -2);
                }
            }catch (Exception e){
                e.printStackTrace();
                // Any parsing or download exception is reported as -2 with its text.
                callback.onCallback("Unknown error " + e.toString(), -2);
            }
        }
    }
}
