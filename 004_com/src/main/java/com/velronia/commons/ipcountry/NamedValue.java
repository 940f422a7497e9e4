/*
 * Holds a name and a value string. Instances order by value alone, so sorting ignores the name,
 * and compareTo throws if either value is null.
 */
package com.velronia.commons.ipcountry;

public class NamedValue implements Comparable<NamedValue>{ 

	private String value, name;
	
	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public NamedValue() { 
	}
	
	public int compareTo(NamedValue arg0) {
		return value.compareTo(arg0.value);
	}

	
	public NamedValue(String n, String p) { 
		this.name = n; 
		this.value = p; 
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String toString(){ 
		return name + unnamed.h.k("") + value;
	}
}
