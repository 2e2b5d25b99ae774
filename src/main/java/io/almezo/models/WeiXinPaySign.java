/*
 * Signed parameters for one WeChat Pay request, read from JSON. Every value is held as a string,
 * including the timestamp, and the class has no logic.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

/**
 * Apart from packageID, the field names must match the JSON keys, since nothing renames them.
 */
public class WeiXinPaySign {
	public String appid;
	public String partnerid;
	public String prepayid;
	public String noncestr;
	public String timestamp;
	/**
	 * "package" is a Java keyword, so that key is read into packageID.
	 */
	@SerializedName("package")
	public String packageID;
	public String sign;
}
