/*
 * Wraps a list of Area entries with the count reported alongside them.
 */
package io.almezo.models;

import java.util.ArrayList;

public class AreaList {
	public int count;
	public ArrayList<Area> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public AreaList() {
		items = new ArrayList<Area>();
	}
}
