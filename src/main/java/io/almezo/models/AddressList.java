/*
 * Wraps a list of Address items together with the count reported alongside them.
 */
package io.almezo.models;

import java.util.ArrayList;

public class AddressList {
	public int count;
	public ArrayList<Address> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public AddressList() {
		items = new ArrayList<Address>();
	}
}
