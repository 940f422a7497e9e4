/*
 * Holds a mutable value, name, label and count. Only the value is set by the constructor, so name
 * and label start as null and count starts at zero until their setters are called.
 */
package com.velronia.cifs;

/**
 * An item holding a value, a name, a label and a count.
 */
public class Item {
	
	public static final int CODE = 1222;
	
	private String value;
	private String name;
	private String label;
	private int count;
	
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}

	public Item(String value) {
		this.value = value;
	}
	
}
