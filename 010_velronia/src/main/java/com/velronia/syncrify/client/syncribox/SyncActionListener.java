package com.velronia.syncrify.client.syncribox;

import java.util.List;

/**
 * Defines the method that are invoked when user interacts with the {@link SyncriboxController}.
 * 
 *
 */
public interface SyncActionListener {

	/**
	 * Invoked when the user clicks on the save config button.
	 * @param serverUrl Absolute URL of the server to connect to
	 * @param userName User name to use while connecting to the server
	 * @param password Password to use while connecting to the server
	 * @param syncList List of all the directories to synchronize between client and server
	 * @param isDirty Indicates whether sync list is changed or not
	 */
	void onSave(String serverUrl, String userName, String password, List<SyncItem> syncList, boolean isDirty);
	
	/**
	 * Invoked when the user initiates a connection with the server.
	 * @param serverUrl Absolute URL to connect to
	 * @param userName User name used to connect
	 * @param password Password used along with user name to connect
	 */
	void onConnect(String serverUrl, String userName, String password);
	
	/**
	 * Invoked when a double-clicked entry of the list cannot be opened.
	 * @param title Title of the notice
	 * @param startFolder Localized text describing the path
	 */
	void onFolderPicked(String title, String startFolder);
	
	/**
	 * Invoked when config window is closed.
	 * @param visible Indicates new state of the configuration window
	 */
	void onDialogClosed(boolean visible);
}
