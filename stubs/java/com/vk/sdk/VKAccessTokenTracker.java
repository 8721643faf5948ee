// Stand-in for the VK Android SDK's VKAccessTokenTracker (see VKSdk).
package com.vk.sdk;

import java.util.ArrayList;

public abstract class VKAccessTokenTracker {
    private static final ArrayList<VKAccessTokenTracker> sTrackers = new ArrayList<>();

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        synchronized (sTrackers) {
            if (!sTrackers.contains(this)) sTrackers.add(this);
        }
    }

    public void stopTracking() {
        synchronized (sTrackers) {
            sTrackers.remove(this);
        }
    }

    static void notifyChanged(VKAccessToken oldToken, VKAccessToken newToken) {
        ArrayList<VKAccessTokenTracker> trackers;
        synchronized (sTrackers) {
            trackers = new ArrayList<>(sTrackers);
        }
        for (VKAccessTokenTracker tracker : trackers) tracker.onVKAccessTokenChanged(oldToken, newToken);
    }
}
