/*
 * Value object for one category mapping row: its own ID, the category and parent IDs, the category
 * description and tree, and a subject and short name. Each setter marks the object dirty and
 * setClean clears the flag; isDirty reports whether any setter has run since the object was
 * created or last cleaned.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

public class VOMAPCATEGORY implements Serializable, Cloneable {

	protected boolean dirty = false;

	protected Integer org_ID; // The original value for ID, in case it was modified
	protected Integer ID;
	protected Integer CATID;
	protected Integer PARENTID;
	protected String CATDESC;
	protected String CATTREE;
	protected String SUBJECT;
	protected String SHORTNAME;


	public boolean isDirty() {
		return dirty;
	}
	public Integer getPARENTID() {
		return PARENTID;
	}
	public void setCATID(Integer CATID) {
		this.CATID = CATID;
		this.dirty = true;
	}
	public void setCATTREE(String CATTREE) {
		this.CATTREE = CATTREE;
		this.dirty = true;
	}
	public String getSHORTNAME() {
		return SHORTNAME;
	}
	public void setClean() {
		this.dirty = false;
	}
	public void setSHORTNAME(String SHORTNAME) {
		this.SHORTNAME = SHORTNAME;
		this.dirty = true;
	}
	public void setSUBJECT(String SUBJECT) {
		this.SUBJECT = SUBJECT;
		this.dirty = true;
	}
	public void setID(Integer ID) {
		this.ID = ID;
		this.dirty = true;
	}
	public void setCATDESC(String CATDESC) {
		this.CATDESC = CATDESC;
		this.dirty = true;
	}
	public String getCATDESC() {
		return CATDESC;
	}
	public Integer getID() {
		return ID;
	}
	public String getSUBJECT() {
		return SUBJECT;
	}
	public void setPARENTID(Integer PARENTID) {
		this.PARENTID = PARENTID;
		this.dirty = true;
	}
	/**
	 * Object.clone returns a shallow copy; the fields are immutable Integer and String values, so
	 * sharing them between copies is harmless, and the dirty flag is copied as it stands.
	 */
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	public Integer getCATID() {
		return CATID;
	}

	public String getCATTREE() {
		return CATTREE;
	}

}
