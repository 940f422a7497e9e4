package com.velronia.sradef.records;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 *  Record with change tracking
 */
public class BaseRecord implements Serializable, Cloneable {

	protected String description;

	protected Timestamp updatedTime;
	protected String note;

	protected String owner;

	protected Timestamp createdTime;

	protected String title;
	protected String code;

	protected boolean dirty = false;
	protected String status;
	protected String label;

	public String getDescription() {
		return this.description;
	}

	public Timestamp getUpdatedTime() {
		return this.updatedTime;
	}

	public Timestamp getCreatedTime() {
		return this.createdTime;
	}

	public String getOwner() {
		return this.owner;
	}

	public String getTitle() {
		return this.title;
	}

	public String getNote() {
		return this.note;
	}

	/**
	 *  Tells whether any field in the object has been modified
	 */
	public boolean isDirty() {
		return this.dirty;
	}

	public void setTitle(final String title) {
		this.title = title;
		this.dirty = true;
	}

	public void setStatus(final String status) {
		this.status = status;
		this.dirty = true;
	}

	/**
	 *  Sets note
	 */
	public void setNote(final String note) {
		this.note = note;
		this.dirty = true;
	}

	public void setDescription(final String description) {
		this.description = description;
		this.dirty = true;
	}

	public void setCreatedTime(final Timestamp createdTime) {
		this.createdTime = createdTime;
		this.dirty = true;
	}

	/**
	 *  Sets the update time
	 */
	public void setUpdatedTime(final Timestamp updateTime) {
		this.updatedTime = updateTime;
		this.dirty = true;
	}

	public void setOwner(final String owner) {
		this.owner = owner;
		this.dirty = true;
	}

	/**
	 *  Resets the modified flag
	 */
	public void clearDirty() {
		this.dirty = false;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(final String label) {
		this.label = label;
		this.dirty = true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getStatus() {
		return this.status;
	}

}
