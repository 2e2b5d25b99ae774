/*
 * Wraps a list of Recharge options with the count reported alongside them.
 */
package io.almezo.models;

import java.util.ArrayList;

public class RechargeList {
	public int count;
	public ArrayList<Recharge> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public RechargeList() {
		items = new ArrayList<Recharge>();
	}
}
