/*
 * Contract through which a sync box is controlled over its lifecycle, filters paths and gains
 * account listeners; stopping may throw.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.syncrify.util.AccountInfo;

public interface SyncBoxCallback {

	public void reset();

	public boolean isPathExcluded( String file );

	public String getBoxName();

	public void addListener( AccountInfo listener );

	public void stop() throws Exception;

}
