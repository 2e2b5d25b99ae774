/*
 * Three order counters, one each for pay, ship and confirm.
 */
package io.almezo.models;

/**
 * The field names must match the JSON keys, since nothing renames them.
 */
public class OrderCount {
	public int payNum;
	public int shipNum;
	public int confirmNum;
}
