package com.melvevex.memevoicevk.activity;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.melvevex.memevoicevk.Phone;
import com.melvevex.memevoicevk.entities.LinkParser;
import com.melvevex.memevoicevk.helpers.StaticStorage;
import com.melvevex.memevoicevk.vk.entities.Attachment;
import com.melvevex.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job "Wall posts, links, video and product comments". */
@RunWith(RobolectricTestRunner.class)
public class WallPostsTest {

    private static Phone signedIn() throws Exception {
        return new Phone().grantPermissions().start().signIn("Ivan Petrov");
    }

    @Test
    public void aGroupsWallLinkOpensThePostWithItsComments() throws Exception {
        Phone phone = signedIn();
        long post = StandIns.vk().lastPost(-201).getLong("id");
        LinkParser.openVKLink(phone.top(), "https://vk.com/wall-201_" + post);
        phone.until(() -> phone.top() instanceof ActivitySingleWallPost).until("Which meme is the best?");
        assertNotNull(phone.find("Which meme is the best?"));
        assertNotNull(phone.until("Cats of course").find("Cats of course"));
    }

    @Test
    public void aProductsCommentsUnderItsHeader() throws Exception {
        Phone phone = signedIn();
        Attachment.Product mug = new Attachment.Product();
        mug.owner_id = "-201";
        mug.id = "3";
        mug.title = "Meme mug";
        mug.price = "300 rub";
        mug.description = "A mug with a meme";
        phone.top().startActivity(new Intent(phone.top(), ActivityFragment.class)
                .putExtra("type", ActivityFragment.FragmentType.PRODUCT_COMMENTS).putExtra("storage_id", StaticStorage.put(mug)));
        phone.until("Is it in stock?");
        assertNotNull(phone.find("Is it in stock?"));
        assertNotNull(phone.find("Meme mug"));
    }
}
