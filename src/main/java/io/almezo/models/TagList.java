/*
 * A list of tags as read from JSON, with a count stored beside the items.
 */
package io.almezo.models;

import java.util.ArrayList;

public class TagList {
	public int count;
	public ArrayList<Tag> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public TagList() {
		items = new ArrayList<Tag>();
	}
}
