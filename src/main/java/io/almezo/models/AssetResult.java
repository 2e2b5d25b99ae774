/*
 * A one-field response model whose only member is url.
 */
package io.almezo.models;

/**
 * The upload result of an asset; url is where the file can be fetched.
 */
public class AssetResult {
	public String url;
}
