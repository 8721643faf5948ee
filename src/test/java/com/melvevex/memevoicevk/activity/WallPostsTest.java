/*
 * Checks wall posts, product comments and attachment strings against the VK answers served by
 * StandIns.vk(). The UI tests first sign in through signedIn, open a screen by link or intent, and
 * wait with until for the expected text. The last test builds attachments by hand, then makes raw
 * VkApi calls.
 */
package com.melvevex.memevoicevk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melvevex.memevoicevk.Phone;
import com.melvevex.memevoicevk.entities.News;
import com.melvevex.memevoicevk.entities.LinkParser;
import com.melvevex.memevoicevk.helpers.StaticStorage;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.entities.Attachment;
import com.melvevex.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job "Wall posts, links, video and product comments". */
@RunWith(RobolectricTestRunner.class)
public class WallPostsTest {

    /**
     * Permissions, start and sign-in come first, so that VK calls are made with an account.
     */
    private static Phone signedIn() throws Exception {
        return new Phone().grantPermissions().start().signIn("Ivan Petrov");
    }

    @Test
    public void aGroupsWallLinkOpensThePostWithItsComments() throws Exception {
        Phone phone = signedIn();
        // The id is taken from the latest post of owner -201, a negative VK owner being a group,
        // so the link points at a post that exists.
        long post = StandIns.vk().lastPost(-201).getLong("id");
        LinkParser.openVKLink(phone.top(), "https://vk.com/wall-201_" + post);
        // First waits for the post activity to reach the top, then for the post text to appear.
        phone.until(() -> phone.top() instanceof ActivitySingleWallPost).until("Which meme is the best?");
        assertNotNull(phone.find("Which meme is the best?"));
        // The comment may load after the post, so it gets its own wait.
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
        // The product title is shown above the comments as their header.
        assertNotNull(phone.find("Meme mug"));
    }

    @Test
    public void attachmentsAreNamedWithTheirKeysAndAnApiAnswersEachCall() throws Exception {
        Attachment attachment = new Attachment(null);
        Attachment.Photo photo = new Attachment.Photo();
        photo.owner_id = "101";
        photo.id = "5";
        photo.acc_key = "k1";
        attachment.images.add(photo);
        Attachment.Doc gif = new Attachment.Doc();
        gif.owner_id = "101";
        gif.id = "6";
        gif.acc_key = "k2";
        attachment.gifs.add(gif);
        News post = new News();
        post.ownerId = "-201";
        post.postId = "7";
        attachment.wall = post;
        // Photos come first, then docs, then the wall post. Each entry is type, owner_id and id,
        // plus an access key when one is set, and the entries are joined by commas.
        assertEquals("photo101_5_k1,doc101_6_k2,wall-201_7", attachment.toString());
        Attachment repostOnly = new Attachment(null);
        repostOnly.wall = post;
        // A wall post on its own still counts as an attachment.
        assertTrue(repostOnly.hasAttachments());

        signedIn();
        VkApi api = new VkApi();
        api.api("users.get", "user_ids", "102");
        assertEquals("Maria", api.getResponseArray().getJSONObject(0).getString("first_name"));
        // The same VkApi answers again with Oleg, so getResponseArray reflects only the latest
        // call.
        api.api("users.get", "user_ids", "103");
        assertEquals("Oleg", api.getResponseArray().getJSONObject(0).getString("first_name"));
    }
}
