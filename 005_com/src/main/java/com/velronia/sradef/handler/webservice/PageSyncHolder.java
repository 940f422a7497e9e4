package com.velronia.sradef.handler.webservice;

/**
 * 
 * Holds the remote id of a page and whether it is new, for synchronization.
 *
 */
public class PageSyncHolder {

	private int remoteId;
	private boolean newFlag;
	
	public PageSyncHolder(){
	}
	
	public int getRemoteId(){
		return remoteId;
	}
	
	public void setRemoteId( int value ){
		remoteId = value;
	}

	public void setNew( boolean value ){
		newFlag = value;
	}
	
	public boolean isNew(){
		return newFlag;
	}
}
