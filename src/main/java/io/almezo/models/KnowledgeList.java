/*
 * Wraps a list of Knowledge entries with the count reported alongside them.
 */
package io.almezo.models;

import java.util.ArrayList;

public class KnowledgeList {
	public int count;
	public ArrayList<Knowledge> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public KnowledgeList() {
		items = new ArrayList<Knowledge>();
	}
}
