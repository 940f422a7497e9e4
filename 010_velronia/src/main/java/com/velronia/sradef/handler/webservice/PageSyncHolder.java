package com.velronia.sradef.handler.webservice;

/**
 * This is java bean that holds the remote id of a Page record and whether
 * the record is new, for synchronizing local and remote databases.
 * 
 */
public class PageSyncHolder {

	private boolean newRecord;
	private int remoteId;
	
	/**
	 * Sets the remote id for this class.
	 * 
	 * @param remoteId
	 */
	public void setRemoteId( int remoteId ){
		this.remoteId = remoteId;
	}
	
	public int getRemoteId(){
		return remoteId;
	}
	
	/**
	 * Tells whether or not this in a new record needs to be added or not
	 * 
	 * @param b true or false
	 */
	public void setNew( boolean b){
		newRecord = b;
	}
	
	/**
	 * Gets property values
	 * @return true or false
	 */
	public boolean isNew(){
		return newRecord;
	}
}
