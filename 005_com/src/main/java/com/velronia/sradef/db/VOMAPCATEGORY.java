/*
 * Value object pairing mapping fields with category fields: a mapping id, category id, parent id,
 * tree, description, subject and short name. Every setter, including setID, raises the dirty flag;
 * only setClean lowers it.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

public class VOMAPCATEGORY implements Serializable, Cloneable{

	protected boolean		dirty = false;
	/**
	 * Has no accessor here and is not touched by setID, so it keeps whatever subclasses or package
	 * code assign.
	 */
	protected Integer		org_ID;
	protected String		SUBJECT;
	protected Integer		PARENTID;
	protected String		CATTREE;
	protected String		SHORTNAME;
	protected Integer		ID;
	protected Integer		CATID;
	protected String		CATDESC;

	public void setCATDESC(String value){
		this.CATDESC = value;
		this.dirty = true;
	}
	
	/**
	 * Return mapping id
	 * @return mapping id
	 */
	public Integer getID(){
		return this.ID;
	}
	
	/**
	 * Set the new value of mapping id
	 * @param value new mapping id
	 */
	public void setID(Integer value){
		this.ID = value;
		this.dirty = true;
	}
	
	/**
	 * Shallow copy, so the clone keeps the dirty state the original had at that moment.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void setCATTREE(String value){
		this.CATTREE = value;
		this.dirty = true;
	}
	
	public String getSUBJECT(){
		return this.SUBJECT;
	}

	public void setClean() {
		this.dirty = false;
	}

	public String getSHORTNAME(){
		return this.SHORTNAME;
	}

	public void setSUBJECT(String value){
		this.SUBJECT = value;
		this.dirty = true;
	}
	
	public void setPARENTID(Integer value){
		this.PARENTID = value;
		this.dirty = true;
	}
	
	public boolean isDirty(){
		return this.dirty;
	}

	public String getCATDESC(){
		return this.CATDESC;
	}
	
	public String getCATTREE(){
		return this.CATTREE;
	}
	
	public void setSHORTNAME(String value){
		this.SHORTNAME = value;
		this.dirty = true;
	}

	public void setCATID(Integer value){
		this.CATID = value;
		this.dirty = true;
	}
	
	public Integer getPARENTID(){
		return this.PARENTID;
	}

	public Integer getCATID(){
		return this.CATID;
	}

}
