package com.melvevex.memevoicevk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.melvevex.apphelpers.Sets;
import com.melvevex.memevoicevk.App;
import com.melvevex.memevoicevk.Phone;
import com.melvevex.memevoicevk.activity.ActivityDialog;
import com.melvevex.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job "Text to speech": languages and voices, synthesis and playing, recent texts, sends with the free limit, the daily bonus. */
@RunWith(RobolectricTestRunner.class)
public class TextToSpeechTest {

    private static Phone ttsTab() throws Exception {
        return new Phone().grantPermissions().start().signIn("Ivan Petrov").tap("navigation_section_tts").run(2500);
    }

    private static long synthesized() {
        return StandIns.app().requests().stream().filter(r -> r.contains("/synthesize")).count();
    }

    @Test
    public void voicesSynthesisSendShareAndRecentTexts() throws Exception {
        Phone phone = ttsTab();
        // Russian: Polly's voices, then the speechkit's
        phone.tap("tvVoiceName");
        assertNotNull(phone.find("Tatyana"));
        phone.tap("Russian");
        assertTrue(phone.get("voiceMoodYandex").isShown()); // the mood, for speechkit voices
        // Turkish lists Polly's Turkish voices
        phone.tap("tvLangName").tap("Turkish").run(2500).tap("tvVoiceName");
        phone.tap("Filiz");
        phone.tap("tvLangName").tap("Русский").run(2500);

        // synthesized once, played, then played again from the cache
        phone.type("edtSpeechText", "Hello my friends").tap("btnPlaySpeech").until(() -> synthesized() == 1).run(3000);
        assertEquals(1, synthesized());
        phone.tap("btnPlaySpeech").run(500).tap("btnPlaySpeech").run(3000);
        assertEquals(1, synthesized());

        // sent through the picker, which costs one free synthesis
        phone.tap("btnSendSpeech").until("Dmitry Orlov").tap("Dmitry Orlov").tap("Send").until(() -> phone.top() instanceof ActivityDialog);
        assertEquals(1, StandIns.vk().lastAttachments(101, 107).length());
        assertEquals(24, Sets.getInteger("count_synthesize_free", 0));
        // to the chat on screen, from its quick send
        String before = StandIns.vk().lastAttachments(101, 107).toString();
        phone.tap("btnQuickSendVoice").until("btnTts").tap("btnTts").run(2500);
        phone.type("edtSpeechText", "See you soon").tap("btnSendSpeech").until(() -> !before.equals(StandIns.vk().lastAttachments(101, 107).toString()))
                .until(() -> phone.find("btnTts") == null); // the quick send closes itself
        assertTrue(!before.equals(StandIns.vk().lastAttachments(101, 107).toString()));

        // shared through the share sheet
        phone.back().type("edtSpeechText", "Good night").tap("btnShareSpeech").until(() -> !phone.external.isEmpty());
        Uri stream = phone.external.get(0).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.getPath().endsWith(".opus.ogg"));

        // recent texts: pick one, remove one, clear them
        phone.tap("tvRecentMessages").until("imgBtnRemoveRecent").tap("Hello my friends");
        assertEquals("Hello my friends", ((android.widget.TextView) phone.get("edtSpeechText")).getText().toString());
        phone.type("edtSpeechText", "Second text").tap("btnSendSpeech").until("Dmitry Orlov").tap("Dmitry Orlov").tap("Send").until(() -> phone.top() instanceof ActivityDialog);
        phone.back().tap("tvRecentMessages").until("imgBtnRemoveRecent").tap("imgBtnRemoveRecent").run(300);
        assertNull(phone.find("Second text"));
        phone.menu("Clear recent").tap("Clear").run(300);
        assertNull(phone.find("Hello my friends"));
    }

    @Test
    public void theFreeSynthesisLimitHoldsForEverySend() throws Exception {
        Phone phone = ttsTab();
        Sets.set("count_synthesize_free", 1);
        phone.type("edtSpeechText", "First").tap("btnSendSpeech").until("Dmitry Orlov").tap("Dmitry Orlov").tap("Send").until(() -> phone.top() instanceof ActivityDialog);
        assertEquals(0, Sets.getInteger("count_synthesize_free", -1));
        String sent = StandIns.vk().lastAttachments(101, 107).toString();

        // a fresh text is synthesized, then refused like a loaded one, and stays refused after the ad
        phone.back().type("edtSpeechText", "Second").tap("btnSendSpeech").until("The free syntheses are used up");
        assertNotNull(phone.find("The free syntheses are used up"));
        phone.tap("Watch").run(1000);
        phone.tap("btnSendSpeech").run(1000);
        assertNotNull(phone.find("The free syntheses are used up"));
        phone.tap("Close").tap("btnShareSpeech").until("The free syntheses are used up");
        assertNotNull(phone.find("The free syntheses are used up"));
        phone.tap("Close");
        assertEquals(0, Sets.getInteger("count_synthesize_free", -1));
        assertEquals(sent, StandIns.vk().lastAttachments(101, 107).toString());
    }

    @Test
    public void textLengthLimitAndDailyBonus() throws Exception {
        App.isFirstLaunch = false; // the bonus is offered from the second day on
        Phone phone = ttsTab();
        // the config's max_speechkit_length: 400
        phone.type("edtSpeechText", "a".repeat(401)).tap("btnPlaySpeech");
        assertEquals("The text is too long: at most 400 characters", ShadowToast.getTextOfLatestToast());
        phone.type("edtSpeechText", "").tap("btnPlaySpeech");
        assertEquals(0, synthesized());

        // granted once a day, by the time servers' clock
        phone.tap("tvDailyBonus").until("Close");
        assertEquals(50, Sets.getInteger("count_synthesize_free", 0));
        phone.tap("Close").tap("tvDailyBonus").run(1500);
        assertEquals(50, Sets.getInteger("count_synthesize_free", 0));
    }
}
