/*
 * Wraps a list of Province entries with the count reported alongside them.
 */
package io.almezo.models;

import java.util.ArrayList;

public class ProvinceList {
	public int count;
	public ArrayList<Province> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public ProvinceList() {
		items = new ArrayList<Province>();
	}
}
