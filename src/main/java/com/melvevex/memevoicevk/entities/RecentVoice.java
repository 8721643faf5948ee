/*
 * Holds one previously voiced text, set once in the constructor.
 */
package com.melvevex.memevoicevk.entities;

public class RecentVoice {
	public String voiceText;
	public RecentVoice(String voiceText){
		this.voiceText = voiceText;
	}
}
