package com.velronia.sradef.handler.webservice;

import com.velronia.sradef.db.ExCATEGORY;

/**
 * Holds a local category and its remote counterpart for synchronization.
 */
public class CategorySyncHolder {

	private ExCATEGORY local, remote = new ExCATEGORY( null );
	
	public CategorySyncHolder(){
	}
	
	public ExCATEGORY getRemote(){
		return remote;
	}
	
	public ExCATEGORY getLocal(){
		return local;
	}
	
	public void setRemote( ExCATEGORY value ){
		remote = value;
	}
	
	public void setLocal( ExCATEGORY value ){
		local = value;
	}
}
