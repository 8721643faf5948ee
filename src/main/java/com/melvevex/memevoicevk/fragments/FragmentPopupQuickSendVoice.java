/*
 * Hosts a quick-send panel with two tabs, sound collections and text-to-speech, shown as a dialog
 * when isShowAsDialog is set; the tabs swap child fragments in one container. Each child receives
 * the target peer_id, admin_group_id and the onSended callback. onSended passes a send result on
 * to the caller's callback and closes the dialog. The chosen tab is stored in Sets under
 * last_quick_fragment (1 or 2) and reopened next time. setDialogToSend needs to run before
 * onViewCreated so the first child gets the target.
 */
package com.melvevex.memevoicevk.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.memevoicevk.MainActivity;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.utils.AdHelper;

public class FragmentPopupQuickSendVoice extends BaseFragment {

    /**
     * Tags under which each child is added to the child manager, letting setFragment find and
     * reattach it instead of creating a new one.
     */
    private static final String TAG_FRAGMENT_MEMES = "fcollections";
    private static final String TAG_FRAGMENT_TTS = "ftts";

    private String peer_id, admin_group_id;
    private Callback callback;
    private Toolbar toolbar;
    private AudioManager audioManager;
    private FrameLayout fragmentContainer;

    /**
     * A retained instance keeps its fields, including callback, which the bundle does not hold,
     * across a configuration change.
     */
    public static FragmentPopupQuickSendVoice getInstance() {
        FragmentPopupQuickSendVoice f = new FragmentPopupQuickSendVoice();
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the dialog, built later from this style, has no title and
        // uses the Holo light dialog theme.
        if (isShowAsDialog) {
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        if (isShowAsDialog) {
            if (getDialog() != null) {
                // Sized before super.onStart shows the dialog: full width, with height following
                // its content.
                getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            }
        }
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_popup_quick_voices, container, false);
    }

