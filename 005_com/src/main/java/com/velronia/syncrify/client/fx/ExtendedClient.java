/*
 * Adds a confirmed flag, false by default, to the inherited FileMetadata.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.FileMetadata;

public class ExtendedClient extends FileMetadata {

	boolean confirmed = false;
	
	public ExtendedClient() {
		super();
	}

}
