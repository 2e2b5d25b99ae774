/*
 * Wraps the reviews of an order as RemarkBean items, together with the count reported.
 */
package io.almezo.models;

import java.util.ArrayList;

public class OrderRemarkList {
	public int count;
	public ArrayList<RemarkBean> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public OrderRemarkList() {
		items = new ArrayList<RemarkBean>();
	}
}
