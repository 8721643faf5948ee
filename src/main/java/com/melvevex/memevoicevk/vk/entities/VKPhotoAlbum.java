/*
 * Plain data holder for a photo album's title, cover, ids and counts.
 */
package com.melvevex.memevoicevk.vk.entities;

public class VKPhotoAlbum {
	public String title, description, thumb_src, album_id, owner_id;
	public int photos_count;
	public long updated;
}
