package io.almezo.models;

/**
 * These are server counts; nothing here checks that they add up to count.
 */
public class RedPacketCount {
	public String redBagId;//优惠券id
	public double redBagPrice;//优惠券面值/金额
	public int count;//优惠券总数
	public int expired;//优惠券已过期数
	public int noUse;//优惠券未使用数
	public int hasUse;//优惠券已使用数
}
