/*
 * One integral record: a remark, an int total and a time string.
 */
package io.almezo.models;

/**
 * The field names must match the JSON keys, since nothing renames them. time is shown as sent.
 */
public class Integral {
	public String remark;
	public int total;
	public String time;
}
