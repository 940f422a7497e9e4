/*
 * A mutable name/value pair that FormEncoder writes out as one form field. Either part may be
 * reassigned after construction.
 */
package com.velronia.sradef.client;

public class FormParam {
	private String value;
	private String name;

	public String getName() { return this.name; }
	public String getValue() { return this.value; }
	public void setName(String value) { this.name = value; }
	public void setValue(String value) { this.value = value; }

	public FormParam(String name, String value){
		this.name = name;
		this.value = value;
	}
}
