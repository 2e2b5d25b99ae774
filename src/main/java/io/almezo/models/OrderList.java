/*
 * A page of orders: count and total as sent, plus the Order items.
 */
package io.almezo.models;

import java.util.ArrayList;

public class OrderList {
	public int count;
	public int total;
	public ArrayList<Order> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public OrderList() {
		items = new ArrayList<Order>();
	}
}
