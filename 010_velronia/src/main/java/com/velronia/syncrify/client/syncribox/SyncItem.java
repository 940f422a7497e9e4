/*
 * A list entry that pairs a path with TYPE_FILE (1) or TYPE_FOLDER (2).
 */
package com.velronia.syncrify.client.syncribox;

public class SyncItem {

	static final int TYPE_FOLDER = 2;
	static final int TYPE_FILE = 1;
	
	int type;
	String path;
	
	SyncItem(String path, int type){
		this.path = path;
		this.type = type;
	}
}
