/*
 * Delivery address mapped by Gson, nesting the user, school, dorm, landmark, area, city and
 * province it belongs to.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class Address {
	/**
	 * Transient, so under Gson's default settings this field is left out of the JSON and holds a
	 * local id only.
	 */
	@SerializedName( "androidID")
	public transient int ID;
	/**
	 * Server id, mapped to the JSON key id.
	 */
	@SerializedName( "id")
	public String apiID;
	public String href;
	public String receiver;
	public String telephone;
	public String detail;
	public transient String UserID;
	public User user;
	public String addressName;
    public School school;
    public boolean isDefault;
	public boolean isDelete;
	public String type;
	public Dorm dorm;
	public Landmark landmark;
	public String LandmarkID;
	public boolean state;
	public String address;
	public Area area;
	public City city;
	public Province province;

	@Override
	public String toString() {
		return "Address @ " + href;
	}
}
