/*
 * One logistics entry: an upload time and its process text, both strings.
 */
package io.almezo.models;

/**
 * The field names, capitals and underscore included, must match the JSON keys.
 */
public class Logistics {
	public String Upload_Time;
	public String ProcessInfo;
}
