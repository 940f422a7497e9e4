package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Keeps one domain record's fields and a flag telling whether any setter has run. Each of the four
 * setters assigns its field and sets dirty; setClean clears it. The getters only read. clone makes
 * a shallow copy that keeps the flag.
 */
public class VODOMAINS implements Serializable, Cloneable {	
	protected Timestamp CREATEDON;
	protected String HOSTNAME;
	protected Integer DID;
	protected String SITENAME;
	
	/**
	 * Set by any setter regardless of the value passed, null included.
	 */
	protected boolean dirty = false;
	
	/**
	 * No method here sets it, so setDID leaves it as it was.
	 */
	protected Integer org_DID;
	
	
	public Timestamp getCREATEDON() {
		return CREATEDON;
	} /* getCREATEDON */
	
	
	public String getHOSTNAME() {
		return HOSTNAME;
	} /* getHOSTNAME */
	
	
	public Integer getDID() {
		return DID;
	} /* getDID */
	
	
	public void setDID(Integer value) {
		this.DID = value;
		dirty = true;
	} /* setDID */
	
	
	public void setSITENAME(String value) {
		this.SITENAME = value;
		dirty = true;
	} /* setSITENAME */
	
	
	public void setCREATEDON(Timestamp value) {
		this.CREATEDON = value;
		dirty = true;
	} /* setCREATEDON */
	
	
	public void setHOSTNAME(String value) {
		this.HOSTNAME = value;
		dirty = true;
	} /* setHOSTNAME */
	
	
	public void setClean() {
		this.dirty = false;
	} /* setClean */
	
	
	public String getSITENAME() {
		return SITENAME;
	} /* getSITENAME */
	
	
	/**
	 * Shallow copy: the Timestamp in CREATEDON is shared with the copy, not duplicated.
	 */
	public Object clone() throws CloneNotSupportedException {		
		return super.clone();
	} /* clone */

	
	public boolean isDirty() {
		return this.dirty;
	} /* isDirty */
	
}
