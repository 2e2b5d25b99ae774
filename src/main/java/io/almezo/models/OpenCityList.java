/*
 * Wraps a list of OpenCity entries with the count reported alongside them.
 */
package io.almezo.models;

import java.util.ArrayList;

public class OpenCityList {
	public int count;
	public ArrayList<OpenCity> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public OpenCityList() {
		items = new ArrayList<OpenCity>();
	}
}
