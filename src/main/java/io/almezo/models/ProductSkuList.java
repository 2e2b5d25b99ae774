/*
 * Wraps a list of ProductSku entries with the count reported alongside them, as sent.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ProductSkuList {
	public int count;
	public ArrayList<ProductSku> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public ProductSkuList() {
		items = new ArrayList<ProductSku>();
	}
}
