/*
 * Wraps a list of OpenProvince entries, each with nested cities, and the reported count.
 */
package io.almezo.models;

import java.util.ArrayList;

public class OpenProvinceList {
	public int count;
	public ArrayList<OpenProvince> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public OpenProvinceList() {
		items = new ArrayList<OpenProvince>();
	}
}
