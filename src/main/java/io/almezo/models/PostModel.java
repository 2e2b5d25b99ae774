/*
 * Carries a single type string as its only field.
 */
package io.almezo.models;

/**
 * The field names must match the JSON keys, since nothing renames them.
 */
public class PostModel {
	public String type;
}
