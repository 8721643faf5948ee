/*
 * Post that also collects its comments in a list; the News constructor runs first.
 */
package com.melvevex.memevoicevk.entities;

import com.melvevex.memevoicevk.vk.entities.VKComment;

import java.util.ArrayList;

public class NewsComments extends News {
	ArrayList<VKComment> mPostComments;
	public String type;

	public NewsComments(){
		mPostComments = new ArrayList<VKComment>(3);
	}

	public void addComment(VKComment comment) {
		mPostComments.add( comment );
	}
}
