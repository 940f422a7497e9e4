package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Holds the twelve fields of one mapping record, including its creation and last-modified
 * timestamps. Each field has a plain getter and a setter that also sets dirty. setClean clears the
 * flag and getters leave it alone, so isDirty reports whether any setter has run since creation or
 * the last setClean. clone gives a shallow copy, and Serializable lets the object, flag included,
 * be written out.
 */
public class VOMAPPING implements Serializable, Cloneable {	
	protected Integer ID;	
	protected String SHORTNAME;	
	protected Integer CATID;	
	protected String DESCRIPTION;	
	protected String SUBJECT;	
	protected String KEYWORD;	
	protected String ACCESSKEY;	
	protected Integer PARENTID;	
	protected String CONTENTFILE;	
	protected Timestamp CREATEDON;
	protected String SITENAME;	
	protected Timestamp LASTMODIFIED;
	
	
	/**
	 * Raised by every setter regardless of value; for example setKEYWORD(null) still makes isDirty
	 * return true.
	 */
	protected boolean dirty = false;
	
	/**
	 * No method here assigns it, so calling setID does not update it.
	 */
	protected Integer org_ID;
	
	
	public void setID(Integer value) {
		this.ID = value;
		dirty = true;
	} /* setID */	
	
	
	public String getDESCRIPTION() {
		return DESCRIPTION;
	} /* getDESCRIPTION */
	
	
	public void setACCESSKEY(String value) {
		this.ACCESSKEY = value;
		dirty = true;
	} /* setACCESSKEY */
	
	
	public void setSHORTNAME(String value) {
		this.SHORTNAME = value;
		dirty = true;
	} /* setSHORTNAME */
	
	
	public void setCATID(Integer value) {
		this.CATID = value;
		dirty = true;
	} /* setCATID */
	
	
	public void setDESCRIPTION(String value) {
		this.DESCRIPTION = value;
		dirty = true;
	} /* setDESCRIPTION */
	
	
	/**
	 * Shallow copy: both objects share the same Timestamp instances, so changing CREATEDON or
	 * LASTMODIFIED in place affects both.
	 */
	public Object clone() throws CloneNotSupportedException {		
		return super.clone();
	} /* clone */
	
	
	public void setClean() {
		this.dirty = false;
	} /* setClean */
	
	
	public void setSITENAME(String value) {
		this.SITENAME = value;
		dirty = true;
	} /* setSITENAME */
	
	
	public void setCREATEDON(Timestamp value) {
		this.CREATEDON = value;
		dirty = true;
	} /* setCREATEDON */
	
	
	public void setSUBJECT(String value) {
		this.SUBJECT = value;
		dirty = true;
	} /* setSUBJECT */
	
	
	public String getSUBJECT() {
		return SUBJECT;
	} /* getSUBJECT */
	
	
	public Integer getCATID() {
		return CATID;
	} /* getCATID */
	
	
	public void setKEYWORD(String value) {
		this.KEYWORD = value;
		dirty = true;
	} /* setKEYWORD */
	
	
	public String getSITENAME() {
		return SITENAME;
	} /* getSITENAME */
	
	
	public String getACCESSKEY() {
		return ACCESSKEY;
	} /* getACCESSKEY */
	
	
	public String getKEYWORD() {
		return KEYWORD;
	} /* getKEYWORD */
	
	
	public void setCONTENTFILE(String value) {
		this.CONTENTFILE = value;
		dirty = true;
	} /* setCONTENTFILE */
	
	
	public Timestamp getCREATEDON() {
		return CREATEDON;
	} /* getCREATEDON */
	
	
	public boolean isDirty() {
		return this.dirty;
	} /* isDirty */
	
	
	public Timestamp getLASTMODIFIED() {
		return LASTMODIFIED;
	} /* getLASTMODIFIED */
	
	
	public void setPARENTID(Integer value) {
		this.PARENTID = value;
		dirty = true;
	} /* setPARENTID */
	
	
	public String getSHORTNAME() {
		return SHORTNAME;
	} /* getSHORTNAME */
	
	
	public Integer getID() {
		return ID;
	} /* getID */
	
	
	public String getCONTENTFILE() {
		return CONTENTFILE;
	} /* getCONTENTFILE */
	
	
	/**
	 * LASTMODIFIED changes only through this setter; the other setters do not touch it.
	 */
	public void setLASTMODIFIED(Timestamp value) {
		this.LASTMODIFIED = value;
		dirty = true;
	} /* setLASTMODIFIED */
	
	
	public Integer getPARENTID() {
		return PARENTID;
	} /* getPARENTID */
	
}
