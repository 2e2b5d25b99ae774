/*
 * Wraps a list of ads with the count reported alongside them.
 */
package io.almezo.models;

import java.util.ArrayList;

public class AdList {
	public int count;
	public ArrayList<Ad> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public AdList() {
		items = new ArrayList<Ad>();
	}
}
