/*
 * Turns text into speech audio through Amazon Polly and plays the resulting files.
 * synthesizeTextToSpeech looks for a voice in a chain of caches before asking Polly for a
 * presigned URL and downloading it: first a local file keyed by an MD5 of the text and voice, then
 * a VK document recorded in the database, then a remote cache reached through YandexVoices. The
 * callback reports which source was used as a numeric code. The credentials, Polly client and
 * region are static and built lazily by init, which must run before client is touched. Playback
 * goes to OpusPlayer or MediaPlayer, and the static player fields let stop() halt whichever one is
 * active.
 */
package com.melvevex.memevoicevk.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.DescribeVoicesResult;
import com.amazonaws.services.polly.model.LanguageCode;
import com.amazonaws.services.polly.model.OutputFormat;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.Voice;
import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.DownloadFile;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.App;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.VoiceItem;
import com.melvevex.memevoicevk.entities.VoicePolly;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.entities.Attachment;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONObject;

import top.oply.opuslib.OpusEvent;
import top.oply.opuslib.OpusPlayer;

public class SpeechUtil {

    /**
     * Default region, replaced in init by the identityRegion setting when that name resolves.
     */
    private static Regions MY_REGION = Regions.AP_SOUTHEAST_2;
    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static AmazonPollyPresigningClient client;
    private static MediaPlayer mediaPlayer;
    private static OpusPlayer opusPlayer;
    private static Callback mPlayerCallback;
    private static File mFileTTSCache = null;

    /**
     * Builds the directory once under the app cache dir, and recreates it with mkdirs on every
     * call if it was deleted, so callers can write into it without checking first.
     */
    public static File getTTSCacheDir(){
        if (mFileTTSCache!=null) {
            if (!mFileTTSCache.exists())mFileTTSCache.mkdirs();
            return mFileTTSCache;
        }
        else mFileTTSCache = new File(FileUtils2.getCacheDir(App.getContext()), "/tts/");
        if (!mFileTTSCache.exists()) mFileTTSCache.mkdirs();
        return mFileTTSCache;
    }


    private static void init(){
        if (credentialsProvider==null) {
            // The region name comes from settings, falling back to the default region's own name.
            String ident_region = Sets.getString("identityRegion", SpeechUtil.MY_REGION.getName());
            String identityPoolId = "";
            try {
                // The pool id is kept Base64-encoded in settings with a built-in default. If
                // decoding or the region lookup throws, the error is only logged and whatever was
                // assigned before the throw stays, so identityPoolId may remain empty and
                // MY_REGION unchanged.
                byte[] data = Base64.decode(Sets.getString("identityPoolId2",
                        "dXMtZWFzdC0yOmE2M2JiMmNiLTgyOTQtNDgxNy05ZmE3LWUyN2M5NjUzNzFjZg=="),
                        Base64.DEFAULT);
                identityPoolId = new String(data, "UTF-8");

                MY_REGION = Regions.fromName(ident_region);
            }catch (Exception e){MyLog.log(e);}

            credentialsProvider = new CognitoCachingCredentialsProvider(
                    App.getContext(),
                    identityPoolId,
                    MY_REGION);
            // Drops any identity and credentials cached from an earlier session, so the provider
            // starts fresh for this pool.
            credentialsProvider.clear();
            // Create a client that supports generation of presigned URLs.
            client = new AmazonPollyPresigningClient(credentialsProvider);

        }
    }


    /**
     * The text is lowercased before hashing, so "Hello" and "hello" with the same voice id share
     * one cache key, while changing the voice id changes the key.
     */
    public static String getVoiceMd5(String text, String voice_id){
        return Utils.getStringMD5(text.toLowerCase() + voice_id);
    }

    /**
     * Returns a local copy of a voice already uploaded to VK for this owner, or null when VK is
     * not authorized, no database record exists, no link comes back, or the download fails.
     */
    public static File getVKCachedVoice(String voice_md5, String owner_id){
        String mp3_url = getVkDocUrl(voice_md5, owner_id);

        if (mp3_url != null) {
            File mp3_file = new File(getTTSCacheDir(), voice_md5 + ".opus");
            // An existing file is returned without a size check.
            if (mp3_file.exists()) return mp3_file;

            // Downloading into a .tmp sibling and renaming afterwards keeps a half-written file
            // from appearing under the final name, which the existence check above would accept as
            // a finished hit.
            File mp3_file_tmp = new File(mp3_file.getAbsolutePath()+".tmp");
            boolean downloaded = DownloadFile.downloadToFile(mp3_url, mp3_file_tmp);

            if (downloaded) {
                mp3_file_tmp.renameTo(mp3_file);
                return mp3_file;
            }
            else {
                // After this the next lookup for the same hash finds no record and skips VK.
                DBHelper.getInstance().deleteVoiceDocUrl(owner_id, voice_md5);//удаляем пустую запись кеша
            }
        }
        return null;
    }

