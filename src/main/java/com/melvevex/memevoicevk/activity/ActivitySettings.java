/*
 * Shows and edits the app's settings, keeping each value in Sets under a fixed key. onCreate reads
 * every toggle's state from its key with a default, and a single click listener, dispatching on
 * view id, writes the new state back under the same key. Other rows open popups: night mode
 * selection, the start page spinner, the profile menu with logout and accounts list, and cache
 * clearing. Cache size is summed on a background thread and posted to the UI thread, and the
 * profile header is filled from values stored in Sets.
 */
package com.melvevex.memevoicevk.activity;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.memevoicevk.ActivityWelcome;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.Const;
import com.melvevex.memevoicevk.MainActivity;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.fragments.FragmentProfiles;
import com.melvevex.memevoicevk.helpers.UiHelper;
import com.melvevex.memevoicevk.utils.Analytics;
import com.melvevex.memevoicevk.vk.VkApi;

import java.io.File;

public class ActivitySettings extends ActivityExtended {
    /**
     * Each switch mirrors one boolean key in Sets; it is initialised in onCreate and written back
     * in onClickListener.
     */
    SwitchCompat switchMarkMessagesRead, switchEnableGDPRPrivacy, switchMemesAutoplay, switchAutoConvertVoice, switchSendTyping;
    TextView tvCacheSize, tvNightModeState;
    View layerProfile;
    Spinner spnStartpage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiHelper.applyNightModeStyle(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        UIUtils.setToolbarWithBackArrow(this, R.id.toolbar);
        setTitle(R.string.action_settings);

        switchMarkMessagesRead = findViewById(R.id.switchMarkMessagesRead);
        switchMemesAutoplay = findViewById(R.id.switchMemesAutoplay);
        layerProfile = findViewById(R.id.layerProfile);
        Button btnclearCache = findViewById(R.id.btnClearCache);
        tvCacheSize = findViewById(R.id.tvCacheSize);
        spnStartpage = findViewById(R.id.spnStartpage);
        switchEnableGDPRPrivacy = findViewById(R.id.switchEnableGDPRPrivacy);
        switchAutoConvertVoice = findViewById(R.id.switchAutoConvertVoice);
        tvNightModeState = findViewById(R.id.tvNightModeState);
        switchSendTyping = findViewById(R.id.switchSendTyping);

        // One listener serves all these views and branches on their ids.
        UIUtils.setBatchClickListener(onClickListener,
                switchMarkMessagesRead, switchMemesAutoplay, layerProfile, btnclearCache,
                switchEnableGDPRPrivacy, switchAutoConvertVoice,
                tvNightModeState, switchSendTyping
        );

        // Only international users accept GDPR
        if (CommonUtils.isRuLang()) {
            // When hidden, the switch is left unchecked and its "gdpr_accepted" value is not
            // loaded.
            switchEnableGDPRPrivacy.setVisibility(View.GONE);
        } else {
            switchEnableGDPRPrivacy.setChecked(Sets.getBoolean("gdpr_accepted", false));
        }


        // Defaults for read-marking and typing come from Const; autoplay and mono conversion
        // default to true, so a fresh install shows both on.
        switchMarkMessagesRead.setChecked(Sets.getBoolean("setting.mark_msg_readed", Const.OPTION_MARK_MSG_READ_DEFAULT));
        switchMemesAutoplay.setChecked(Sets.getBoolean("memes_autoplay", true));
        switchAutoConvertVoice.setChecked(Sets.getBoolean("autoconvert_to_mono", true));
        switchSendTyping.setChecked( Sets.getBoolean("dlg.typing", Const.TYPING_DEFAULT_STATE) );

        setProfile();
        setNightModeStateTitle();
        setStartPageSpinner();
        calculateCacheSize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu id 101 is added only while authorized; onOptionsItemSelected checks the same id.
        if (VkApi.isAuthorized()) {
            menu.add(0, 101, 0, R.string.menu_logout);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 101) {
            dialogConfirmLogout();
        }

        return super.onOptionsItemSelected(item);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A switch toggles before its click listener runs, so isChecked already holds the new
            // value written to Sets.
            switch (v.getId()) {
                case R.id.switchMarkMessagesRead:
                    Sets.set("setting.mark_msg_readed", switchMarkMessagesRead.isChecked());
                    break;

                case R.id.switchMemesAutoplay:
                    Sets.set("memes_autoplay", switchMemesAutoplay.isChecked());
                    break;

                case R.id.switchAutoConvertVoice:
                    Sets.set("autoconvert_to_mono", switchAutoConvertVoice.isChecked());
                    break;

                case R.id.switchEnableGDPRPrivacy:
                    // Unlike the other switches, nothing is written to Sets here; the switch is
                    // passed to showAgreeGDPR.
                    ActivityWelcome.showAgreeGDPR(mContext, switchEnableGDPRPrivacy);
                    break;

                case R.id.btnClearCache:
                    clearCache();
                    break;

                case R.id.layerProfile:
                    showProfilesPopupMenu();
                    break;

                case R.id.tvNightModeState:
                    showNightModeDialog();
                    break;

                case R.id.switchSendTyping:
                    Sets.set("dlg.typing", switchSendTyping.isChecked());
                    break;
            }
        }
    };

    /**
     * Mode numbers match AppCompatDelegate's constants: -1 follow system, 1 off, 2 on, 3 battery
     * saver; any other value leaves the label empty.
     */
    private void setNightModeStateTitle() {
        String title = "";
        switch (UiHelper.getCurrentNightMode()) {
            case -1: title = getString(R.string.menu_night_follow_system);
                break;

            case 1: title = getString(R.string.menu_night_disabled);
                break;

            case 2: title = getString(R.string.menu_night_enabled);
                break;

            case 3: title = getString(R.string.menu_night_battery_mode);
                break;
        }

        tvNightModeState.setText(title);
    }

    /**
     * Item ids are local to this menu: 1 off, 2 on, 3 follow system on Android 10 and later, 4
     * battery saver on Lollipop through Pie, so at most one of 3 and 4 exists.
     */
    private void showNightModeDialog() {
        PopupMenu popupMenu = new PopupMenu(mContext, tvNightModeState);
        popupMenu.getMenu().add(0, 1, 1, R.string.menu_night_disabled);
        popupMenu.getMenu().add(0, 2, 1, R.string.menu_night_enabled);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popupMenu.getMenu().add(0, 3, 1, R.string.menu_night_follow_system);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupMenu.getMenu().add(0, 4, 1, R.string.menu_night_battery_mode);
        }

        int checkedMenu = 0;

        // Converts the current mode to a menu id; for example battery mode 3 maps to item 4, which
        // on Android 10 and later is absent, so findItem returns null and nothing is checked.
        switch (UiHelper.getCurrentNightMode()) {

            case -1: checkedMenu = 3;
                break;

            case 1: checkedMenu = 1;
                break;

            case 2: checkedMenu = 2;
                break;

            case 3: checkedMenu = 4;
                break;
        }

        MenuItem checkedItem = popupMenu.getMenu().findItem(checkedMenu);

        if (checkedItem != null) {
            checkedItem.setCheckable(true).setChecked(true);
        }

        popupMenu.setOnMenuItemClickListener(item -> {

            int selectedMode = -1;

            switch (item.getItemId()) {
                case 1:
                    selectedMode = AppCompatDelegate.MODE_NIGHT_NO;
                    break;

                case 2:
                    selectedMode = AppCompatDelegate.MODE_NIGHT_YES;
                    break;

                case 3:
                    selectedMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                    break;

                case 4:
                    selectedMode = AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
                    break;
            }

            // The fade transition is set before the new mode is applied, and the label is
            // refreshed after it.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_in);
            UiHelper.setNightMode(selectedMode);

            setNightModeStateTitle();
            return false;
        });
        popupMenu.show();
    }

    /**
     * Spinner positions 0 to 3 map to "memes_tab", "tts_tab", "friends_tab" and "dialogs_tab"
     * under "start_page_id"; a missing or unknown value shows position 0.
     */
    void setStartPageSpinner() {
        final String tagKey = "start_page_id";
        String[] array = {
                getString(R.string.section_soundmemes),
                getString(R.string.section_text_to_speech),
                getString(R.string.section_friends),
                getString(R.string.section_dialogs)
        };
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, array);

        spnStartpage.setAdapter(adapter);
        // The "skip" tag makes the listener ignore the selection callback that follows the initial
        // setSelection, so opening the screen does not rewrite the setting; the tag is cleared
        // afterwards so later choices are saved.
        spnStartpage.setTag("skip");

        spnStartpage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Example: stored "tts_tab" selects position 1 silently; the user then picks
                // position 2, the tag is null, and "friends_tab" is written.
                if (spnStartpage.getTag() == null) {
                    String set = "";
                    switch (pos) {
                        case 0: set = "memes_tab"; break;
                        case 1: set = "tts_tab"; break;
                        case 2: set = "friends_tab"; break;
                        case 3: set = "dialogs_tab"; break;
                    }
                    Sets.set(tagKey, set);
                }
                spnStartpage.setTag(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        int position = 0;
        switch (Sets.getString(tagKey, "")) {
            case "memes_tab": position = 0; break;
            case "tts_tab": position = 1; break;
            case "friends_tab": position = 2; break;
            case "dialogs_tab": position = 3; break;
        }
        spnStartpage.setSelection(position);
    }

    /**
     * Confirmed logout ends the current user's session, switches the main screen to its logged-out
     * view if it exists, shows a toast and closes settings.
     */
    public void dialogConfirmLogout() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.menupopup_logout)
                .setMessage(R.string.text_confirm_logount)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.menupopup_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityWallView.sLogout(VkApi.getUserId(), mContext);
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().setLogoutView();
                        }

                        MyToast.toast(mContext, "Вы вышли из своей учетной записи");
                        finish();
                    }
                }).show();
    }



    /**
     * Shows the inline progress bar and clears the cache asynchronously; UI updates run only if
     * the screen is not closing, while the database cache is cleared either way.
     */
    private void clearCache() {
        final ProgressBar progress = findViewById(R.id.prgClearCache);
        progress.setVisibility(View.VISIBLE);

        CommonUtils.clearAppCache(new Callback() {
            @Override
            public void onCallback(Object data, int error) {
                if (!isFinishing()) {
                    MyToast.toast(mContext, "Cache cleared");
                    onUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.INVISIBLE);
                            tvCacheSize.setText("");
                        }
                    });
                }
                DBHelper.getInstance().clearCache();
            }
        });
        // Sent when clearing is requested, regardless of the callback's outcome.
        Analytics.sendReport("Info", "User Clear Cache");
    }

    /**
     * Adds the sizes of the app cache directory and the FileUtils2 cache directory off the main
     * thread, then posts the readable total back to the UI thread.
     */
    private void calculateCacheSize() {
        tvCacheSize.setText("Calculating size...");
        new Thread() {
            @Override
            public void run() {
                long totalSize = 0;
                totalSize += FileUtils2.getDirectorySize(mContext.getCacheDir());
                totalSize += FileUtils2.getDirectorySize(new File(FileUtils2.getCacheDir(mContext)));

                final long finalTotalSize = totalSize;
                onUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvCacheSize.setText(Utils.convertBytesToReadableSize(finalTotalSize));
                    }
                });
            }
        }.start();
    }

    private void showProfilesPopupMenu() {
        PopupMenu popupMenu = new PopupMenu(mContext, layerProfile);
        // Logout (id 1) appears only while authorized; the accounts entry (id 2) is always
        // present.
        if (VkApi.isAuthorized()) {
            popupMenu.getMenu().add(0, 1, 0, R.string.menupopup_logout);
        }
        popupMenu.getMenu().add(0, 2, 0, R.string.title_accounts);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 2:
                        showProfiles();
                        break;
                    case 1:
                        // Authorization is checked again at click time; if the session ended
                        // meanwhile, the accounts list opens instead of the logout dialog.
                        if (VkApi.isAuthorized()) {
                            dialogConfirmLogout();
                        } else {
                            showProfiles();
                        }
                        break;
                }
                return false;
            }
        });
    }

    void showProfiles() {
        FragmentProfiles.newInstance().show(getSupportFragmentManager(), "profiles");
    }

    /**
     * Name and avatar come from "profile_last_name" and "profile_last_ava" in Sets; the image
     * cache is destroyed after the avatar callback has delivered the drawable.
     */
    private void setProfile() {
        TextView userName = (TextView) getView(R.id.tvProfileUserName);
        final ImageView ivProfileAvatar = (ImageView) getView(R.id.ivProfileAvatar);
        if (VkApi.isAuthorized()) {
            userName.setText(Sets.getString("profile_last_name", ""));
            String lastAva = Sets.getString("profile_last_ava", "");

            final ImageCache imageCache = new ImageCache(getActivity());
            imageCache.loadWithDataCallback(lastAva, null, new ImageCache.DataCallback() {
                @Override
                public void onCallback(Drawable drawable, Object data) {
                    ivProfileAvatar.setImageDrawable(drawable);
                    imageCache.destroy();
                }
            });
        } else {
            // Without a session the name row prompts to log in and the avatar is left unchanged.
            userName.setText(R.string.text_press_to_login);
        }
    }
}
