/*
 * Value object for one admin preference row: its ID, the owning admin ID, a name and a value.
 * Every setter marks it dirty and setClean clears the flag, so a caller can tell whether any field
 * changed since the last clean.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

public class VOADMINPREF implements  Serializable, Cloneable{

	protected boolean dirty = false;

	protected Integer org_PID; // The original value for PID, in case it was modified
	protected Integer PID;
	protected Integer SAID;
	protected String PNAME;
	protected String PVALUE;



	public void setPNAME(String PNAME) {
		this.PNAME = PNAME;
		this.dirty = true;
	}
	public Integer getSAID() {
		return SAID;
	}
	public boolean isDirty() {
		return dirty;
	}
	public void setPID(Integer PID) {
		this.PID = PID;
		this.dirty = true;
	}
	public void setSAID(Integer SAID) {
		this.SAID = SAID;
		this.dirty = true;
	}
	/**
	 * Object.clone makes a shallow copy that includes the dirty flag and org_PID.
	 */
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	public String getPVALUE() {
		return PVALUE;
	}
	public void setPVALUE(String PVALUE) {
		this.PVALUE = PVALUE;
		this.dirty = true;
	}

	public void setClean(){
		this.dirty = false;
	}
	public Integer getPID() {
		return PID;
	}
	public String getPNAME() {
		return PNAME;
	}
}
