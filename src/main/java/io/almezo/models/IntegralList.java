/*
 * Wraps a list of Integral records with the count reported alongside them.
 */
package io.almezo.models;

import java.util.ArrayList;

public class IntegralList {
	public int count;
	public ArrayList<Integral> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public IntegralList() {
		items = new ArrayList<Integral>();
	}
}
