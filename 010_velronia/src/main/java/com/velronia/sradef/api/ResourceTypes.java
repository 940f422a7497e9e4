/*
 * Holds the two string keys for resource kinds, with the values image and dnload.
 */
package com.velronia.sradef.api;

public interface ResourceTypes {

	public String IMAGE_TYPE = "image";
	public String DOWNLOAD_TYPE = "dnload";
		
}
