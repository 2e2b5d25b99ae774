/*
 * A list response reduced to a single int, count.
 */
package io.almezo.models;

/**
 * Nothing reads the sections yet, so only their count is kept.
 */
public class SectionList {
	public int count;
}
