/*
 * Describes a category by name, English and Russian titles, and an icon given as a resource id or
 * a source string.
 */
package com.melvevex.memevoicevk.entities;

import com.melvevex.memevoicevk.CommonUtils;

public class Category {
	public String mName;
	public String mTitle;
	public String mTitleRu;
	public int iconRES = -1;
	public String iconSrc = null;

	public Category() {

	}

	public Category(String name, String title, String titleRu, int iconRes) {
		mName = name;
		mTitle = title;
		mTitleRu = titleRu;
		iconRES = iconRes;
	}

	/**
	 * The language check runs on each call.
	 */
	public String getTitle() {
		return CommonUtils.isRuLang() ? mTitleRu : mTitle;
	}
}
