/*
 * A page of products: count and total as sent, with the Product items themselves.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ProductList {
	public int count;
	public int total;
	public ArrayList<Product> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public ProductList() {
		items = new ArrayList<Product>();
	}
}
