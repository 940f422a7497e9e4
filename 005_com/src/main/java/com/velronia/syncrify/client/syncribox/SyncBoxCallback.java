package com.velronia.syncrify.client.syncribox;

import com.velronia.syncrify.util.SyncBoxListener;

public interface SyncBoxCallback {

	public void reset();

	public boolean isPathExcluded( String file );

	public String getBoxName();

	public void addListener( SyncBoxListener listener );

	public void stop();

}
