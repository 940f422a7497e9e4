package com.velronia.sradef.db;

import java.io.Serializable;

/**
 * Stores the five values of one custom configuration entry and records whether any setter has run
 * since the last setClean. Getters never affect the flag. clone returns a shallow copy that keeps
 * that state.
 */
public class VOCUSTOMCONFIG implements Serializable, Cloneable {	
	protected String PVALUE;
	protected String APPNAME;
	protected Integer CID;
	protected String PNAME;
	protected String SITENAME;
	
	/**
	 * Becomes true on any set call, including one that writes null or the same value; only
	 * setClean puts it back.
	 */
	protected boolean dirty = false;
	
	/**
	 * No method here assigns it; setCID does not update it.
	 */
	protected Integer org_CID;
	
	
	public String getPVALUE() {
		return PVALUE;
	} /* getPVALUE */
	
	
	public void setClean() {
		this.dirty = false;
	} /* setClean */
	
	
	/**
	 * Object.clone copies every field, including dirty, without duplicating the referenced String
	 * or Integer objects.
	 */
	public Object clone() throws CloneNotSupportedException {		
		return super.clone();
	} /* clone */
	
	
	public void setAPPNAME(String value) {
		this.APPNAME = value;
		dirty = true;
	} /* setAPPNAME */
	
	
	public boolean isDirty() {
		return this.dirty;
	} /* isDirty */
	
	
	public String getSITENAME() {
		return SITENAME;
	} /* getSITENAME */
	
	
	public void setPVALUE(String value) {
		this.PVALUE = value;
		dirty = true;
	} /* setPVALUE */
	
	
	public String getAPPNAME() {
		return APPNAME;
	} /* getAPPNAME */
	
	
	public Integer getCID() {
		return CID;
	} /* getCID */
	
	
	public void setSITENAME(String value) {
		this.SITENAME = value;
		dirty = true;
	} /* setSITENAME */
	
	
	public String getPNAME() {
		return PNAME;
	} /* getPNAME */
	
	
	public void setPNAME(String value) {
		this.PNAME = value;
		dirty = true;
	} /* setPNAME */
	
	
	public void setCID(Integer value) {
		this.CID = value;
		dirty = true;
	} /* setCID */
	
}
