/*
 * Lets the user type text, pick a language, a voice and, for one engine, a mood, and turn the text
 * into an audio file. The file can then be played, shared to another app, or sent as a voice
 * message to a chat, either one picked in a dialog list or one fixed beforehand through
 * setDialogToSend. Voice lists load on a background thread from two engines, each switched on by a
 * setting, and synthesis results arrive in onVoiceLoaded. That method either plays the file or
 * re-enters the send or share path with it. Free synthesis tokens kept in settings are charged
 * once per file path on a successful send or share, and are refilled by rewarded ads or by a daily
 * bonus checked against network time.
 */
package com.melvevex.memevoicevk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.amazonaws.services.polly.model.LanguageCode;
import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.App;
import com.melvevex.memevoicevk.MainActivity;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivityDialog;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.RecentVoice;
import com.melvevex.memevoicevk.entities.VoiceItem;
import com.melvevex.memevoicevk.helpers.UiHelper;
import com.melvevex.memevoicevk.helpers.VoiceRecordHelper;
import com.melvevex.memevoicevk.utils.AdHelper;
import com.melvevex.memevoicevk.utils.Analytics;
import com.melvevex.memevoicevk.utils.SpeechUtil;
import com.melvevex.memevoicevk.utils.YandexVoices;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.Attachment;
import com.melvevex.memevoicevk.vk.entities.VKMessage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.json.JSONObject;

public class FragmentTextToSpeech extends BaseFragment {

    private EditText edtSpeechText;
    private ProgressBar prgLoadingSpeech;
    private Spinner spinnerLanguage, spinnerVoice, spinnerEmotion;
    private ImageButton btnClearText, btnPlaySpeech, btnSendSpeech, btnShareSpeech;
    private TextView tvRecentMessages, tvSymbolsLeft, tvShowReward, tvDailyBonus;
    private Button btnReloadOnError;
    private TextView tvLoadVoiceEngineError;
    private VoicesAdapter mVoicesAdapter;
    /**
     * The most recently synthesized audio file. Null means the current text, voice or language has
     * not been synthesized, so send and share synthesize first. Any text edit, voice change or
     * voice-list reload sets it back to null.
     */
    private File mFileLoadedVoice;
    private List<VoiceItem> mVoices;
    private String default_text;
    private View voiceMoodYandexLayer;
    /**
     * Hash key of the last requested synthesis, computed before the request is made. SendVoice
     * uses it as the key for the uploaded-document cache, and to decide whether the uploaded URL
     * is reported back to YandexVoices.
     */
    private String mCurVoiceMD5;
    private View layerButtons;
    ImageView btnPlaySpeechIcon;
    boolean isPlaying = false;
    /**
     * When target_peer_id is non-null, sending goes straight to that peer without the picker or
     * the confirmation. When admin_group_id is non-null, it replaces the user id for synthesis and
     * is passed to the upload.
     */
    private String target_peer_id = null, admin_group_id = null;
    private Callback mOnVoiceSended;
    /**
     * Set after a successful send so onPause does not store the sent text as a draft. Any edit in
     * the text field clears it again.
     */
    private boolean textIsSended = false;
    /**
     * Spinner position of the chosen language, passed as the language id to the YandexVoices hash
     * and synthesis calls.
     */
    private int mCurrentLanguageId = -1;
    /**
     * Time the share chooser was opened. onActivityResult uses it to skip the token charge when
     * the chooser returns within 3 seconds.
     */
    private long share_voice_action_ts = 0;
    /**
     * File paths already charged a token. The set is static, so it outlives this fragment
     * instance, and one file costs at most one token however often it is sent or shared.
     */
    private static final HashSet<String> TOKENED_VOICES = new HashSet<>(100);
    /**
     * Hashes of syntheses whose callback reported type 3. After a successful send, SendVoice
     * reports the uploaded URL for such a hash and removes it.
     */
    private static HashSet<String> toUploadCache = new HashSet<>(1);
    /**
     * The sent and shared counters are static and shared by every instance, while the played
     * counter belongs to this instance. resetCounters zeroes all three after any interstitial is
     * shown.
     */
    private static int counterSentVoices = 0, counterSharedVoices = 0;
    int counterPlayedVoices = 0;
    /**
     * Read once when the fragment is constructed, with 512 as the default. MAX_ALLOWED_LENGTH
     * starts equal to it and is raised to "param_extended_limit" while a rewarded extension is
     * active.
     */
    private int MAX_DEFAULT_LENGTH = Sets.getInteger("max_speechkit_length", 512);
    private int MAX_ALLOWED_LENGTH = MAX_DEFAULT_LENGTH;
    /**
     * Passed to loadVoice to say what to do once the file arrives. The play button passes the
     * literal 1, which equals ACT_PLAY.
     */
    private static final int ACT_SEND = 0,
            ACT_PLAY = 1,
            ACT_SHARE = 2;
    /**
     * When true, token and ad readiness are shown as toasts.
     */
    private static boolean TOKEN_DEBUG = false;


