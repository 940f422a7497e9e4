package com.velronia.sradef.handler.webservice;

import com.velronia.sradef.db.ExCATEGORY;

/**
 * This is a java bean that holds the local and the remote counterparts of a
 * Category record while local and remote databases are synchronized.
 * 
 */
public class CategorySyncHolder {

	private ExCATEGORY remote = new ExCATEGORY( null );
	private ExCATEGORY local;
	
	public void setRemote( ExCATEGORY bean ){
		remote = bean;
	}
	
	public ExCATEGORY getLocal(){
		return local;
	}
	
	public ExCATEGORY getRemote(){
		return remote;
	}
	
	public void setLocal( ExCATEGORY bean ){
		local = bean;
	}
}
