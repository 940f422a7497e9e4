/*
 * Value object for a domain row with a host name, site name, id and creation time; each setter
 * marks it dirty until setClean.
 */
package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VODOMAINS implements Serializable, Cloneable{

	protected String		SITENAME; 
	protected Integer		DID;
	protected Integer		org_DID;
	protected String		HOSTNAME;
	protected Timestamp		CREATEDON;
	protected boolean		dirty = false;

	public String getSITENAME(){
		return this.SITENAME;
	}

	public Integer getDID(){
		return this.DID;
	}
	
	public void setDID(Integer value){
		this.DID = value;
		this.dirty = true;
	}
	
	/**
	 * Stores the given Timestamp reference as is, so later changes to that object show through
	 * here.
	 */
	public void setCREATEDON(Timestamp value){
		this.CREATEDON = value;
		this.dirty = true;
	}
	
	public void setSITENAME(String value){
		this.SITENAME = value;
		this.dirty = true;
	}
	
	/**
	 * The shallow clone shares the same CREATEDON Timestamp with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean isDirty(){
		return this.dirty;
	}
	
	public String getHOSTNAME(){
		return this.HOSTNAME;
	}
	
	public Timestamp getCREATEDON(){
		return this.CREATEDON;
	}

	public void setHOSTNAME(String value){
		this.HOSTNAME = value;
		this.dirty = true;
	}
	
	public void setClean() {
		this.dirty = false;
	}
}
