/*
 * Dialog fragment that lists the VK accounts saved in DBHelper and lets the user add, switch to or
 * delete one. LoadProfiles reads the saved accounts off the UI thread into the Adapter. A row tap
 * or the row's popup button opens a menu whose item 1 calls selectProfile and item 2 calls
 * deleteProfile. Selecting stores that account's token and user id in Sets and VkApi, then
 * LoadSelectedProfile checks the token and either restarts the main activity or falls back to the
 * add-account login flow. Adding starts ActivityLogin, and its successful result also restarts the
 * main activity.
 */
package com.melvevex.memevoicevk.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.Const;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.MainActivity;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.SubDrawer;
import com.melvevex.memevoicevk.activity.ActivityLogin;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.entities.VKUser;
import com.vk.sdk.VKScope;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for managing accounts profiles - select, add & remove
 * Implements multiple-accounts system
 */
public class FragmentProfiles extends BaseFragment {
    Adapter mAdapter;
    Button btnAddProfile;
    ListView lvProfiles;
    TextView tvListIsEmpty;
    /**
     * Set when the active account is deleted so that onDismiss restarts the main activity;
     * selectProfile resets it because LoadSelectedProfile performs its own restart.
     */
    private boolean currentProfileDeleted = false;
    /**
     * Method called when button "Add account" clicked
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnAddProfile:
                    // The SDK session is logged out before ActivityLogin starts. The extra carries
                    // the additional scopes as the SDK's integer permission value, and the result
                    // comes back to onActivityResult under ACTION_LOGIN.
                    CommonUtils.SDKLogout(getContext());
                    Intent intent = new Intent(getActivity(), ActivityLogin.class);
                    intent.putExtra("newScopes", VKScope.permissionsListToInteger(CommonUtils.ADDITIONAL_SCOPES));
                    startActivityForResult(intent, Const.ACTION_LOGIN);
                    break;

            }
        }
    };

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // A short tap opens the same menu as a long press by routing through
            // onCreateContextMenu, which works only because onViewCreated registers the list for
            // context menus.
            view.showContextMenu();
        }
    };

    public FragmentProfiles() {
    }

    public static FragmentProfiles newInstance() {
        return new FragmentProfiles();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle runs before super.onCreate so the dialog is built without a title and with the
        // Holo light dialog theme.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // getDialog is null when the fragment is embedded rather than shown as a dialog; when it
        // is shown, the window takes the full width and the height of its content.
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profiles, container, false);
        Toolbar toolbar = (Toolbar) UIUtils.getView(v, R.id.toolbar);
        toolbar.setTitle(R.string.title_accounts);
        toolbar.setNavigationIcon(UIUtils.getVectorDrawableFiltered(getContext(), R.drawable.back_arrow_white_material, R.color.md_grey_500));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        lvProfiles = (ListView) getView(R.id.lvProfiles);
        btnAddProfile = (Button) getView(R.id.btnAddProfile);
        tvListIsEmpty = (TextView) getView(R.id.tvListIsEmpty);

        mAdapter = new Adapter();
        lvProfiles.setAdapter(mAdapter);
        lvProfiles.setOnItemClickListener(onItemClickListener);
        registerForContextMenu(lvProfiles);
        btnAddProfile.setOnClickListener(onClickListener);

        // The empty-state text doubles as the loading indicator until LoadProfiles reports back.
        tvListIsEmpty.setText(R.string.title_loading);
        new LoadProfiles().execute();

    }

    /**
     * Result from ActivityLogin
     * Called when user has logged
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for the add-account request is handled; a cancelled login or
        // any other request code falls through untouched.
        if (requestCode == Const.ACTION_LOGIN && resultCode == Activity.RESULT_OK) {
            // Add before selecting
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().setLogoutView(); // clear loaded data
            }
            // Dropping the stored name before onLoginSuccess and the restart means the previous
            // account's name is no longer kept in Sets.
            Sets.removeSetting("profile_last_name");

            if (MainActivity.getInstance() != null)
                MainActivity.getInstance().onLoginSuccess();

            SubDrawer.startMainActivityAndFinishCurrent(getActivity());
            dismiss();
        }

    }


    /**
     * Shows the popup action menu for the long-pressed list item
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position indexes the adapter's list, which is the list the ListView shows, so the
        // menu acts on the pressed row's account.
        VKUser user = mAdapter.getItem(info.position);

        popupContextMenu(info.targetView, user);
    }

    /**
     * Display popup action menu for all Devices
     */
    private void popupContextMenu(View v, final VKUser user) {
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        // Compared by id with VkApi's current user id; the adapter uses the same test to colour
        // the active row blue.
        boolean isCurrentUser = user.id.equals(VkApi.getUserId());

        // Item ids 1 and 2 are what the click listener below switches on, so changing one here
        // means changing the switch too.
        popupMenu.getMenu().add(0, 1, 0, R.string.menu_title_select_account);
        popupMenu.getMenu().add(0, 2, 0, R.string.menu_title_delete_account);

        if (isCurrentUser) {
            // disable select if already selected
            popupMenu.getMenu().findItem(1).setEnabled(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                switch (menuItem.getItemId()) {
                    case 1:
                        selectProfile(user);
                        break;
                    case 2:
                        deleteProfile(user);
                        break;
                }

                // Returns true for every item so the click counts as handled.
                return true;
            }
        });

