/*
 * Robolectric tests of the friends screens. The first goes through the bottom tab, signed out and
 * then signed in, and opens a chat from a friend's row. The second starts ActivityFragment
 * directly through open, with a FragmentType and an id extra. It then compares the tvUserName
 * texts that each list shows.
 */
package com.melvevex.memevoicevk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melvevex.memevoicevk.Phone;
import com.melvevex.memevoicevk.activity.ActivityDialog;
import com.melvevex.memevoicevk.activity.ActivityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job "Friends and groups": the friends tab, another user's friends and followers, a group's members. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Test
    public void friendsTabAndAChat() throws Exception {
        // Signed out, the friends tab shows btnLogin instead of a list.
        Phone phone = new Phone().grantPermissions().start().tap("navigation_friends");
        assertNotNull(phone.find("btnLogin")); // signed out
        // The 2 s run lets the first page finish before containsAll. The list's own text is passed
        // as the failure message.
        phone.signIn("Ivan Petrov").tap("navigation_friends").until("Oleg Sidorov").run(2000); // the first page settled
        assertTrue(phone.texts("tvUserName").toString(), phone.texts("tvUserName").containsAll(List.of("Maria Ivanova", "Oleg Sidorov", "Anna Smirnova")));

        phone.tap("Oleg Sidorov").until(() -> phone.top() instanceof ActivityDialog);
        assertNotNull(phone.until("See the post").find("See the post"));
        // The reposted post's author name comes from the history's profiles. Exactly one such name
        // shows.
        assertEquals(List.of("Ivan Petrov"), phone.texts("tvRepostOwnerName")); // the reposted post's author, from the history's profiles
    }

    /**
     * open starts ActivityFragment from the top activity with the given type and the id under key.
     * It runs 2.5 s for the list to load and returns the Phone so calls can chain.
     */
    private static Phone open(Phone phone, ActivityFragment.FragmentType type, String key, String id) throws Exception {
        phone.top().startActivity(new Intent(phone.top(), ActivityFragment.class).putExtra("type", type).putExtra(key, id));
        return phone.run(2500);
    }

    @Test
    public void anotherUsersFriendsAndFollowersAndAGroupsMembers() throws Exception {
        Phone phone = new Phone().grantPermissions().start().signIn("Ivan Petrov");
        open(phone, ActivityFragment.FragmentType.USER_FRIENDS, "user_id", "102").until("Oleg Sidorov");
        assertEquals(List.of("Ivan Petrov", "Oleg Sidorov", "Anna Smirnova"), phone.texts("tvUserName"));
        // back() first closes the previous list, so tvUserName reads only the followers.
        open(phone.back(), ActivityFragment.FragmentType.USER_FOLLOWERS, "user_id", "101").until("Pavel Kuznetsov");
        assertEquals(List.of("Pavel Kuznetsov", "Sergey Lebedev"), phone.texts("tvUserName"));
        open(phone.back(), ActivityFragment.FragmentType.GROUP_MEMBERS, "group_id", "201").until("Pavel Kuznetsov");
        assertEquals(4, phone.texts("tvUserName").size());
        // The only-friends filter cuts the group's 4 members to Ivan's 2 friends. Pavel follows
        // Ivan but is not his friend, so he drops out.
        phone.tap("check_only_friends").run(1500); // Pavel follows Ivan, no friend of his
        assertEquals(List.of("Maria Ivanova", "Oleg Sidorov"), phone.texts("tvUserName"));
    }
}