    @Override
    public void onStart() {
        //Если это диалог, то растягиваем на весь экран
        if (isShowAsDialog && getDialog() != null) {
            // The size and animation are set before super.onStart, so the dialog shows full screen
            // with this animation from its first appearance.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style must be set before super.onCreate so the dialog is built without a title.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The retained instance keeps fields such as the loaded file and the voice list across
        // configuration changes, while the views are looked up again in onViewCreated.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_text_to_speech, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        edtSpeechText = (EditText) findViewById(R.id.edtSpeechText);
        prgLoadingSpeech = (ProgressBar) findViewById(R.id.prgLoadingSpeech);
        spinnerLanguage = (Spinner) findViewById(R.id.spinnerLanguage);
        spinnerVoice = (Spinner) findViewById(R.id.spinnerVoice);
        spinnerEmotion = (Spinner) findViewById(R.id.spinnerEmotion);
        btnClearText = (ImageButton) findViewById(R.id.btnClearText);
        tvRecentMessages = (TextView) findViewById(R.id.tvRecentMessages);
        btnReloadOnError = (Button) findViewById(R.id.btnReloadOnError);
        voiceMoodYandexLayer = findViewById(R.id.voiceMoodYandex);
        tvLoadVoiceEngineError = (TextView) findViewById(R.id.tvLoadVoiceEngineError);
        tvSymbolsLeft = (TextView) findViewById(R.id.tvSymbolsLeft);
        tvShowReward = (TextView) findViewById(R.id.tvShowReward);
        layerButtons = findViewById(R.id.layerButtons);
        btnPlaySpeech = (ImageButton) findViewById(R.id.btnPlaySpeech);
        btnPlaySpeechIcon = (ImageView) findViewById(R.id.btnPlaySpeechIcon);
        btnSendSpeech = (ImageButton) findViewById(R.id.btnSendSpeech);
        btnShareSpeech = (ImageButton) findViewById(R.id.btnShareSpeech);
        tvDailyBonus = (TextView) findViewById(R.id.tvDailyBonus);

        // The night theme needs a white clear icon to stay visible.
        if (UiHelper.isNight(getContext())) {
            btnClearText.setImageResource(R.drawable.ic_close_white_24dp);
        }

        //Для того, чтобы клавиатура не вылазила при каждом открытии
        getView().findViewById(R.id.dummyFocusLayout).requestFocus();

        // The text watcher is attached later in initViews, so this setText does not toggle the
        // buttons. A saved draft restored there replaces this default text. Without default text,
        // the three action buttons start disabled.
        if (default_text != null)
            edtSpeechText.setText(default_text);
        else {
            setButtonEnabled(btnPlaySpeech, false);
            setButtonEnabled(btnSendSpeech, false);
            setButtonEnabled(btnShareSpeech, false);
        }
        // Both labels stay hidden until later code decides they apply: the reward check below, and
        // the text watcher for the symbol counter.
        tvShowReward.setVisibility(View.GONE);
        tvSymbolsLeft.setVisibility(View.GONE);

        prgLoadingSpeech.setVisibility(View.GONE);
        btnReloadOnError.setVisibility(View.GONE);
        tvLoadVoiceEngineError.setVisibility(View.GONE);
        // clickListener
        UIUtils.setBatchClickListener(onClickListener, btnReloadOnError, tvSymbolsLeft, tvRecentMessages, btnClearText, tvShowReward, btnShareSpeech, btnSendSpeech, btnPlaySpeech, tvDailyBonus);


        //Второй день и последующие
        if (!App.isFirstLaunch && Sets.getBoolean("daily_bonus_enabled", false)) {
            // The keyboard listener is added only here, because its only job is to hide and
            // re-show the daily bonus label.
            setDailyBonusView();
            addKeyboardShowListener();
        } else {
            tvDailyBonus.setVisibility(View.GONE);
        }
        initViews();


        // With no saved recent texts the label is hidden. sendVoice shows it again after saving a
        // text.
        if (DBHelper.getInstance().getRecentCoun() == 0)
            tvRecentMessages.setVisibility(View.GONE);

        if (isShowAsDialog)
            AdHelper.showBanner(findViewById(R.id.layerBanner2));

        // The reward label shows only when a rewarded ad can be played and 3 or fewer tokens
        // remain. For example, a count of 2 shows the "left" text with 2.
        if (AdHelper.isRewardedReady(getActivity())) {
            int count = TokeSys.getCount();
            if (count <= 3) {
                tvShowReward.setText(getString(R.string.text_tok_left_synthesizes, count));
                tvShowReward.setVisibility(View.VISIBLE);
            }
        } else {
            if (TOKEN_DEBUG)
                MyToast.toast(getContext(), "Rewarded not ready");
        }
        // Runs last, so an extension bought within the past 24 hours raises the limit before any
        // synthesis.
        loadExtendedSymbolsLimit();

    }

    //Прячем под клавиатуру при показе
    private void addKeyboardShowListener() {
        // Watches every global layout of the activity content view and estimates the keyboard
        // height. The estimate is screen height minus visible frame height minus status bar
        // height.
        final View activityRootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener can outlive the fragment, so once it is detached it removes itself.
                // The removal may throw IllegalStateException if the observer is no longer alive,
                // and that is only logged.
                if (getActivity() == null) {
                    try {
                        activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (IllegalStateException e) {
                        MyLog.log(e);
                    }
                    return;
                }
                //r will be populated with the coordinates of your view that area still visible.
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);

                int screenHeight = 0;
                // From Lollipop on, the display size gives the screen height. Older versions use
                // the root view height.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    screenHeight = size.y;
                } else {
                    screenHeight = activityRootView.getRootView().getHeight();
                }

                // Example: a 1920 px screen, a 1000 px visible frame and a 72 px status bar give
                // 848. That is over the 100 px threshold, so the bonus label is hidden.
                int keypadHeight = screenHeight - (r.bottom - r.top);
                int resourceId = getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    keypadHeight = keypadHeight - getActivity().getResources().getDimensionPixelSize(resourceId);
                }

