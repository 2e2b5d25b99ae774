/*
 * A red packet with name, type, two int values and a validity window from beginTime to endTime;
 * both client-set flags start false until worked out.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class RedPacket {
	/**
	 * The JSON key "id" is read into apiID.
	 */
	@SerializedName("id")
	public String apiID;
	public String name;
	public String type;
	public int firstValue;
	public int secondValue;
	public Date beginTime;
	public Date endTime;
	/**
	 * usable and isSelect are worked out on the client.
	 */
	public boolean usable;
	public boolean isSelect;
}
