/*
 * Holds a single string, sign, as its whole content.
 */
package io.almezo.models;

/**
 * The field names must match the JSON keys, since nothing renames them.
 */
public class AlipaySign {
	public String sign;
}
