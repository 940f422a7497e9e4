/*
 * Value object for one custom configuration row, keyed by CID and carrying a site name,
 * application name, property name and value. Each setter sets dirty to true; only setClean sets it
 * back to false, so the flag records changes since the last clean.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

public class VOCUSTOMCONFIG implements  Serializable, Cloneable {

	protected boolean dirty = false;

	protected Integer org_CID; // The original value for CID, in case it was modified
	protected Integer CID;
	protected String SITENAME;
	protected String APPNAME;
	protected String PNAME;
	protected String PVALUE;

	public String getPNAME() {
		return PNAME;
	}
	public void setAPPNAME(String APPNAME) {
		this.APPNAME = APPNAME;
		this.dirty = true;
	}
	public void setPVALUE(String PVALUE) {
		this.PVALUE = PVALUE;
		this.dirty = true;
	}


	public void setClean(){
		this.dirty = false;
	}
	/**
	 * The copy from Object.clone keeps the current dirty flag, so a dirty original gives a dirty
	 * clone.
	 */
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	public void setPNAME(String PNAME) {
		this.PNAME = PNAME;
		this.dirty = true;
	}

	public String getPVALUE() {
		return PVALUE;
	}
	public String getSITENAME() {
		return SITENAME;
	}


	public boolean isDirty() {
		return dirty;
	}
	public String getAPPNAME() {
		return APPNAME;
	}
	public Integer getCID() {
		return CID;
	}
	public void setSITENAME(String SITENAME) {
		this.SITENAME = SITENAME;
		this.dirty = true;
	}
	public void setCID(Integer CID) {
		this.CID = CID;
		this.dirty = true;
	}

}
