/*
 * The response MarketListFragment loads; its items become the rows of that list.
 */
package io.almezo.models;

import java.util.ArrayList;

public class MarketList {
	public int count;
	public ArrayList<Market> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public MarketList() {
		items = new ArrayList<Market>();
	}
}
