package com.melvevex.memevoicevk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job "Start": a fresh install opens the welcome pages, then MainActivity with its tabs and collections. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsWelcomeThenTabsWithBundledCollections() throws Exception {
        Phone phone = new Phone().grantPermissions().launch().run(1500);
        assertEquals(ActivityWelcome.class, phone.top().getClass());

        phone.tap("Skip").run(2500);
        assertEquals(MainActivity.class, phone.top().getClass());
        for (String tab : new String[]{"navigation_memes", "navigation_section_tts", "navigation_friends", "navigation_dialogs"})
            assertNotNull(tab, phone.find(tab));
        // bundled by FirstInit, and renamed by the meme server's update action
        assertNotNull(phone.find("Various memes"));
        assertNotNull(phone.find("Movie quotes and lines"));
    }
}
