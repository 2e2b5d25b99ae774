/*
 * One recharge option: num at price, with isSelect as its flag.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class Recharge {
	/**
	 * The JSON key "id" is read into apiID.
	 */
	@SerializedName("id")
	public String apiID;
	public int num;
	public double price;
	public boolean isSelect;
}
