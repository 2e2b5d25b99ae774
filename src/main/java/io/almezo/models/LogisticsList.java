/*
 * Wraps a list of Logistics entries with the count reported alongside them.
 */
package io.almezo.models;

import java.util.ArrayList;

public class LogisticsList {
	public int count;
	public ArrayList<Logistics> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public LogisticsList() {
		items = new ArrayList<Logistics>();
	}
}