    public FragmentPopupQuickSendVoice setDialogToSend(String peer_id, String admin_group_id, Callback callback) {
        this.peer_id = peer_id;
        this.callback = callback;
        this.admin_group_id = admin_group_id;
        return this;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("peer_id", this.peer_id);
        // admin_group_id is written only when set, and onViewCreated reads it back only if the key
        // exists, so a null value stays null.
        if (admin_group_id != null)
            outState.putString("admin_group_id", admin_group_id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Values from the bundle overwrite those given to setDialogToSend.
        if (savedInstanceState != null) {
            this.peer_id = savedInstanceState.getString("peer_id");
            if (savedInstanceState.containsKey("admin_group_id"))
                this.admin_group_id = savedInstanceState.getString("admin_group_id");

        }

        // audioManager and the key listener are set up only in dialog mode, since the listener is
        // attached to the dialog.
        if (getDialog() != null) {
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            setOnKeyDownListener();
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_short_title);


        Drawable backArrow = UIUtils.getVectorDrawableFiltered(getContext(),
                R.drawable.back_arrow_white_material, R.color.md_grey_500);
        toolbar.setNavigationIcon(backArrow);
        // Closes the panel; returns early when the fragment has no activity, and any exception
        // from dismiss is ignored.
        toolbar.setNavigationOnClickListener(v -> {
            if (!hasActivity())
                return;

            try {
                dismiss();
            } catch (Exception e) {
            }
        });

        fragmentContainer = findViewById(R.id.fragmentContainer);
        Button btnCollections = findViewById(R.id.btnCollections);
        Button btnTts = findViewById(R.id.btnTts);

        // Each tab shows its child, marks itself selected and the other tab not, stores its number
        // for the next opening and sets the toolbar title.
        btnCollections.setOnClickListener(v -> {
            setFragment(TAG_FRAGMENT_MEMES);
            v.setSelected(true);
            btnTts.setSelected(false);
            Sets.set("last_quick_fragment", 1);
            toolbar.setTitle(R.string.section_soundmemes);
        });

        btnTts.setOnClickListener(v -> {
            setFragment(TAG_FRAGMENT_TTS);
            v.setSelected(true);
            btnCollections.setSelected(false);
            Sets.set("last_quick_fragment", 2);
            toolbar.setTitle(R.string.section_text_to_speech);
        });

        // After recreation the child manager restores the shown child, so no transaction is made
        // here; the tab and the title are marked either way.
        int last = Sets.getInteger("last_quick_fragment", 1);
        // Any stored value other than 1 opens the text-to-speech tab.
        if (last == 1) {
            if (savedInstanceState == null) setFragment(TAG_FRAGMENT_MEMES);
            btnCollections.setSelected(true);
            toolbar.setTitle(R.string.section_soundmemes);
        } else {
            if (savedInstanceState == null) setFragment(TAG_FRAGMENT_TTS);
            btnTts.setSelected(true);
            toolbar.setTitle(R.string.section_text_to_speech);
        }
        AdHelper.showBanner(findViewById(R.id.layerBanner));
    }

    private void setOnKeyDownListener() {
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Keys other than the two volume keys return false, so the dialog handles them as
                // usual.
                switch (keyCode) {
                    // Returning true consumes the key, so setVolumeChange alone changes the
                    // volume, by one step on the key's down event.
                    case KeyEvent.KEYCODE_VOLUME_UP: {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) MainActivity.setVolumeChange(audioManager, 1);
                        return true;
                    }
                    case KeyEvent.KEYCODE_VOLUME_DOWN: {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) MainActivity.setVolumeChange(audioManager, -1);
                        return true;
                    }
                    default: {
                        return false;
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Keeps only one child attached at a time by detaching the current primary child and attaching
     * or adding the tagged one, in a single transaction. Example: on the collections tab, a first
     * tap on text-to-speech detaches fcollections and adds a new FragmentTextToSpeech under ftts.
     * Tapping collections again reattaches the kept fcollections and calls its onSelect.
     */
    private void setFragment(String aTag) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        Fragment currentFrag = fm.getPrimaryNavigationFragment();// Возвращает текущий основной фрагмент который был ранее отображен в контейнере
        if (currentFrag != null)
            trans.detach(currentFrag);

        Fragment frag = fm.findFragmentByTag(aTag); // Если не находит возвращает null

        if (frag != null) { // Если уже создавался ранее (на вращении короче или потери памяти)
            // Reattached children keep the peer_id, admin_group_id and callback they got when
            // first created.
            trans.attach(frag);
            BaseFragment f = (BaseFragment) frag;
            f.onSelect();
        } else {
            if (aTag.equals(TAG_FRAGMENT_MEMES)) {
                frag = FragmentMemCollections.getInstace();
                ((FragmentMemCollections) frag).setDialogToSend(this.peer_id, this.admin_group_id, this.onSended);
            } else if (aTag.equals(TAG_FRAGMENT_TTS)) {
                frag = new FragmentTextToSpeech();
                ((FragmentTextToSpeech) frag).setDialogToSend(this.peer_id, this.admin_group_id, this.onSended);
            }

            trans.add(R.id.fragmentContainer, frag, aTag);
        }

        trans.setPrimaryNavigationFragment(frag); // Чтобы getPrimaryNavigationFragment возвращал этот фрагмент
        // Lets the manager reorder and merge the detach and attach operations of this transaction.
        trans.setReorderingAllowed(true);
        trans.commit();
    }


    @Override
    public void onDestroyView() {
        // Keeps a retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && isShowAsDialog && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Called by either child after a send; forwards to the caller's callback when one was given,
     * then dismisses the dialog if there is one.
     */
    private Callback onSended = new Callback() {
        @Override
        public void onCallback(Object obj, int resultCode) {
            if (callback != null)
                callback.onCallback(obj, resultCode);

            if (getDialog() != null)
                getDialog().dismiss();
        }
    };

}
