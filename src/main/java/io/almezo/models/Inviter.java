/*
 * One invite record pairing the user in toUser with its Date.
 */
package io.almezo.models;

import java.util.Date;

/**
 * The field names must match the JSON keys, since nothing renames them.
 */
public class Inviter {
	public User toUser;
	public Date time;
}
