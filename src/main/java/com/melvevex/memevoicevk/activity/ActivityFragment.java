/*
 * Hosts one fragment per activity instance, chosen by the FragmentType passed under "type",
 * together with the shared SubDrawer and an optional toolbar with a back arrow. onCreate reads the
 * type and the toolbar flag from saved state or, on first launch, from the intent extras. It
 * builds the fragment only on first creation and otherwise leaves the fragment manager to restore
 * it. Activity results are forwarded to the fragment it built, and so are back presses for photo
 * comments; other back presses first close the drawer, then go to AdHelper.
 */
package com.melvevex.memevoicevk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.SubDrawer;
import com.melvevex.memevoicevk.fragments.BaseFragment;
import com.melvevex.memevoicevk.fragments.FragmentAlbums;
import com.melvevex.memevoicevk.fragments.FragmentDialogs;
import com.melvevex.memevoicevk.fragments.FragmentFriends;
import com.melvevex.memevoicevk.fragments.FragmentGroups;
import com.melvevex.memevoicevk.fragments.FragmentMarketProductComments;
import com.melvevex.memevoicevk.fragments.FragmentPhotoComments;
import com.melvevex.memevoicevk.fragments.FragmentVideoComments;
import com.melvevex.memevoicevk.helpers.StaticStorage;
import com.melvevex.memevoicevk.helpers.UiHelper;
import com.melvevex.memevoicevk.utils.AdHelper;
import com.melvevex.memevoicevk.utils.Analytics;
import com.melvevex.memevoicevk.vk.entities.Attachment;

public class ActivityFragment extends ActivityExtended {
    /**
     * Set only when onCreate builds a fragment, so it stays null after the activity is recreated
     * from saved state and the forwarding below is skipped.
     */
    private Fragment mActiveFragment;
    private FragmentType type;
    private boolean isToolbarEnabled = false;
    private SubDrawer mSubDrawer;

    public static void startActivity(Context context, FragmentType type){
        context.startActivity(new Intent(context, ActivityFragment.class).putExtra("type", type));
    }

    public static void startActivity(Activity activity, FragmentType type, int requestCode){
        activity.startActivityForResult(new Intent(activity, ActivityFragment.class).putExtra("type", type), requestCode);
    }

    /**
     * Admin group dialogs always open with the toolbar, through the isToolbarEnabled extra.
     */
    public static void showAdminGroupDialogs(Activity activity, String groupId){
        activity.startActivity( new Intent(activity, ActivityFragment.class).putExtra("type", FragmentType.ADMIN_CONVERSATIONS)
                .putExtra("group_id", groupId).putExtra("isToolbarEnabled", true));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("type", type);
        // Only a true flag is written; onCreate checks containsKey, so a missing key leaves the
        // default of false.
        if(isToolbarEnabled)
            outState.putBoolean("isToolbarEnabled", isToolbarEnabled);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so the night style is in place before any
        // view is inflated.
        UiHelper.applyNightModeStyle(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        mSubDrawer = new SubDrawer().create(this);

        // On first launch the intent must carry extras holding a "type" entry, as the static
        // starters provide.
        final Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        type = (FragmentType) bundle.getSerializable("type");

        if(bundle.containsKey("isToolbarEnabled"))
            isToolbarEnabled = bundle.getBoolean("isToolbarEnabled");
        if(isToolbarEnabled) enableToolbar();

        if(savedInstanceState == null) {
            Fragment fragment = null;
            switch (type) {
                case ALBUMS:
                    fragment = FragmentAlbums.newInstance(bundle.getString("owner_id"));
                    break;

                case USER_FRIENDS:
                case GROUP_MEMBERS:
                case USER_FOLLOWERS:
                    // These list types always get the toolbar, whatever the flag says.
                    enableToolbar();

                    // Friends and followers read user_id and group members read group_id; the
                    // flags set after newInstance then switch the fragment to members or
                    // followers.
                    String id = type == FragmentType.USER_FRIENDS || type == FragmentType.USER_FOLLOWERS ?
                            bundle.getString("user_id") : bundle.getString("group_id");
                    FragmentFriends f = FragmentFriends.newInstance(new Callback() {
                        @Override
                        public void onCallback(Object o, int code) {
                            String id = o.toString();
                            ActivityWallView.startProfileActivity(mContext, id);
                        }
                    }, id);

                    fragment = f;

                    if (type == FragmentType.GROUP_MEMBERS) f.isGetGroupMembers = true;
                    if(type == FragmentType.USER_FOLLOWERS) f.isGetFollowers = true;
                    break;

                case ADMIN_GROUPS:
                    FragmentGroups fragmentGroups = new FragmentGroups();
                    fragmentGroups.setShowAdminGroups();
                    fragment = fragmentGroups;
                    break;

                case ADMIN_CONVERSATIONS:
                    String groupId = bundle.getString("group_id");
                    FragmentDialogs d = new FragmentDialogs();
                    d.setGroupDialogs(groupId);
                    fragment = d;
                    break;

                case PHOTO_COMMENTS:
                    // The caller must have stored an object of the matching Attachment type in
                    // StaticStorage under storage_id, or this cast fails.
                    Attachment.Photo photo = (Attachment.Photo) StaticStorage.get(bundle.getString("storage_id"));
                    fragment = FragmentPhotoComments.newInstance(photo);
                    break;
                case PRODUCT_COMMENTS:
                    Attachment.Product product = (Attachment.Product) StaticStorage.get(bundle.getString("storage_id"));
                    fragment = FragmentMarketProductComments.newInstance(product);
                    break;
                case VIDEO:
                    Attachment.Video video = (Attachment.Video) StaticStorage.get(bundle.getString("storage_id"));
                    fragment = FragmentVideoComments.newInstance(video);
                    break;
            }


            // Every FragmentType here has a branch that assigns a fragment, so the exception only
            // fires for a type whose branch leaves fragment null.
            if(fragment != null) {
                mActiveFragment = fragment;
                getSupportFragmentManager().beginTransaction().replace(R.id.container, mActiveFragment).commit();
                if (mActiveFragment instanceof BaseFragment) ((BaseFragment) mActiveFragment).onSelect();
            } else {
                throw new RuntimeException("Fragment not selected");
            }
        }
    }

    private void enableToolbar(){
        UIUtils.setToolbarWithBackArrow(this, R.id.toolbar);
        isToolbarEnabled = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mActiveFragment != null)
            mActiveFragment.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passed as a Serializable extra. ALBUMS reads owner_id; the comment and video types read
     * storage_id; friends and followers read user_id; members and admin conversations read
     * group_id.
     */
    public enum FragmentType { ALBUMS, PHOTO_COMMENTS, PRODUCT_COMMENTS, USER_FRIENDS, VIDEO, GROUP_MEMBERS, USER_FOLLOWERS, ADMIN_GROUPS, ADMIN_CONVERSATIONS }

    @Override
    public void onBackPressed() {
        // Back presses are handled in order: an open drawer closes first, then photo comments may
        // consume the press, and only then does AdHelper handle closing, in place of
        // super.onBackPressed.
        if(mSubDrawer.onBackPress()) return;

        if(mActiveFragment != null && mActiveFragment instanceof FragmentPhotoComments) {
            if (((FragmentPhotoComments) mActiveFragment).onBackPressed()) return;
        }

        AdHelper.onCloseActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.resume(this);
    }
}
