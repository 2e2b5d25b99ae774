/*
 * A list of shop preferences read from JSON, with count and total numbers stored beside the items.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ShopPreferenceList {
	public int count;
	public int total;
	public ArrayList<ShopPreference> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public ShopPreferenceList() {
		items = new ArrayList<ShopPreference>();
	}
}
