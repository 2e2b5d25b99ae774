/*
 * A list of shops as read from JSON, with a count stored beside the items.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ShopList {
	public int count;
	public ArrayList<Shop> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public ShopList() {
		items = new ArrayList<Shop>();
	}
}