    /**
     * Returns at once and delivers the result from a background thread. The codes are 1 for a
     * local cache hit, 2 for a VK copy, 4 for the remote shared cache and 3 for a freshly
     * synthesized file. Code -1 comes with an error message when the presigned URL can't be built,
     * and -2 when the download fails.
     */
    public void synthesizeTextToSpeech(final String textToSpeech, final String voiceId, final String owner_id,
                                       final Callback callback) {
        // init must finish before the thread starts, since the thread reads credentialsProvider
        // and client.
        init();

        MyLog.log("set voice id " + voiceId);

        final String voice_md5 = getVoiceMd5(textToSpeech, voiceId);

        final Thread thread = new Thread() {
            @Override
            public void run() {
                // Polly output is stored as .ogg, while VK copies use .opus; playVoice picks the
                // player from this extension.
                File mp3_file = new File(getTTSCacheDir(), voice_md5 + ".ogg");
                File mp3_file_tmp = new File(mp3_file.getAbsolutePath() + ".tmp");

                // A zero-length file counts as a miss and is synthesized again.
                if (mp3_file.exists() && mp3_file.length()>0) {//Существует в кеше
                    callback.onCallback(mp3_file, 1);
                    return;
                }

                File vk_file = getVKCachedVoice(voice_md5, owner_id);
                if (vk_file != null) {
                    callback.onCallback(vk_file, 2);
                    return;
                }

                // The remote shared cache is tried only when this setting is on (default off). If
                // the lookup returns nothing or the download fails, control falls through to
                // Polly.
                if (Sets.getBoolean("can_read_synthesized_cache",false)) {
                    String doc_url = YandexVoices.getCachedVoice(voice_md5, "pol");

                    if (!TextUtils.isEmpty(doc_url)) {

                        boolean downloaded = DownloadFile.downloadToFile(doc_url, mp3_file_tmp);
                        if (downloaded) {
                            mp3_file_tmp.renameTo(mp3_file);
                            callback.onCallback(mp3_file, 4);
                            return;
                        }
                    }
                }

                URL url = null;
                try {
                    // getIdentityId may have to obtain the Cognito identity; if that fails, the
                    // catch below reports code -1.
                    MyLog.log("my ID is " + credentialsProvider.getIdentityId());

                    final String text = textToSpeech;
                    SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
                            new SynthesizeSpeechPresignRequest()
                                    // Set text to synthesize.
                                    .withText(text)
                                    // Set voice selected by the user.
                                    .withVoiceId(voiceId)
                                    // Set format to Ogg Vorbis.
                                    .withOutputFormat(OutputFormat.Ogg_vorbis);

                    // Get the presigned URL for synthesized speech audio stream.
                    url = client.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);

                    MyLog.log(url.toString());
                }catch(Exception e){
                    // The return matters: without it the download below would run with a null url.
                    ACRA.getErrorReporter().handleSilentException(e);
                    Analytics.sendError("tos", e);
                    callback.onCallback(e.getMessage(), -1);
                    return;
                }

                DownloadFile downloadFile = new DownloadFile();
                // The download blocks this worker thread; on failure the response body is kept in
                // getErrorResponse.
                boolean downloaded = downloadFile.download(url.toString(), mp3_file_tmp);//synchronize

                if (downloaded) {
                    mp3_file_tmp.renameTo(mp3_file);
                    callback.onCallback(mp3_file, 3);
                    MyLog.log("voice size: " + mp3_file.length());
                }
                else {
                    String error_txt = null;
                    // A response containing either phrase is reported with the error text
                    // incorrect_server_time. Any other failure passes null with code -2, and the
                    // raw response goes to analytics.
                    if(downloadFile.getErrorResponse().contains("is still later than") ||
                            downloadFile.getErrorResponse().contains("is now earlier"))
                        error_txt = "incorrect_server_time";

                    callback.onCallback(error_txt, -2);
                    Analytics.sendError("synthesize", downloadFile.getErrorResponse());
                }
            }
        };

