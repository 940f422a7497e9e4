/*
 * Value object holding a site name, application name, property name and value with an id; every
 * setter raises the dirty flag and only setClean lowers it.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

public class VOCUSTOMCONFIG implements Serializable, Cloneable{

	protected Integer		CID;
	protected String		SITENAME; 
	protected String		APPNAME;
	protected String		PNAME;
	protected String		PVALUE;
	protected boolean		dirty = false;
	/**
	 * Reachable only from subclasses or this package, as no accessor is defined for it.
	 */
	protected Integer		org_CID;
	
	public void setAPPNAME(String value){
		this.APPNAME = value;
		this.dirty = true;
	}
	
	public boolean isDirty(){
		return this.dirty;
	}

	public void setPNAME(String value){
		this.PNAME = value;
		this.dirty = true;
	}
	
	public String getSITENAME(){
		return this.SITENAME;
	}

	public String getPVALUE(){
		return this.PVALUE;
	}
	
	public String getPNAME(){
		return this.PNAME;
	}
	
	public void setClean() {
		this.dirty = false;
	}
	
	public String getAPPNAME(){
		return this.APPNAME;
	}
	
	public void setPVALUE(String value){
		this.PVALUE = value;
		this.dirty = true;
	}
	
	public void setSITENAME(String value){
		this.SITENAME = value;
		this.dirty = true;
	}

	public void setCID(Integer value){
		this.CID = value;
		this.dirty = true;
	}
	
	public Integer getCID(){
		return this.CID;
	}

	/**
	 * Shallow copy via Object.clone; the String fields are immutable, so copies share them without
	 * side effects.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
}
