/*
 * A shelf with server id, href link, name and an int order.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class Shelf {
	/**
	 * The JSON key "id" is read into apiID.
	 */
	@SerializedName("id")
	public String apiID;
	public String href;
	public String name;
	public int order;
}
