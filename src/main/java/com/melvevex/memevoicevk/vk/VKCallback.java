/*
 * Abstract callback whose single method receives a VkApi instance for the subclass to act on.
 */
package com.melvevex.memevoicevk.vk;

public abstract class VKCallback {
	public abstract void onResult(VkApi api);
}