        thread.start();
    }


    /**
     * Only consulted when VK is authorized. It resolves the stored record's id to a download link
     * through requestVKDocUrlByDocId.
     */
    private static String getVkDocUrl(String voice_md5, String owner_id){
        if (VkApi.isAuthorized()) {
            Attachment.Voice voiceEntity = DBHelper.getInstance().getVoiceDocUrlCache(owner_id, voice_md5);
            if (voiceEntity != null) {
                return requestVKDocUrlByDocId(voiceEntity.getID());
            }
        }
        return null;
    }


    /**
     * Reads preview.audio_msg of the first returned document. It returns null when the API call
     * fails, there is no preview, or any JSON step throws.
     */
    public static String requestVKDocUrlByDocId(String doc_id){
        VkApi api = new VkApi();
        api.api_p("docs.getById","docs="+doc_id);
        if (!api.ok()) return null;
        try {
            JSONObject doc = api.getResponseArray().getJSONObject(0);
            if (doc.has("preview")) {
                JSONObject audio_msg = doc.getJSONObject("preview").getJSONObject("audio_msg");
                int duration = audio_msg.optInt("duration", 1);
                // A missing duration defaults to 1, which selects link_ogg, and only a duration
                // below 1 picks link_mp3. For example, duration 5 gives link_ogg and duration 0
                // gives link_mp3.
                String url = duration < 1 ? audio_msg.optString("link_mp3") : audio_msg.optString("link_ogg");
                return url;
            }
        }catch (Exception e){}
        return null;
    }

    public static void playVoice(File voice_file, Callback onCompleteCallback){
        // The match is case-insensitive on the suffix "opus", with no dot. For example, "x.OPUS"
        // goes to playOpus and "x.ogg" goes to playMedia.
        if (voice_file.getAbsolutePath().toLowerCase().endsWith("opus"))
            playOpus(voice_file, onCompleteCallback);
        else
            playMedia(voice_file, onCompleteCallback);
    }

    /**
     * Calls back with 1 when playback completes and 0 when setting the source or playback fails.
     */
    private static void playMedia(File voice_file, final Callback onCompleteCallback){
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Kept so stop() can report completion when playback is cut short.
        mPlayerCallback = onCompleteCallback;
        try {
            mediaPlayer.setDataSource(voice_file.getAbsolutePath());
        }catch (IOException e){
            MyLog.log("Unable to set data source for the media player! "+e.getMessage());
            onCompleteCallback.onCallback(e.getMessage(), 0);
            return;
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // The statics are cleared as well as releasing the player, so a later stop() finds
                // nothing to stop and can't fire the callback a second time.
                player.release();
                mediaPlayer = null;
                mPlayerCallback = null;
                onCompleteCallback.onCallback(null, 1);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int i, int i1) {
                onCompleteCallback.onCallback(null, 0);
                mPlayerCallback = null;
                mediaPlayer = null;
                try {
                    player.release();
                } catch (Exception e) {}
                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener.
                return true;
            }
        });

        // prepareAsync returns immediately; playback starts in onPrepared.
        mediaPlayer.prepareAsync();
    }

    private static void playOpus(final File voice_file, final Callback onCompleteCallback){
        // A shared singleton, so setting a new event sender replaces the one from any earlier
        // call.
        opusPlayer = OpusPlayer.getInstance();
        opusPlayer.setEventSender(new OpusEvent(App.getContext()) {
            // Stays 0 if event 1002 never arrives, which makes the elapsed time huge and rules out
            // the fallback below.
            long opus_start;
            @Override
            public void sendEvent(int eventId) {
                switch (eventId){
                    case 1002: // play started
                        opus_start = System.currentTimeMillis();
                        break;
                    case 1001: // play complete
                        // try play mp3, if it is mp3
                        if (System.currentTimeMillis()-opus_start < 250 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                opusPlayer.getDuration()<2){
                            playMedia(voice_file, onCompleteCallback);
                        }
                        else {
                            onCompleteCallback.onCallback(null,1);
                        }
                        break;
                    case 1003: // play error
                        onCompleteCallback.onCallback(null, 0);
                        break;
                    default:
                        break;
                }
            }
        });
        opusPlayer.play(voice_file.getAbsolutePath());
    }


    /**
     * Blocks on the network, so it belongs off the UI thread. It wraps each returned Voice in a
     * VoicePolly and returns null if the identity can't be obtained or the describe call throws.
     */
    public static List<VoiceItem> getVoices(LanguageCode code){
        init();
        DescribeVoicesRequest describeVoicesRequest = new DescribeVoicesRequest();
        describeVoicesRequest.setLanguageCode(code);

        try{
            // The identity is fetched first so an authentication failure returns null before the
            // describe call.
            MyLog.log("my ID is "+credentialsProvider.getIdentityId());
        }catch (Exception e){e.printStackTrace();    return null;}

        DescribeVoicesResult describeVoicesResult = null;

        try {
            // Synchronously ask Amazon Polly to describe available TTS voices.
            describeVoicesResult = client.describeVoices(describeVoicesRequest);
        }
        catch (Exception e){e.printStackTrace();
            return null;
        }
        List<Voice> voices = describeVoicesResult.getVoices();

        List<VoiceItem> voices_list = new ArrayList<>(voices.size());
        for (Voice voice : voices){
            VoicePolly voiceItem = new VoicePolly(voice);
            voices_list.add(voiceItem);
        }

        return voices_list;
    }


    /**
     * Stops the opus player first if it is working, otherwise the media player, and returns true
     * only if it stopped something. Only the media path calls the stored callback (code 1);
     * stopping opus sends no callback from here.
     */
    public static boolean stop(){
        //stop opus audio if playing
        if (opusPlayer!=null && opusPlayer.isWorking()){
            try{
                opusPlayer.stop();
            }catch (Exception e){MyLog.log(e);}
            opusPlayer = null;
            return true;
        }
        else
        if (mediaPlayer!=null){
            try{
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release(); // also while preparing or paused
            }catch (IllegalStateException e){MyLog.log(e);}
            mediaPlayer = null;
            if (mPlayerCallback!=null) mPlayerCallback.onCallback(null, 1);

            return true;
        }
        return false;
    }


}
