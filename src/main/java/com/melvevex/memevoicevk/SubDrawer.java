/*
 * Builds the secondary navigation drawer for a host activity and routes its clicks. create fills
 * the slider with section, settings, other-apps, about and exit items, inserts a night-mode switch
 * after settings, and attaches a header showing the cached profile. Item clicks restart
 * MainActivity on a section, open settings or the about dialog, or hand off to the ad and exit
 * helpers. The header's avatar, status and profile-menu button share one click listener whose
 * actions depend on VkApi.isAuthorized. The host must call create after inflating a layout holding
 * R.id.slider and R.id.drawerLayoutSecondary, and should pass back presses to onBackPress.
 */
package com.melvevex.memevoicevk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;

import com.melvevex.OtherApps;
import com.melvevex.apphelpers.Amazon;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.memevoicevk.activity.ActivitySettings;
import com.melvevex.memevoicevk.activity.ActivityWallView;
import com.melvevex.memevoicevk.fragments.FragmentProfiles;
import com.melvevex.memevoicevk.helpers.UiHelper;
import com.melvevex.memevoicevk.utils.AdHelper;
import com.melvevex.memevoicevk.vk.VkApi;
import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;

import kotlin.jvm.functions.Function3;

public class SubDrawer {
    private MaterialDrawerSliderView mDrawerSlider;
    private DrawerLayout drawerLayoutSecondary;
    private AppCompatActivity mActivity;

    ImageView mImageAvatar,
            mImageBackground;

    TextView tvUserName, tvUserStatus;

    /**
     * The avatar and the status text share a case and open the user's own wall only when
     * authorized; otherwise the tap does nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.textViewUserStatus:
                case R.id.imageAvatar:
                    if(VkApi.isAuthorized())
                        ActivityWallView.startProfileActivity(mActivity, VkApi.getUserId(), true);
                    break;
                case R.id.imgBtnProfileMenu:
                    showPopupProfilesMenu(v);
                    break;
            }
        }
    };

    /**
     * Both views are looked up by id, so this must run after the activity's setContentView; it
     * returns this so that new SubDrawer().create(this) both builds and sets up the drawer.
     */
    public SubDrawer create(final AppCompatActivity activity){
        this.mActivity = activity;

        mDrawerSlider = activity.findViewById(R.id.slider);
        drawerLayoutSecondary = activity.findViewById(R.id.drawerLayoutSecondary);

        // Identifiers double as action keys for the click listener: section items use view ids,
        // and the other items use their own string resource ids.
        mDrawerSlider.getItemAdapter().add(
                // Main Tabs
                new PrimaryDrawerItemMy().withIdentifier(R.id.navigation_dialogs).withName(R.string.section_dialogs).withIcon(R.drawable.ic_mail_outline_black_18dp, true, mActivity),
                new PrimaryDrawerItemMy().withIdentifier(R.id.navigation_friends).withName(R.string.section_friends).withIcon(R.drawable.ic_person_outline_black_18dp, true, mActivity),

                // Base
                new DividerDrawerItem(),
                new PrimaryDrawerItemMy().withIdentifier(R.string.action_settings).withName(R.string.action_settings).withIcon(R.drawable.ic_settings_black_18dp, true, mActivity),
                new PrimaryDrawerItemMy().withIdentifier(R.string.action_otherapps).withName(R.string.action_otherapps).withIcon(R.drawable.ic_donut_small_black_18dp, true, mActivity).withSelectable(false),
                new DividerDrawerItem(),
                new PrimaryDrawerItemMy().withIdentifier(R.string.action_about).withName(R.string.action_about).withIcon(R.drawable.ic_help_outline_black_18dp, true, mActivity),
                new PrimaryDrawerItemMy().withIdentifier(R.string.action_exit).withName(R.string.action_exit).withIcon(R.drawable.ic_reply_black_18dp, true, mActivity)
        );

        // Must come after the items are added, because the switch is placed by looking up the
        // settings item's position.
        setNightModeSwitch(mActivity, mDrawerSlider);
        mDrawerSlider.setOnDrawerItemClickListener(onDrawerItemClickListenerNew);

        drawerLayoutSecondary.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) { }

            @Override
            public void onDrawerOpened(View drawerView) {
                UIUtils.hideKeyboard(activity);
            }

            @Override
            public void onDrawerClosed(View drawerView) { }

