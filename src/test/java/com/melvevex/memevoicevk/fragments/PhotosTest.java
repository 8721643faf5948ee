/*
 * A single test under Robolectric walks one photo path. It opens owner 101's albums through
 * ActivityFragment and opens the wall album in ActivitySingleImage. It recreates that activity,
 * shows the photo's info and opens its comments. It grants the photos scope through a second
 * sign-in and posts a comment.
 */
package com.melvevex.memevoicevk.fragments;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.melvevex.memevoicevk.Phone;
import com.melvevex.memevoicevk.activity.ActivityFragment;
import com.melvevex.memevoicevk.activity.ActivitySingleImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job "Photos, albums and photo comments". */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    @Test
    public void anAlbumOpensInTheViewerWhereAPhotoIsCommented() throws Exception {
        Phone phone = new Phone().grantPermissions().start().signIn("Ivan Petrov");
        phone.top().startActivity(new Intent(phone.top(), ActivityFragment.class)
                .putExtra("type", ActivityFragment.FragmentType.ALBUMS).putExtra("owner_id", "101"));
        // The album title carries its photo count, here 1. The 2 s run lets the viewer load.
        phone.until("Wall photos (1)").tap("Wall photos (1)").until(() -> phone.top() instanceof ActivitySingleImage).run(2000);
        phone.top().recreate(); // turned, the album is loaded again
        phone.run(2000);
        // The photo's caption appears only after a tap on the image.
        phone.tap("imgDisplay").until("On my wall"); // the info shows on a tap
        assertNotNull(phone.find("On my wall"));

        // its comments, and one sent
        phone.tap("tvPhotoCommentCount").until(() -> phone.top() instanceof ActivityFragment);
        // Comments need the photos scope. Allow leads to a second sign-in as Ivan before etComment
        // appears.
        phone.until("Allow").tap("Allow").until("Ivan Petrov").tap("Ivan Petrov").until("etComment"); // the photos scope, asked through sign-in
        phone.type("etComment", "Lovely sea").tap("btnSendComment").until("Lovely sea");
        assertNotNull(phone.find("Lovely sea"));
    }
}
