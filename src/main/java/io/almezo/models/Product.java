/*
 * Product as sent by the server, with pricing, sales and media fields, its shop, shelf and SKU
 * data, and the counters isSelect, basketNum and num.
 */
package io.almezo.models;

import com.google.gson.annotations.SerializedName;

public class Product {
	/**
	 * The transient ids are skipped by Gson under default settings and hold local values only.
	 */
	@SerializedName( "androidID" )
	public transient int ID;
	@SerializedName( "id" )
	public String apiID;
	public String href;
	transient public String OriginalID;
	transient public String ShopID;
	transient public String AssetID;
	public String productType;
	public ProductSku sku;
	public Shelf shelf;
	public Shop shop;
	public ProductSkuList skus;
	public int sellNum;
	public int almezoSellNum;
	/**
	 * URL that WebShareProductFragment downloads as the share thumbnail.
	 */
	public String mainPicture;
	public String recommendPicture;
	public boolean state;
	public String name;
	public int limitNum;
	public String unitPrice;
	public double originPrice;
	public double price;
	public double maxPrice;
	public String unit;
	public String description;
	public String descriptionPicture;
	public String pictureList;
	public String video;
	public String videoPicture;
	public int distance;
	public boolean isSelect;
	public int basketNum;
	public int num;
	
	/**
	 * Gives the name alone, which may be null.
	 */
	@Override
	public String toString() {
		return name;
	}
}
