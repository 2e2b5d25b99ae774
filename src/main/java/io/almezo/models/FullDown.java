/*
 * Example: full 100 and down 10 takes 10 yuan off 100.
 */
package io.almezo.models;

/**
 * Spend full yuan and down yuan comes off; both are whole yuan.
 */
public class FullDown {
	public int full;
	public int down;
}
