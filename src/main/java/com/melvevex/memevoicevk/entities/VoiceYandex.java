/*
 * Yandex voice whose fields are assigned directly after construction; each getter returns null
 * until its field is set.
 */
package com.melvevex.memevoicevk.entities;

public class VoiceYandex extends VoiceItem {
	public String voiceId, voiceName, gender;
	
	public VoiceYandex(){
		type = Type.Yandex;
	}

	@Override
	public String getVoiceId() {
		return voiceId;
	}

	@Override
	public String getName() {
		return voiceName;
	}

	@Override
	public String getGender() {
		return gender;
	}
}
