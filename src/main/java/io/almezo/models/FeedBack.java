/*
 * Feedback text in content, with its pictures carried as one string.
 */
package io.almezo.models;

/**
 * The field names must match the JSON keys, since nothing renames them. pictureList holds the
 * picture URLs joined by commas.
 */
public class FeedBack {
	public String content;
	public String pictureList;
}
