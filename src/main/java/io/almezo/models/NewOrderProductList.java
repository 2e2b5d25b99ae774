/*
 * Wraps a list of NewOrderProduct lines with the count reported alongside them, for orders and
 * refreshes.
 */
package io.almezo.models;

import java.util.ArrayList;

public class NewOrderProductList {
	public int count;
	public ArrayList<NewOrderProduct> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public NewOrderProductList() {
		items = new ArrayList<NewOrderProduct>();
	}
}
