/*
 * Province with a server id, a name and its list of cities.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class Province {
    @SerializedName( "id")
	public String apiID;
	public String name;
	public CityList citys;
	
	/**
	 * With cities A and B this gives [P]:A,B,; citys must be non-null.
	 */
	@Override
	public String toString() {
		return "[" + name + "]:" + citys.toString();
	}
}
