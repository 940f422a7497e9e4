/*
 * Holds a record's shared fields, with getters and setters that track changes through two separate
 * flags. Setters for id, count, name, label, description and updatedAt raise modified, while
 * setters for title, status, note, createdTime, updatedTime and owner raise dirty. Each flag is
 * reset only by its own clear method. savedId and code have no accessors here and are reached by
 * subclasses through protected access.
 */
package com.velronia.sradef.records;

import java.io.Serializable;
import java.sql.Timestamp;

public class BaseRecord implements Serializable, Cloneable {

	/**
	 * savedId has no getter or setter in this class, so subclasses maintain it directly.
	 */
	protected Integer id, savedId, count;

	protected String name, label, description;
	protected Timestamp updatedAt;

	/**
	 * Only the first group of setters raises this flag, and it stays set until clearModified or a
	 * subclass resets it.
	 */
	protected boolean modified = false;

	/**
	 * Clear the modified flag
	 * 
	 */
	public void clearModified() {
		modified = false;
	}

	/**
	 * Obtain the clone of the current instance.
	 * 
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares its Timestamp and String
		// instances with this record and keeps the current values of both flags.
		return super.clone();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
		modified = true;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
		modified = true;

	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		modified = true;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
		modified = true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		modified = true;
	}

	public Timestamp getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Timestamp updatedAt) {
		this.updatedAt = updatedAt;
		modified = true;

	}

	public boolean isModified() {
		return modified;
	}


	protected Timestamp updatedTime;
	protected String note;

	protected String owner;

	protected Timestamp createdTime;

	protected String title;
	protected String code;

	/**
	 * Separate from modified: only the setters below raise it, so changing name or id leaves
	 * isDirty false and changing title leaves isModified false.
	 */
	protected boolean dirty = false;
	protected String status;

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
		// Leaves modified untouched, so clearing both change groups needs both clearModified and
		// clearDirty.
		this.dirty = false;
	}

	public String getStatus() {
		return this.status;
	}

}
