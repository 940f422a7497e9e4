package com.velronia.sradef.config;

public class ConfigHolder{
	/**
	 * Use this to denote that the value is a String
	 */
	public final static short CT_STRING = 1;
	/**
	 * Use this to denote that the value is a long
	 */
	public final static short CT_LONG = 2;
	/**
	 * Use this to denote that the value is a double
	 */
	public final static short CT_DOUBLE = 3;	
	/**
	 * Use this to denote that the value is a boolean
	 */
	public final static short CT_BOOLEAN = 4;	
	
	private String name;
	private String value;
	private short type;
	public short getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public void setType(short type) {
		this.type = type;
	}
	public String getValue() {
		return value;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
