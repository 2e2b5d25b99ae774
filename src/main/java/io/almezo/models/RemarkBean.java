/*
 * A review that nests another RemarkBean as reply, so one object holds both a review and its
 * answer.
 */
package io.almezo.models;

import java.util.ArrayList;

/**
 * One product review: sent with orderProduct, product and pictures, read back with user, time and reply.
 */
public class RemarkBean {
	public OrderProduct orderProduct;
	/**
	 * product and imgList start non-null, because OrderRemark.add fills product.apiID and the
	 * review screen adds pictures right after new RemarkBean().
	 */
	public Product product = new Product();
	public ArrayList<String> imgList = new ArrayList<>();
	public String content;
	/**
	 * pictureList is a single string, kept apart from the imgList list.
	 */
	public String pictureList;
	public String time;
	public User user;
	/**
	 * The customer-service reply; only its content is shown.
	 */
	public RemarkBean reply;
}
