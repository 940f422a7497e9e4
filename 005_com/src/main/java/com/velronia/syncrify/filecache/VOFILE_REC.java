/*
 * Serializable record of one file's name, path, size, LMD, state, MD5 and MD5 time, with a dirty
 * flag. Every setter raises the flag, and setClean lowers it, so callers can tell whether any
 * field changed since the last reset.
 */
package com.velronia.syncrify.filecache;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOFILE_REC implements Serializable, Cloneable {
	/**
	 * Starts false on construction; each setter sets it true, and only setClean clears it.
	 */
	protected boolean dirty = false;
	
	protected String org_FILE_NAME;
	protected String FILE_NAME;
	protected String org_FILE_PATH;
	protected String FILE_PATH;
	protected Long SIZE;
	protected Timestamp MD5_TIME;
	protected Long LMD;
	protected Short STATE;
	protected String MD5;

	public VOFILE_REC() {
	}
	
	public String getMD5() {
		return MD5;
	}

	public Short getSTATE() {
		return STATE;
	}

	public Long getLMD() {
		return LMD;
	}
	
	public void setSTATE(Short STATE) {
		this.STATE = STATE;
		dirty = true;
	}
	
	public String getFILE_NAME() {
		return FILE_NAME;
	}
	
	/**
	 * Resets the change flag without touching any field value, so it belongs after the changes
	 * have been handled.
	 */
	public void setClean() {
		dirty = false;
	}
	
	public void setLMD(Long LMD) {
		this.LMD = LMD;
		dirty = true;
	}

	public String getFILE_PATH() {
		return FILE_PATH;
	}

	public void setMD5_TIME(Timestamp MD5_TIME) {
		this.MD5_TIME = MD5_TIME;
		dirty = true;
	}

	public Long getSIZE() {
		return SIZE;
	}

	public boolean isDirty(){ 
		return dirty; 
	}

	public void setFILE_PATH(String FILE_PATH) {
		this.FILE_PATH = FILE_PATH;
		dirty = true;
	}

	public void setSIZE(Long SIZE) {
		this.SIZE = SIZE;
		dirty = true;
	}
	
	/**
	 * Object.clone makes a shallow copy, so the clone shares the same Timestamp and other field
	 * references and also copies the current dirty flag.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public Timestamp getMD5_TIME() {
		return MD5_TIME;
	}
	
	public void setFILE_NAME(String FILE_NAME) {
		this.FILE_NAME = FILE_NAME;
		dirty = true;
	}

	public void setMD5(String MD5) {
		this.MD5 = MD5;
		dirty = true;
	}

}
