/*
 * Operations a view of one ConnectionSettings item exposes; implementations supply all behaviour.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.syncrify.util.ConnectionSettings;

public interface SyncItemView {
	boolean accept(String value);

	void setSyncItem(ConnectionSettings syncItem);

	void refresh();

	String getText();

	void close();
}
