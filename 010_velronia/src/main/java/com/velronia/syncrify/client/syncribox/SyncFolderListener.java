/*
 * Callbacks for a changed path and for an engine status given as an int.
 */
package com.velronia.syncrify.client.syncribox;

interface SyncFolderListener {
	void onPathChanged(String path);
	void onStatusChanged(int engineStatus);
}
