/*
 * One flow record: a remark, a double total, two type strings and a Date.
 */
package io.almezo.models;

import java.util.Date;

/**
 * The field names must match the JSON keys, since nothing renames them.
 */
public class Flows {
	public String remark;
	public double total;
	public String flowType;
	public String typeName;
	public Date time;
}
