/*
 * Abstract speech voice exposing id, name and gender; each subclass sets type for its engine.
 */
package com.melvevex.memevoicevk.entities;

public abstract class VoiceItem {
	public Type type;

	public abstract String getVoiceId();
	public abstract String getName();
	public abstract String getGender();
	
	public enum Type {
		Yandex, Polly
	}
}
