/*
 * Carries one preference record's values between code and storage and tracks whether any of them
 * changed. Each setter stores its value and sets dirty. Only setClean clears it.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

public class VOADMINPREF implements Serializable, Cloneable {	
	protected Integer SAID;
	protected String PNAME;
	protected Integer PID;
	protected String PVALUE;
	
	/**
	 * Starts false and becomes true on any setter call, even when the new value equals the old one
	 * or is null.
	 */
	protected boolean dirty = false;
	
	/**
	 * No setter here reads or writes this, so changing PID leaves it as it was.
	 */
	protected Integer org_PID;
	
	
	public String getPNAME() {
		return PNAME;
	} /* getPNAME */
	
	
	public void setClean() {
		this.dirty = false;
	} /* setClean */
	
	
	public String getPVALUE() {
		return PVALUE;
	} /* getPVALUE */
	
	
	public Integer getSAID() {
		return SAID;
	} /* getSAID */
	
	
	/**
	 * Object.clone copies fields shallowly, so the copy keeps this object's dirty state and shares
	 * its String and Integer references.
	 */
	public Object clone() throws CloneNotSupportedException {		
		return super.clone();
	} /* clone */
	
	
	public boolean isDirty() {
		return this.dirty;
	} /* isDirty */
	
	
	public Integer getPID() {
		return PID;
	} /* getPID */
	
	
	public void setPVALUE(String value) {
		this.PVALUE = value;
		dirty = true;
	} /* setPVALUE */
	
	
	public void setPID(Integer value) {
		this.PID = value;
		dirty = true;
	} /* setPID */
	
	
	public void setSAID(Integer value) {
		this.SAID = value;
		dirty = true;
	} /* setSAID */
	
	
	public void setPNAME(String value) {
		this.PNAME = value;
		dirty = true;
	} /* setPNAME */
	
}
