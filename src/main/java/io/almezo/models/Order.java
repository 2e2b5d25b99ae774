/*
 * Order as exchanged with the server: contact and delivery fields; payment, type and status
 * strings; the linked market, shop, user and address; and lists of products and per-shop groups.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class Order {
	public String receiver;
	public String telephone;
	public String address;
	public String remark;
	public double price;
	public String status;
	public Market market;
	public Shop shop;
	public User user;
	public Address userAddress;
	public boolean isShowLogistics;
	public String waybill;
	public String logistics;
	public String createTime;
	public String title;
	public String picture;
	public String rechargeId;
	public String useType;
	public String orderType;
	public String payType;
	public RedPacket redBag;
	/**
	 * Initialised here so these lists exist even when the JSON leaves them out, since Gson calls
	 * the no-argument constructor when there is one.
	 */
	public OrderProductList orderProducts = new OrderProductList();
	public OrderShopList orders = new OrderShopList();
	public City openCity;
	
	@SerializedName( "id")
	public String apiID;
	public boolean isUseJf;
}
