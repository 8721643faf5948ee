/*
 * Runs the app's main screen: a bottom navigation bar that swaps four tab fragments inside one
 * frame layout, a side drawer with navigation, settings, promo and profile-header entries, and the
 * startup sequence. onCreate starts a background sync and may schedule cache cleanup. It then
 * takes one of three routes: VersionUpgrade, first initialization, or a direct start. Each route
 * ends in setMainView, which builds the pager and the drawer and starts token validation. Tab
 * switches from the drawer and from the bar share the bar's "skip" tag. Activity results go first
 * to mActiveFragment, the last tab selected.
 */
package com.melvevex.memevoicevk;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melvevex.OtherApps;
import com.melvevex.apphelpers.Amazon;
import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.ImageUtils;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.PlayStore;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.activity.ActivityFragment;
import com.melvevex.memevoicevk.activity.ActivityLogin;
import com.melvevex.memevoicevk.activity.ActivitySettings;
import com.melvevex.memevoicevk.activity.ActivityWallView;
import com.melvevex.memevoicevk.api.FirebaseApi;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.CustomLinkMovementMethod;
import com.melvevex.memevoicevk.entities.LinkParser;
import com.melvevex.memevoicevk.entities.Promo;
import com.melvevex.memevoicevk.fragments.BaseFragment;
import com.melvevex.memevoicevk.fragments.FragmentDialogs;
import com.melvevex.memevoicevk.fragments.FragmentFriends;
import com.melvevex.memevoicevk.fragments.FragmentMemCollections;
import com.melvevex.memevoicevk.fragments.FragmentMemVoiceItems;
import com.melvevex.memevoicevk.fragments.FragmentProfiles;
import com.melvevex.memevoicevk.fragments.FragmentTextToSpeech;
import com.melvevex.memevoicevk.helpers.FFmpegHelper;
import com.melvevex.memevoicevk.helpers.UiHelper;
import com.melvevex.memevoicevk.services.ServerStateChecker;
import com.melvevex.memevoicevk.utils.AdHelper;
import com.melvevex.memevoicevk.utils.Analytics;
import com.melvevex.memevoicevk.utils.FirstInit;
import com.melvevex.memevoicevk.vk.VKCallback;
import com.melvevex.memevoicevk.vk.VKPermissionsHelper;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.entities.VKMessage;
import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;
import com.vk.sdk.VKScope;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function3;

import org.json.JSONObject;

/**
 * mContext, getActivity(), onUiThread and assignAlertDialog, used throughout, are inherited
 * through ActivityExtended rather than declared here.
 */
public class MainActivity extends ActivityExtended {

    /**
     * Set in onCreate and read by onKeyDown, so the volume keys adjust the music stream through
     * this manager.
     */
    private AudioManager audioManager;
    /**
     * Its tag doubles as a one-shot "skip" flag. The drawer sets the flag so that selecting a tab
     * programmatically only moves the highlight and does not rebuild the fragment.
     */
    private BottomNavigationView bnv;

    /**
     * The header views below are assigned in setDrawer, so setLogoutView and both
     * setUserDataToHeader overloads depend on setDrawer having run first.
     */
    Toolbar tb;
    MaterialDrawerSliderView mDrawerSlider; DrawerLayout drawerLayoutMain;
    ImageView mImageAvatar, mImageBackground;
    TextView tvUserName, tvUserStatus;

    /**
     * Dispatches drawer clicks on the item identifier. Fixed items use R.string or R.id values as
     * identifiers, and promo items use 100 plus their index. The Boolean returned tells the drawer
     * library whether the click was consumed; false leaves its default handling in place.
     */
    private final Function3 onDrawerItemClickListenerNew = new Function3<View, IDrawerItem<?>, Integer, Boolean>() {

        @Override
        public Boolean invoke(View view, IDrawerItem<?> iDrawerItem, Integer integer) {

            // The drawer stores identifiers as long values. Resource ids and the small promo ids
            // fit in an int, so the narrowing cast keeps them unchanged.
            int id = (int) iDrawerItem.getIdentifier();

            switch (id) {

                case R.string.action_exit:
                    // The first call only starts the exit flow in AdHelper; a later call finishes
                    // the activity (see close).
                    close();
                    return false;

                case R.string.action_settings:
                    startActivity(new Intent(mContext, ActivitySettings.class));
                    return false;

                case R.string.section_group_messages:
                    showGroupsMessages();
                    return true;

                case R.string.action_otherapps:

                    // The install_source string resource picks the store integration; any value
                    // other than "amazon" shows the OtherApps dialog.
                    if (getString(R.string.install_source).equals("amazon")) {
                        Amazon.openOtherApps(mContext);
                    } else {
                        OtherApps oa = new OtherApps(getActivity());
                        oa.showForce();
                    }
                    // This entry is an action rather than a tab, so it is unselected so that it
                    // does not stay highlighted.
                    iDrawerItem.setSelected(false);
                    return true;

                case R.string.btn_share:
                    shareApp(getActivity(), view);
                    return true;

                case R.string.action_about:
                    dialogAbout(getActivity());
                    iDrawerItem.setSelected(false);
                    return true;
            }

            // Promo items carry identifiers 100..199, assigned by setDrawerPromo as 100 plus the
            // list index, and their tag holds the Promo. For example, the third promo has id 102.
            // Only the first 100 promos, indexes 0 to 99, fall into this range.
            if (id >= 100 && id < 200) {
                Promo promo = (Promo) iDrawerItem.getTag();
                Analytics.sendReport("PromoClick", promo.url);
                LinkParser.openVKLink(mContext, promo.url);
            } else if (id == R.id.navigation_friends || id == R.id.navigation_dialogs) {
                // The fragment is swapped here directly. The bar's tag is set before
                // setSelectedItemId so that its listener, which fires during that call, consumes
                // the flag instead of swapping the fragment a second time.
                setSelectedFragment(id);
                bnv.setTag("skip");
                bnv.setSelectedItemId(id);
            }

            return false;
        }
    };

