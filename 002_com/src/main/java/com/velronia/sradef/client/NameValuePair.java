/*
 * A mutable holder for one form field's name and value, which FormEncoder reads; values, including
 * null, are stored as given.
 */
package com.velronia.sradef.client;

public class NameValuePair {
	private String name;
	private String value;

	public NameValuePair( String name, String value ) {
		this.name = name;
		this.value = value;
	}
	
	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}
	
	public void setValue( String value ) {
		this.value = value;
	}
	
	public void setName( String name ) {
		this.name = name;
	}
}
