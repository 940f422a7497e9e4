/*
 * Value object for one preference row: each setter stores its value and raises the dirty flag,
 * which stays set until setClean is called, even if the new value equals the old one.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

public class VOADMINPREF implements Serializable, Cloneable{

	protected String		PNAME;
	protected Integer		org_PID;
	protected Integer		PID;
	protected String		PVALUE;
	protected boolean		dirty = false;
	protected Integer		SAID;

	/**
	 * Object.clone copies fields shallowly, including the dirty flag.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	public Integer getSAID(){
		return this.SAID;
	}

	public String getPVALUE(){
		return this.PVALUE;
	}
	
	public void setPVALUE(String value){
		this.PVALUE = value;
		this.dirty = true;
	}
	
	public Integer getPID(){
		return this.PID;
	}
	
	public void setSAID(Integer value){
		this.SAID = value;
		this.dirty = true;
	}

	public void setClean() {
		this.dirty = false;
	}
	
	public void setPID(Integer value){
		this.PID = value;
		this.dirty = true;
	}
	
	public String getPNAME(){
		return this.PNAME;
	}
	
	public void setPNAME(String value){
		this.PNAME = value;
		this.dirty = true;
	}
	
	public boolean isDirty(){
		return this.dirty;
	}
}
