package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Holds one site administrator record, six fields each with a getter and a setter that marks the
 * object dirty. setClean clears the mark. clone gives a shallow copy that keeps it.
 */
public class VOSITEADMIN implements Serializable, Cloneable {
	protected String SITENAME;
	protected Integer SAID;
	protected String PASSWORD;
	protected Timestamp CREATEDON;
	protected String LOGIN;
	protected Integer ACCESSLEVEL;
	
	/**
	 * Becomes true on any setter call, whatever the value; it returns to false only through
	 * setClean.
	 */
	protected boolean dirty = false;
	
	/**
	 * No method here writes it, so setSAID does not update it.
	 */
	protected Integer org_SAID;
	
	
	public String getSITENAME() {
		return SITENAME;
	} /* getSITENAME */
	
	
	public void setSAID(Integer value) {
		this.SAID = value;
		dirty = true;
	} /* setSAID */
	
	
	public String getPASSWORD() {
		return PASSWORD;
	} /* getPASSWORD */
	
	
	public Timestamp getCREATEDON() {
		return CREATEDON;
	} /* getCREATEDON */
	
	
	public void setLOGIN(String value) {
		this.LOGIN = value;
		dirty = true;
	} /* setLOGIN */
	
	
	public void setCREATEDON(Timestamp value) {
		this.CREATEDON = value;
		dirty = true;
	} /* setCREATEDON */
	
	
	/**
	 * Object.clone copies every field as is, dirty and org_SAID included, and shares the CREATEDON
	 * Timestamp with the copy.
	 */
	public Object clone() throws CloneNotSupportedException {		
		return super.clone();
	} /* clone */
	
	
	public String getLOGIN() {
		return LOGIN;
	} /* getLOGIN */
	
	
	public boolean isDirty() {
		return this.dirty;
	} /* isDirty */
	
	
	public void setSITENAME(String value) {
		this.SITENAME = value;
		dirty = true;
	} /* setSITENAME */

	
	public Integer getSAID() {
		return SAID;
	} /* getSAID */
	
	
	public void setPASSWORD(String value) {
		this.PASSWORD = value;
		dirty = true;
	} /* setPASSWORD */
	
	
	public void setClean() {
		this.dirty = false;
	} /* setClean */
	
	
	public Integer getACCESSLEVEL() {
		return ACCESSLEVEL;
	} /* getACCESSLEVEL */
	
	
	public void setACCESSLEVEL(Integer value) {
		this.ACCESSLEVEL = value;
		dirty = true;
	} /* setACCESSLEVEL */
	
}
