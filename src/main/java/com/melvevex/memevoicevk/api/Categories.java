/*
 * Holds a lazily created shared Categories instance with a category list, and a comparator that
 * orders categories by title while ignoring case.
 */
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

    private static class CategoryAlphabetComparator implements Comparator<Category> {
        @Override
        public int compare(Category category1, Category category2) {
            // Example: "apple" orders before "Banana" because case is ignored.
            return category1.getTitle().compareToIgnoreCase(category2.getTitle());
        }
    }
}
