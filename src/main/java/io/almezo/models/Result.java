/*
 * A response without a key leaves that field at its Java default: 0, false or null.
 */
package io.almezo.models;

import java.util.ArrayList;

/**
 * A general answer of the server, also the shape of its error bodies.
 */
public class Result {
	public ModelState modelState;
	public double remain;
	public double total;
	public int inviteCount;
	public boolean exist;
	public int jf;

	/**
	 * The server's validation errors; error holds the messages to show.
	 */
	public static class ModelState {
		public ArrayList<String> error;
	}
}
