/*
 * A category with its name, a picture and the server's id.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class Category {
	/**
	 * The field is spelled apiId here, not apiID as in most models.
	 */
	@SerializedName("id")
	public String apiId;
	public String name;
	public String picture;
}
