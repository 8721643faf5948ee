/*
 * Tests under Robolectric for FirebaseApi's two static parsers and its two syncs. The parsers are
 * called directly on literal JSON. The sync tests build a Phone first and seed timestamps through
 * Sets or DBHelper options. They then run sync or syncCollections and check the stored results.
 * Config fetches are counted in the request log that StandIns.app() keeps.
 */
package com.melvevex.memevoicevk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvevex.apphelpers.Sets;
import com.melvevex.memevoicevk.Phone;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.CollectionItem;
import com.melvevex.stubs.StandIns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the config and collection syncs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseApiTest {

    /**
     * getFirebaseArray turns a keyed object into an array sorted by key, so {"k2":…,"k1":…}
     * becomes ["first","second"]. A JSON array passes through unchanged, and text that is not JSON
     * gives null.
     */
    @Test
    public void firebaseAnswersBecomeArraysOrderedByKey() throws Exception {
        assertEquals("[\"first\",\"second\"]", FirebaseApi.getFirebaseArray("{\"k2\":\"second\",\"k1\":\"first\"}").toString());
        assertEquals("[1,2]", FirebaseApi.getFirebaseArray("[1,2]").toString());
        assertNull(FirebaseApi.getFirebaseArray("Service unavailable"));
    }

    /**
     * parseMemItem sets isMP3 only when ext is "mp". With no ext field at all the item is not MP3.
     */
    @Test
    public void memeItemsAreMp3OnlyWhenTheirExtIsMp() throws Exception {
        assertTrue(FirebaseApi.parseMemItem(new JSONObject("{\"id\":4,\"title\":\"Well done\",\"url\":\"https://m/4\",\"ext\":\"mp\"}")).isMP3);
        assertFalse(FirebaseApi.parseMemItem(new JSONObject("{\"id\":5,\"title\":\"Nice try\",\"url\":\"https://m/5\"}")).isMP3);
    }

    /**
     * The config is due again somewhere between 47 and 49 hours after ts_cfg_checking. Before
     * that, sync makes no request and mem_server stays unset. After it, one request is made and
     * mem_server is taken from the answer.
     */
    @Test
    public void theConfigIsReadOnlyWhenItsCheckIsDue() throws Exception {
        new Phone();
        // 47 × 3,600,000 ms = 169,200,000 ms back from now. That is still inside the waiting time.
        Sets.set("ts_cfg_checking", System.currentTimeMillis() - 47 * 3600_000L); // checked 47 hours ago
        new FirebaseApi().sync();
        assertEquals(0, configRequests());
        assertEquals("", Sets.getString("mem_server", ""));

        // 49 × 3,600,000 ms = 176,400,000 ms back, which is past the waiting time, so exactly one
        // app_config.json request follows.
        Sets.set("ts_cfg_checking", System.currentTimeMillis() - 49 * 3600_000L);
        new FirebaseApi().sync();
        assertEquals(1, configRequests());
        assertEquals("https://memes-host.example/memevoice_v2", Sets.getString("mem_server", ""));
    }

    @Test
    public void aSyncWithNothingNewKeepsItsResumeIdAndPinnedCollectionsStayOutOfTheList() throws Exception {
        new Phone();
        new FirebaseApi().syncCollections();
        // The first sync leaves the resume id at 6. The second, forced sync must leave it at 6
        // too, since nothing new arrives.
        assertEquals(6, DBHelper.getInstance().getOptionInt("last_collection_id", 0));
        DBHelper.getInstance().setOption("collections_list_ts", "0"); // due again, and the update time rose
        DBHelper.getInstance().setOption("collection_list_update", "0");
        new FirebaseApi().syncCollections();
        assertEquals(6, DBHelper.getInstance().getOptionInt("last_collection_id", 0));

        // With antimat on and movie_quotes pinned, the first 100 collections from
        // getMemCollections must not include it.
        Sets.set("pinned_collections", "movie_quotes");
        Sets.set("antimat", true);
        for (CollectionItem item : DBHelper.getInstance().getMemCollections(100, 0, null))
            assertFalse(item.name.equals("movie_quotes"));
    }

    /**
     * Only requests whose path ends in /app_config.json are counted. The other fetches a sync
     * makes are left out.
     */
    private static long configRequests() {
        return StandIns.app().requests().stream().filter(r -> r.endsWith("/app_config.json")).count();
    }
}
