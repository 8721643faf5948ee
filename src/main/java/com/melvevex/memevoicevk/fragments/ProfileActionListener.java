/*
 * Menu click handler bound to one fragment and one account: item id 1 calls selectProfile, item id
 * 2 calls deleteProfile, and other ids do nothing.
 */
package com.melvevex.memevoicevk.fragments;

import android.view.MenuItem;

import com.melvevex.memevoicevk.vk.entities.VKUser;

class ProfileActionListener implements MenuItem.OnMenuItemClickListener {

    final FragmentProfiles fragment;
    final VKUser user;

    ProfileActionListener(FragmentProfiles fragment, VKUser user) {
        this.fragment = fragment;
        this.user = user;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case 1:
                fragment.selectProfile(user);
                break;
            case 2:
                fragment.deleteProfile(user);
                break;
        }
        // Returns false, so the click is not reported as consumed.
        return false;
    }
}
