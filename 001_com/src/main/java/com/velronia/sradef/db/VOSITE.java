package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Carries one site record's values with change tracking. Each of its eight setters stores a value
 * and sets dirty, while the getters only read. setClean clears the flag. clone makes a shallow
 * copy that keeps both the flag and the stored key.
 */
public class VOSITE implements Serializable, Cloneable {
	protected String SITENAME;
	protected String SITECATEGORY;
	protected String METAKEYWORDSC;
	protected String STATUS;
	protected Timestamp CREATEDON;
	protected String DIRNAME;
	protected String METADESC;
	protected Timestamp EXPDATE;
	
	/**
	 * Set by any setter call, even a null or unchanged value; only setClean clears it.
	 */
	protected boolean dirty = false;
	
	/**
	 * A String, unlike the Integer key fields in the other value objects here. No method here
	 * writes it, so setSITENAME leaves it unchanged.
	 */
	protected String org_SITENAME;
	
	
	public String getSITECATEGORY() {
		return SITECATEGORY;
	} /* getSITECATEGORY */
	
	
	public void setClean() {
		this.dirty = false;
	} /* setClean */
	
	
	public Timestamp getEXPDATE() {
		return EXPDATE;
	} /* getEXPDATE */
	
	
	public Timestamp getCREATEDON() {
		return CREATEDON;
	} /* getCREATEDON */
	
	
	public String getSTATUS() {
		return STATUS;
	} /* getSTATUS */
	
	
	public void setSITECATEGORY(String value) {
		this.SITECATEGORY = value;
		dirty = true;
	} /* setSITECATEGORY */
	
	
	public void setMETADESC(String value) {
		this.METADESC = value;
		dirty = true;
	} /* setMETADESC */
	
	
	public void setSTATUS(String value) {
		this.STATUS = value;
		dirty = true;
	} /* setSTATUS */
	
	
	public void setCREATEDON(Timestamp value) {
		this.CREATEDON = value;
		dirty = true;
	} /* setCREATEDON */
	
	
	public String getMETADESC() {
		return METADESC;
	} /* getMETADESC */
	
	
	public String getDIRNAME() {
		return DIRNAME;
	} /* getDIRNAME */
	
	
	public void setMETAKEYWORDSC(String value) {
		this.METAKEYWORDSC = value;
		dirty = true;
	} /* setMETAKEYWORDSC */

	
	public boolean isDirty() {
		return this.dirty;
	} /* isDirty */
	
	
	/**
	 * Object.clone copies fields shallowly, so the CREATEDON and EXPDATE Timestamps are shared
	 * between original and copy.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	} /* clone */
	

	public String getSITENAME() {
		return SITENAME;
	} /* getSITENAME */
	
	
	public String getMETAKEYWORDSC() {
		return METAKEYWORDSC;
	} /* getMETAKEYWORDSC */
	
	
	public void setDIRNAME(String value) {
		this.DIRNAME = value;
		dirty = true;
	} /* setDIRNAME */
	
	
	public void setEXPDATE(Timestamp value) {
		this.EXPDATE = value;
		dirty = true;
	} /* setEXPDATE */
	
	
	public void setSITENAME(String value) {
		this.SITENAME = value;
		dirty = true;
	} /* setSITENAME */
	
}