            @Override
            public void onDrawerStateChanged(int newState) { }
        });

        setHeader();
        return this;
    }

    public static void setNightModeSwitch(Context context, MaterialDrawerSliderView slider){
        SwitchDrawerItem switchDrawerItem = new SwitchDrawerItem();

        switchDrawerItem.setLevel(2);
        // The initial state is read from the is_night boolean resource, not from a stored
        // preference.
        switchDrawerItem.setChecked(context.getResources().getBoolean(R.bool.is_night));
        switchDrawerItem.setName(new StringHolder(R.string.title_night_mode));

        // isPressed is true only for a user's touch, so programmatic changes such as the
        // setChecked above leave the night mode alone.
        switchDrawerItem.setOnCheckedChangeListener((iDrawerItem, buttonView, isChecked) -> {
            if (buttonView.isPressed()) {
                if (buttonView.isChecked()) UiHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                else UiHelper.setNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        });

        // In night mode the white icon is used as is; otherwise the same icon is passed to the
        // helper together with the black color.
        if (context.getResources().getBoolean(R.bool.is_night)) {
            switchDrawerItem.setIcon(new ImageHolder(R.drawable.ic_day_nights_white_24));
        } else {
            KTKt.setIconToDrawerItem(switchDrawerItem,
                    R.drawable.ic_day_nights_white_24, R.color.black);
        }

        // Inserting at pos + 1 puts the switch directly below settings; for example, dialogs,
        // friends and a divider come first, so settings is at 3 and the switch goes to 4.
        int pos = slider.getItemAdapter().getAdapterPosition(R.string.action_settings);
        slider.getItemAdapter().add(pos + 1, switchDrawerItem);
    }

    /**
     * Inflates a fresh drawer_header and fills it with the app title and the not-authorized text;
     * the cached profile data then replaces these when the user is signed in.
     */
    void setHeader(){
        mDrawerSlider.setHeaderView(UIUtils.inflate(mActivity, R.layout.drawer_header));
        View header = mDrawerSlider.getHeaderView();
        mImageBackground = (ImageView) UIUtils.getView(header, R.id.imageHeaderBackground);
        mImageAvatar = (ImageView) UIUtils.getView(header, R.id.imageAvatar);
        tvUserName = (TextView) UIUtils.getView(header, R.id.textViewUserName);
        tvUserStatus = (TextView) UIUtils.getView(header, R.id.textViewUserStatus);

        ImageButton btnPopupProfilesMenu = (ImageButton) UIUtils.getView(header, R.id.imgBtnProfileMenu);

        mImageAvatar.setOnClickListener(onClickListener);
        tvUserStatus.setOnClickListener(onClickListener);
        btnPopupProfilesMenu.setOnClickListener(onClickListener);

        tvUserName.setText(R.string.app_full_title);
        tvUserStatus.setText(R.string.text_not_authorized);

        if(VkApi.isAuthorized())
            setUserDataToHeader();
    }

    /**
     * Reads the last profile values kept in Sets. An empty cached name means nothing was stored,
     * so status and avatar are skipped too and the defaults from setHeader stay.
     */
    private void setUserDataToHeader(){
        String lastName = Sets.getString("profile_last_name", "");
        String lastStatus = Sets.getString("profile_last_status", "");
        String lastAvatar = Sets.getString("profile_last_ava", "");

        if(!lastName.isEmpty()){
            tvUserName.setText(lastName);
            tvUserStatus.setText(lastStatus);
            MainActivity.setUserAvatarToHeader(mImageAvatar, mImageBackground, lastAvatar);
        }
    }

    /**
     * Menu ids are 2 for log in, 3 for own wall and 4 for accounts; only one of 2 or 3 is added,
     * depending on authorization, and 4 is always added.
     */
    private void showPopupProfilesMenu(View v) {
        PopupMenu menu = new PopupMenu(mActivity, v);
        if(VkApi.isAuthorized())
            menu.getMenu().add(0, 3, 0, R.string.menupopup_open_my_wall);
        else
            menu.getMenu().add(0, 2, 0, R.string.text_login);

        menu.getMenu().add(0, 4, 0, R.string.title_accounts);
        menu.show();

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    // This case has no break, so choosing login runs the accounts case and opens
                    // the profiles dialog.
                    case 2: // авторизация

                    case 4: // переключение аккаунтов
                        FragmentProfiles.newInstance().show(mActivity.getSupportFragmentManager(), "profiles");
                        break;

                    case 3: // открыть свою страницу
                        ActivityWallView.startProfileActivity(mActivity, VkApi.getUserId(), true);
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Function3 is the drawer library's click listener type; it receives the view, the clicked
     * item and its position, and the item's identifier selects the action.
     */
    private final Function3 onDrawerItemClickListenerNew = new Function3<View, IDrawerItem<?>, Integer, Boolean>() {
        @Override
        public Boolean invoke(View view, IDrawerItem<?> drawerItem, Integer integer) {
            int id = (int) drawerItem.getIdentifier();

            // The default branch runs only when no case matches, wherever it sits in the switch,
            // so any unlisted identifier restarts MainActivity and finishes this activity.
            switch (id){
                case R.id.navigation_dialogs:
                case R.id.navigation_friends:
                    // Both sections restart MainActivity with CLEAR_TOP and pass the section's id
                    // under set_section_id; for example, tapping friends sends
                    // R.id.navigation_friends, then the current activity finishes.
                    Intent intent = new Intent(mActivity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("set_section_id", id);
                    mActivity.startActivity(intent);
                    mActivity.finish();
                    break;

                default:
                    startMainActivityAndFinishCurrent(mActivity);
                    break;

                case R.string.action_settings:
                    mActivity.startActivity(new Intent(mActivity, ActivitySettings.class));
                    break;

                case R.string.action_about:
                    MainActivity.dialogAbout(mActivity);
                    return true;

                case R.string.action_otherapps:
                    // install_source is a string resource, so the branch is fixed for each build:
                    // the value amazon goes to the Amazon helper, and anything else shows
                    // OtherApps.
                    if(mActivity.getString(R.string.install_source).equals("amazon"))
                        Amazon.openOtherApps(mActivity);
                    else
                        new OtherApps(mActivity).showForce();

                    drawerItem.setSelected(false);
                    return true;

                case R.string.action_exit:
                    AdHelper.onAppExit(mActivity);
                    return false;

            }

            return false;
        }
    };

    /**
     * CLEAR_TOP drops the activities above an existing MainActivity instance, and the calling
     * activity is finished as well.
     */
    public static void startMainActivityAndFinishCurrent(Activity activity){
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Returns true only when it consumed the back press by closing an open drawer; the caller then
     * skips its own back handling.
     */
    public boolean onBackPress() {
        if (drawerLayoutSecondary.isDrawerOpen(mDrawerSlider)) {
            drawerLayoutSecondary.closeDrawer(mDrawerSlider);
            return true;
        }

        return false;
    }

}
