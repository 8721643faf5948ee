/*
 * UI tests under Robolectric, driven through Phone: permissions, start, sign-in as Ivan Petrov,
 * then taps, typing and waits. StandIns.vk() plays the other side: sendAs(from, to, text) delivers
 * a message, and lastText(from, to) reads back what was sent. Here 101 is Ivan, 102 Maria, 103
 * Oleg, 105 Pavel and 106 Elena, while -201 is the group 201. Direct calls through NetUtils with
 * token102 act as Maria. Each change is awaited with until before it is asserted, because the list
 * and chat update asynchronously. inRow ties a widget to the row that shows a given text.
 */
package com.melvevex.memevoicevk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.NetUtils;
import com.melvevex.memevoicevk.Phone;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivityDialog;
import com.melvevex.memevoicevk.entities.LinkParser;
import com.melvevex.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;


/** Job "Conversations and chat": the list, its live updates, the chat, its members and invite links. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    /**
     * The final wait on Oleg Sidorov means the conversation list has loaded before any test reads
     * it.
     */
    private static Phone dialogs() throws Exception {
        return new Phone().grantPermissions().start().signIn("Ivan Petrov").tap("navigation_dialogs").until("Oleg Sidorov");
    }

    /** The view of this id in the list row that shows the text. */
    private static View inRow(Phone phone, String text, int id) throws Exception {
        // The search walks up from the text's view and takes the nearest ancestor that holds the
        // id. That ancestor is the row itself, not the list, whose findViewById would return the
        // first row's view. If no ancestor holds the id, the result is null.
        for (View v = phone.get(text); v != null; v = (View) v.getParent())
            if (v.findViewById(id) != null) return v.findViewById(id);
        return null;
    }

    @Test
    public void conversationsAndAChat() throws Exception {
        Phone phone = dialogs();
        // Oleg's conversation starts with two unread messages.
        assertEquals("2", ((TextView) inRow(phone, "Oleg Sidorov", R.id.tvUnreadCount)).getText().toString());
        // a message arriving moves its conversation to the top, with its count
        StandIns.vk().sendAs(106, 101, "Thank you!");
        phone.until(() -> phone.texts("tvTitle").get(0).equals("Elena Volkova"));
        assertEquals("Thank you!", phone.texts("tvMessage").get(0));
        assertEquals("1", ((TextView) inRow(phone, "Elena Volkova", R.id.tvUnreadCount)).getText().toString());
        // A message from today shows its time as two digits, a colon and two digits, not a date.
        assertTrue(((TextView) inRow(phone, "Elena Volkova", R.id.tvMsgDate)).getText().toString().matches("\\d\\d:\\d\\d")); // today's
        // a first message from someone new refreshes the top rows: a row more, and none lost
        RecyclerView list = (RecyclerView) phone.get("rvDialogs");
        int rows = list.getAdapter().getItemCount();
        StandIns.vk().sendAs(105, 101, "Hi Ivan, it's Pavel");
        phone.until(() -> phone.texts("tvTitle").contains("Pavel Kuznetsov"));
        // Exactly one row more proves the refresh added Pavel's row without dropping another.
        assertEquals(rows + 1, list.getAdapter().getItemCount());

        // the chat: its history, an empty text not sent, a text sent, an answer arriving live
        phone.tap("Oleg Sidorov").until("Are you coming tomorrow?");
        // With etMessage still empty, the send button sends nothing, so no text from 101 to 103 is
        // recorded.
        phone.tap("btnSendMessage");
        assertNull(StandIns.vk().lastText(101, 103));
        // The wait ends only once the text is recorded as sent from Ivan (101) to Oleg (103).
        phone.type("etMessage", "Yes, see you there").tap("btnSendMessage")
                .until(() -> "Yes, see you there".equals(StandIns.vk().lastText(101, 103)));
        StandIns.vk().sendAs(103, 101, "Great!");
        phone.until("Great!");
        // read there, so the list shows no count
        phone.back().until(() -> inRow(phone, "Oleg Sidorov", R.id.tvUnreadCount).getVisibility() == View.GONE);
        assertEquals(View.GONE, inRow(phone, "Oleg Sidorov", R.id.tvUnreadCount).getVisibility());
    }

    @Test
    public void readMarksFromTheLongPollReachTheList() throws Exception {
        Phone phone = dialogs();
        // Ivan's reply to Maria starts out unread on her side. The list therefore shows the
        // outgoing-unread icon on that row.
        phone.tap("Maria Ivanova").until("Listen to this").type("etMessage", "Thanks Maria").tap("btnSendMessage")
                .until(() -> "Thanks Maria".equals(StandIns.vk().lastText(101, 102)));
        phone.back().until(() -> phone.texts("tvMessage").contains("Thanks Maria"));
        assertEquals(View.VISIBLE, inRow(phone, "Thanks Maria", R.id.imgUnreadIconOut).getVisibility());
        // Maria reads it on her phone
        new NetUtils().get("https://api.vk.com/method/messages.markAsRead?peer_id=101&access_token=token102&v=5.130");
        // The icon must turn GONE without any tap from Ivan.
        phone.until(() -> inRow(phone, "Thanks Maria", R.id.imgUnreadIconOut).getVisibility() == View.GONE);
        assertEquals(View.GONE, inRow(phone, "Thanks Maria", R.id.imgUnreadIconOut).getVisibility());
    }

    @Test
    public void chatMembersMentionAndInviteLinks() throws Exception {
        Phone phone = dialogs();
        // The forwarded message's avatar, ivOwnerAva, only turns up after scrolling.
        phone.tap("Friends").until("Look at my photo").scroll("").until("ivOwnerAva");
        // a forwarded message's avatar opens its author's page
        phone.tap("ivOwnerAva");
        assertNotNull(phone.find("https://vk.com/id102"));
        phone.back().menu("Members").until("Ivan Petrov");
        assertEquals("3 members", phone.texts("tvUsersCount").get(0));
        // After Mention, the members screen may still be on top; it is closed only when its invite
        // button shows.
        phone.tap("Ivan Petrov").tap("Mention").run(500);
        if (phone.find("btnInviteFriend") != null) phone.back();
        // A mention is written as [id101|Ivan Petrov] followed by a comma and a space, ready for
        // more text.
        assertEquals("[id101|Ivan Petrov], ", phone.texts("etMessage").get(0));
        // Maria renames the chat: the title shows as she wrote it
        new NetUtils().get("https://api.vk.com/method/messages.editChat?chat_id=1&title=" + Uri.encode("<b>Pals</b>") + "&access_token=token102&v=5.130");
        phone.until(() -> phone.scroll("").find("to \"<b>Pals</b>\"") != null);
        assertNotNull(phone.find("to \"<b>Pals</b>\""));

        // a link the stand-in doesn't know, then Maria's link to a chat Ivan isn't in
        LinkParser.openVKLink(phone.top(), "https://vk.me/join/AJQ1dNothing");
        phone.run(1500);
        assertEquals("Ошибка, чат не найден по данной ссылке", ShadowToast.getTextOfLatestToast());
        LinkParser.openVKLink(phone.top(), "https://vk.me/join/AJQ1dWeekend");
        phone.until("Weekend plans");
        // Recreating the activity while the preview is up checks that the preview comes back with
        // its title.
        phone.top().recreate(); // turned while the preview shows
        // Joining removes btnJoin, keeps the chat title and leaves ActivityDialog on top.
        phone.run(1000).until("Weekend plans").tap("btnJoin").until(() -> phone.find("btnJoin") == null && phone.find("Weekend plans") != null);
        assertEquals(ActivityDialog.class, phone.top().getClass());
        // joined: the link now opens the chat at once
        phone.back();
        LinkParser.openVKLink(phone.top(), "https://vk.me/join/AJQ1dWeekend");
        phone.until(() -> phone.find("btnJoin") == null && phone.find("Weekend plans") != null);
        // Once Ivan is a member, the link skips the preview, so its member count is absent.
        assertNull(phone.find("tvChatMembersCount"));
    }

    @Test
    public void mentionsRepliesAndCustomLinksBecomeTheirNames() {
        // Three bracket forms are each replaced by the text after the bar: [idN|…], [clubN:bp-…|…]
        // and [setid_…|…]. Every name gets one LinkSpan.
        Spanned text = (Spanned) LinkParser.parseLinks("[id1|Ann] and [id2|Bob], [club3:bp-3_4|Cat] and [club3:bp-3_5|Dan], [setid_a|A] [setid_b|B]");
        assertEquals("Ann and Bob, Cat and Dan, A B", text.toString());
        Object[] spans = text.getSpans(0, text.length(), LinkParser.LinkSpan.class);
        // getSpans gives no order, so the spans are sorted by start before being compared to the
        // names in reading order.
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        List<String> linked = new ArrayList<>();
        for (Object span : spans) linked.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        assertEquals(Arrays.asList("Ann", "Bob", "Cat", "Dan", "A", "B"), linked);
    }

    @Test
    public void aGroupsConversationsForItsAdmin() throws Exception {
        Phone phone = dialogs();
        // Community messages needs an extra grant. Allow leads to a second sign-in as Ivan before
        // the admin's group, Meme Voice Fans, is listed.
        phone.tap("Navigate up").tap("Community messages").tap("Allow").until("Ivan Petrov").tap("Ivan Petrov").until("Meme Voice Fans");
        assertEquals("The community has turned messages off", phone.texts("tvGroupMessagesDisabled").get(0));
        phone.tap("Meme Voice Fans").until("Pavel Kuznetsov").tap("Pavel Kuznetsov").until("Hello community, when is the next meme?");
        // A reply in a group conversation is recorded from -201, the negated group id, to Pavel
        // (105).
        phone.type("etMessage", "Next week!").tap("btnSendMessage").until(() -> "Next week!".equals(StandIns.vk().lastText(-201, 105)));
    }
}
