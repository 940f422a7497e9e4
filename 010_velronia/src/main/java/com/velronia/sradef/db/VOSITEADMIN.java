/*
 * Value object for one site admin row: SAID key, site name, login, password, creation time and
 * access level. Setters mark it dirty and setClean clears the flag, so the flag shows whether any
 * field changed since the last clean.
 */
package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOSITEADMIN implements  Serializable, Cloneable{

	protected boolean dirty = false;
	protected Integer org_SAID; // The original value for SAID, in case it was modified
	protected Integer SAID;
	protected String SITENAME;
	protected String LOGIN;
	protected String PASSWORD;
	protected Timestamp CREATEDON;
	protected Integer ACCESSLEVEL;

	public void setACCESSLEVEL(Integer ACCESSLEVEL) {
		this.ACCESSLEVEL = ACCESSLEVEL;
		this.dirty = true;
	}
	public String getLOGIN() {
		return LOGIN;
	}
	public void setSAID(Integer SAID) {
		this.SAID = SAID;
		this.dirty = true;
	}
	public Timestamp getCREATEDON() {
		return CREATEDON;
	}
	public void setLOGIN(String LOGIN) {
		this.LOGIN = LOGIN;
		this.dirty = true;
	}
	public void setCREATEDON(Timestamp CREATEDON) {
		this.CREATEDON = CREATEDON;
		this.dirty = true;
	}
	public boolean isDirty() {
		return dirty;
	}
	public String getSITENAME() {
		return SITENAME;
	}
	public Integer getSAID() {
		return SAID;
	}
	/**
	 * The password is stored exactly as passed and returned unchanged by getPASSWORD; no
	 * transformation happens here.
	 */
	public void setPASSWORD(String PASSWORD) {
		this.PASSWORD = PASSWORD;
		this.dirty = true;
	}
	public String getPASSWORD() {
		return PASSWORD;
	}
	/**
	 * The copy from Object.clone shares the CREATEDON Timestamp with the original and carries over
	 * the dirty state.
	 */
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	public void setSITENAME(String SITENAME) {
		this.SITENAME = SITENAME;
		this.dirty = true;
	}

	public Integer getACCESSLEVEL() {
		return ACCESSLEVEL;
	}
	public void setClean(){
		this.dirty = false;
	}

}
