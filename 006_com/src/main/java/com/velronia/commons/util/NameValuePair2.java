/*
 * Pairs a name with any value object; package-private setters let both be changed after
 * construction.
 */
package com.velronia.commons.util;

import unnamed.StringDecoder;

/**
 * Holds a name and its value.
 */
class NameValuePair2 {

	private Object value;
	private String name;
	
	
	String getName(){
		return name;
	}

	NameValuePair2(String name, Object value){
		this.name=name;
		this.value = value;
	}
	
	void setName(String name){
		this.name = name;
	}
	
	void setValue(Object value){
		this.value=value;
	}

	Object getValue(){
		return value;
	}
	
	@Override
	public String toString(){
		// value.toString() is called directly, so a null value makes toString throw
		// NullPointerException.
		return new StringBuilder(StringDecoder.decode("")).append(name).append(StringDecoder.decode("")).append(value.toString()).toString();
	}
	

}
