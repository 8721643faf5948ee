package com.melvevex.memevoicevk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;

import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.Sets;
import com.melvevex.memevoicevk.activity.ActivityFragment;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.stubs.StandIns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Job "VK sign-in, accounts, settings, about and sharing the app". */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private static String header(Phone phone) throws Exception {
        return phone.texts("textViewUserName") + " " + phone.texts("textViewUserStatus");
    }

    private static Phone openAccounts(Phone phone) throws Exception {
        return phone.tap("Navigate up").tap("imgBtnProfileMenu").tap("Accounts").until("btnAddProfile");
    }

    @Test
    public void signInAddSwitchRemoveAccountsAndSignOut() throws Exception {
        Phone phone = new Phone().grantPermissions().start();
        // a cancelled sign-in leaves the app signed out
        phone.tap("Navigate up").tap("Tap to log in to VK").tap("Log in").tap("btnLoginDirect").until("Maria Ivanova");
        phone.back().back().run(500);
        assertFalse(VkApi.isAuthorized());
        assertEquals("[Meme Voice for VK] [Tap to log in to VK]", header(phone));

        phone.tap("Tap to log in to VK").tap("Log in").tap("btnLoginDirect").until("Ivan Petrov").tap("Ivan Petrov")
                .until(() -> phone.find("Meme voices every day") != null);
        assertEquals("101", VkApi.getUserId());
        String token = Sets.getString("token", "");
        assertEquals(token, VkApi.token);
        assertTrue(VkApi.hasPermisson("messages"));
        assertEquals("[Ivan Petrov] [Meme voices every day]", header(phone));
        phone.until(() -> DBHelper.getInstance().getProfiles().size() == 1);

        // a second account: the app restarts on it
        openAccounts(phone.back()).tap("btnAddProfile").tap("btnLoginDirect").until("Maria Ivanova").tap("Maria Ivanova")
                .until(() -> DBHelper.getInstance().getProfiles().size() == 2 && phone.top() instanceof MainActivity);
        assertEquals("102", VkApi.getUserId());
        phone.closeAnnouncement().tap("Navigate up").until("Travelling");
        assertEquals("[Maria Ivanova] [Travelling]", header(phone));

        // switching back: the active account can't be chosen again
        openAccounts(phone.back()).tap("Maria Ivanova").tap("Switch to this account");
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("102", VkApi.getUserId());
        phone.back().tap("Ivan Petrov").tap("Switch to this account").until(() -> "101".equals(VkApi.getUserId()));
        assertEquals(token, Sets.getString("token", "")); // the one stored with the account
        phone.closeAnnouncement().until("Our other apps").back(); // the third start shows them

        // removing the other account, then signing out
        openAccounts(phone).tap("Maria Ivanova").tap("Remove account").tap("Delete").run(500);
        assertEquals(1, DBHelper.getInstance().getProfiles().size());
        assertEquals("101", VkApi.getUserId());
        phone.back().tap("imgBtnProfileMenu").tap("Log out").tap("Log out").run(500);
        assertFalse(VkApi.isAuthorized());
        assertEquals(0, DBHelper.getInstance().getProfiles().size());
        assertEquals("[Meme Voice for VK] [Tap to log in to VK]", header(phone));
    }

    @Test
    public void settingsAreStoredWhereTheAppReadsThem() throws Exception {
        Phone phone = new Phone().grantPermissions().start().signIn("Ivan Petrov");
        File cached = new File(FileUtils2.getCacheDir(Phone.app()), "old.opus");
        Files.write(cached.toPath(), new byte[4096]);
        phone.tap("Navigate up").tap("Settings").until(() -> phone.texts("tvCacheSize").get(0).endsWith("KB"));
        assertEquals("[Ivan Petrov]", phone.texts("tvProfileUserName").toString());

        phone.tap("switchMemesAutoplay").tap("switchSendTyping").tap("switchMarkMessagesRead").tap("switchAutoConvertVoice");
        assertFalse(Sets.getBoolean(Const.SET_MEMES_AUTOPLAY, true));
        assertEquals(!Const.TYPING_DEFAULT_STATE, Sets.getBoolean(Const.TAG_SEND_TYPING, Const.TYPING_DEFAULT_STATE));
        assertEquals(!Const.OPTION_MARK_MSG_READ_DEFAULT, Sets.getBoolean(Const.SET_MARK_MESSAGES_READ, Const.OPTION_MARK_MSG_READ_DEFAULT));
        assertFalse(Sets.getBoolean(Const.TAG_AUTOCONVERT_TO_MONO, true));

        phone.tap("tvNightModeState").tap("On").run(500);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("[On]", phone.texts("tvNightModeState").toString());
        assertEquals("", Sets.getString(Const.PARAM_START_PAGE_ID, "")); // showing the spinner stores nothing
        phone.tap("spnStartpage").tap("Text to speech").run(300);
        assertEquals("tts_tab", Sets.getString(Const.PARAM_START_PAGE_ID, ""));

        phone.tap("btnClearCache").until(() -> phone.texts("tvCacheSize").get(0).isEmpty());
        assertFalse(cached.exists());

        phone.menu("Log out").tap("Log out").run(500);
        assertFalse(VkApi.isAuthorized());
        assertEquals(MainActivity.class, phone.top().getClass());
        phone.tap("Navigate up");
        assertEquals("[Tap to log in to VK]", phone.texts("textViewUserStatus").toString());
    }

    @Test
    public void aboutRatesAndTheAppIsSharedFourWays() throws Exception {
        Phone phone = new Phone().grantPermissions().start();
        // the account added from the accounts screen gets the wall scope that the repost needs
        openAccounts(phone).tap("btnAddProfile").tap("btnLoginDirect").until("Ivan Petrov").tap("Ivan Petrov")
                .until(() -> phone.top() instanceof MainActivity && VkApi.hasPermisson("wall"));
        phone.closeAnnouncement();

        phone.tap("Navigate up").tap("About").tap("btRate");
        assertEquals("market://details?id=com.melvevex.memevoicevk", phone.external.get(0).getDataString());
        phone.tap("btShareApp").tap("Post on my wall").tap("Send").until(() -> StandIns.vk().lastPost(101).getString("text").startsWith("Send meme voices"));
        JSONObject photo = StandIns.vk().lastPost(101).getJSONArray("attachments").getJSONObject(0).getJSONObject("photo");
        assertEquals(-143760799, photo.getLong("owner_id"));

        phone.tap("Close").tap("Navigate up").scroll("material_drawer_recycler_view").tap("Share the app")
                .tap("Send in a message").until("Dmitry Orlov").tap("Dmitry Orlov").until(() -> StandIns.vk().lastText(101, 107).startsWith("Send meme voices"));
        assertFalse(StandIns.vk().lastText(101, 107).contains("play.google.com")); // the photo stands for the link
        assertEquals(1, StandIns.vk().lastAttachments(101, 107).length());

        phone.tap("Navigate up").scroll("material_drawer_recycler_view").tap("Share the app").tap("Copy link");
        ClipboardManager clipboard = (ClipboardManager) Phone.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("play.google.com/store/apps/details?id=com.melvevex.memevoicevk"));
        phone.tap("Navigate up").scroll("material_drawer_recycler_view").tap("Share the app").tap("Send to another app");
        assertEquals(Intent.ACTION_CHOOSER, phone.external.get(0).getAction());
    }

    @Test
    public void aScreenThatNeedsAScopeAsksForItThroughSignIn() throws Exception {
        Phone phone = new Phone().grantPermissions().start().signIn("Ivan Petrov");
        assertFalse(VkApi.hasPermisson("groups"));
        phone.tap("Navigate up").tap("Community messages").tap("Cancel");
        assertEquals(MainActivity.class, phone.top().getClass());

        phone.tap("Navigate up").tap("Community messages").tap("Allow").until("Ivan Petrov").tap("Ivan Petrov")
                .until(() -> phone.top() instanceof ActivityFragment && phone.find("Meme Voice Fans") != null);
        assertTrue(VkApi.hasPermisson("groups"));
        assertTrue(VkApi.hasPermisson("messages")); // asked again with the scopes it had
        assertNotNull(phone.find("Funny Sounds"));
        assertNull(phone.find("City News"));
    }
}
