/*
 * Wraps a list of Inviter records with the count reported alongside them.
 */
package io.almezo.models;

import java.util.ArrayList;

public class InviterList {
	public int count;
	public ArrayList<Inviter> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public InviterList() {
		items = new ArrayList<Inviter>();
	}
}
