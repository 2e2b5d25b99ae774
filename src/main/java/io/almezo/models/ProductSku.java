/*
 * One SKU with a price and num; isSelect is a per-SKU flag, and nothing here keeps only one true.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class ProductSku {
	/**
	 * The JSON key "id" is read into apiID.
	 */
	@SerializedName("id")
	public String apiID;
	public String name;
	public double price;
	public int num;
	public boolean isSelect;
}
