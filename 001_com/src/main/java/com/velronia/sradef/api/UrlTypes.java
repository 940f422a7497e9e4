/*
 * Holds two string constants naming URL types: image and download.
 */
package com.velronia.sradef.api;

public interface UrlTypes {

	public static final String IMAGE_TYPE = "image";
	public static final String DOWNLOAD_TYPE = "dnload";

}
