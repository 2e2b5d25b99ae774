/*
 * A page of red packets: count and total as sent, with the RedPacket items.
 */
package io.almezo.models;

import java.util.ArrayList;

public class RedPacketList {
	public int count;
	public int total;
	public ArrayList<RedPacket> items;
	/**
	 * Starts with an empty list, so items is non-null when the JSON omits it.
	 */
	public RedPacketList() {
		items = new ArrayList<RedPacket>();
	}
}
