/*
 * Holds a name and value pair that code in the package can change, rendered as text by toString.
 */
package com.velronia.util;

import unnamed.StringDecoder;

class NamedValue{

	private Object value;
	private String name;

	NamedValue(String name, Object value){
		this.name  = name;
		this.value = value;
	}

	@Override
	public String toString(){
		// value must be non-null here, since its toString is called.
		return StringDecoder.decode("") + name + StringDecoder.decode("") + value.toString();
	}
	
	void setValue(Object v){ value = v; }
	void setName(String n) { name = n; }

	Object getValue(){ return value; }
	String getName() { return name; }
}
