/*
 * Value object for a site: its name, directory name, status, category, meta description and
 * keywords, plus creation and expiry times. Setters raise the dirty flag and setClean lowers it;
 * getters never change it.
 */
package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOSITE implements Serializable, Cloneable {
	
	protected String SITENAME;
	protected String DIRNAME;
	protected Timestamp EXPDATE;
	protected Timestamp CREATEDON;
	protected String STATUS;
	protected String METADESC;
	protected String METAKEYWORDSC;
	protected String SITECATEGORY;
	
	/**
	 * Separate from SITENAME and not updated by setSITENAME, so it keeps its own value after a
	 * rename through the setter; no accessor is defined here.
	 */
	protected String		org_SITENAME;
	protected boolean		dirty = false;

	public boolean isDirty(){
		return this.dirty;
	}
	
	public String getSITENAME(){
		return this.SITENAME;
	}

	public String getDIRNAME(){
		return this.DIRNAME;
	}
	
	public void setClean() {
		this.dirty = false;
	}

	public void setSITENAME(String value){
		this.SITENAME = value;
		this.dirty = true;
	}

	public Timestamp getCREATEDON(){
		return this.CREATEDON;
	}

	public void setSITECATEGORY(String value){
		this.SITECATEGORY = value;
		this.dirty = true;
	}
	
	public String getMETAKEYWORDSC(){
		return this.METAKEYWORDSC;
	}
	
	public void setSTATUS(String value){
		this.STATUS = value;
		this.dirty = true;
	}
	
	public String getMETADESC(){
		return this.METADESC;
	}
	
	public Timestamp getEXPDATE(){
		return this.EXPDATE;
	}

	public void setMETADESC(String value){
		this.METADESC = value;
		this.dirty = true;
	}
	
	public void setDIRNAME(String value){
		this.DIRNAME = value;
		this.dirty = true;
	}
	
	public String getSITECATEGORY(){
		return this.SITECATEGORY;
	}
	
	public String getSTATUS(){
		return this.STATUS;
	}
	
	public void setCREATEDON(Timestamp value){
		this.CREATEDON = value;
		this.dirty = true;
	}
	
	public void setEXPDATE(Timestamp value){
		this.EXPDATE = value;
		this.dirty = true;
	}
	
	/**
	 * Shallow copy: the EXPDATE and CREATEDON Timestamps are shared with the original, and the
	 * dirty flag is copied as is.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void setMETAKEYWORDSC(String value){
		this.METAKEYWORDSC = value;
		this.dirty = true;
	}
	
}
