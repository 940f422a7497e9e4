/*
 * Plain holder for one setting: its name, its value as text and its type code, one of the four CT_
 * constants AppConfig accepts; no checks are made here.
 */
package com.velronia.sradef.config;

public class ConfigHolder {
	public final static short CT_BOOLEAN = 4;
	public final static short CT_LONG = 2;
	public final static short CT_DOUBLE = 3;
	public final static short CT_STRING = 1;
	
	private String name;
	private String value;
	private short type;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public short getType() {
		return type;
	}

	public void setValue(String string) {
		value = string;
	}

	public void setType(short b) {
		type = b;
	}


	public void setName(String string) {
		name = string;
	}

}
