/*
 * Holds one ad's picture, type, link url and int location.
 */
package io.almezo.models;

/**
 * The field names must match the JSON keys, since nothing renames them.
 */
public class Ad {
	public String picture;
	public String adType;
	public String url;
	public int location;
}
