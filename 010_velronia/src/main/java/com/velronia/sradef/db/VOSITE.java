/*
 * Value object for one site row, keyed by the String SITENAME rather than a number, with creation
 * and expiry timestamps, status, meta keywords, meta description, directory name and category.
 * Each setter marks it dirty and setClean clears the mark, so isDirty reports whether anything
 * changed since the last clean.
 */
package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOSITE implements  Serializable, Cloneable{

	/**
	 * Set by each of the eight setters and cleared only by setClean.
	 */
	protected boolean dirty = false;

	protected String org_SITENAME; // The original value for SITENAME, in
											// case it was modified
	protected String SITENAME;
	protected Timestamp CREATEDON;
	protected Timestamp EXPDATE;
	protected String STATUS;
	protected String METAKEYWORDSC;
	protected String METADESC;
	protected String DIRNAME;
	protected String SITECATEGORY;

	public void setSITENAME(String SITENAME) {
		this.SITENAME = SITENAME;
		this.dirty = true;
	}
	public String getSITECATEGORY() {
		return SITECATEGORY;
	}
	public void setSTATUS(String STATUS) {
		this.STATUS = STATUS;
		this.dirty = true;
	}
	public void setDIRNAME(String DIRNAME) {
		this.DIRNAME = DIRNAME;
		this.dirty = true;
	}
	public boolean isDirty() {
		return dirty;
	}
	/**
	 * Object.clone is shallow: the copy shares the CREATEDON and EXPDATE Timestamp objects with
	 * the original and keeps its dirty flag.
	 */
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	public String getMETAKEYWORDSC() {
		return METAKEYWORDSC;
	}
	public Timestamp getEXPDATE() {
		return EXPDATE;
	}

	public String getMETADESC() {
		return METADESC;
	}
	public void setSITECATEGORY(String SITECATEGORY) {
		this.SITECATEGORY = SITECATEGORY;
		this.dirty = true;
	}
	/**
	 * Keeps the caller's Timestamp reference; changing that object afterwards changes this site's
	 * expiry date without setting dirty.
	 */
	public void setEXPDATE(Timestamp EXPDATE) {
		this.EXPDATE = EXPDATE;
		this.dirty = true;
	}
	public void setMETADESC(String METADESC) {
		this.METADESC = METADESC;
		this.dirty = true;
	}
	public void setCREATEDON(Timestamp CREATEDON) {
		this.CREATEDON = CREATEDON;
		this.dirty = true;
	}
	public String getSTATUS() {
		return STATUS;
	}
	public String getDIRNAME() {
		return DIRNAME;
	}
	public String getSITENAME() {
		return SITENAME;
	}
	public void setMETAKEYWORDSC(String METAKEYWORDSC) {
		this.METAKEYWORDSC = METAKEYWORDSC;
		this.dirty = true;
	}
	public Timestamp getCREATEDON() {
		return CREATEDON;
	}
	public void setClean(){
		this.dirty = false;
	}

}
