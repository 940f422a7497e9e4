/*
 * Holds the columns of one file row as plain fields with getters and setters. Each setter also
 * sets dirty, and setClean is the only method in this class that clears it. org_FILENAME and
 * org_FOLDERID are kept next to the key fields for subclasses.
 */
package com.velronia.syncrify.cloud;

import java.io.Serializable;
import java.sql.Timestamp;

public class VOCFILES implements Serializable, Cloneable {
	protected Long LMD;
	protected String ACTION;
	protected Timestamp UPLOADED_ON;
	protected Long SIZE;
	protected String org_FILENAME;
	protected Integer org_FOLDERID;
	protected boolean dirty = false;
	protected String MD5;
	protected String FILENAME;
	protected Integer FOLDERID;

	public void setClean() {
		this.dirty = false;
	}

	public Long getSIZE() {
		return this.SIZE;
	}

	public void setACTION(String action) {
		this.ACTION = action;
		this.dirty = true;
	}

	public String getFILENAME() {
		return this.FILENAME;
	}

	public String getACTION() {
		return this.ACTION;
	}

	public void setUPLOADED_ON(Timestamp uploadedOn) {
		this.UPLOADED_ON = uploadedOn;
		this.dirty = true;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	public Integer getFOLDERID() {
		return this.FOLDERID;
	}

	public void setLMD(Long lmd) {
		this.LMD = lmd;
		this.dirty = true;
	}

	public String getMD5() {
		return this.MD5;
	}

	public void setFILENAME(String fileName) {
		this.FILENAME = fileName;
		this.dirty = true;
	}

	public void setMD5(String md5) {
		this.MD5 = md5;
		this.dirty = true;
	}

	public Long getLMD() {
		return this.LMD;
	}

	/**
	 * super.clone copies field by field, so a clone shares the Timestamp object held in
	 * UPLOADED_ON.
	 */
	@Override
	public Object clone()
			throws CloneNotSupportedException {
		return super.clone();
	}

	public void setSIZE(Long size) {
		this.SIZE = size;
		this.dirty = true;
	}

	public void setFOLDERID(Integer folderId) {
		this.FOLDERID = folderId;
		this.dirty = true;
	}

	public Timestamp getUPLOADED_ON() {
		return this.UPLOADED_ON;
	}
}
