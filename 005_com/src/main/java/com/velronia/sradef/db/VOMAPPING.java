/*
 * Value object for a content mapping with its own id, category and parent ids, a site name, text
 * fields, a content file name, an access key and two timestamps. Each setter stores the value and
 * sets dirty to true, so a caller can test isDirty after edits and call setClean to reset it.
 */
package com.velronia.sradef.db;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOMAPPING implements Serializable, Cloneable{

	protected String		CONTENTFILE;	
	protected Integer		PARENTID;
	/**
	 * LASTMODIFIED and CREATEDON are mutable Timestamp objects stored by reference by their
	 * setters.
	 */
	protected Timestamp		LASTMODIFIED;
	protected String		KEYWORD;
	protected String		ACCESSKEY;
	protected Integer		CATID;
	protected Timestamp		CREATEDON;
	protected String		SITENAME;
	/**
	 * Raised by every setter, even one passing the current value: setSUBJECT(s) on a clean object
	 * whose SUBJECT is already s still leaves isDirty true.
	 */
	protected boolean		dirty = false;
	/**
	 * No accessor here; setID changes only ID, not this field.
	 */
	protected Integer		org_ID;
	protected String		DESCRIPTION;
	protected String		SHORTNAME;
	protected String		SUBJECT;
	protected Integer		ID;
	
	public Integer getPARENTID(){
		return this.PARENTID;
	}

	public boolean isDirty(){
		return this.dirty;
	}
	
	public void setACCESSKEY(String value){
		this.ACCESSKEY = value;
		this.dirty = true;
	}

	public String getSUBJECT(){
		return this.SUBJECT;
	}
	
	public String getKEYWORD(){
		return this.KEYWORD;
	}
	
	public Timestamp getLASTMODIFIED(){
		return this.LASTMODIFIED;
	}

	public void setLASTMODIFIED(Timestamp value){
		this.LASTMODIFIED = value;
		this.dirty = true;
	}

	public void setCREATEDON(Timestamp value){
		this.CREATEDON = value;
		this.dirty = true;
	}

	public String getSHORTNAME(){
		return this.SHORTNAME;
	}
	
	public void setKEYWORD(String value){
		this.KEYWORD = value;
		this.dirty = true;
	}
	
	public void setCONTENTFILE(String value){
		this.CONTENTFILE = value;
		this.dirty = true;
	}
	
	public void setID(Integer value){
		this.ID = value;
		this.dirty = true;
	}
	
	public Integer getID(){
		return this.ID;
	}
	
	public String getDESCRIPTION(){
		return this.DESCRIPTION;
	}

	public String getCONTENTFILE(){
		return this.CONTENTFILE;
	}
	
	public String getSITENAME(){
		return this.SITENAME;
	}
	
	public void setSUBJECT(String value){
		this.SUBJECT = value;
		this.dirty = true;
	}
	
	public Timestamp getCREATEDON(){
		return this.CREATEDON;
	}
	
	public void setDESCRIPTION(String value){
		this.DESCRIPTION = value;
		this.dirty = true;
	}
	
	public Integer getCATID(){
		return this.CATID;
	}

	public void setSHORTNAME(String value){
		this.SHORTNAME = value;
		this.dirty = true;
	}
	
	public void setClean() {
		this.dirty = false;
	}

	public void setPARENTID(Integer value){
		this.PARENTID = value;
		this.dirty = true;
	}
	
	public void setCATID(Integer value){
		this.CATID = value;
		this.dirty = true;
	}
	
	public void setSITENAME(String value){
		this.SITENAME = value;
		this.dirty = true;
	}

	/**
	 * Object.clone copies fields shallowly, so both copies share the Timestamp objects and start
	 * with the same dirty flag.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public String getACCESSKEY(){
		return this.ACCESSKEY;
	}
}