        popupMenu.show();
    }


    /**
     * Method called when click menu item "Delete Account"
     *
     * @param user - VK User (account)
     */
    final void deleteProfile(final VKUser user) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_delete)
                .setMessage(R.string.text_delete_profile)
                .setPositiveButton(R.string.title_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The database row goes first, then the adapter's list and view. The user
                        // object is the same instance the adapter handed out, so remove(Object)
                        // finds it.
                        DBHelper.getInstance().deleteProfile(user.id);
                        mAdapter.profiles.remove(user);
                        mAdapter.notifyDataSetChanged();

                        // Deleting the active account clears VkApi's profile and flags a restart
                        // for onDismiss; deleting any other account only drops its row. The SDK
                        // logout below runs in both cases.
                        if (VkApi.getUserId().equals(user.id)) {
                            currentProfileDeleted = true;
                            VkApi.clearProfile();

                            if (MainActivity.getInstance() != null) {
                                MainActivity.getInstance().setLogoutView();
                            }
                        }

                        // logout from original vk SDK
                        CommonUtils.SDKLogout(getActivity());
                    }
                })
                .setNegativeButton(R.string.btnCancel, null)
                .show();

    }

    /**
     * Method called when click menu item "Select Account"
     *
     * @param user - VK User (account)
     */
    final void selectProfile(VKUser user) {
        // Switching first clears the current VkApi profile and SDK session and empties the main
        // screen. It then installs the chosen account's saved token under the token setting and
        // its id as the current user, and LoadSelectedProfile checks that token.
        VkApi.clearProfile();

        CommonUtils.SDKLogout(getActivity());

        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().setLogoutView(); // clear loaded data
        }
        Sets.set("token", user.getParam("token")); // apply current token
        VkApi.setUserId(user.id);
        currentProfileDeleted = false;
        new LoadSelectedProfile().execute();
    }


    /**
     * Load and Build list of exiting profiles (accounts)
     */
    private class LoadProfiles extends DataLoader {
        /**
         * Starts empty and is replaced by the database result; postExecute treats a null result
         * like an empty one.
         */
        ArrayList<VKUser> list = new ArrayList<>(1);

        @Override
        public void doInBackground() {
            list = DBHelper.getInstance().getProfiles();
        }

        @Override
        public void postExecute() {
            if (list == null || list.isEmpty()) {

                tvListIsEmpty.setText(R.string.text_accounts_is_empty);
            } else {
                mAdapter.profiles.addAll(list);
                mAdapter.notifyDataSetChanged();
                // INVISIBLE rather than GONE keeps the text's space in the layout.
                tvListIsEmpty.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Reload selected profile to ensure that token is valid, or not indicate so on not
     */
    private class LoadSelectedProfile extends DataLoader {
        ProgressDialog progressDialog;
        boolean authRequired = false;

        @Override
        public void preExecute() {
            // Not cancelable, so the list cannot be used while the token check and the profile
            // reload run.
            progressDialog = new ProgressDialogBuilder(getActivity())
                    .setCancelable(false)
                    .setIndeterminate(true)
                    .setTitle(R.string.title_loading)
                    .show();
        }

        @Override
        public void doInBackground() {
            // checkTokenValid runs first, and isAuthorized afterwards decides between reloading
            // the profile and the login fallback.
            new VkApi(getActivity()).checkTokenValid();

            if (!VkApi.isAuthorized()) {
                authRequired = true;
                return;
            }

            // Refreshes the stored name, photo and token from the VK API, then the app
            // permissions, both on the background thread.
            loadProfile();
            VkApi.loadAppPermissions();
        }

        @Override
        public void postExecute() {
            progressDialog.dismiss();

            if (authRequired) {
                // Register new account
                MyToast.toastL(getContext(), R.string.toast_token_is_invalid);
                // Clicking the add button reuses its handler: SDK logout, then ActivityLogin with
                // the extra scopes, whose result goes to onActivityResult.
                btnAddProfile.performClick();
            } else {
                // successfully selected
                if (MainActivity.getInstance() != null)
                    MainActivity.getInstance().onLoginSuccess();

                // launch new activity with new profile
                SubDrawer.startMainActivityAndFinishCurrent(getActivity());

                // Only the success path closes this dialog; after an invalid token it stays open
                // behind the login screen.
                CommonUtils.dismissDialog(getDialog());
            }
        }
    }


    /**
     * Requests users.get with photo_100 and status and takes the first element of the response
     * array as the account. It saves that account into DBHelper with the request's token and into
     * the profile_last_* settings. A missing id or name throws JSONException, which is printed and
     * skips every write, while photo and status fall back through optString. Nothing happens when
     * the request is not ok.
     */
    private void loadProfile() {

        VkApi vkApi = new VkApi();
        vkApi.api_p("users.get", "fields=photo_100,status");

        if (vkApi.ok()) {
            try {
                JSONObject item = vkApi.getResponseArray().getJSONObject(0);
                String userId = item.getString("id");
                String firstName = item.getString("first_name");
                String lastName = item.getString("last_name");
                String photo = item.optString("photo_100");
                String status = item.optString("status");

                DBHelper.getInstance().addProfile(userId, vkApi.getToken(), firstName, lastName, photo);
                Sets.set("profile_last_name", firstName + " " + lastName);
                Sets.set("profile_last_status", status);
                Sets.set("profile_last_ava", photo);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Restarts the main activity only when the active account was deleted and no other account
        // was selected afterwards, since selectProfile clears the flag.
        if (currentProfileDeleted) {
            SubDrawer.startMainActivityAndFinishCurrent(getActivity());
        }
    }

    /**
     * Main adapter class
     * Displays all exiting accounts
     */
    private class Adapter extends BaseAdapter {

        /**
         * Filled once by LoadProfiles and trimmed by deleteProfile; the ListView reads it through
         * getCount and getItem.
         */
        ArrayList<VKUser> profiles = new ArrayList<>(1);

        /**
         * Thumbnail loader that refreshes this adapter when an avatar finishes loading.
         */
        private ImageCache imageCache = new ImageCache(getContext()).useThumbs(true).withAdapterToRefresh(this);

        @Override
        public int getCount() {
            return profiles.size();
        }

        @Override
        public VKUser getItem(int i) {
            return profiles.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so rows have no stable ids.
            return i;
        }

        @Override
        public View getView(int i, View recycledView, ViewGroup viewGroup) {
            // Recycled rows are rebound in full: name, avatar, popup tag and colour are set on
            // every call, so nothing from the previously shown account carries over.
            View v = recycledView;
            if (v == null) {
                v = UIUtils.inflate(getContext(), R.layout.item_profile);
            }

            VKUser profile = getItem(i);
            TextView tvUserName = (TextView) UIUtils.getHolderView(v, R.id.tvUserName);
            ImageView ivAvatar = (ImageView) UIUtils.getHolderView(v, R.id.ivAvatar);
            ImageView ibPopup = (ImageView) v.findViewById(R.id.ibPopup);

            ibPopup.setOnClickListener(onPopupClickListener);

            tvUserName.setText(profile.getParam("first_name") + " " + profile.getParam("last_name"));

            imageCache.setImageOrLoad(ivAvatar, profile.getParam("photo_url"), R.drawable.camera_50);

            // The tag carries the row's account to the shared onPopupClickListener.
            ibPopup.setTag(profile);

            if (profile.id.equals(VkApi.getUserId())) {
                UIUtils.setTextColotRes(tvUserName, R.color.md_blue_500);
            } else {
                UIUtils.setTextColotRes(tvUserName, R.color.md_grey_600);
            }

            return v;
        }

    }

    private final View.OnClickListener onPopupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reads the account from the tag set in getView and anchors the menu to the tapped
            // button.
            VKUser profile = (VKUser) view.getTag();
            popupContextMenu(view, profile);
        }
    };


}
