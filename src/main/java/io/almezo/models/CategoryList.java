/*
 * Wraps a list of Category entries with the count reported alongside them.
 */
package io.almezo.models;

import java.util.ArrayList;

public class CategoryList {
	public int count;
	public ArrayList<Category> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public CategoryList() {
		items = new ArrayList<Category>();
	}
}
