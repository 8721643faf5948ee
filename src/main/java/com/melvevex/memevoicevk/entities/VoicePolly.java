/*
 * Adapts an Amazon Polly Voice model to VoiceItem by forwarding id, name and gender to it, and
 * sets type to Polly in its constructor. getVoice returns the wrapped model itself.
 */
package com.melvevex.memevoicevk.entities;

import com.amazonaws.services.polly.model.Voice;

public class VoicePolly extends VoiceItem {
    Voice voice;
    public VoicePolly(Voice voice){
        this.voice = voice;
        type = Type.Polly;
    }
    @Override
    public String getVoiceId() {
        return voice.getId();
    }

    @Override
    public String getName() {
        return voice.getName();
    }

    @Override
    public String getGender() {
        // Returns the gender string from the Polly SDK model.
        return voice.getGender();
    }

    public Voice getVoice(){
        return voice;
    }
}
