package com.velronia.sradef.records;

import java.io.Serializable;

/**
 *  Name-value property with change tracking
 */
public class NamedValue implements Serializable, Cloneable {
	protected String key;

	protected String name;

	protected Integer count;
	protected String code;
	protected Integer position;
	protected String value;

	protected boolean modified = false;

	public Integer getPosition() {
		return this.position;
	}

	/**
	 *  Gets the identifier
	 */
	public String getKey() {
		return this.key;
	}

	/**
	 *  Gets the name part of the key value pair
	 */
	public String getName() {
		return this.name;
	}

	/**
	 *  Gets the the value of the key value pair
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 *  Tells whether any field in the object has been modified
	 */
	public boolean isModified() {
		return this.modified;
	}

	/**
	 *  Sets identifier
	 */
	public void setKey(final String key) {
		this.key = key;
		this.modified = true;
	}

	/**
	 *  Sets the name part of the key-value pair
	 */
	public void setName(final String name) {
		this.name = name;
		this.modified = true;
	}

	/**
	 *  Sets the value part of the key value pair
	 */
	public void setValue(final String value) {
		this.value = value;
		this.modified = true;
	}

	/**
	 *  Resets the modified flag
	 */
	public void clearModified() {
		this.modified = false;
	}

	public String getCode() {
		return this.code;
	}

	public void setPosition(final Integer position) {
		this.position = position;
		this.modified = true;
	}

	public void setCode(final String code) {
		this.code = code;
		this.modified = true;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
