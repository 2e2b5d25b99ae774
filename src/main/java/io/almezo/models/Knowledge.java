/*
 * One knowledge entry with a title, a time string and a picture.
 */
package io.almezo.models;

/**
 * The field names must match the JSON keys, since nothing renames them.
 */
public class Knowledge {
	public String title;
	public String time;
	public String picture;
}
