/*
 * Holds one file record's columns. Every public setter sets the dirty flag, and setClean clears
 * it, so isDirty reports whether a setter ran since construction or the last setClean. The org_
 * fields have no accessors here and are only reachable by subclasses and package code.
 */
package com.velronia.syncrify.cloud;

import java.io.Serializable;
import java.sql.Timestamp;

/****************************************************************************
 Value object holding the columns of one file record, with a dirty flag
*****************************************************************************/
public class VOCFILES implements Serializable, Cloneable {
	/**
	 * Starts false, so a freshly built object is clean until a setter is called.
	 */
	protected boolean dirty = false;
		
	protected String ACTION;
	protected Timestamp UPLOADED_ON;
	protected Long SIZE;
	protected String MD5;
	protected Long LMD;
	protected String FILENAME;
	protected Integer FOLDERID;
	/**
	 * No setter touches the org_ fields, so changing them never marks the object dirty.
	 */
	protected Integer org_FOLDERID;
	protected String org_FILENAME;
	
	
	public String getACTION() {
		return ACTION;
	}

	public void setACTION(String ACTION) {
		this.ACTION = ACTION;
		// The object is marked dirty even when the new value equals the old one, because no
		// comparison is made.
		dirty = true;
	}

	public Timestamp getUPLOADED_ON() {
		return UPLOADED_ON;
	}

	public void setUPLOADED_ON(Timestamp uPLOADED_ON) {
		UPLOADED_ON = uPLOADED_ON;
		dirty = true;
	}

	public Long getSIZE() {
		return SIZE;
	}

	public void setSIZE(Long sIZE) {
		SIZE = sIZE;
		dirty = true;
	}

	public String getMD5() {
		return MD5;
	}

	public void setMD5(String mD5) {
		MD5 = mD5;
		dirty = true;
	}

	public Long getLMD() {
		return LMD;
	}

	public void setLMD(Long lMD) {
		LMD = lMD;
		dirty = true;
	}

	public String getFILENAME() {
		return FILENAME;
	}

	public void setFILENAME(String fILENAME) {
		FILENAME = fILENAME;
		dirty = true;
	}

	public Integer getFOLDERID() {
		return FOLDERID;
	}

	public void setFOLDERID(Integer fOLDERID) {
		FOLDERID = fOLDERID;
		dirty = true;
	}

	
	/**
	   * Set the Update Status of this bean to clean
	 */
	public void setClean() {
		// Only the flag is reset; field values are unchanged.
		this.dirty = false;
	}
	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy, so the copy shares the mutable Timestamp and also
		// keeps the current dirty flag.
		return super.clone();
	}

	
    /**
     * @return true if any of this object's fields have been modified.
     */
	public boolean isDirty() {
		return dirty;
	}
}
