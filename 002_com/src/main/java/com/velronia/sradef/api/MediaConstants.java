package com.velronia.sradef.api;

/**
 *The interface to contain the constants or various media types such as images, downloadables, etc
 *
 */
public interface MediaConstants {
	/**
	 * Constant for an image
	 */
	public static final String IMAGE_TYPE = "image";
	/**
	 *  Constant for files to be downloaded
	 */
	public static final String DOWNLOAD_TYPE = "dnload";
	
	
}