                if (keypadHeight > 100) { // 100 if more then 100 pixels, its probably a keyboard...
                    tvDailyBonus.setVisibility(View.GONE);
                    // The tag records that this listener hid the label, so the label is shown
                    // again only after such a hide and not before the bonus view was set up.
                    tvDailyBonus.setTag("hidden");
                } else {
                    if (tvDailyBonus.getTag() != null)
                        tvDailyBonus.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 333: {
                // Item 333 toggles the three action buttons in step with its new checked state.
                boolean check = !item.isChecked();
                item.setChecked(check);
                setButtonEnabled(btnPlaySpeech, check);
                setButtonEnabled(btnSendSpeech, check);
                setButtonEnabled(btnShareSpeech, check);
                break;
            }
            case 334: {
                // Item 334 shows the remaining free token count.
                new MyToast(getActivity()).fast("Осталось преобразований " + TokeSys.getCount());
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int reqCode, int result, Intent data) {
        super.onActivityResult(reqCode, result, data);
        //Если шаринг был
        if (reqCode == 543) {
            // 543 is the request code used by shareVoice. On the share that reaches the
            // "ad_show_in_shared" count (default 10), an interstitial is posted 500 ms later and
            // the counters reset.
            counterSharedVoices++;
            if (counterSharedVoices == Sets.getInteger("ad_show_in_shared", 10)) {
                new Handler().postDelayed(() -> {
                    AdHelper.showInterstitial(getActivity());
                    resetCounters();
                }, 500);
            }
            //НЕ ВЫПОЛНЯТЬ если вернулось сразу, значит возможно не поделились
            if (mFileLoadedVoice != null && !TOKENED_VOICES.contains(mFileLoadedVoice.getPath()) && System.currentTimeMillis() - share_voice_action_ts > 3000) {
                TOKENED_VOICES.add(mFileLoadedVoice.getPath());
                // decreaseFreeTokens returns the remaining count. At 3 or fewer the label is
                // updated, otherwise it is hidden.
                int count = TokeSys.decreaseFreeTokens();
                if (count <= 3)
                    updateTextTokensLeft(count);
                else
                    tvShowReward.setVisibility(View.GONE);
            }

        }
    }


    private void initViews() {
        // The language spinner reports its initial or restored selection through this listener,
        // and that is what first loads a voice list. The selected position is saved for the next
        // start.
        String[] languages = {"Русский", "English", "Turkish"};
        LanguageAdapter languageAdapter = new LanguageAdapter(getContext(), languages);
        spinnerLanguage.setAdapter(languageAdapter);
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectLanguagePosition(i);
                Sets.set("selected_language", i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        int selected_lang = Sets.getInteger("selected_language", -1);
        // Only a saved position inside the adapter range is restored.
        if (selected_lang > -1 & selected_lang < spinnerLanguage.getCount()) {
            spinnerLanguage.setSelection(selected_lang);
        }

        //Выбор настроения голоса
        String[] moods = {getString(R.string.vmood_neutral), getString(R.string.vmood_good), getString(R.string.vmood_evil)};
        ArrayAdapter<String> voiceMoodAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, moods);
        // The mood choice is hidden until a voice of type VoiceItem.Type.Yandex is selected.
        voiceMoodYandexLayer.setVisibility(View.GONE);
        spinnerEmotion.setAdapter(voiceMoodAdapter);
        // 0 is the default position, so only a saved value above 0 needs setSelection.
        int saved_emotion = Sets.getInteger("speechkit_emotion", 0);
        if (saved_emotion > 0 && saved_emotion < spinnerEmotion.getCount())
            spinnerEmotion.setSelection(saved_emotion);

        spinnerEmotion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Sets.set("speechkit_emotion", i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        mVoices = new ArrayList<>();
        mVoicesAdapter = new VoicesAdapter(getContext(), mVoices);
        spinnerVoice.setAdapter(mVoicesAdapter);
        spinnerVoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // The spinner is disabled while setLanguageVoices reloads the list, so selection
                // events during loading are ignored. Each later choice drops the loaded file and
                // is saved per language, e.g. "lang_voice_1" for English.
                if (spinnerVoice.isEnabled()) {
                    mFileLoadedVoice = null;
                    Sets.set("lang_voice_" + spinnerLanguage.getSelectedItemPosition(), pos);
                    if (mVoicesAdapter.getItem(pos).type == VoiceItem.Type.Yandex)
                        voiceMoodYandexLayer.setVisibility(View.VISIBLE);
                    else
                        voiceMoodYandexLayer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        edtSpeechText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable edt) {
                // Any edit makes the loaded file stale and clears the sent flag. The buttons are
                // enabled only for non-empty text, counting spaces.
                mFileLoadedVoice = null;
                textIsSended = false;
                boolean enabled = edt.length() > 0;
                setButtonEnabled(btnPlaySpeech, enabled);
                setButtonEnabled(btnSendSpeech, enabled);
                setButtonEnabled(btnShareSpeech, enabled);
                if (edt.length() == 0)
                    btnClearText.setVisibility(View.GONE);
                else
                    btnClearText.setVisibility(View.VISIBLE);

                // The counter appears within 50 characters of the limit. With a limit of 512, a
                // length of 470 shows 42 left and 520 shows -8. Clicking the counter offers the
                // extension, and loadVoice refuses text over the limit.
                if (edt.length() >= MAX_ALLOWED_LENGTH - 50) {
                    int chars_left = MAX_ALLOWED_LENGTH - edt.length();
                    tvSymbolsLeft.setVisibility(View.VISIBLE);
                    tvSymbolsLeft.setText(getString(R.string.label_symbols_left, chars_left + ""));
                } else {
                    if (tvSymbolsLeft.getVisibility() != View.GONE)
                        tvSymbolsLeft.setVisibility(View.GONE);
                }
            }
        });

        //Последний текст
        String last = DBHelper.getInstance().getOption("last_tts_text", null);
        if (last != null) {
            edtSpeechText.setText(last);
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Playback is stopped before leaving. Unsent text is stored as the draft under
        // "last_tts_text".
        SpeechUtil.stop();
        if (!textIsSended) {
            String txt = edtSpeechText.getText().toString();
            DBHelper.getInstance().setOption("last_tts_text", txt);
        }
    }

    /**
     * With no rewarded ad ready, only the text changes and only at 5 or fewer, without touching
     * visibility. With an ad ready, a visible label gets the short text, and a hidden one is shown
     * with the "left" text.
     */
    private void updateTextTokensLeft(int left) {
        if (!AdHelper.isRewardedReady(getActivity())) {
            if (left <= 5) {
                tvShowReward.setText(getString(R.string.text_tok_synthesizes, left));
            }
            return;
        }
        if (tvShowReward.getVisibility() == View.VISIBLE) {
            tvShowReward.setText(getString(R.string.text_tok_synthesizes, left));
        } else {
            tvShowReward.setVisibility(View.VISIBLE);
            tvShowReward.setText(getString(R.string.text_tok_left_synthesizes, left));
        }
    }

    private void showExtendLimitDialog() {
        int limit = Sets.getInteger("param_extended_limit", 1200);
        // While "tmp_extended_limit" is present, the extension is treated as already used, so the
        // dialog only states the limit. Otherwise it offers an ad for the raised limit, 1200 by
        // default.
        if (Sets.has("tmp_extended_limit")) {
            new AlertDialog.Builder(getContext()).setTitle("Расширить лимит").setMessage("Превышен максимальный лимит текста в " + limit + " символов")
                    .setNegativeButton("Закрыть", null)
                    .show();
        } else {
            new AlertDialog.Builder(getContext()).setTitle("Расширить лимит").setMessage("Вы можете временно увеличить лимит до " + limit + " символов, за просмотр ролика")
                    .setNegativeButton("Закрыть", null)
                    .setPositiveButton("Посмотреть", (dialog, which) -> onExtendLimitClick())
                    .show();

        }
    }

    private void showDialogAddTokens() {
        int count = TokeSys.getCount();
        // The title depends on whether the count is exactly 0. The message uses the plural form
        // for the count.
        String title = getString(count == 0 ? R.string.text_tok_limit_reached : R.string.text_tok_limit_left);
        String text = Utils.pluralValue(getContext(), R.array.plural_tts_synthesizes, count);
        String message = getString(R.string.text_tok_no_synthesizes, count, text);

        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                .setNegativeButton(R.string.btnClose, null)
                .setPositiveButton(R.string.btnWatch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onIncreaseTokensClick();
                    }
                })
                .show();
    }


    private void onIncreaseTokensClick() {
        AdHelper.onShowRewardedForLimit(getActivity(), new Callback() {
            @Override
            public void onCallback(Object r, int s) {
                // addFreeTokens returns the new total, which the label and the report get. The
                // toast instead shows the configured amount added per ad.
                int added_count = TokeSys.addFreeTokens();
                updateTextTokensLeft(added_count);
                int add_count = Sets.getInteger("param_add_by_rewarded_count", TokeSys.defLimit());
                Analytics.sendReport("AddTokens", "Ad", added_count + "");
                MyToast.toast(getActivity(), "Начислено " + add_count + " преобразований");
            }
        });
    }

    private void onExtendLimitClick() {
        AdHelper.onShowRewardedForLimit(getActivity(), new Callback() {
            @Override
            public void onCallback(Object result, int type) {
                // Seconds since the epoch are stored as an int. loadExtendedSymbolsLimit compares
                // them with the current time to keep the extension for 24 hours.
                Sets.set("tmp_extended_limit", (int) (System.currentTimeMillis() / 1000)); //Сохраняем время
                // The raised limit applies immediately. The counter is hidden until the next edit
                // recomputes it against the new limit.
                MAX_ALLOWED_LENGTH = Sets.getInteger("param_extended_limit", 1200);
                tvSymbolsLeft.setVisibility(View.GONE);
                MyToast.toast(getActivity(), "Лимит символов временно увеличен");
            }
        });
    }

    private void loadExtendedSymbolsLimit() {
        if (Sets.has("tmp_extended_limit")) {
            // Example: saved 1000 and now 50000 give 49000, under 86400, so the raised limit is
            // kept. At 90000 the key is removed, the limit stays at the default, and the extension
            // dialog offers the ad again.
            int curTime = (int) (System.currentTimeMillis() / 1000);
            int savedTime = Sets.getInteger("tmp_extended_limit", 0);
            if (curTime - savedTime < 86400) { //24 hours
                MAX_ALLOWED_LENGTH = Sets.getInteger("param_extended_limit", 1200);
            } else {
                Sets.removeSetting("tmp_extended_limit");
            }
        }
    }

    private void setButtonEnabled(ImageView img, boolean enabled) {
        // Disabled icons are multiply-tinted with the disabled color in both themes. Enabled icons
        // get the normal tint at night, and in the day theme the filter is removed.
        if (!enabled) {
            if (getResources().getBoolean(R.bool.is_night))
                img.setColorFilter(ContextCompat.getColor(getContext(), R.color.tts_btn_tint_color_disabled), PorterDuff.Mode.MULTIPLY);
            else
                img.setColorFilter(ContextCompat.getColor(getContext(), R.color.tts_btn_tint_color_disabled), PorterDuff.Mode.MULTIPLY);
        } else {
            if (getResources().getBoolean(R.bool.is_night))
                img.setColorFilter(ContextCompat.getColor(getContext(), R.color.tts_btn_tint_color), PorterDuff.Mode.MULTIPLY);
            else
                img.setColorFilter(null);
        }
        // Enabled state is set last, so clicks always match the tint just applied.
        img.setEnabled(enabled);
    }


    private void selectLanguagePosition(int pos) {
        // Stores the language position for the YandexVoices calls and maps the position to a
        // LanguageCode for loading the voice list.
        mCurrentLanguageId = pos;
        switch (pos) {
            case 0:
                setLanguageVoices(LanguageCode.RuRU);
                break;
            case 1:
                setLanguageVoices(LanguageCode.EnUS);
                break;
            case 2: // "Turkish", as the speechkit's language 2
                setLanguageVoices(LanguageCode.TrTR);
                break;
            case 3:
                setLanguageVoices(LanguageCode.TrTR);
                break;
            case 4:
                setLanguageVoices(LanguageCode.DeDE);
                break;
            case 5:
                setLanguageVoices(LanguageCode.RoRO);
                break;
            case 6:
                setLanguageVoices(LanguageCode.JaJP);
                break;
        }
    }

    private void setLanguageVoices(LanguageCode lang_code) {
        // The old list, the loaded file and the buttons are cleared first, so nothing can be
        // synthesized with a voice from the previous language while loading.
        mFileLoadedVoice = null;
        spinnerVoice.setEnabled(false);
        mVoices.clear();
        mVoicesAdapter.notifyDataSetChanged();
        prgLoadingSpeech.setVisibility(View.VISIBLE);
        setButtonEnabled(btnPlaySpeech, false);
        setButtonEnabled(btnShareSpeech, false);
        setButtonEnabled(btnSendSpeech, false);

        new Thread() {
            @Override
            public void run() {
                List<VoiceItem> all_voices = new ArrayList<>(10);
                // Each engine is queried only when its setting is on, both true by default. A null
                // list counts as a failure and is skipped, and SpeechUtil voices come before
                // YandexVoices ones.
                if (Sets.getBoolean("polly_is_enabled", true)) {
                    List<VoiceItem> aws_voices = SpeechUtil.getVoices(lang_code);
                    if (aws_voices != null)
                        all_voices.addAll(aws_voices);
                }
                if (Sets.getBoolean("speechkit_is_enabled", true)) {
                    List<VoiceItem> yand_voices = YandexVoices.getVoices();
                    if (yand_voices != null)
                        all_voices.addAll(yand_voices);
                }
                runOnUi(() -> {
                    // With no voices at all, the button layer is hidden and the reload button and
                    // error text are shown. The no-internet hint is added when there is no
                    // network.
                    if (all_voices.isEmpty()) {
                        btnReloadOnError.setVisibility(View.VISIBLE);
                        String title = getString(R.string.text_error_loading_voice_engine);
                        if (!Utils.isNetworkExists(getContext()))
                            title += "\n" + getString(R.string.toast_no_internet_connection);
                        MyToast.toastL(getContext(), title);
                        layerButtons.setVisibility(View.GONE);
                        tvLoadVoiceEngineError.setVisibility(View.VISIBLE);
                        tvLoadVoiceEngineError.setText(title);
                    } else {
                        spinnerVoice.setTag("1");
                        mVoices.addAll(all_voices);
                        mVoicesAdapter.notifyDataSetChanged();
                    }

                    // Unlike the watcher, this check trims the text, so text made only of spaces
                    // leaves the buttons disabled here.
                    boolean enable_controls = edtSpeechText.getText().toString().trim().length() > 0;
                    setButtonEnabled(btnPlaySpeech, enable_controls);
                    setButtonEnabled(btnSendSpeech, enable_controls);
                    setButtonEnabled(btnShareSpeech, enable_controls);

                    // The spinner is re-enabled before the saved voice is restored, so the
                    // selection listener handles that restore like a user choice.
                    spinnerVoice.setEnabled(true);
                    prgLoadingSpeech.setVisibility(View.GONE);

                    //Устанавливаем сохраненное
                    int saved = Sets.getInteger("lang_voice_" + spinnerLanguage.getSelectedItemPosition(), -1);
                    if (saved > -1 && saved < mVoices.size())
                        spinnerVoice.setSelection(saved);
                    else if (saved == -1 && spinnerLanguage.getSelectedItemPosition() == 0 && mVoices.size() > 3) {
                        spinnerVoice.setSelection(3);
                    }

                });
            }
        }.start();

    }

    private void shareVoice() {
        // With no file yet, synthesis runs first, and onVoiceLoaded calls back here with ACT_SHARE
        // once the file exists.
        if (mFileLoadedVoice == null) {
            loadVoice(ACT_SHARE);
            return;
        }
        //Если не осталось больше токенов, шарить по новой нельзя
        if (!TOKENED_VOICES.contains(mFileLoadedVoice.getPath())) {
            if (AdHelper.isRewardedReady(getActivity()) && TokeSys.isNoTokens()) {
                showDialogAddTokens();
                return;
            }
        }
        File f;
        // A file already ending in .opus.ogg is shared as is. Others are copied to the cache under
        // "audiomessage_" plus the epoch seconds plus a random number below 99999, with a
        // .opus.ogg suffix.
        if (mFileLoadedVoice.getAbsolutePath().toLowerCase().endsWith(".opus.ogg")) {
            f = mFileLoadedVoice;
        } else {
            //Отправка файла (переименовываем и копируем)
            String name = "audiomessage_" + System.currentTimeMillis() / 1000 + new Random().nextInt(99999);
            f = new File(FileUtils2.getCacheDir(getContext()) + name + ".opus.ogg");
            try {
                FileUtils2.copyFile(mFileLoadedVoice, f);
                if (!f.exists()) {
                    throw new IOException("File not found " + f.getPath());
                }
            } catch (Exception e) {
                // If the copy fails or the copy is not found afterwards, the share stops with a
                // toast and a report.
                MyToast.toastL(getContext(), e.getMessage());
                MyLog.sendAcraReport(e, null);
                return;
            }
        }

        //Запуск шаринга
        try {
            // The authority must match a FileProvider declared for the app. The read grant lets
            // the receiving app open the content URI.
            Uri uri = FileProvider.getUriForFile(getContext(), "com.melvevex.memevoicevk.fileprovider", f);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The time is recorded just before the chooser opens, for the 3 second rule in
            // onActivityResult.
            share_voice_action_ts = System.currentTimeMillis();
            startActivityForResult(Intent.createChooser(intent, "Поделиться"), 543);
            Analytics.sendReport("Share", "TTS Shared");
        } catch (Exception e) {
            MyToast.toastL(getContext(), "Отсутствует приложение для отправки");
            Analytics.sendError("Share", e);
        }
    }

    private void loadVoice(int action_on_load) {
        String text = edtSpeechText.getText().toString().trim();
        //с учетом расширения
        int max_len = MAX_ALLOWED_LENGTH;
        // The limit checked is the current one, including any active extension. The check uses the
        // trimmed text.
        if (text.length() > max_len) {
            String msg = getString(R.string.incorrect_text_length, max_len);
            MyToast.toast(getContext(), msg);
            return;
        }

        setButtonEnabled(btnPlaySpeech, false);
        setButtonEnabled(btnSendSpeech, false);
        setButtonEnabled(btnShareSpeech, false);

        prgLoadingSpeech.setVisibility(View.VISIBLE);
        // The old file is dropped before the request, so a failed synthesis leaves no stale file
        // to send or share.
        mFileLoadedVoice = null;
        // With no voice selected, the error state with the reload button is shown and no synthesis
        // is started.
        if (spinnerVoice.getSelectedItem() == null) {
            btnReloadOnError.setVisibility(View.VISIBLE);
            MyToast.toast(getContext(), getString(R.string.error_loading_voice) + "\nVoice file is null");
            layerButtons.setVisibility(View.GONE);
            Analytics.sendError("loadVoice", "voice is null");
            return;
        }
        VoiceItem item = (VoiceItem) spinnerVoice.getSelectedItem();
        // A group id set through setDialogToSend replaces the user id sent to the engine.
        String user_id = admin_group_id != null ? admin_group_id : VkApi.getUserId();
        if (item.type == VoiceItem.Type.Yandex) {
            int emotion_id = spinnerEmotion.getSelectedItemPosition();
            // The hash is computed before the request, so the callback and SendVoice refer to this
            // exact text, voice, language and mood.
            mCurVoiceMD5 = YandexVoices.getVoiceMd5(text, item.getVoiceId(), mCurrentLanguageId, emotion_id);
            YandexVoices.synthesizeTextToSpeech(text, item.getVoiceId(), mCurrentLanguageId, emotion_id, user_id, new Callback() {
                @Override
                public void onCallback(Object result, int type) {
                    // Type 3 marks a synthesis whose uploaded URL SendVoice should report after a
                    // successful send.
                    if (type == 3)
                        toUploadCache.add(mCurVoiceMD5);
                    onVoiceLoaded(result, type, action_on_load);
                }
            });
        } else {
            mCurVoiceMD5 = SpeechUtil.getVoiceMd5(text, item.getVoiceId());
            SpeechUtil util = new SpeechUtil();
            util.synthesizeTextToSpeech(text, item.getVoiceId(), user_id, new Callback() {
                @Override
                public void onCallback(Object result, int type) {
                    if (type == 3)
                        toUploadCache.add(mCurVoiceMD5);
                    onVoiceLoaded(result, type, action_on_load);
                }
            });
        }

    }

    private void onVoiceLoaded(Object result, int type, int action_on_load) {
        // Nothing is shown once the fragment has no activity.
        if (getActivity() == null) return;

        // -1 is a general failure. -2 carries an error string: known codes map to messages, for
        // example "text_length_exceeded" shows the "max_speechkit_length" limit, and any other
        // string is shown as is.
        if (type == -1) {
            MyToast.toast(getActivity(), R.string.error_loading_voice);
        } else if (type == -2) {
            String msg = "Error loading voice";
            if (result != null && type == -2) {
                String error = result.toString();
                switch (error) {
                    case "text_length_exceeded":
                        msg = getString(R.string.incorrect_text_length, Sets.getInteger("max_speechkit_length", 512));
                        break;
                    case "incorrect_server_time":
                        msg = getString(R.string.incorrect_server_time);
                        break;
                    default:
                        msg = error;
                }
            }
            MyToast.toastL(getActivity(), msg);
        } else {
            mFileLoadedVoice = (File) result;
            //Ошибка при передаче неправильного языка аргументом яндекс видимо ошибка
            if (mFileLoadedVoice.length() == 3409) {
                MyToast.toast(getContext(), R.string.error_toast_incorrect_language);
                type = -3;
                mFileLoadedVoice = null;
            }
        }

        int finalType = type;
        // The buttons are re-enabled on the UI thread for every outcome, but the requested action
        // runs only for a positive type.
        runOnUi(() -> {
            prgLoadingSpeech.setVisibility(View.GONE);
            setButtonEnabled(btnPlaySpeech, true);
            setButtonEnabled(btnSendSpeech, true);
            setButtonEnabled(btnShareSpeech, true);

            //Если без ошибок
            if (finalType > 0) {

                if (action_on_load == ACT_SEND) {
                    // Calling the send button handler again repeats its token check and playback
                    // stop, now with the loaded file.
                    onClickListener.onClick(btnSendSpeech); // the send button's checks, now with the file
                } else if (action_on_load == ACT_SHARE) {
                    shareVoice();
                } else {
                    if (mFileLoadedVoice == null) {
                        MyToast.toast(getContext(), R.string.error_loading_voice);
                        return;
                    }
                    btnPlaySpeechIcon.setImageResource(R.drawable.btn_stop_play_icon);
                    isPlaying = true;

                    // Type 0 means playback failed and type 1 that it finished. Finished plays are
                    // counted: the third play on a first launch inside MainActivity forces the
                    // main banner. At the "ad_show_in_played" count (default 15), an interstitial
                    // is shown only if the fragment is resumed.
                    Callback playback_end_listener = new Callback() {
                        @Override
                        public void onCallback(Object result, int type) {
                            isPlaying = false;
                            runOnUi(() -> {
                                btnPlaySpeechIcon.setImageResource(R.drawable.btn_play_icon);
                                if (type == 0) {
                                    MyToast.toast(getContext(), "Error playing voice");
                                } else if (type == 1) {
                                    counterPlayedVoices++;

                                    if (App.isFirstLaunch && counterPlayedVoices == 3 && getActivity() instanceof MainActivity) {
                                        showBannerForce(getActivity());
                                    }
                                    if (counterPlayedVoices == Sets.getInteger("ad_show_in_played", 15)) {
                                        if (isResumed()) {
                                            AdHelper.showInterstitial(getActivity());
                                            resetCounters();
                                        }
                                    }
                                }
                            });
                        }
                    };

                    try {
                        SpeechUtil.playVoice(mFileLoadedVoice, playback_end_listener);
                    } catch (Exception e) {
                        // A playVoice exception is routed through the same listener with type 0,
                        // so the icon and playing flag are restored. The file path is attached to
                        // a silent crash report.
                        playback_end_listener.onCallback(null, 0);
                        if (mFileLoadedVoice != null)
                            ACRA.getErrorReporter().putCustomData("voice_file_name", mFileLoadedVoice.getAbsolutePath());
                        ACRA.getErrorReporter().handleSilentException(e);
                    }
                }

            }
        });
    }


    /**
     * Показывает главный баннер если он уже загружен
     */
    final void showBannerForce(Activity act) {
        // The tag records that the banner was already shown, so repeated calls do nothing. An
        // activity without that view is ignored.
        View view = act.findViewById(R.id.layerBanner);
        if (view != null) {
            if (view.getTag() == null) {
                view.setTag("true");
                AdHelper.showBanner(view);
            }
        }
    }


    void sendVoice() {
        // The trimmed text is saved to the recent list whatever the send outcome, so the recent
        // label can be shown.
        DBHelper.getInstance().saveRecentVoiceText(edtSpeechText.getText().toString().trim());
        tvRecentMessages.setVisibility(View.VISIBLE);
        //Отправка голосового с заданного диалога
        if (target_peer_id != null) {
            // With a fixed peer, the send starts at once. Otherwise the user picks a chat in
            // FragmentDialogs and confirms it in dialogConfirmSend.
            setButtonEnabled(btnPlaySpeech, false);
            setButtonEnabled(btnSendSpeech, false);
            setButtonEnabled(btnShareSpeech, false);
            prgLoadingSpeech.setVisibility(View.VISIBLE);
            new SendVoice(null).execute();
        } else {
            //Выбор диалога
            FragmentDialogs.newInstance(new Callback() {
                @Override
                public void onCallback(Object result, int type) {
                    VKMessage dialog = (VKMessage) result;
                    dialogConfirmSend(dialog);

                }
            }).show(getFragmentManager(), "sendVoice");
        }
    }

    private void dialogConfirmSend(final VKMessage msg) {
        String name;
        // Chats are named by their title, and other peers by a name looked up from the peer id.
        if (msg.isChat)
            name = getString(R.string.dialog_confirm_send_voice_to_chat, msg.title);
        else
            name = getString(R.string.dialog_confirm_send_voice_to_user, VkUtils.getNameById(msg.peer_id));

        new AlertDialog.Builder(getContext()).setTitle(R.string.title_send_voice_msg).setMessage(name)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnSend, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Progress and disabled buttons stay until SendVoice.postExecute restores
                        // them.
                        prgLoadingSpeech.setVisibility(View.VISIBLE);
                        setButtonEnabled(btnPlaySpeech, false);
                        setButtonEnabled(btnSendSpeech, false);
                        setButtonEnabled(btnShareSpeech, false);
                        prgLoadingSpeech.setVisibility(View.VISIBLE);
                        new SendVoice(msg).execute();
                    }
                })
                .show();

    }


    public static FragmentTextToSpeech newInstance() {
        FragmentTextToSpeech fragment = new FragmentTextToSpeech();
        return fragment;
    }

    /**
     * Meant to be chained before the fragment is shown. A non-null peer also changes SendVoice: it
     * calls the listener with type 1 instead of charging a token.
     */
    public FragmentTextToSpeech setDialogToSend(String set_target_peer_id, String owner_id, Callback mOnSendedListener) {
        target_peer_id = set_target_peer_id;
        mOnVoiceSended = mOnSendedListener;
        admin_group_id = owner_id;
        return this;
    }

    public FragmentTextToSpeech setDefaultText(String default_text) {
        this.default_text = default_text;
        return this;
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnClearText: {
                    // setText runs the watcher, which already disables the buttons and hides the
                    // clear icon. Removing the draft keeps the cleared text from coming back on
                    // the next start.
                    edtSpeechText.setText("");
                    setButtonEnabled(btnPlaySpeech, false);
                    setButtonEnabled(btnSendSpeech, false);
                    setButtonEnabled(btnShareSpeech, false);
                    btnClearText.setVisibility(View.GONE);
                    DBHelper.getInstance().removeOption("last_tts_text");
                    break;
                }
                case R.id.tvRecentMessages: {
                    FragmentRecentVoices.newInstance(onSavedVoiceClick).show(getChildFragmentManager(), "recent");
                    break;
                }
                case R.id.btnPlaySpeech:
                    // A second press while playing stops playback instead of synthesizing.
                    if (isPlaying) {
                        btnPlaySpeechIcon.setImageResource(R.drawable.btn_play_icon);
                        SpeechUtil.stop();
                        isPlaying = false;
                        return;
                    }
                    UIUtils.hideKeyboard(getActivity());
                    // Each play synthesizes again, because loadVoice always drops the loaded file
                    // first.
                    loadVoice(1);
                    break;
                case R.id.btnSendSpeech:
                    // With no file, synthesis runs, and onVoiceLoaded re-enters this case once the
                    // file exists.
                    if (mFileLoadedVoice == null) {
                        loadVoice(ACT_SEND);
                        return;
                    }
                    //Если не осталось больше токенов, слать голос больше нельзя
                    if (AdHelper.isRewardedReady(getActivity()) && TokeSys.isNoTokens() && !TOKENED_VOICES.contains(mFileLoadedVoice.getPath())) {
                        showDialogAddTokens();
                        return;
                    }
                    if (TOKEN_DEBUG) {
                        String msg = "Rewarded ready:" + AdHelper.isRewardedReady(getActivity()) + "\nTokens: " + TokeSys.getCount();
                        MyToast.toast(getContext(), msg);
                    }
                    // Playback is stopped before sending so the icon and flag match the stopped
                    // player.
                    if (isPlaying) {
                        btnPlaySpeechIcon.setImageResource(R.drawable.btn_play_icon);
                        SpeechUtil.stop();
                        isPlaying = false;
                    }
                    sendVoice();
                    break;
                case R.id.tvShowReward:
                    showDialogAddTokens();
                    break;
                case R.id.tvSymbolsLeft:
                    showExtendLimitDialog();
                    break;
                case R.id.btnShareSpeech:
                    shareVoice();
                    break;
                case R.id.btnReloadOnError:
                    btnReloadOnError.setVisibility(View.GONE);
                    tvLoadVoiceEngineError.setVisibility(View.GONE);
                    // Loads the voice list again for the current language and brings the button
                    // layer back.
                    selectLanguagePosition(spinnerLanguage.getSelectedItemPosition());
                    layerButtons.setVisibility(View.VISIBLE);
                    break;
                case R.id.tvDailyBonus:
                    getDailyBonus();
                    break;
            }
        }
    };

    private Callback onSavedVoiceClick = new Callback() {
        @Override
        public void onCallback(Object result, int type) {
            // Filling the text from a recent entry runs the watcher, which drops any loaded file.
            RecentVoice recent = (RecentVoice) result;
            edtSpeechText.setText(recent.voiceText);
        }
    };


    //-------------------------------------------------------------------------------------
    //  ВЫБОР ЯЗЫКА ДЛЯ СПИННЕРА
    //-------------------------------------------------------------------------------------

    private class LanguageAdapter extends ArrayAdapter<String> {
        /**
         * Closed-spinner rows use item_spinner_languages, while dropdown rows come from
         * ArrayAdapter's own view built from the layout given to super. The context must be an
         * Activity for the inflater cast.
         */
        final LayoutInflater inflater;

        public LanguageAdapter(Context context, String[] objects) {
            super(context, R.layout.item_spinner_language_dropdown, objects);
            inflater = ((Activity) context).getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if ((convertView == null))
                convertView = inflater.inflate(R.layout.item_spinner_languages, parent, false);

            TextView tvLangName = (TextView) UIUtils.getHolderView(convertView, R.id.tvLangName);
            String item = getItem(position);
            tvLangName.setText(item);

            return convertView;
        }
    }


    //-------------------------------------------------------------------------------------
    //  СПИННЕР С ГОЛОСАМИ
    //-------------------------------------------------------------------------------------
    private class VoicesAdapter extends ArrayAdapter<VoiceItem> {
        /**
         * Both the closed row and the dropdown row show the voice name and a gender label, each
         * from its own layout. The gender label is hidden when its text is empty.
         */
        final LayoutInflater inflater;

        public VoicesAdapter(Context context, List<VoiceItem> objects) {
            super(context, R.layout.item_spinner_languages, objects);
            inflater = ((Activity) context).getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if ((convertView == null))
                convertView = inflater.inflate(R.layout.item_spinner_voice, parent, false);

            TextView tvName = (TextView) UIUtils.getHolderView(convertView, R.id.tvVoiceName);
            TextView tvGender = (TextView) UIUtils.getHolderView(convertView, R.id.tvVoiceGender);
            VoiceItem item = getItem(position);
            tvName.setText(item.getName());
            String gender = getGenderTitle(item.getGender());
            if (gender.isEmpty())
                tvGender.setVisibility(View.GONE);
            else {
                tvGender.setText(gender);
                tvGender.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            if ((view == null))
                view = inflater.inflate(R.layout.item_spinner_voice_dropdown, parent, false);

            TextView tvName = (TextView) UIUtils.getHolderView(view, R.id.tvVoiceName);
            TextView tvGender = (TextView) UIUtils.getHolderView(view, R.id.tvVoiceGender);
            VoiceItem item = getItem(position);
            tvName.setText(item.getName());
            String gender = getGenderTitle(item.getGender());
            if (gender.isEmpty())
                tvGender.setVisibility(View.GONE);
            else {
                tvGender.setText(gender);
                tvGender.setVisibility(View.VISIBLE);
            }

            return view;
        }

        /**
         * "male" and "female" in any letter case become localized words. Any other value,
         * including an empty one, is shown unchanged.
         */
        private String getGenderTitle(String g) {
            if (g.equalsIgnoreCase("male"))
                return getString(R.string.text_gender_male);
            else if (g.equalsIgnoreCase("female"))
                return getString(R.string.text_gender_female);
            else
                return g;
        }
    }


    /**
     * Отправка гс
     */
    private class SendVoice extends DataLoader {
        /**
         * Null when a fixed target peer is set. doInBackground then uses target_peer_id instead.
         */
        private final VKMessage dialog;
        Attachment.Voice pVoice;
        String type = "";

        /**
         * Runs on the UI thread, so the selected voice is read here and tagged "ydx" or "pol" for
         * the cache report. The tag stays empty with no voice selected.
         */
        public SendVoice(VKMessage dialogMessage) {
            dialog = dialogMessage;
            if (spinnerVoice.getSelectedItem() != null)
                type = ((VoiceItem) spinnerVoice.getSelectedItem()).type == VoiceItem.Type.Yandex ? "ydx" : "pol";
        }

        @Override
        public void doInBackground() {
            String sending_peer_id = target_peer_id != null ? target_peer_id : dialog.peer_id;
            // The loaded file is uploaded with the "ogg" type, and the group id is passed when one
            // is set.
            pVoice = VoiceRecordHelper.sendVoice(getActivity(), mFileLoadedVoice, sending_peer_id, "ogg", admin_group_id);
            // An error_code of 0 is the only success. The uploaded document's owner and id are
            // cached under the synthesis hash.
            if (pVoice != null && pVoice.error_code == 0) {

                DBHelper.getInstance().saveVoiceDocCache(mCurVoiceMD5, pVoice.owner_id, pVoice.id);

                // Each marked hash is reported with its uploaded URL once, then removed.
                if (toUploadCache.contains(mCurVoiceMD5)) {
                    YandexVoices.cacheSynthesizedVoice(mCurVoiceMD5, pVoice.url, type);
                    toUploadCache.remove(mCurVoiceMD5);
                }
            }

        }

        @Override
        public void postExecute() {
            // The buttons come back for both success and failure.
            prgLoadingSpeech.setVisibility(View.GONE);
            setButtonEnabled(btnSendSpeech, true);
            setButtonEnabled(btnShareSpeech, true);
            setButtonEnabled(btnPlaySpeech, true);
            if (pVoice != null && pVoice.error_code == 0) {
                // Without a fixed target, the chosen chat is opened, the text is marked sent and
                // the file is charged once. With 3 or fewer tokens left the label updates,
                // otherwise it is hidden.
                if (target_peer_id == null) {
                    if (getActivity() != null)
                        ActivityDialog.showDialog(dialog, getActivity());
                    textIsSended = true;
                    if (mFileLoadedVoice != null && !TOKENED_VOICES.contains(mFileLoadedVoice.getPath())) {
                        int count = TokeSys.decreaseFreeTokens();
                        TOKENED_VOICES.add(mFileLoadedVoice.getPath());
                        if (count <= 3) {
                            updateTextTokensLeft(count);
                            AdHelper.isRewardedReady(getActivity());
                        } else {
                            tvShowReward.setVisibility(View.GONE);

                        }
                    }
                } else {
                    // With a fixed target, the listener gets type 1. In dialog mode, sends are
                    // counted, an interstitial runs at the "ad_show_in_sended" count (default 10),
                    // and the dialog closes.
                    if (mOnVoiceSended != null)
                        mOnVoiceSended.onCallback(null, 1);
                    //Счетчик отправленных сообщений
                    if (isShowAsDialog) {
                        counterSentVoices++;
                        if (counterSentVoices == Sets.getInteger("ad_show_in_sended", 10)) {
                            AdHelper.showInterstitial(getActivity());
                            resetCounters();
                        }
                        dismiss();
                    }
                }
                // After success the draft is removed. The input is cleared unless the setting is
                // turned off.
                DBHelper.getInstance().removeOption("last_tts_text");
                if (Sets.getBoolean("setting_clear_input_text_on_send", true))
                    edtSpeechText.setText("");
            } else {
                // The failure toast adds the upload error code. Code 15 with a group set adds a
                // note that the group's documents are off.
                String code = getString(R.string.error_sending_voice);
                if (pVoice != null) {
                    code += "\nCode: " + pVoice.error_code;

                    if (admin_group_id != null && pVoice.error_code == 15)
                        code += " Документы группы выключены";
                }
                MyToast.toast(getContext(), code);
                if (isShowAsDialog)
                    dismiss();
            }
        }
    }


    final void resetCounters() {
        // Called after each interstitial, so every counter restarts from zero.
        counterSentVoices = 0;
        counterSharedVoices = 0;
        counterPlayedVoices = 0;
    }

    //-------------------------------------------------------------------------------------
    //  Токены
    //-------------------------------------------------------------------------------------

    private static class TokeSys {

        /**
         * The free token count is stored under "count_synthesize_free" and defaults to 25 when
         * absent. Any stored value above maxCount is treated as invalid by the methods below.
         */
        static int getCount() {
            int saved_count = Sets.getInteger("count_synthesize_free", defLimit());
            return saved_count;
        }

        private static int addFreeTokens() {
            // Example: 10 plus the default 25 gives 35. 90 plus 25 gives 115, capped to the 100
            // default. A stored 150 counts as 0, giving 25.
            int count = getCount();
            if (count > maxCount()) count = 0;
            int restore = Sets.getInteger("param_add_by_rewarded_count", defLimit());
            int new_total = count + restore;
            if (new_total > maxCount())
                new_total = maxCount();
            Sets.set("count_synthesize_free", new_total);
            return new_total;
        }

        private static int addDailyTokens() {
            // The same rule as addFreeTokens, using the daily amount "param_add_by_daily_count",
            // 25 by default.
            int count = getCount();
            if (count > maxCount()) count = 0;
            int restore = Sets.getInteger("param_add_by_daily_count", 25);
            int new_total = count + restore;
            if (new_total > maxCount())
                new_total = maxCount();
            Sets.set("count_synthesize_free", new_total);
            return new_total;
        }

        //Убираем 1
        private static int decreaseFreeTokens() {
            // Example: 5 becomes 4 and is saved. 0 becomes -1 and returns 0 without saving. A
            // stored 150 becomes 149, is over the 100 maximum, and is reset to 25.
            int count = getCount();
            count--;
            if (count == -1) return 0;
            if (count > maxCount()) count = defLimit();
            if (count < 0) count = 0;
            Sets.set("count_synthesize_free", count);
            return count;
        }

        public static boolean isNoTokens() {
            int count = getCount();
            // A stored count above the maximum is repaired to 25 before the zero check, so it
            // never reads as out of tokens.
            if (count > maxCount()) {
                count = defLimit();
                Sets.set("count_synthesize_free", defLimit());
            }
            return count == 0;
        }

        private static int maxCount() {
            // The upper bound for the free count, 100 unless the setting overrides it.
            return Sets.getInteger("max_allowed_free_count", 100);
        }

        private static int defLimit() {
            return 25;
        }


    }


    //-------------------------------------------------------------------------------------
    //  Ежедневный бонус
    //-------------------------------------------------------------------------------------

    private void setDailyBonusView() {
        // Within 24 hours of the last claim, a small countdown is shown and refreshed every
        // second. After that, an orange claim prompt with a shadow is shown. Example: last claim
        // 1000, now 50000 gives 49000, so the countdown is shown.
        int last_time = Sets.getInteger("daily_bonus_get_time", 0);
        int cur_time = (int) (System.currentTimeMillis() / 1000);
        int diff = cur_time - last_time;
        if (diff < 86400) {
            tvDailyBonus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            tvDailyBonus.setShadowLayer(0, 0, 0, 0);
            updateDailyBonusLeftTime(null);
            Handler h = new Handler();
            // The Timer runs on its own thread, so each update is posted to a Handler created on
            // the main thread. The timer cancels itself once the fragment has no activity, and
            // cancelling the task ends the timer's thread too.
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public boolean cancel() {
                    timer.cancel();
                    return super.cancel();
                }

                @Override
                public void run() {
                    if (!hasActivity()) cancel();
                    else h.post(() -> updateDailyBonusLeftTime(this));
                }
            }, 1000, 1000);
        } else {
            int change_ad_count = Sets.getInteger("param_add_by_daily_count", 25);
            tvDailyBonus.setText("Забрать Ежедневный Бонус +" + change_ad_count + " преобразований");
            tvDailyBonus.setTextColor(Color.parseColor("#FFA500"));
            tvDailyBonus.setShadowLayer(2, 1, 1, Color.parseColor("#8B4513"));
        }
    }

    private void updateDailyBonusLeftTime(final TimerTask task) {
        // The first call passes no task. Later calls come from the timer, which is cancelled here
        // when the countdown can no longer continue.
        int last_time = Sets.getInteger("daily_bonus_get_time", 0);
        int cur_time = (int) (System.currentTimeMillis() / 1000);
        int diff = cur_time - last_time;
        // A zero or negative gap, such as a device clock moved back, cancels the timer and
        // rebuilds the view, which starts a fresh countdown.
        if (diff <= 0) {
            if (task != null) {
                task.cancel();
                setDailyBonusView();
            }
            return;
        }
        // Example: a claim 3600 s ago leaves 82800 s, passed on as 82,800,000 ms for display.
        diff = 86400 - diff;
        // A negative remainder means 24 hours have passed, so the timer stops and the text is
        // cleared.
        if (diff < 0 && task != null) {
            task.cancel();
            tvDailyBonus.setText("");
            return;
        }
        String time = Utils.milliSecondsToTimer(diff * 1000, false);
        String text = "Следующий бонус можно забрать через " + time;
        tvDailyBonus.setText(text);
    }

    private void getDailyBonus() {
        int last_time = Sets.getInteger("daily_bonus_get_time", 0);
        int cur_time_on_local = (int) (System.currentTimeMillis() / 1000);
        int diff = cur_time_on_local - last_time;
        //Провека времени. Бонус можно брать раз в сутки
        if (diff < 86400) return;

        // The label is disabled while the server check runs, and every exit path enables it again.
        tvDailyBonus.setEnabled(false);
        MyToast toast = new MyToast(getContext());
        toast.longToast("Соединение с сервером...");
        AdHelper.initializeVideo(getActivity());
        //Проверка времени на сервере в потоке
        new Thread(() -> {
            // The caller treats a result of 0 as a failed connection.
            int correct_server_time = getUnixTime();
            if (correct_server_time == 0) {
                toast.longOnUi("Ошибка соединения с сервером.");
                runOnUi(() -> tvDailyBonus.setEnabled(true));
                return;
            }
            int local_time = (int) (System.currentTimeMillis() / 1000);
            //Если время устройства отличается от реального больше чем на 20 часов.
            if (Math.abs(local_time - correct_server_time) > 72000) {
                toast.longOnUi("Ошибка времени сервера, не удалось загрузить бонус.\nПроверте что время на устройстве настроено верно");
                runOnUi(() -> tvDailyBonus.setEnabled(true));
                return;
            }

            //Проверка времени от разности на сервере
            int server_diff = correct_server_time - Sets.getInteger("daily_bonus_get_time", 0);
            if (server_diff < 86400) {//Если не прошло 24 часа
                toast.longOnUi("Бонус можно взять один раз в сутки");
                runOnUi(() -> tvDailyBonus.setEnabled(true));
            } else {
                // The claim time and the new total are saved on this thread. Only the view updates
                // are posted to the UI thread.
                Sets.set("daily_bonus_get_time", local_time);
                int count = TokeSys.addDailyTokens();
                Analytics.sendReport("AddTokens", "DailyBonus", count + "");
                runOnUi(() -> {
                    updateTextTokensLeft(count);
                    setDailyBonusView();
                    // Closing the bonus dialog starts the ad video prepared earlier by
                    // initializeVideo.
                    new AlertDialog.Builder(getContext()).setTitle("Ежедневный бонус").setCancelable(false).setMessage("Вы получили ежедневный бонус!\nВаше кол-во преобразований - " + count)
                            .setPositiveButton(R.string.btnClose, (dialog, which) -> AdHelper.showAdVideo(getActivity()))
                            .show();
                    tvDailyBonus.setEnabled(true);
                    UIUtils.setTextColotRes(tvDailyBonus, R.color.md_grey_500);
                });
            }
        }).start();

    }

    private int getUnixTime() {
        // Tries two public time services in turn, each failure only logged. If both fail, it falls
        // back to VkApi server time when authorized, or else to YandexVoices server time.
        try {
            String data = NetUtils.getRequest("http://worldtimeapi.org/api/ip.json");
            // The first service returns epoch seconds directly in "unixtime".
            return new JSONObject(data).getInt("unixtime");
        } catch (Exception e) {
            MyLog.log(e);
        }

        try {
            String data = NetUtils.getRequest("http://worldclockapi.com/api/json/utc/now");
            String currentTime = new JSONObject(data).getString("currentDateTime");
            // The second service returns a minute-precision timestamp ending in a literal Z.
            // Parsing it in GMT gives epoch milliseconds, which are divided down to seconds.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            long unixtime = format.parse(currentTime).getTime() / 1000;
            return (int) unixtime;

        } catch (Exception e) {
            MyLog.log(e);
        }

        if (VkApi.isAuthorized())
            return VkApi.getServerTime();
        else
            //на всякий случай
            return YandexVoices.getServerTime();
    }

}
