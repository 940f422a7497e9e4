package com.velronia.sradef.db;

import java.io.Serializable;

/**
 * Holds one map-category record across seven fields, each with a getter and a setter. Every setter
 * stores its value and marks the object dirty; setClean clears the mark, which the getters never
 * touch. Serializable and Cloneable, it can be copied or streamed with the change flag still set.
 */
public class VOMAPCATEGORY implements Serializable, Cloneable {	
	protected String CATDESC;
	protected Integer PARENTID;
	protected String SUBJECT;
	protected Integer CATID;
	protected String SHORTNAME;
	protected Integer ID;		
	protected String CATTREE;
	
	/**
	 * Goes true after any setter call, even when the value is the same or null. setClean is the
	 * only method that resets it.
	 */
	protected boolean dirty = false;
	
	/**
	 * No method here writes it; setID does not change it.
	 */
	protected Integer org_ID;
	
	
	public void setCATTREE(String value) {
		this.CATTREE = value;
		dirty = true;
	} /* setCATTREE */

	
	public Integer getPARENTID() {
		return PARENTID;
	} /* getPARENTID */
	
	
	public void setCATID(Integer value) {
		this.CATID = value;
		dirty = true;
	} /* setCATID */
	
	
	public String getSUBJECT() {
		return SUBJECT;
	} /* getSUBJECT */
	
	
	public String getCATDESC() {
		return CATDESC;
	} /* getCATDESC */
	
	
	public void setPARENTID(Integer value) {
		this.PARENTID = value;
		dirty = true;
	} /* setPARENTID */
	
	
	/**
	 * Object.clone copies fields shallowly, so the new object has the same dirty state and the
	 * same org_ID.
	 */
	public Object clone() throws CloneNotSupportedException {		
		return super.clone();
	} /* clone */
	
	
	public void setClean() {
		this.dirty = false;
	} /* setClean */
	
	
	public void setSHORTNAME(String value) {
		this.SHORTNAME = value;
		dirty = true;
	} /* setSHORTNAME */
	
	
	public Integer getID() {
		return ID;
	} /* getID */
	
	
	public String getSHORTNAME() {
		return SHORTNAME;
	} /* getSHORTNAME */
	
	
	public void setSUBJECT(String value) {
		this.SUBJECT = value;
		dirty = true;
	} /* setSUBJECT */
	
	
	public String getCATTREE() {
		return CATTREE;
	} /* getCATTREE */
	
	
	public void setCATDESC(String value) {
		this.CATDESC = value;
		dirty = true;
	} /* setCATDESC */
	
	
	public void setID(Integer value) {
		this.ID = value;
		dirty = true;
	} /* setID */
	
	
	public Integer getCATID() {
		return CATID;
	} /* getCATID */
	
	
	public boolean isDirty() {
		return this.dirty;
	} /* isDirty */
	
}
