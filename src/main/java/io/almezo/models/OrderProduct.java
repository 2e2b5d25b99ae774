/*
 * One order line with product and sku names, a price and a count num.
 */
package io.almezo.models;

/**
 * product may be null when the JSON leaves it out.
 */
public class OrderProduct {
	public Product product;
	public String productName;
	public String skuName;
	public double price;
	public int num;
}
