/*
 * Value object for one mapping row: an ID, a site name, subject, short name, access key, keyword,
 * description, content file name, category and parent IDs, and two timestamps for creation and
 * last change. Each setter stores its value and marks the object dirty; setClean clears the mark.
 * No setter touches any field other than its own, so LASTMODIFIED changes only through
 * setLASTMODIFIED.
 */
package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOMAPPING implements Serializable, Cloneable {

	/**
	 * Starts false and becomes true after any setter runs; only setClean resets it.
	 */
	protected boolean dirty = false;
	protected Integer org_ID; // The original value for ID, in case it was modified
	protected Integer ID;
	protected String SITENAME;
	protected Timestamp CREATEDON;
	protected String SUBJECT;
	protected String SHORTNAME;
	protected String ACCESSKEY;
	protected String KEYWORD;
	protected String DESCRIPTION;
	protected String CONTENTFILE;
	protected Timestamp LASTMODIFIED;
	protected Integer CATID;
	protected Integer PARENTID;
	/**
	 * Stores the Timestamp reference as given, so a later change to that Timestamp object also
	 * shows through getLASTMODIFIED without marking the object dirty.
	 */
	public void setLASTMODIFIED(Timestamp LASTMODIFIED) {
		this.LASTMODIFIED = LASTMODIFIED;
		this.dirty = true;
	}
	/**
	 * Shallow copy: CREATEDON and LASTMODIFIED refer to the same Timestamp objects in the clone
	 * and the original, while the dirty flag is copied by value.
	 */
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	public void setKEYWORD(String KEYWORD) {
		this.KEYWORD = KEYWORD;
		this.dirty = true;
	}
	public void setCREATEDON(Timestamp CREATEDON) {
		this.CREATEDON = CREATEDON;
		this.dirty = true;
	}
	public void setSITENAME(String SITENAME) {
		this.SITENAME = SITENAME;
		this.dirty = true;
	}
	public void setCONTENTFILE(String CONTENTFILE) {
		this.CONTENTFILE = CONTENTFILE;
		this.dirty = true;
	}
	public Integer getID() {
		return ID;
	}

	public String getSITENAME() {
		return SITENAME;
	}
	public String getCONTENTFILE() {
		return CONTENTFILE;
	}
	public Timestamp getLASTMODIFIED() {
		return LASTMODIFIED;
	}
	public String getSHORTNAME() {
		return SHORTNAME;
	}
	public void setSHORTNAME(String SHORTNAME) {
		this.SHORTNAME = SHORTNAME;
		this.dirty = true;
	}
	public void setPARENTID(Integer PARENTID) {
		this.PARENTID = PARENTID;
		this.dirty = true;
	}
	public void setDESCRIPTION(String DESCRIPTION) {
		this.DESCRIPTION = DESCRIPTION;
		this.dirty = true;
	}
	public String getACCESSKEY() {
		return ACCESSKEY;
	}
	public Integer getPARENTID() {
		return PARENTID;
	}
	public String getDESCRIPTION() {
		return DESCRIPTION;
	}
	/**
	 * Clearing the flag leaves every field as it is; only the change marker resets.
	 */
	public void setClean() {
		this.dirty = false;
	}
	public boolean isDirty() {
		return dirty;
	}
	public String getSUBJECT() {
		return SUBJECT;
	}
	public Timestamp getCREATEDON() {
		return CREATEDON;
	}
	public String getKEYWORD() {
		return KEYWORD;
	}
	public void setSUBJECT(String SUBJECT) {
		this.SUBJECT = SUBJECT;
		this.dirty = true;
	}
	public Integer getCATID() {
		return CATID;
	}
	public void setID(Integer ID) {
		this.ID = ID;
		this.dirty = true;
	}
	public void setCATID(Integer CATID) {
		this.CATID = CATID;
		this.dirty = true;
	}
	public void setACCESSKEY(String ACCESSKEY) {
		this.ACCESSKEY = ACCESSKEY;
		this.dirty = true;
	}


}
