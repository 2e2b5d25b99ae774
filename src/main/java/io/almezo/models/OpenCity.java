/*
 * One open city: its server id and its name.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class OpenCity {
	/**
	 * The JSON key "id" is read into apiID.
	 */
	@SerializedName("id")
	public String apiID;
	public String name;
}
