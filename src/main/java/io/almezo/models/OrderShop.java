/*
 * Groups one shop with its order products; the list starts empty.
 */
package io.almezo.models;

public class OrderShop {
	public Shop shop;
	public NewOrderProductList orderProducts = new NewOrderProductList();
}
