/*
 * Two tests under Robolectric, both starting from signedIn. The first plays Maria's voice message
 * and controls it from the notification. It then adds the message to My collection and picks an
 * mp3 file beside it. The second restores the documents list and uploads one accepted file and one
 * refused file. It then deletes the accepted one. Files to pick are written into the
 * TemporaryFolder, and the mp3 is made by an external ffmpeg.
 */
package com.melvevex.memevoicevk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.melvevex.memevoicevk.Phone;
import com.melvevex.memevoicevk.helpers.VoiceOpenHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Job "Listening to voice messages, and documents". */
@RunWith(RobolectricTestRunner.class)
public class VoiceAndDocumentsTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Phone signedIn() throws Exception {
        return new Phone().grantPermissions().start().signIn("Ivan Petrov");
    }

    @Test
    public void aVoiceMessagePlaysGoesToTheNotificationAndIsKept() throws Exception {
        Phone phone = signedIn().tap("navigation_dialogs").until("Maria Ivanova").tap("Maria Ivanova").until("Listen to this");
        // a tap downloads the Ogg and plays it; minimized, it plays on in the notification
        phone.tap("Voice message").until(() -> phone.find("btnMinimize") != null);
        // One play leaves exactly one file in the voice cache.
        assertEquals(1, new File(VoiceOpenHelper.getVoiceCache(Phone.app())).list().length);
        phone.tap("btnMinimize");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE));
        // The playing notification is looked up under id 302. Its first action is Stop, and firing
        // it removes the notification.
        Notification playing = notifications.getNotification(302);
        assertEquals("Stop", playing.actions[0].title.toString());
        playing.actions[0].actionIntent.send();
        phone.run(500);
        assertNull(notifications.getNotification(302));

        // added to the custom collection under a title of one's own
        phone.tap("Voice message").until("btnVoicePopupMenu").tap("btnVoicePopupMenu").tap("Add to my collection")
                .type("edtMessage", "Maria says hello").tap("Save").run(1000);
        // A closing tip may follow the save; it is tapped only when it shows.
        if (phone.find("btnClose") != null) phone.tap("btnClose");
        phone.back().tap("navigation_memes").tap("My collection").until("Maria says hello");
        // a file picked after it takes an index of its own: both stay
        File tune = new File(folder.getRoot(), "tune.mp3");
        // ffmpeg must exit with 0: it writes a 2 s mono sine tone as mp3, taking the format from
        // the .mp3 name.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=2", "-ac", "1", tune.getPath()).start().waitFor());
        phone.tap("tvUploadHeaderTitle").pick(tune).until("tune");
        assertNotNull(phone.find("Maria says hello"));
    }

    @Test
    public void documentsPickedSearchedUploadedAndDeleted() throws Exception {
        // Restore lists the account's documents, so shopping-list.txt and party-photo.png must
        // both show.
        Phone phone = signedIn().tap("My collection").run(1000).menu("Restore").until("shopping-list.txt");
        assertNotNull(phone.find("party-photo.png"));

        // an upload of a file made here lands on top; one the server refuses gives its message
        File notes = folder.newFile("notes.txt");
        Files.writeString(notes.toPath(), "call Maria\n");
        phone.tap("uploadDoc").pick(notes).until("notes.txt");
        assertEquals("notes.txt", phone.texts("tvDocTitle").get(0));
        // The size is 11 B because "call Maria\n" is 4 + 1 + 5 + 1 = 11 bytes. The time reads
        // "today at" and hours:minutes.
        assertTrue(phone.texts("tvDocInfo").get(0), phone.texts("tvDocInfo").get(0).matches("txt, 11 B, today at \\d\\d:\\d\\d"));
        File program = folder.newFile("setup.exe");
        Files.writeString(program.toPath(), "MZ");
        phone.tap("uploadDoc").pick(program).until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The refusal toast names the extension in capitals, and the file stays out of the list.
        assertEquals("Files of type EXE can not be uploaded", ShadowToast.getTextOfLatestToast());
        assertNull(phone.find("setup.exe"));

        // one's own document deleted after the confirmation
        phone.longTap("notes.txt").tap("Delete").tap("Delete").run(1000);
        assertNull(phone.find("notes.txt"));
    }
}
