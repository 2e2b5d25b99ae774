/*
 * Holds a shop's texts, counters, hours and fare, and can be written to and rebuilt from a Parcel.
 * writeToParcel and the Parcel constructor must list the same 24 fields in the same order and with
 * the same types; adding a field to one side only shifts every later read and corrupts the rebuilt
 * Shop. CREATOR is the entry point Parcelable code uses to rebuild a Shop or an array of them.
 */
package io.almezo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Parcelable, so a Shop can travel inside a Post through Bundles and Intents.
 */
public class Shop implements Parcelable {
	/**
	 * The field is spelled apiId here, not apiID as in most models.
	 */
	@SerializedName("id")
	public String apiId;
	public String href;
	public String name;
	public String status;
	public String logo;
	public String banner;
	public String description;
	public String telephone;
	/**
	 * The URL of the shop's map page, or null when it has none.
	 */
	public String map;
	public String almeZoNumber;
	public String alipayAccount;
	public String alipayName;
	public int orderCount;
	public int browseCount;
	public int favCount;
	public int goodCount;
	public int middleCount;
	public int badCount;
	public int reviewCount;
	/**
	 * startHour and endHour are whole hours; nothing here checks their range or that start comes
	 * before end.
	 */
	public int startHour;
	public int endHour;
	public double fare;
	public boolean isVisit;
	/**
	 * Set on the client, when the shop is ticked in the basket.
	 */
	public boolean isSelect;

	@Override
	public int describeContents() {
		// 0 means the parcel carries no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order: 12 strings, 9 ints, the double fare, then 2 boolean bytes; the Parcel constructor
		// reads back in exactly this order.
		dest.writeString(this.apiId);
		dest.writeString(this.href);
		dest.writeString(this.name);
		dest.writeString(this.status);
		dest.writeString(this.logo);
		dest.writeString(this.banner);
		dest.writeString(this.description);
		dest.writeString(this.telephone);
		dest.writeString(this.map);
		dest.writeString(this.almeZoNumber);
		dest.writeString(this.alipayAccount);
		dest.writeString(this.alipayName);
		dest.writeInt(this.orderCount);
		dest.writeInt(this.browseCount);
		dest.writeInt(this.favCount);
		dest.writeInt(this.goodCount);
		dest.writeInt(this.middleCount);
		dest.writeInt(this.badCount);
		dest.writeInt(this.reviewCount);
		dest.writeInt(this.startHour);
		dest.writeInt(this.endHour);
		dest.writeDouble(this.fare);
		// The booleans are stored as one byte each, 1 or 0.
		dest.writeByte(this.isVisit ? (byte) 1 : (byte) 0);
		dest.writeByte(this.isSelect ? (byte) 1 : (byte) 0);
	}

	/**
	 * Declaring the Parcel constructor removes the implicit one, so this keeps new Shop()
	 * available.
	 */
	public Shop() {
	}

	/**
	 * Reads the fields in the same order writeToParcel wrote them.
	 */
	protected Shop(Parcel in) {
		this.apiId = in.readString();
		this.href = in.readString();
		this.name = in.readString();
		this.status = in.readString();
		this.logo = in.readString();
		this.banner = in.readString();
		this.description = in.readString();
		this.telephone = in.readString();
		this.map = in.readString();
		this.almeZoNumber = in.readString();
		this.alipayAccount = in.readString();
		this.alipayName = in.readString();
		this.orderCount = in.readInt();
		this.browseCount = in.readInt();
		this.favCount = in.readInt();
		this.goodCount = in.readInt();
		this.middleCount = in.readInt();
		this.badCount = in.readInt();
		this.reviewCount = in.readInt();
		this.startHour = in.readInt();
		this.endHour = in.readInt();
		this.fare = in.readDouble();
		// Any nonzero byte reads as true, matching the 1 written for true.
		this.isVisit = in.readByte() != 0;
		this.isSelect = in.readByte() != 0;
	}

	/**
	 * Parcelable requires a public static field named CREATOR; unmarshalling finds it by that
	 * name.
	 */
	public static final Parcelable.Creator<Shop> CREATOR = new Parcelable.Creator<Shop>() {
		@Override
		public Shop createFromParcel(Parcel source) {
			return new Shop(source);
		}

		@Override
		public Shop[] newArray(int size) {
			// Returns an array of nulls that the framework fills when reading Shop arrays.
			return new Shop[size];
		}
	};
}
