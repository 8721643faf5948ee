/*
 * Drives the app's start-up in Robolectric. Each test seeds settings through Sets before building
 * a Phone and launching it, then advances time with run and checks the top activity, visible
 * views, stored settings and the requests recorded by StandIns.app(). The first test goes through
 * welcome, GDPR consent and two relaunches. The upgrade helper fakes an installed version 20 whose
 * config answer cannot be parsed. The last test walks every tab and drawer item, and
 * announcementsShown counts the announcement dialogs across the whole test.
 */
package com.melvevex.memevoicevk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.activity.ActivityLogin;
import com.melvevex.memevoicevk.activity.ActivitySettings;
import com.melvevex.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job "Start": first launch, welcome, config sync and promos, second launch, upgrade. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchThenSecondLaunch() throws Exception {
        // Seeded before launch so that the later assertFalse on this key shows the config sync
        // removed a key that really existed.
        Sets.set("img_url_0", "https://images.example/welcome/old.png"); // the config's remove_options drops it
        Phone phone = new Phone().grantPermissions().launch().run(1500);
        assertEquals(ActivityWelcome.class, phone.top().getClass());
        // The consent is persisted as gdpr_accepted, which the next line reads back.
        phone.tap("switchEnableGDPRPrivacyIntro").tap("I Agree");
        assertTrue(Sets.getBoolean("gdpr_accepted", false));
        phone.tap("Close").tap("Skip").run(2500);
        phone.closeAnnouncement(); // when the config came before MainActivity checked it

        assertEquals(MainActivity.class, phone.top().getClass());
        // The tab id doubles as the assertion message, so a failure names the missing tab.
        for (String tab : new String[]{"navigation_memes", "navigation_section_tts", "navigation_friends", "navigation_dialogs"})
            assertNotNull(tab, phone.find(tab));
        // bundled by FirstInit, pinned first, then the server's new and renamed ones
        assertEquals(List.of("Various memes", "Big sound pack", "Movie quotes and lines"), phone.texts("tvTitle"));
        // the config: its options written and removed, its meme server used
        assertEquals("https://memes-host.example/memevoice_v2", Sets.getString("mem_server", ""));
        // A request under the memevoice_v2 path proves the collection list came from the server
        // the config set, not from a default.
        assertTrue(StandIns.app().requests().stream().anyMatch(r -> r.contains("/memevoice_v2/collections/items.json")));
        // 400 arrives only through the synced config, since the test never seeds it.
        assertEquals(400, Sets.getInteger("max_speechkit_length", 0));
        assertFalse(Sets.has("img_url_0"));

        // a second launch, in a new process (App.onCreate finds the app installed)
        phone.relaunch().run(2500);
        // The relaunch finds the app installed, so MainActivity opens directly and no welcome
        // screen appears.
        assertEquals(MainActivity.class, phone.top().getClass());
        assertNull(phone.find("Welcome"));
        // The announcement is closed and the app relaunched once more; getShownDialogs keeps every
        // dialog shown in this test, so a repeat within the day would push the count to 2.
        phone.closeAnnouncement().relaunch().run(2000);
        assertEquals(1, announcementsShown()); // once a day
        // the promos, synced after the first launch, stand in the drawer and open their links
        phone.tap("Navigate up").tap("Maria's page").tap("Open");
        // phone.external collects intents that left the app, and the first must carry the promo's
        // page address.
        assertEquals("https://vk.com/id102", phone.external.get(0).getDataString());
    }

    /** An install of version 20 whose config server answers garbage. */
    private static Phone upgradeFrom20() throws Exception {
        // installed and app.version 20 make this launch an upgrade rather than a first run.
        Sets.set("installed", true);
        Sets.set("show_welcome_screen", true);
        Sets.set("app.version", 20);
        Sets.set("mem_server", "https://memes-host.example/memevoice_app");
        // The seeded settings do not touch this static flag, so it is cleared here as well.
        App.isFirstLaunch = false;
        Phone phone = new Phone();
        // Set before launch so the very first config fetch receives HTML instead of config data.
        StandIns.app().setConfigBody("<html>Service unavailable</html>");
        return phone.launch().run(3000);
    }

    @Test
    public void upgradeShowsWhatsNewAndABrokenConfigChangesNothing() throws Exception {
        Phone phone = upgradeFrom20();
        // The expected text is text_new_in_version formatted with the version_b25.txt asset.
        String whatsNew = Phone.app().getString(R.string.text_new_in_version,
                Utils.getTextFromAssets(Phone.app(), "version_b25.txt"));
        TextView message = phone.window().findViewById(android.R.id.message);
        assertEquals(whatsNew, message.getText().toString());
        // After the dialog, the stored version is raised from 20 to 26.
        assertEquals(26, Sets.getInteger("app.version", 0));
        phone.tap("Close");
        // the config is refused: the settings stay, and the app goes on with them
        assertEquals("https://memes-host.example/memevoice_app", Sets.getString("mem_server", ""));
        // A refused config leaves no ts_cfg_checking entry behind.
        assertFalse(Sets.has("ts_cfg_checking"));
        // The old server from the seeded mem_server still supplies the collections.
        assertNotNull(phone.find("Big sound pack"));
    }

    @Test
    public void startPagePicksTheFirstTabAndEveryTabAndDrawerItemShowsItsScreen() throws Exception {
        Sets.set("show_welcome_screen", true);
        // dialogs_tab must make the dialogs item the selected tab at start.
        Sets.set("start_page_id", "dialogs_tab");
        Phone phone = new Phone().launch().run(2500);
        phone.closeAnnouncement();
        BottomNavigationView tabs = (BottomNavigationView) phone.get("bottomNavigation");
        assertEquals(R.id.navigation_dialogs, tabs.getSelectedItemId());
        // No sign-in happened, so the dialogs tab offers the login button.
        assertNotNull(phone.find("btnLogin"));

        phone.tap("navigation_memes");
        assertNotNull(phone.find("Various memes"));
        phone.tap("navigation_section_tts");
        assertNotNull(phone.find("edtSpeechText"));
        phone.tap("navigation_friends");
        assertNotNull(phone.find("btnLogin"));

        // The drawer item reselects the same bottom navigation item rather than opening a new
        // screen.
        phone.tap("Navigate up").tap("Dialogs");
        assertEquals(R.id.navigation_dialogs, tabs.getSelectedItemId());
        phone.tap("Navigate up").tap("Settings");
        assertEquals(ActivitySettings.class, phone.top().getClass());
        phone.back().tap("Navigate up").tap("About");
        assertNotNull(phone.find("btRate"));
        phone.back().tap("Navigate up").tap("Other apps").run(1000);
        assertNotNull(phone.find("Voice changer"));
        // the timed run passes over a list that was shown already
        phone.back();
        // A fresh OtherApps load runs with callcount 2 and stamp 0; after 7000 of running, Sticker
        // maker must still be absent.
        Sets.set("apps.callcount", 2);
        Sets.set("apps.ts", 0L);
        new com.melvevex.OtherApps(phone.top()).load();
        phone.run(7000);
        assertNull(phone.find("Sticker maker"));
        phone.tap("Navigate up").tap("Community messages");
        // Community messages needs an account, so the signed-out app opens the login screen.
        assertEquals(ActivityLogin.class, phone.top().getClass());
    }

    private static final String ANNOUNCEMENT = "New memes every week!";

    private static long announcementsShown() {
        // Dialogs without an android message view are skipped by the null check, and startsWith
        // lets the message carry text after the prefix.
        return ShadowDialog.getShownDialogs().stream().filter(d -> {
            TextView message = d.findViewById(android.R.id.message);
            return message != null && message.getText().toString().startsWith(ANNOUNCEMENT);
        }).count();
    }
}
