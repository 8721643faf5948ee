/*
 * Plain data holder for a VK community's id, name, photo and flags.
 */
package com.melvevex.memevoicevk.vk.entities;

public class VKGroup {
	public boolean can_message = false;
	public int followers_count;
	public String id, name, photo;
}
