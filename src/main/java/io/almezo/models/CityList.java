/*
 * Wraps a count and a list of cities.
 */
package io.almezo.models;

import java.util.ArrayList;

public class CityList {
	public int count;
	public ArrayList<City> items;
	public CityList() {
		items = new ArrayList<City>();
	}
	@Override
	public String toString() {
		// Each name is followed by a comma, so cities A and B give A,B, with a trailing comma.
		String text = "";
		for (City c : items) {
			text += c.toString() + ",";
		}
		return text;
	}
}
