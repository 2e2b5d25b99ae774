/*
 * Wraps a list of OrderProduct lines with the count reported alongside them, as sent.
 */
package io.almezo.models;

import java.util.ArrayList;

public class OrderProductList {
	public int count;
	public ArrayList<OrderProduct> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public OrderProductList() {
		items = new ArrayList<OrderProduct>();
	}
}
