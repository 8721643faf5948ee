package com.melvevex.memevoicevk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.memevoicevk.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import top.oply.opuslib.OpusTool;

/** Job "Custom collection": own audio files added (converted to mono), renamed, deleted, backed up and restored. */
@RunWith(RobolectricTestRunner.class)
public class CustomCollectionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Two seconds of a tone, made by Debian's ffmpeg. */
    private File tone(String name, int channels, String codec) throws Exception {
        File file = new File(folder.getRoot(), name);
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
                "-ac", "" + channels, "-c:a", codec, "-f", codec.equals("libopus") ? "ogg" : "mp3", file.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    @Test
    public void ownAudioFilesBackupAndRestore() throws Exception {
        Phone phone = new Phone().start(); // the storage permission not yet granted
        phone.signIn("Ivan Petrov").tap("My collection").run(1000);

        // storage permission asked, then the document picker
        phone.tap("tvUploadHeaderTitle");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, phone.external.get(0).getAction());
        // a stereo Opus file is made mono before the upload
        phone.pick(tone("stereo.opus", 2, "libopus")).until("stereo.opus");
        OpusTool opus = new OpusTool();
        opus.openOpusFile(FileUtils2.getCacheDir(Phone.app()) + "stereo.opus");
        assertEquals(1, opus.getChannelCount());
        assertNotNull(phone.find("stereo.opus"));
        // a file that is not audio: its message, and nothing added
        File notes = folder.newFile("notes.txt");
        Files.writeString(notes.toPath(), "not audio");
        phone.tap("tvUploadHeaderTitle").pick(notes).until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Send audio error", ShadowToast.getTextOfLatestToast());
        assertNull(phone.find("notes"));
        phone.tap("tvUploadHeaderTitle").pick(tone("tune.mp3", 1, "libmp3lame")).until("tune");

        // rename and delete
        phone.longTap("tune").tap("Rename").type("edtMessage", "My tune").tap("Save");
        phone.longTap("stereo.opus").tap("Delete").run(500);
        assertNull(phone.find("stereo.opus"));

        // backup to a VK document, clear, restore from that document
        phone.menu("Back up").tap("Save").until(() -> "The collection is saved".equals(ShadowToast.getTextOfLatestToast()));
        phone.menu("Clear").run(500);
        assertNotNull(phone.find("The list is empty"));
        phone.menu("Restore").until("MemeVoice_Custom_Backup").tap("MemeVoice_Custom_Backup").until("My tune");
        assertNotNull(phone.find("My tune"));

        // the restored item plays from its document
        phone.tap("My tune").until("textTip");
        assertNotNull(phone.find("textTip"));
    }
}
