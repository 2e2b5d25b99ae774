/*
 * Order outcome: the price, whether it has been paid, and a jf value.
 */
package io.almezo.models;

public class OrderResult {
	public double price;
	public boolean isPay;
	public int jf;
}
