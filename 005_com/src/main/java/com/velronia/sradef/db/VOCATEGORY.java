/*
 * Value object for a category row whose setters all mark it dirty until setClean is called;
 * isDirty lets callers tell whether any field was set since then.
 */
package com.velronia.sradef.db;

import java.io.Serializable;

public class VOCATEGORY implements Serializable, Cloneable{

	protected String		SITENAME; 
	/**
	 * Has no accessor here, so only subclasses or code in this package can use it, and changing it
	 * does not raise the dirty flag.
	 */
	protected Integer		org_CATID;
	protected String		PARENTTREE;
	protected Integer		PARENTID;
	protected Integer		CATID;
	protected boolean		dirty = false;
	protected String		DESCRIPTION; 

	public void setPARENTID(Integer value){
		this.PARENTID = value;
		this.dirty = true;
	}

	public void setSITENAME(String value){
		this.SITENAME = value;
		this.dirty = true;
	}
	
	public Integer getCATID(){
		return this.CATID;
	}
	
	public void setDESCRIPTION(String value){
		this.DESCRIPTION = value;
		this.dirty = true;
	}

	/**
	 * Shallow copy: the clone starts with the same dirty flag.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public void setPARENTTREE(String value){
		this.PARENTTREE = value;
		this.dirty = true;
	}

	public void setClean() {
		this.dirty = false;
	}
	
	public String getSITENAME(){
		return this.SITENAME;
	}
	
	public void setCATID(Integer value){
		this.CATID = value;
		this.dirty = true;
	}

	public String getPARENTTREE(){
		return this.PARENTTREE;
	}
	
	public boolean isDirty(){
		return this.dirty;
	}

	public Integer getPARENTID(){
		return this.PARENTID;
	}

	public String getDESCRIPTION(){
		return this.DESCRIPTION;
	}
	
}