    // обработчик кликов на аватарку и другие
    View.OnClickListener onClickListener = new View.OnClickListener() {
        // Shared by the avatar, the profile-menu button and the status text in the drawer header.
        // It builds a popup whose entries depend on login state: "open my wall" (3) and "logout"
        // (1) when authorized, otherwise "login" (2). "Accounts" (4) is always added.
        @Override
        public void onClick(View v) {
            int i = v.getId();

            if (i == R.id.imageAvatar || i == R.id.imgBtnProfileMenu || i == R.id.textViewUserStatus) {
                PopupMenu menu = new PopupMenu(mContext, v);

                if (VkApi.isAuthorized()) {
                    menu.getMenu().add(0, 3, 0, R.string.menupopup_open_my_wall);
                    menu.getMenu().add(0, 1, 0, R.string.menupopup_logout);
                }
                else
                    menu.getMenu().add(0, 2, 0, R.string.text_login);

                menu.getMenu().add(0, 4, 0, R.string.title_accounts);

                menu.show();
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                dialogConfirmLogout();
                                break;
                            case 2: { // login
                                Intent loginIntent = new Intent(getActivity(), ActivityLogin.class);
                                // The result arrives in onActivityResult under Const.ACTION_LOGIN,
                                // and a success there refreshes the header through onLoginSuccess.
                                startActivityForResult(loginIntent, Const.ACTION_LOGIN);
                                break;
                            }
                            case 3:
                                ActivityWallView.startProfileActivity(mContext, VkApi.getUserId(), true);
                                break;
                            case 4:
                                showProfiles();
                                break;
                        }
                        // Returning false lets the popup treat the click as unhandled; each action
                        // has already started above.
                        return false;
                    }
                });
            }
        }
    };

    /**
     * Opens the accounts list as a dialog fragment under the tag "profiles".
     */
    private void showProfiles()
    {
        FragmentProfiles.newInstance().show(getSupportFragmentManager(), "profiles");
    }

    /**
     * Asks for confirmation first. On confirm, sLogout runs for the current user id, and then
     * setLogoutView restores the logged-out header and informs the dialogs and friends tabs.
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
                        setLogoutView();
                    }
                })
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(bnv != null)
            outState.putInt("NavigationSelectedItemId", bnv.getSelectedItemId());
    }

    /**
     * A static handle to the live activity. It is set in onCreate after the finishAffinity check
     * and cleared in onDestroy, so getInstance returns null outside that window.
     */
    private static MainActivity mInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // This runs before super.onCreate, ahead of any view inflation in this activity.
        if(savedInstanceState != null) { // если приложение выгружено из памяти, то обновляем тему
            UiHelper.applyNightModeStyle(this);
        }

        super.onCreate(savedInstanceState);

        if(getIntent() != null) {
            // onExit sets this extra on older platforms to close the app. The instance finishes at
            // once and returns before any setup, so fields such as bnv and audioManager stay
            // unset.
            if(getIntent().getBooleanExtra("finishAffinity", false)) {
                finish();
                return;
            }
        }

        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Runs on every onCreate, including recreations, on its own thread so that the sync does
        // not block the main thread.
        Runnable firebaseSync = new Runnable() {
            @Override
            public void run() {
                new FirebaseApi().sync();
            }
        };
        new Thread(firebaseSync).start();

        mInstance = this;

        setContentView(R.layout.activity_main);
        tb = UIUtils.setToolbar(this, R.id.toolbar);
        setTitle(R.string.app_full_title);

        // setup is called before showBanner so that the banner call finds AdHelper prepared.
        AdHelper.setup(this);

        AdHelper.showBanner(findViewById(R.id.layerBanner));
        bnv = (BottomNavigationView) findViewById(R.id.bottomNavigation);
        drawerLayoutMain = (DrawerLayout) findViewById(R.id.drawerLayoutMain);

        // The work inside this block runs only on a fresh start, not when the activity is
        // recreated from saved state.
        if(savedInstanceState == null) {
            if(!CommonUtils.db_disabled)
                new OtherApps(this).load(); // загружаем данные для проверки и показа диалога

            new ServerStateChecker(this).check();
            Flavors.onStart(this);

            // проеряем, прошло ли время чистки кеша приложения
            boolean cacheExpired = Utils.cacheExpired("main_cache_time", Sets.getInteger("main_cache_lifetime", 60));
            // The check uses the "main_cache_time" key, with a lifetime read from the
            // "main_cache_lifetime" setting (default 60). When the lifetime has expired, a worker
            // thread waits 5000 ms after startup and then clears the image cache, vacuums the
            // database, drops old voice-document links and clears the remaining cache directories,
            // in that order.
            if (cacheExpired) {
                new Thread() {
                    @Override
                    public void run() {
                        Utils.sleep(5000);
                        ImageCache.clearCache(mContext); // кеш изображений
                        DBHelper.vacuum(); // уменьшает размер БД
                        DBHelper.getInstance().clearOldVoiceDocUrls(); // очистка старых ссылок на голосовые сообщение
                        CommonUtils.clearAppOldCache(); // очистка других директорий
                    }
                }.start();
            }
        }

        // A first launch records the current version code, so the upgrade path never runs for a new
        // install. It also seeds the default pinned collection and the free synthesis count of 25.
        if (App.isFirstLaunch) {
            Sets.set("app.version", BuildConfig.VERSION_CODE);
            Sets.set("pinned_collections", "various_memes");
            Sets.set("count_synthesize_free", 25);
            // On a first launch there is nothing to upgrade, so startup goes straight on.
            onStartMainActivity(savedInstanceState);
        }
        else {
            // проверяем обновление версии
            int whatsnew = Sets.getInteger("app.version", BuildConfig.VERSION_CODE); // версия из настроек
            // A lower stored value is raised before the upgrade runs, so an interrupted upgrade is
            // not repeated. Startup then continues from VersionUpgrade.postExecute instead of here.
            if (BuildConfig.VERSION_CODE > whatsnew) {
                Sets.set("app.version", BuildConfig.VERSION_CODE);
                // The upgrade runs asynchronously, and setMainView is reached from its
                // postExecute, not from this method.
                new VersionUpgrade(whatsnew).execute();
            } else
                onStartMainActivity(savedInstanceState);
        }

        // показываем окно вэлкам скрин
        if(!Sets.getBoolean("show_welcome_screen", false)) {
            // The flag is written before the activity starts, so the welcome screen appears once
            // even if the user leaves it immediately. This check runs on every route, including
            // the upgrade route.
            Sets.set("show_welcome_screen", true);
            startActivity(new Intent(this, ActivityWelcome.class));
        }
    }

    /**
     * Chooses between first initialization and the normal view. First initialization is used only
     * when there is no saved state and the "app.initialized" setting is absent.
     */
    void onStartMainActivity(Bundle savedInstanceState) {

        // отсылаем репорт если запущено из уведомления
        if(getIntent() != null && getIntent().hasExtra("notification"))
            Analytics.sendReport("Notification", "Clicked");

        if(savedInstanceState == null && !Sets.has("app.initialized")) // первая инициализация приложения
            startFirstInitialization();
        else
            setMainView(savedInstanceState); // стандартный запуск основного вью
    }

    /** Первичная инициализация приложения */
    private void startFirstInitialization() {
        // The dialog is indeterminate and non-cancelable, so the user cannot reach the main view
        // before initialization finishes.
        ProgressDialog pd = new ProgressDialogBuilder(this)
                .setIndeterminate(true)
                .setCancelable(false)
                .setTitle(R.string.title_first_app_initialization)
                .setMessage(R.string.text_first_initialization)
                .build();

        // Starting the work from the show listener means initialization begins only once the
        // dialog is visible. The callback dismisses the dialog and builds the main view.
        pd.setOnShowListener(dialog -> {
            new FirstInit().initializeWithCallback(() -> {
                CommonUtils.dismissDialog(pd);  // first initialization complete
                // Passing null applies the night-mode style and skips the saved-tab restore at the
                // end of setMainView.
                setMainView(null);
            });
        });
        pd.show();
    }

    /**
     * The order matters. setPager selects the start tab, which creates the first fragment.
     * setDrawer then builds the drawer and header. Next, the token check starts, an
     * intent-requested section replaces the tab, and storage permission is requested. The saved
     * tab is restored last so that it overrides the start page.
     */
    void setMainView(Bundle savedInstanceState) {

        if(savedInstanceState == null) {
            // With saved state, this style was already applied in onCreate before super.onCreate.
            UiHelper.applyNightModeStyle(this);
        }

        setPager();

        setDrawer();
        // Token validation blocks on a network call, so it runs on a separate thread; see
        // tokenValidate.
        new Thread(tokenValidate).start();

        // переходим на страницу, заданную в интенте
        if(getIntent() != null) {
            // -1 means no section was requested. Any other value must be one of the four
            // bottom-navigation ids that setSelectedFragment handles. Only the fragment is swapped
            // here; the bar's highlight is left unchanged.
            int setSectionId = getIntent().getIntExtra("set_section_id", -1);
            if(setSectionId != -1)
                setSelectedFragment(setSectionId);
        }

        // для android 6+ запрос разрешений на запись и чтение
        // проверяем только если есть внешнее хранилище
        if (Sets.getBoolean("can_ask_storage_permission_api23", true) && getExternalCacheDir() != null && !getExternalCacheDir().canWrite()) {
            checkStoragePermission();
        }

        if(savedInstanceState != null) {
            // The value is always saved when the bar exists. Selecting it fires the bar listener,
            // which calls setSelectedFragment for that tab.
            int id = savedInstanceState.getInt("NavigationSelectedItemId");
            bnv.setSelectedItemId(id);
        }
    }

    private void checkStoragePermission()
    {
        // Runtime permissions exist only from API 23. On older versions nothing is requested, and
        // the answer arrives in onRequestPermissionsResult under ACTION_REQUEST_PERMISSION_API23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!CommonUtils.hasReadStoragePermission(this)) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, Const.ACTION_REQUEST_PERMISSION_API23);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults); // hands fragments their answers

        switch (requestCode) {

            case Const.ACTION_REQUEST_PERMISSION_API23:
                // Only the first entry, the write permission, decides the outcome. When it is
                // granted, the internal cache and files directories are emptied. An empty result,
                // which the platform gives for a cancelled request, counts as a denial.
                if (grantResults.length != 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                    // clear app files and cache
                    FileUtils2.clearFolder(mContext, mContext.getCacheDir().toString());
                    FileUtils2.clearFolder(mContext, mContext.getFilesDir().toString());
                } else
                    Sets.set("can_ask_storage_permission_api23", false);
                break;

            case Const.ACTION_REQUEST_PERMISSION_STORAGE:
                // Storage requests made by flavour-specific code are routed back to Flavors for
                // handling.
                Flavors.onActivityResult(this, requestCode, permissions, grantResults);
                break;
        }

    }

    void setPager() {
        // Connects the bar to the fragment swapping, then selects the configured start tab. That
        // selection fires this listener, which creates the first fragment.
        bnv.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // The "skip" flag is consumed on first use, so only the single programmatic
                // selection from the drawer is skipped.
                if (bnv.getTag() != null && bnv.getTag().equals("skip")) {
                    bnv.setTag(null);
                    MyLog.log("Set bnv selection");
                }
                else
                    setSelectedFragment(item.getItemId());

                // Returning true lets the bar show the tapped item as selected.
                return true;
            }
        });

        // The stored page name maps to an index and the index to a menu id. Any unknown or empty
        // name leaves -1 and falls back to the memes tab. Example: "friends_tab" gives 2 and then
        // navigation_friends.
        String id = Sets.getString("start_page_id", "");
        int selectedId = -1;

        switch (id) {
            case "memes_tab":
                selectedId = 0;
                break;

            case "dialogs_tab":
                selectedId = 3;
                break;

            case "friends_tab":
                selectedId = 2;
                break;

            case "tts_tab":
                selectedId = 1;
                break;
        }

        int menuSectionId = R.id.navigation_memes;

        switch (selectedId) {
            case 0:
                menuSectionId = R.id.navigation_memes;
                break;

            case 1:
                menuSectionId = R.id.navigation_section_tts;
                break;

            case 2:
                menuSectionId = R.id.navigation_friends;
                break;

            case 3:
                menuSectionId = R.id.navigation_dialogs;
                break;
        }

        bnv.setSelectedItemId(menuSectionId);
    }

    // Replace fragment at frame_layout
    private void setSelectedFragment(int sectionId) {

        // Shows one tab at a time. The current primary fragment is detached rather than removed,
        // so it remains in the manager and can be found and reattached later by its tag, which is
        // the section id followed by "_id".
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // The primary navigation fragment set below records which tab is currently showing.
        Fragment currentFr = getSupportFragmentManager().getPrimaryNavigationFragment();
        if(currentFr != null)
            ft.detach(currentFr); // detaching current fragment

        // находим фрагмент, возможно сохраненный
        String fragmentTag = sectionId + "_id";
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);

        if(fragment != null) {
            ft.attach(fragment); // если есть сохраненный, то пробуем прицепить его
        }
        else {

            // sectionId must be one of the four ids handled in this switch. A fragment is created
            // only the first time its tab is shown; later visits reattach the stored instance.
            switch (sectionId) {
                case R.id.navigation_memes:
                    fragment = new FragmentMemCollections();
                    break;

                case R.id.navigation_friends:
                    fragment = new FragmentFriends();
                    break;

                case R.id.navigation_section_tts:
                    fragment = new FragmentTextToSpeech();
                    break;

                case R.id.navigation_dialogs:
                    fragment = new FragmentDialogs();
                    ((FragmentDialogs) fragment).setAutoUpdate(true);
                    break;
            }

            // The tag added here is the one that findFragmentByTag looks up on later visits.
            ft.add(R.id.frame_layout, fragment, fragmentTag); // adding fragment to frame layout
        }

        // Every tab except dialogs gets the app title back here.
        if(sectionId != R.id.navigation_dialogs)
            setTitle(R.string.app_full_title);

        ft.setPrimaryNavigationFragment(fragment); // set fragment as primary active navigation
        ft.setReorderingAllowed(true);
        // The commit runs synchronously, so the fragment is attached before onSelect below and
        // before the next call reads the primary navigation fragment. Allowing state loss avoids
        // an exception when this runs after onSaveInstanceState.
        ft.commitNowAllowingStateLoss();
        // These two calls reset the action bar from any custom view the previous tab may have put
        // there.
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The cast requires every tab fragment to extend BaseFragment. onActivityResult forwards
        // results to this field.
        mActiveFragment = (BaseFragment) fragment; // the tab that MainActivity hands its results to
        ((BaseFragment)fragment).onSelect();
    }

    /**
     * Sets up the hamburger button, the fixed drawer items, extra items placed by identifier, the
     * night-mode switch and the profile header. Promos are added last, once their anchor divider
     * exists.
     */
    void setDrawer() {

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.hamburger_ab_icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDrawerSlider = findViewById(R.id.slider);

        mDrawerSlider.setOnDrawerItemClickListener(onDrawerItemClickListenerNew);

        // The item identifiers here are the same resource ids the drawer click listener switches
        // on. The divider with identifier 333777 serves as the anchor before which setDrawerPromo
        // inserts promo items.
        mDrawerSlider.getItemAdapter()
                .add(
                        new PrimaryDrawerItemMy()
                                .withIdentifier(R.id.navigation_dialogs)
                                .withName(R.string.section_dialogs)
                                .withIcon(R.drawable.ic_mail_outline_black_18dp, true, getActivity()),

                        new PrimaryDrawerItemMy()
                                .withIdentifier(R.id.navigation_friends)
                                .withName(R.string.section_friends)
                                .withIcon(R.drawable.ic_people_outline_black_18dp, true, getActivity()),

                        new PrimaryDrawerItemMy()
                                .withIdentifier(R.string.section_group_messages)
                                .withName(R.string.section_group_messages)
                                .withDescription(R.string.section_descr_for_admins)
                                .withSelectable(false)
                                .withIcon(R.drawable.ic_forum_outline_black_18dp, true, getActivity()),

                        new DividerDrawerItemMy().withIdentifier(333777L),

                        new PrimaryDrawerItemMy()
                                .withIdentifier(R.string.action_settings)
                                .withName(R.string.action_settings)
                                .withIcon(R.drawable.ic_settings_black_18dp, true, getActivity()),

                        new DividerDrawerItem(),

                        new PrimaryDrawerItemMy()
                                .withIdentifier(R.string.action_about)
                                .withName(R.string.action_about)
                                .withIcon(R.drawable.ic_help_outline_black_18dp, true, getActivity()),

                        new PrimaryDrawerItemMy()
                                .withIdentifier(R.string.action_exit)
                                .withName(R.string.action_exit)
                                .withIcon(R.drawable.ic_reply_black_18dp, true, getActivity())
                );

        DrawerLayout.DrawerListener dl = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Closes any open soft keyboard when the drawer opens.
                UIUtils.hideKeyboard(getActivity());
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        };
        drawerLayoutMain.addDrawerListener(dl);


        // if installed from google play
        if(getString(R.string.install_source).equals("play")) {
            // On this install source the drawer gets no extra item; the branch only logs.
            MyLog.log("skip ad item for google play version");
        }

        // add other apps item
        if(!CommonUtils.db_disabled) {
            PrimaryDrawerItemMy otherApps = (PrimaryDrawerItemMy) new PrimaryDrawerItemMy()
                    .withIdentifier(R.string.action_otherapps)
                    .withName(R.string.action_otherapps)
                    .withIcon(R.drawable.ic_donut_small_black_18dp, true, getActivity())
                    .withSelectable(false);

            // Placed by looking up the settings item's identifier, so it follows the drawer order
            // whatever items precede settings.
            KTKt.addItemAtPosition(mDrawerSlider, R.string.action_settings, otherApps);
        }

        // add share button item
        PrimaryDrawerItemMy shareApp = (PrimaryDrawerItemMy) new PrimaryDrawerItemMy()
                .withIdentifier(R.string.btn_share)
                .withName(R.string.btn_share)
                .withSelectable(false);

        // The share item has no icon and is placed by the about item's identifier.
        KTKt.addItemAtPosition(mDrawerSlider, R.string.action_about, shareApp);

        SubDrawer.setNightModeSwitch(this, mDrawerSlider);

        // The header views are stored in fields here, so setLogoutView and setUserDataToHeader can
        // update them later.
        mDrawerSlider.setHeaderView(UIUtils.inflate(mContext, R.layout.drawer_header));

        View header = mDrawerSlider.getHeaderView();
        mImageBackground = (ImageView) UIUtils.getView(header,R.id.imageHeaderBackground);
        mImageAvatar = (ImageView) UIUtils.getView(header,R.id.imageAvatar);
        tvUserName = (TextView) UIUtils.getView(header, R.id.textViewUserName);
        tvUserStatus = (TextView) UIUtils.getView(header, R.id.textViewUserStatus);
        ImageButton imgBtnProfileMenu = (ImageButton) UIUtils.getView(header, R.id.imgBtnProfileMenu);

        mImageAvatar.setOnClickListener(onClickListener);
        tvUserStatus.setOnClickListener(onClickListener);
        imgBtnProfileMenu.setOnClickListener(onClickListener);

        // The header starts with the logged-out look and is replaced below only when a session
        // exists.
        tvUserName.setText(R.string.app_full_title);
        tvUserStatus.setText(R.string.text_press_to_login);

        if(VkApi.isAuthorized()) {
            setUserDataToHeader();
            CommonUtils.checkExtraAnnounce(getActivity());
        }

        setDrawerPromo();
    }

    /**
     * Inserts one divider followed by one item per stored promo. Example: two promos make an array
     * of three, a divider and ids 100 and 101. The block goes in at the adapter position of the
     * 333777 divider, ahead of it. Icons load asynchronously and are patched in afterwards.
     */
    private void setDrawerPromo() {
        if(CommonUtils.db_disabled)
            return;

        ArrayList<Promo> promos = DBHelper.getInstance().getPromo();

        if(!promos.isEmpty()) {
            IDrawerItem[] items = new IDrawerItem[promos.size()+1];

            items[0] = new DividerDrawerItem();
            int c = 0;

            for(Promo promo : promos) {
                items[1+c] = new PrimaryDrawerItemMy()
                        .withName(promo.title)
                        .withDescription(promo.text)
                        .withTag(promo)
                        .withIdentifier( 100 + c );

                c++;
            }

            // Looks up where the anchor divider sits now, after the fixed items have been added.
            final int adapterPosition = mDrawerSlider.getItemAdapter().getAdapterPosition(333777L);
            mDrawerSlider.getItemAdapter().add(adapterPosition, items);

            // Cached files are named by URL hash and use the "png" extension.
            ImageCache ic = new ImageCache(this).setSaveImagesAsUrlHashSet(true).setCustomExt("png");

            for (int i=0; i<promos.size(); i++) {
                Promo promo = promos.get(i);

                // Promos with an empty icon keep the default look. The index passed as data comes
                // back in the callback, and adding 100 maps it back to the drawer identifier.
                // Example: index 1 updates item 101.
                if(!promo.icon.isEmpty())
                    ic.loadWithDataCallback(promo.icon, i, new ImageCache.DataCallback() {
                        @Override
                        public void onCallback(Drawable drawable, Object data) {
                            int index = ((Integer) data) + 100;
                            KTKt.updateSliderIcon(mDrawerSlider, index, new ImageHolder(drawable));
                        }
                    });
            }
        }
    }

    /**
     * Restores the header to its logged-out defaults and tells the dialogs and friends fragments
     * that the manager lists about the logout, so they can clear their user data.
     */
    public void setLogoutView() {

        tvUserName.setText(R.string.app_full_title);
        tvUserStatus.setText(R.string.text_press_to_login);
        mImageAvatar.setImageResource(R.mipmap.ic_launcher);
        mImageBackground.setImageBitmap(null);

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null) {
            for (Fragment f : fragments) {
                if(f instanceof FragmentDialogs)
                    ((FragmentDialogs)f).onLogout();
                else if(f instanceof FragmentFriends)
                    ((FragmentFriends)f).onLogout();
            }
        }

    }

    /**
     * An empty name means no profile has been cached yet, so the header keeps its defaults. The
     * settings reads use "" as their default, so the arguments are never null.
     */
    private void setUserDataToHeader(String userName, String userStatus, String photoUrl) {
        if(!userName.isEmpty()) {
            tvUserName.setText(userName);
            tvUserStatus.setText(userStatus);
            setUserAvatarToHeader(mImageAvatar, mImageBackground, photoUrl);
        }
    }

    /**
     * The header is filled immediately from cached settings. It is then refreshed from users.get,
     * and on success the id, name, status and avatar are stored for the next start. Any failure
     * leaves the cached header untouched.
     */
    private void setUserDataToHeader() {

        String name = Sets.getString("profile_last_name", "");
        String status = Sets.getString("profile_last_status", "");
        String ava = Sets.getString("profile_last_ava", "");

        setUserDataToHeader(name, status, ava);

        new VkApi(this).apiThreadWithUiCallback("users.get", VkApi.paramsAsList("fields=photo_100,status"), new VKCallback() {
            @Override
            public void onResult(VkApi vk) {
                if (vk.ok()) {
                    try {
                        // users.get without ids returns the current user as the first element.
                        JSONObject userInfo = vk.getResponseArray().getJSONObject(0);
                        VkApi.setUserId(userInfo.getString("id"));
                        String newName = userInfo.getString("first_name")+" "+userInfo.getString("last_name");
                        // optString returns "" when a field is missing, so a user without a status
                        // or photo still updates the name.
                        String newStatus = userInfo.optString("status");
                        String newAva = userInfo.optString("photo_100");

                        Sets.set("profile_last_name", newName);
                        Sets.set("profile_last_status", newStatus);
                        Sets.set("profile_last_ava", newAva);

                        setUserDataToHeader(newName, newStatus, newAva);
                    } catch (Exception e) {e.printStackTrace();}
                }
            }
        });

        // A separate call made without waiting for or reading its result.
        new VkApi().threadApi("stats.trackVisitor");
    }

    /**
     * Loads the image asynchronously. The avatar gets a rounded copy and the header background a
     * blurred copy (radius 8). If blurring throws, the error is only logged and the avatar stays
     * set. The cache is destroyed only after a drawable was found.
     */
    public static void setUserAvatarToHeader(ImageView mImageAvatar, ImageView imageHeaderBackground, String url) {
        ImageCache imageCache = new ImageCache(mImageAvatar.getContext());
        imageCache.loadWithCallback(url, new Runnable() {
            @Override
            public void run() {

                Drawable draw = imageCache.getDrawable(url);
                if (draw != null) {
                    Bitmap bitmap = ImageUtils.drawableToBitmap(draw);
                    Bitmap circle_bitmap = ImageUtils.getRounded(bitmap, false);

                    mImageAvatar.setImageBitmap(circle_bitmap);
                    try {
                        Bitmap bmp = ImageUtils.doGaussianBlur(bitmap, 8, false);
                        imageHeaderBackground.setImageBitmap(bmp);
                    } catch (Exception e) {MyLog.log(e);}
                    imageCache.destroy();
                }
            }
        });
    }

    public static MainActivity getInstance() {
        return mInstance;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The active tab sees every result before this activity handles its own request codes, and
        // before super.
        if(mActiveFragment != null)
            mActiveFragment.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Const.VK_ADD_PERMISSIONS:
                // After permissions are granted, the flow returns to group messages only if it was
                // started from there, which is marked by the result_action extra equal to
                // ACTION_LOGIN_COMMUNITY_MESSAGE.
                if(resultCode == Activity.RESULT_OK && data != null && data.hasExtra("result_action") && data.getIntExtra("result_action", 0) == Const.ACTION_LOGIN_COMMUNITY_MESSAGE) {
                    showGroupsMessages();
                }
                break;
            case Const.ACTION_LOGIN:
            case Const.ACTION_LOGIN_COMMUNITY_MESSAGE:
                if(resultCode == Activity.RESULT_OK) {
                    onLoginSuccess();

                    // showGroupsMessages starts the login with this code, so a successful login
                    // calls it again. This time it moves on to the permission check or opens the
                    // admin groups screen.
                    if(requestCode == Const.ACTION_LOGIN_COMMUNITY_MESSAGE)
                        showGroupsMessages();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onLoginSuccess() {
        setUserDataToHeader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // The home button, shown as a hamburger, opens the drawer and consumes the event.
            case android.R.id.home:
                drawerLayoutMain.openDrawer(Gravity.LEFT);
                return true;

            // The numeric ids below run developer actions. Each case breaks instead of returning,
            // so the item also reaches super.onOptionsItemSelected.
            case 7776:
                FFmpegHelper.test(this);
                break;

            case 7777:
                // Removing these two settings resets the daily bonus timer and the show-once
                // buttons.
                Sets.removeSetting("daily_bonus_get_time");
                Sets.removeSetting("show_once_buttons");
                break;

            case 7772:
                startActivity(new Intent(this, ActivityWelcome.class));
                break;

            case 7773:
                devMenuInputCollectionByName();
                break;

            case 7774:
                AdHelper.showInterstitial(this);
                break;

            case 7775:
                AdHelper.onShowRewardedForLimit(this, null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so that other screens can show the same dialog with their own activity. It fills the
     * version, build date and thanks links, plus optional extra links from the database and a
     * privacy link. It sets the rate button label for the install source and lets Flavors adjust
     * the builder before showing it.
     */
    static void dialogAbout(final AppCompatActivity activity)
    {
        View dialogView = UIUtils.inflate(activity, R.layout.dialog_about);

        TextView tvVersion = dialogView.findViewById(R.id.tvVerison);
        TextView tvDate = (TextView) UIUtils.getView(dialogView,R.id.tvDate);
        TextView tvThanks = dialogView.findViewById(R.id.tvAboutThankses);

        tvVersion.setText(activity.getString(R.string.title_version)+": v1.4.6");
        tvDate.setText(R.string.buildDate);

        // Html.fromHtml turns the string's anchors into spans, and the movement method makes them
        // clickable.
        tvThanks.setText(Html.fromHtml(activity.getString(R.string.about_thanks_to)));
        tvThanks.setMovementMethod(LinkMovementMethod.getInstance());

        String additionalLinks = DBHelper.getInstance().getOption("additional_links", null);
        // The extra links appear only when the "additional_links" option holds text.
        if(!TextUtils.isEmpty(additionalLinks)) {
            TextView thanksAdditional = (TextView) UIUtils.getView(dialogView, R.id.tvAdditionalLinks);
            thanksAdditional.setText(Html.fromHtml(additionalLinks));
            thanksAdditional.setMovementMethod(CustomLinkMovementMethod.getInstance());
            thanksAdditional.setVisibility(View.VISIBLE);
        }

        TextView tvPrivacyPolicy = dialogView.findViewById(R.id.tvPrivacyPolicy);
        String s = "<a href='"+ActivityLogin.getPrivacy()+"'>"+activity.getString(R.string.title_privacy_policy)+"</a>";
        tvPrivacyPolicy.setText(Html.fromHtml(s));
        tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        Button btRate = (Button) UIUtils.getView(dialogView, R.id.btRate);
        Button btShareApp = (Button) UIUtils.getView(dialogView, R.id.btShareApp);

        // The "play" source keeps the label from the layout.
        if(activity.getString(R.string.install_source).equals("amazon")) {
            btRate.setText("Rate on Amazon");
        } else if(activity.getString(R.string.install_source).equals("huawei")) {
            btRate.setText(R.string.rate_on_appgallery);
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setPositiveButton(R.string.btnClose, null);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btRate: {
                        // Every source other than "amazon" goes to PlayStore.openStore.
                        if (activity.getString(R.string.install_source).equals("amazon")) {
                            Amazon.openStore(activity);
                        } else {
                            PlayStore.openStore(activity);
                        }
                        break;
                    }
                    case R.id.btShareApp: {
                        shareApp(activity, v);
                        break;
                    }
                    case R.id.imageViewAppIcon: {
                        // Tapping the app icon removes the "ts_reset_stickers_time" setting. This
                        // is the last case, so the missing break has no effect.
                        Sets.removeSetting("ts_reset_stickers_time");
                    }
                }
            }
        };

        btRate.setOnClickListener(clickListener);
        btShareApp.setOnClickListener(clickListener);
        dialogView.findViewById(R.id.imageViewAppIcon).setOnClickListener(clickListener);

        tvVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the version shows the remaining free synthesis count, or 0 when
                // the setting is absent.
                MyToast.toast(activity, Sets.getInteger("count_synthesize_free", 0) + "");
                return true;
            }
        });

        // Called before show so that flavour code can still change the builder.
        Flavors.onAboutDialogShow(activity, ab);

        ab.show();
    }

    /**
     * Offers up to four ways to share. Repost (1) appears only with the "wall" permission. Private
     * message (3), copy link (2) and system share (4) are always added, and they are listed in the
     * order they are added.
     */
    static void shareApp(final AppCompatActivity activity, View anchor) {
        // The store address is passed as the format argument of the share_app_text string.
        final String shareText = activity.getString(R.string.share_app_text, "play.google.com/store/apps/details?id=com.melvevex.memevoicevk");
        final String attachment = "photo-143760799_456239021";

        PopupMenu pm = new PopupMenu(activity, anchor, Gravity.CENTER);
        if(VkApi.hasPermisson("wall"))
            pm.getMenu().add(0, 1, 0, R.string.share_app_repost);

        pm.getMenu().add(0, 3, 0, R.string.share_app_pm);
        pm.getMenu().add(0, 2, 0, R.string.menu_title_copy_url);
        pm.getMenu().add(0, 4, 0, R.string.share_app_send_to_other);

        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        shareAppViaVK(shareText, attachment, activity);
                        break;

                    case 2:
                        Utils.copyToClipboard(shareText, activity);
                        MyToast.toast(activity, R.string.link_was_copied);
                        break;

                    case 3:
                        // Opens the conversation picker. The callback receives the chosen
                        // VKMessage, and the text is sent to its peer with the photo attachment.
                        // The toast appears as soon as the send thread starts, not when the server
                        // answers.
                        FragmentDialogs.newInstance(new Callback() {
                            @Override
                            public void onCallback(Object data, int count) {
                                VKMessage msg = (VKMessage) data;

                                // The store address is removed from the message text, and the
                                // photo attachment is sent with it.
                                String message = shareText.replace("play.google.com/store/apps/details?id=com.melvevex.memevoicevk", "");
                                String params = "message="+message;

                                new VkApi(activity).threadApi("messages.send", VkApi.paramsAsList(msg.getPeerId(), params, "attachment="+attachment));
                                MyToast.toast(activity, R.string.toast_message_sended);
                            }

                        }).show(activity.getSupportFragmentManager(), "share_dialog");
                        break;

                    case 4:
                        Utils.shareText(shareText, activity);
                        break;
                }
                return false;
            }
        });

        pm.show();
    }

    /**
     * Wraps the attachment string in a one-photo array for the VK SDK share dialog. vkInit runs
     * first so that the SDK is initialised before the dialog opens.
     */
    static void shareAppViaVK(String text, String attachment, AppCompatActivity activity) {

        VKApiPhoto photo = new VKApiPhoto(attachment);

        VKPhotoArray vkPhotoArray = new VKPhotoArray();
        vkPhotoArray.add(photo);

        ActivityLogin.vkInit(activity);

        new VKShareDialogBuilder()
                .setText(text)
                .setUploadedPhotos(vkPhotoArray)
                .show(activity.getSupportFragmentManager(), "appshare");
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first; otherwise it goes through close.
        if(mDrawerSlider != null && drawerLayoutMain.isDrawerOpen(mDrawerSlider))
            drawerLayoutMain.closeDrawer(mDrawerSlider);
        else
            close();
    }

    /**
     * False until the first close. Example: the first back press sets it and hands the exit to
     * AdHelper, and the next close call finishes the activity.
     */
    private boolean finishActivity = false;

    @Override
    public void close() {

        if(finishActivity)
            finish();
        else {
            finishActivity = true;
            // AdHelper.onAppExit gets the first exit request.
            AdHelper.onAppExit(this);
        }
    }

    /**
     * A developer dialog that opens a collection by name. The text is trimmed and lower-cased, and
     * an empty entry only shows a toast.
     */
    private void devMenuInputCollectionByName()
    {
        View v = UIUtils.inflate(this, R.layout.dialog_input);
        TextView tvTitle =(TextView) v.findViewById(R.id.tvTitleInput);
        final EditText edt = (EditText) v.findViewById(R.id.edtMessage);

        // These calls keep the field to a single line, since the value is used as one collection
        // name.
        edt.setLines(1);
        edt.setMaxLines(1);
        edt.setSingleLine(true);
        edt.setHint("");
        tvTitle.setText("Enter collection name");
        UIUtils.setTextColotRes(tvTitle, R.color.md_grey_500);

        new AlertDialog.Builder(this)
                .setTitle("Enter collection name")
                .setView(v)
                .setNegativeButton(R.string.btnCancel, null)
                .setPositiveButton(R.string.btnSave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String title = edt.getText().toString().trim();
                        if (title.isEmpty())
                            MyToast.toast(getActivity(), "Введите название");
                        else
                            FragmentMemVoiceItems.newInstance(title.toLowerCase()).show(getSupportFragmentManager(), "cw");
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        // Clearing the static handle keeps getInstance from returning a destroyed activity.
        mInstance = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The volume keys always adjust the music stream and are consumed, even when nothing is
        // playing. The menu key only closes an open drawer and is consumed in either case.
        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_UP:
                setVolumeChange(audioManager, AudioManager.ADJUST_RAISE);
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                setVolumeChange(audioManager, AudioManager.ADJUST_LOWER);
                return true;

            case KeyEvent.KEYCODE_MENU:
                if(mDrawerSlider != null && drawerLayoutMain.isDrawerOpen(mDrawerSlider))
                    drawerLayoutMain.closeDrawer(mDrawerSlider);
                return true;

            default:
                return super.onKeyDown(keyCode, event);

        }
    }

    public static void setVolumeChange(AudioManager am, int adjusting) {
        // FLAG_SHOW_UI shows the system volume panel, and FLAG_REMOVE_SOUND_AND_VIBRATE suppresses
        // the feedback sound and vibration.
        int flags = AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC, adjusting, flags);
    }

    /**
     * From Jelly Bean on, finishAffinity finishes this activity and those below it in the task. On
     * older versions, MainActivity is relaunched with CLEAR_TOP and the "finishAffinity" extra,
     * which onCreate checks before finishing, and the calling activity finishes itself.
     */
    public static void onExit(Activity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.finishAffinity();
        } else {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("finishAffinity", true);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner is shown again on every resume; VersionUpgrade hides it while running.
        AdHelper.showBanner(findViewById(R.id.layerBanner));
        Analytics.resume(this);
    }

    @Override
    protected void onPause() {
        // Analytics is paused before super.onPause.
        Analytics.onPause(this);
        super.onPause();
    }

    /**
     * Null until the first tab is selected, which means results arriving before then are not
     * forwarded.
     */
    private BaseFragment mActiveFragment = null;

    /**
     * Runs upgrade steps off the main thread. preExecute shows a blocking dialog, doInBackground
     * applies every step whose threshold is above the old version and collects release notes, and
     * postExecute shows the notes and builds the main view.
     */
    private class VersionUpgrade extends DataLoader {
        private int oldVersion;
        private ProgressDialog pd;
        private String mWhatsnewText = null;

        VersionUpgrade(int oldVersion) {
            this.oldVersion = oldVersion;
        }

        @Override
        public void preExecute() {
            pd = new ProgressDialogBuilder(mContext)
                    .setCancelable(false)
                    .setTitle(R.string.title_loading)
                    .setMessage(R.string.text_update_please_wait)
                    .setIndeterminate(true)
                    .show();
            assignAlertDialog(pd);

            // The banner stays hidden during the upgrade and returns in onResume or restoreBanner.
            AdHelper.hideBanner(getActivity());
        }

        @Override
        public void doInBackground() {
            // Starting from "" lets later steps append. The steps are cumulative. Example: an old
            // version of 8 runs the steps for 9, 13, 20, 24 and 25, collecting notes b9, b13, b20
            // and b25 and removing identityPoolId.
            mWhatsnewText = "";

            // This runs on every upgrade, whatever the old version.
            Sets.removeSetting("ts_cfg_checking");

            if(oldVersion < 3) {
                mWhatsnewText = Utils.getTextFromAssets(mContext, "version_b3.txt");
            }

            if(oldVersion < 4) {
                Sets.set("pinned_collections", "various_memes");
                mWhatsnewText += Utils.getTextFromAssets(mContext, "version_b4.txt");
                // FirstInit runs synchronously here, on the loader's background thread.
                new FirstInit().initialize();
            }

            if(oldVersion < 7) {
                mWhatsnewText += Utils.getTextFromAssets(mContext, ("version_b7.txt"));
            }

            if(oldVersion < 9) {
                mWhatsnewText += Utils.getTextFromAssets(mContext, "version_b9.txt");
            }

            if(oldVersion < 13) {
                mWhatsnewText += Utils.getTextFromAssets(mContext, "version_b13.txt");
            }

            if(oldVersion < 20) {
                mWhatsnewText += Utils.getTextFromAssets(mContext, "version_b20.txt");
            }

            if(oldVersion < 24) {
                Sets.removeSetting("identityPoolId"); // удаляем айди пул
            }

            if(oldVersion < 25) {
                mWhatsnewText += Utils.getTextFromAssets(mContext, "version_b25.txt");
            }

            // Promos are cleared on every upgrade. The drawer built in setMainView then has none
            // until new promos are stored.
            DBHelper.getInstance().clearPromo(); // очищаем промо из БД

            MyLog.log("Upgrade app success");

            // The report value has the form "old => new", for example "20 => 25".
            Analytics.sendReport("Update", String.format("%d => %d", oldVersion, BuildConfig.VERSION_CODE));
        }

        @Override
        public void postExecute() {
            pd.dismiss();

            // The dialog is skipped if the activity is finishing or there are no notes.
            if(!isFinishing() && !TextUtils.isEmpty(mWhatsnewText)) {

                AlertDialog.Builder ab = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.title_changes)
                        .setMessage(getString(R.string.text_new_in_version, mWhatsnewText))
                        .setPositiveButton(R.string.btnClose, null);
                ab.show();
            }

            // Passing null discards any saved tab and applies the night-mode style and the start
            // page.
            setMainView(null);
        }
    }

    /**
     * Works in three stages. Without a session, it starts login with the groups scope. With a
     * session but without that scope, it requests the permission. Otherwise it opens the admin
     * groups screen. The first two stages return through onActivityResult, which calls this method
     * again.
     */
    private void showGroupsMessages() {
        if(!VkApi.isAuthorized()) {
            MyToast.toast(mContext, R.string.toast_auth_required_action);

            Intent loginIntent = new Intent(getActivity(), ActivityLogin.class);
            // The SDK converts the scope list to its integer bit mask for the login screen.
            loginIntent.putExtra("newScopes", VKScope.permissionsListToInteger("groups"));
            startActivityForResult(loginIntent, Const.ACTION_LOGIN_COMMUNITY_MESSAGE);
        }
        else if(!VkApi.hasPermisson("groups")) {
            new VKPermissionsHelper(this).setResultAction(Const.ACTION_LOGIN_COMMUNITY_MESSAGE).requestPermissions(getString(R.string.title_groups),
                    getString(R.string.text_request_permission_groups), "groups");
        } else
            ActivityFragment.startActivity(this, ActivityFragment.FragmentType.ADMIN_GROUPS);
    }

    // проверяет токен ВК и сбрасывает вид профиля, если пользователь не авторизован
    private final Runnable tokenValidate = new Runnable() {
        // Runs on the thread started in setMainView. checkTokenValid blocks on the network, and
        // the isFinishing check avoids touching a closing activity. On error code -102 the header
        // reset is posted to the UI thread, because views must be changed on the main thread.
        @Override
        public void run() {
            VkApi vkApi = new VkApi(getActivity());
            vkApi.checkTokenValid();

            if(isFinishing())
                return;

            if(vkApi.getError() == -102) {
                onUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLogoutView();
                    }
                });
            }
        }

    };

    /**
     * Shows the banner again, as onResume does; other code can call it after hiding the banner.
     */
    public void restoreBanner()
    {
        AdHelper.showBanner(findViewById(R.id.layerBanner));
    }
}
