/*
 * Value object for one domain row linking a host name to a site name, with a DID key and a
 * creation timestamp. Setters mark it dirty and setClean clears the mark.
 */
package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VODOMAINS implements Serializable, Cloneable{

	protected boolean dirty = false;

	protected Integer org_DID; // The original value for DID, in case it was modified
	protected Integer DID;
	protected String HOSTNAME;
	protected String SITENAME;
	protected Timestamp CREATEDON;


	public void setDID(Integer DID) {
		this.DID = DID;
		this.dirty = true;
	}
	public void setHOSTNAME(String HOSTNAME) {
		this.HOSTNAME = HOSTNAME;
		this.dirty = true;
	}
	public boolean isDirty() {
		return dirty;
	}
	public String getSITENAME() {
		return SITENAME;
	}
	public Timestamp getCREATEDON() {
		return CREATEDON;
	}
	/**
	 * Object.clone is shallow, so the clone and the original share the same mutable Timestamp in
	 * CREATEDON.
	 */
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	public void setCREATEDON(Timestamp CREATEDON) {
		this.CREATEDON = CREATEDON;
		this.dirty = true;
	}
	public String getHOSTNAME() {
		return HOSTNAME;
	}

	public void setSITENAME(String SITENAME) {
		this.SITENAME = SITENAME;
		this.dirty = true;
	}
	public void setClean(){
		this.dirty = false;
	}
	public Integer getDID() {
		return DID;
	}

}
