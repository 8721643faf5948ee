package com.melvevex.memevoicevk.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.memevoicevk.MainActivity;

/**
 * Stand-in for the ad networks, which are not rebuilt here: no banner, interstitial, video or
 * native ad is ever shown. A rewarded ad counts as ready but closes unwatched, so its reward
 * callback never runs and the free-synthesis limit stays in force. Closing a screen or the app
 * goes on at once, as after a closed ad.
 */
public class AdHelper {

    /** The ad network in use: none. */
    public static String type() {
        return "";
    }

    public static void setup(Activity activity) {
        MyLog.log("AdHelper: no ad network");
    }

    public static void showBanner(View container) {
    }

    public static void hideBanner(Activity activity) {
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitial(Activity activity) {
    }

    public static void initializeVideo(Activity activity) {
    }

    public static void showAdVideo(Activity activity) {
    }

    public static boolean isRewardedReady(Activity activity) {
        return true;
    }

    /** The rewarded ad closes unwatched: onRewarded is not called. */
    public static void onShowRewardedForLimit(Activity activity, Callback onRewarded) {
        MyLog.log("AdHelper: rewarded ad closed unwatched");
    }

    public static void onCloseFragment(Activity activity) {
    }

    public static void onCloseActivity(Activity activity) {
        activity.finish();
    }

    public static void onAppExit(Activity activity) {
        MainActivity.onExit(activity);
    }

    public static boolean isNativeAd(Object item) {
        return false;
    }

    public static RecyclerView.ViewHolder createNativeViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) {
        };
    }

    public static void bindNativeAdToHolderView(Object ad, RecyclerView.ViewHolder holder) {
    }

    public static void unregisterNativeViewForInteraction(RecyclerView.ViewHolder holder) {
    }
}
