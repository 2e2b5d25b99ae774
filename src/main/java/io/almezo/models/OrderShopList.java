/*
 * Wraps a list of OrderShop entries with the count reported alongside them.
 */
package io.almezo.models;

import java.util.ArrayList;

public class OrderShopList {
	public int count;
	public ArrayList<OrderShop> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public OrderShopList() {
		items = new ArrayList<OrderShop>();
	}
}
