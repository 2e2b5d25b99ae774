/*
 * User profile with account, contact, payout and points fields and an optional shop.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class User {
	@SerializedName("androidID")
	public transient int ID;
	@SerializedName("id")
	public String apiId;
	public String href;
	public String username;
	public transient String HeadID;
	transient public String ShopID;
	public String logo;
	public Shop shop;
	public String nickname;
	public String telephone;
	public String receiver;
	public String address;
	public String type;
	public double discount;
	public double jfMoney;//积分
	public String coverImage; // 封面图片
	public String headImage;
	public String gender;
	public boolean showRevenue;
	public String alipayName;
	public String alipayAccount;
	public double inviteMoney;
	public int jf;
	public int redBagCount;

	/**
	 * Returns logo, or null when logo is unset; headImage is not used here.
	 */
	public String getHeadImage() {
		if (logo != null) return logo;
		return null;
	}

	/**
	 * Falls back to username when there is no nickname; a null nickname with username u1 gives u1.
	 */
	public String getName() {
		if (nickname != null) return nickname;
		return username;
	}
}
