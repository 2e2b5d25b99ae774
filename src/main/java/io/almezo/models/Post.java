/*
 * A post that Gson maps from JSON and that Android can pass between components as a Parcel.
 * writeToParcel and the Parcel constructor handle the same fields in the same order, so a field
 * added to one must be added at the same position in the other.
 */
package io.almezo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Post implements Parcelable {
	/**
	 * Kept out of Gson by transient under default settings, yet still written to the Parcel.
	 */
	@SerializedName( "androidID")
	public transient int ID;
	@SerializedName( "id")
	public String apiID;
	public String href;
	public String type;
	public String content;
	public Date time;
	public Date creationTime;
	public Shop shop;
	transient public String ShopID;
	public String pictureList;
	public boolean isLike;
	public int likeCount;
	public int readCount;

    /**
     * Holds no file descriptors, so it returns 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ID);
        dest.writeString(this.apiID);
        dest.writeString(this.href);
        dest.writeString(this.type);
        dest.writeString(this.content);
        // Dates are stored as epoch milliseconds, with -1 standing for null; creationTime is
        // written before time, matching the read order below.
        dest.writeLong(this.creationTime != null ? this.creationTime.getTime() : -1);
        dest.writeLong(this.time != null ? this.time.getTime() : -1);
        // Requires Shop to be Parcelable; flags are 0.
        dest.writeParcelable(this.shop, 0);
        // The boolean is stored as a single byte, 1 or 0, and read back as true for any non-zero
        // value.
        dest.writeByte(this.isLike ? (byte) 1 : (byte) 0);
        dest.writeInt(this.likeCount);
        dest.writeInt(this.readCount);
        dest.writeString(this.ShopID);
        dest.writeString(this.pictureList);
    }

    public Post() {
    }

    /**
     * Reads in exactly the write order; any mismatch would shift every later field.
     */
    protected Post(Parcel in) {
        this.ID = in.readInt();
        this.apiID = in.readString();
        this.href = in.readString();
        this.type = in.readString();
        this.content = in.readString();
        long tmpCreationTime = in.readLong();
        this.creationTime = tmpCreationTime == -1 ? null : new Date(tmpCreationTime);
        long tmpTime = in.readLong();
        this.time = tmpTime == -1 ? null : new Date(tmpTime);
        // Shop's class loader lets the Parcel find Shop's CREATOR.
        this.shop = in.readParcelable(Shop.class.getClassLoader());
        this.isLike = in.readByte() != 0;
        this.likeCount = in.readInt();
        this.readCount = in.readInt();
        this.ShopID = in.readString();
        this.pictureList = in.readString();
    }

    /**
     * Android uses this to rebuild single posts and arrays of posts from a Parcel.
     */
    public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel source) {
            return new Post(source);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
}
