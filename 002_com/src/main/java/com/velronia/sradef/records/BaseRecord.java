package com.velronia.sradef.records;

import java.io.Serializable;
import java.sql.Timestamp;

public class BaseRecord implements Serializable, Cloneable {

	protected Integer id, savedId, count;

	protected String name, label, description;
	protected Timestamp updatedAt;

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

}
