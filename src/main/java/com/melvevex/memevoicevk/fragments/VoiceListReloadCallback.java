/*
 * Ignores the callback's arguments and makes the given FragmentMemVoiceItems reload its list each
 * time it fires.
 */
package com.melvevex.memevoicevk.fragments;

import com.melvevex.apphelpers.Callback;

class VoiceListReloadCallback extends Callback {
    final FragmentMemVoiceItems fragment;

    VoiceListReloadCallback(FragmentMemVoiceItems fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCallback(Object obj, int code) {
        fragment.reloadList();
    }
}
