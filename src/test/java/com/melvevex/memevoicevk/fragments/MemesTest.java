package com.melvevex.memevoicevk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.net.Uri;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Sets;
import com.melvevex.memevoicevk.Phone;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivityDialog;
import com.melvevex.stubs.StandIns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Job "Meme collections and voices": the lists, playing, favourites, saving, sending and sharing. */
@RunWith(RobolectricTestRunner.class)
public class MemesTest {

    @Test
    public void collectionsAndVoices() throws Exception {
        Phone phone = new Phone().grantPermissions().start();
        // search of the collections, with a word that matches and one that doesn't
        phone.menu("Search").type("edtMessage", "movie").tap("Search");
        assertNotNull(phone.find("Movie quotes and lines"));
        assertNull(phone.find("Various memes"));
        phone.menu("Search").menu("Search").type("edtMessage", "zzz").tap("Search");
        assertNotNull(phone.find("Nothing found"));
        phone.menu("Search");

        // more items on scroll where a collection has more than a page
        phone.tap("Big sound pack").until("Sound 230");
        assertFalse(phone.texts("tvTitle").contains("Sound 1"));
        phone.until(() -> phone.scroll("").texts("tvTitle").contains("Sound 1"));
        assertTrue(phone.texts("tvTitle").contains("Sound 1"));
        phone.back();

        // the server's update and delete actions applied to the bundled items
        phone.tap("Various memes").until("Nice try");
        assertNotNull(phone.find("It is a trap"));
        assertNull(phone.find("Surprise"));
        // a tap downloads the item under its MD5 name, and autoplay plays it (the send tip follows its end)
        phone.tap("Nice try").until("textTip");
        String[] cached = new File(FileUtils2.getCacheDir(Phone.app()) + "memvoices/").list();
        assertTrue(cached.length == 1 && cached[0].matches("[0-9a-f]{32}\\.opus"));
        assertNotNull(phone.find("textTip"));
        phone.tap("Close");

        // favourites: added, shown in their collection, removed
        phone.tap("btnFavourite");
        phone.longTap("Nice try").tap("Save to a file").until("OK");
        ContentValues saved = shadowOf(Phone.app().getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Download/vk_voices", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("Nice_try.ogg", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        phone.tap("OK").menu("Autoplay");
        assertFalse(Sets.getBoolean("memes_autoplay", true));
        phone.back().tap("Favourites").until("Nice try");
        assertNotNull(phone.find("Nice try"));
        phone.longTap("Nice try").tap("Delete").run(500);
        assertNull(phone.find("Nice try"));
    }

    @Test
    public void sendingAVoiceToChatsAndSharingIt() throws Exception {
        Phone phone = new Phone().grantPermissions().start();
        phone.tap("Various memes").until("Oh no").tap("Oh no").until("textCloseHelp").tap("Close");
        // signed out: the picker offers the login
        phone.tap("btnSendMem").run(1000);
        assertNotNull(phone.find("btnLogin"));
        phone.back().back().signIn("Ivan Petrov");

        phone.tap("Various memes").until("Oh no").tap("Oh no").run(1000);
        phone.tap("btnSendMem").until("Dmitry Orlov").tap("Dmitry Orlov").tap("Send").until(() -> StandIns.vk().lastAttachments(101, 107) != null);
        phone.until(() -> phone.top() instanceof ActivityDialog);
        assertEquals(ActivityDialog.class, phone.top().getClass());
        JSONObject voice = StandIns.vk().lastAttachments(101, 107).getJSONObject(0).getJSONObject("audio_message");
        assertTrue(new NetUtils().get(voice.getString("link_ogg")).startsWith("OggS"));
        // a second send reuses the uploaded document
        phone.back().tap("btnSendMem").until("Elena Volkova").tap("Elena Volkova").tap("Send").until(() -> StandIns.vk().lastAttachments(101, 106) != null);
        phone.until(() -> phone.top() instanceof ActivityDialog);
        assertEquals(voice.getLong("id"), StandIns.vk().lastAttachments(101, 106).getJSONObject(0).getJSONObject("audio_message").getLong("id"));

        // to a given chat, from its quick send, without the picker
        phone.tap("btnQuickSendVoice").until("Well done").tap("Well done").run(3000); // the collection used last opens
        // a volume key press while it is shown turns the volume by one step
        AudioManager audio = (AudioManager) phone.top().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Dialog popup = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.btnTts) != null).findFirst().get();
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        if (phone.find("textTip") != null) phone.tap("Close");
        phone.tap("btnSendMem").until(() -> voice.getLong("id") != StandIns.vk().lastAttachments(101, 106).getJSONObject(0).getJSONObject("audio_message").getLong("id"));
        assertTrue(voice.getLong("id") != StandIns.vk().lastAttachments(101, 106).getJSONObject(0).getJSONObject("audio_message").getLong("id"));
        phone.until(() -> phone.find("btnSendMem") == null); // the quick send closes once sent

        // share: the share sheet gets an .opus.ogg copy through the FileProvider
        phone.back().tap("btnShareMemVoice").until(() -> !phone.external.isEmpty());
        Intent share = phone.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.melvevex.memevoicevk.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(".opus.ogg"));
    }
}
