package com.melvevex.memevoicevk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvevex.memevoicevk.helpers.VoiceOpenHelper;

/**
 * The Stop action (and the swipe away) of the voice-listening notification: stops the voice.
 */
public class ReceiverDismissVoiceListening extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        VoiceOpenHelper.stopInstance();
    }
}
