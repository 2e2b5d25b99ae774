/*
 * Links product, productName and sku with a count num and a state flag.
 */
package io.almezo.models;

/**
 * One line of a new order. It is also what the SKU refresh returns, with state false once sold out.
 */
public class NewOrderProduct {
	public Product product;
	public String productName;
	public int num;
	public ProductSku sku;
	public boolean state;
}
