package com.melvevex.memevoicevk.api;

import com.melvevex.memevoicevk.entities.Category;

import java.util.ArrayList;
import java.util.Comparator;

public class Categories {
	public static Categories mInstance;
	private ArrayList<Category> categories = null;

	public static Categories getInstance() {
		if (mInstance == null)
			mInstance = new Categories();
		return mInstance;
	}

    /**
     * Orders categories by title ignoring case, so titles differing only in letter case compare as
     * equal.
     */
    private static class CategoryAlphabetComporator implements Comparator<Category> {
        @Override
        public int compare(Category car1, Category car2) {
            return car1.getTitle().compareToIgnoreCase(car2.getTitle());
        }
    }
}
