/*
 * Wraps a list of FullDown rules with the count reported alongside them.
 */
package io.almezo.models;

import java.util.ArrayList;

public class FullDownList {
	public int count;
	public ArrayList<FullDown> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public FullDownList() {
		items = new ArrayList<FullDown>();
	}
}
