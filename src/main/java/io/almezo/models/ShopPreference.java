/*
 * Links one user to one shop with an int order value, as read from JSON under the API id and href,
 * with shop and user nested.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class ShopPreference {
	/**
	 * The field is spelled ApiID here, capitalised, not apiID as in most models.
	 */
	@SerializedName("id")
	public String ApiID;
	public String href;
	public Shop shop;
	public User user;
	public int order;
	/**
	 * ShopID and UserID are local references set by DataStore, never read from or written to JSON.
	 */
	public transient String ShopID;
	public transient String UserID;
}
