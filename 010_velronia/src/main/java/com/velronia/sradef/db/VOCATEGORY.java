/*
 * Value object for one category row: its ID, parent ID, site name, parent tree text and
 * description. Each setter marks the object dirty, and setClean resets the flag once the caller
 * treats the values as stored.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

public class VOCATEGORY implements  Serializable, Cloneable{

	protected boolean dirty = false;

	protected Integer org_CATID; // The original value for CATID, in case it was modified
	protected Integer CATID;
	protected Integer PARENTID;
	protected String SITENAME;
	protected String PARENTTREE;
	protected String DESCRIPTION;


	public String getSITENAME() {
		return SITENAME;
	}
	public String getPARENTTREE() {
		return PARENTTREE;
	}
	public String getDESCRIPTION() {
		return DESCRIPTION;
	}
	public void setClean(){
		this.dirty = false;
	}

	public void setPARENTID(Integer PARENTID) {
		this.PARENTID = PARENTID;
		this.dirty = true;
	}
	public void setDESCRIPTION(String DESCRIPTION) {
		this.DESCRIPTION = DESCRIPTION;
		this.dirty = true;
	}
	public void setPARENTTREE(String PARENTTREE) {
		this.PARENTTREE = PARENTTREE;
		this.dirty = true;
	}
	/**
	 * Shallow copy through Object.clone; all fields are Integer or String, so the copy shares them
	 * with the original, and the dirty state carries over.
	 */
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	public boolean isDirty() {
		return dirty;
	}
	public Integer getCATID() {
		return CATID;
	}
	public void setCATID(Integer CATID) {
		this.CATID = CATID;
		this.dirty = true;
	}
	public Integer getPARENTID() {
		return PARENTID;
	}



	public void setSITENAME(String SITENAME) {
		this.SITENAME = SITENAME;
		this.dirty = true;
	}


}
