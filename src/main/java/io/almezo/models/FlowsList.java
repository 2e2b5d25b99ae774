/*
 * Wraps a list of Flows records with the count reported alongside them.
 */
package io.almezo.models;

import java.util.ArrayList;

public class FlowsList {
	public int count;
	public ArrayList<Flows> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public FlowsList() {
		items = new ArrayList<Flows>();
	}
}
