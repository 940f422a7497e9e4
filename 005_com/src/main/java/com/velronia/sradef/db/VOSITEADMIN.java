/*
 * Value object for a site administrator: id, site name, login, password, access level and creation
 * time. Each setter raises the dirty flag, cleared only by setClean.
 */
package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOSITEADMIN implements Serializable, Cloneable{

	protected Integer		SAID;
	protected String		SITENAME; 
	protected Integer		ACCESSLEVEL;
	protected boolean		dirty = false;
	protected String		LOGIN;
	/**
	 * Held as given by setPASSWORD and returned unchanged by getPASSWORD; being a non-transient
	 * field of a Serializable class, it is part of the serialized form.
	 */
	protected String		PASSWORD; 
	protected Timestamp		CREATEDON;
	/**
	 * No accessor here; setSAID leaves it unchanged.
	 */
	protected Integer		org_SAID;

	public void setClean() {
		this.dirty = false;
	}

	public void setSITENAME(String value){
		this.SITENAME = value;
		this.dirty = true;
	}
	
	public String getSITENAME(){
		return this.SITENAME;
	}

	public void setLOGIN(String value){
		this.LOGIN = value;
		this.dirty = true;
	}
	
	public Integer getACCESSLEVEL(){
		return this.ACCESSLEVEL;
	}
	
	public Timestamp getCREATEDON(){
		return this.CREATEDON;
	}

	public String getPASSWORD(){
		return this.PASSWORD;
	}
	
	public void setPASSWORD(String value){
		this.PASSWORD = value;
		this.dirty = true;
	}

	public void setACCESSLEVEL(Integer value){
		this.ACCESSLEVEL = value;
		this.dirty = true;
	}
	
	public void setSAID(Integer value){
		this.SAID = value;
		this.dirty = true;
	}
	
	public boolean isDirty(){
		return this.dirty;
	}

	public Integer getSAID(){
		return this.SAID;
	}
	
	public String getLOGIN(){
		return this.LOGIN;
	}
	
	/**
	 * Shallow copy sharing the CREATEDON Timestamp.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void setCREATEDON(Timestamp value){
		this.CREATEDON = value;
		this.dirty = true;
	}


}
