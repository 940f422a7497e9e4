package com.velronia.sradef.db;

import java.io.Serializable;

/**
 * Holds one category record's fields with getters and setters that flag changes. Any setter marks
 * the object dirty; setClean clears the mark. clone gives a shallow copy that keeps that mark.
 * Because the class is Serializable and dirty is not transient, the flag travels with the object.
 */
public class VOCATEGORY implements Serializable, Cloneable {
	protected String SITENAME;
	protected Integer PARENTID;
	protected String DESCRIPTION;
	protected Integer CATID;
	protected String PARENTTREE;
	
	/**
	 * Set by every setter, whether or not the value actually changes; reset only through setClean.
	 */
	protected boolean dirty = false;
	
	/**
	 * Untouched by setCATID and by every other method here.
	 */
	protected Integer org_CATID;
	
	
	public void setPARENTTREE(String value) {
		this.PARENTTREE = value;
		dirty = true;
	} /* setPARENTTREE */

	public String getPARENTTREE() {
		return PARENTTREE;
	} /* getPARENTTREE */
	
	
	public Integer getCATID() {
		return CATID;
	} /* getCATID */
	
	
	public String getSITENAME() {
		return SITENAME;
	} /* getSITENAME */
	
	
	public void setClean() {
		this.dirty = false;
	} /* setClean */
	
	
	public void setDESCRIPTION(String value) {
		this.DESCRIPTION = value;
		dirty = true;
	} /* setDESCRIPTION */

	
	public boolean isDirty() {
		return this.dirty;
	} /* isDirty */
	
	
	/**
	 * Shallow copy through Object.clone: fields, including dirty and org_CATID, carry over as they
	 * are.
	 */
	public Object clone() throws CloneNotSupportedException {		
		return super.clone();
	} /* clone */
	
	
	public String getDESCRIPTION() {
		return DESCRIPTION;
	} /* getDESCRIPTION */
	
	
	public void setPARENTID(Integer value) {
		this.PARENTID = value;
		dirty = true;
	} /* setPARENTID */
	
	
	public void setSITENAME(String value) {
		this.SITENAME = value;
		dirty = true;
	} /* setSITENAME */
	
	
	public void setCATID(Integer value) {
		this.CATID = value;
		dirty = true;
	} /* setCATID */
	
	
	public Integer getPARENTID() {
		return PARENTID;
	} /* getPARENTID */
	
}
