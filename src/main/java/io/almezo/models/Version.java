/*
 * Three strings read from the version check answer; the class has no logic of its own.
 */
package io.almezo.models;

/**
 * The field names must match the JSON keys, since nothing renames them. upgradeVersion is the
 * oldest version that may still run; versions are compared part by part as numbers.
 */
public class Version {
	public String currentVersion;
	public String upgradeVersion;
	public String introduction;
}
