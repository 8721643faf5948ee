package com.melvevex.memevoicevk.entities;

import com.melvevex.memevoicevk.vk.entities.Attachment;

/**
 * Post source whose title falls back to the link URL when blank.
 */
public class PostSource {
	public Attachment.Link link;
	public String type, data = "";

	public String getTitle(){
		// A whitespace-only title also counts as blank; link must be non-null.
		return link.title.trim().isEmpty() ? link.url : link.title;
	}
}
