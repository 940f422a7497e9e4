/*
 * Mutable key and value pair ordered by key alone. Its combined form puts decoded text after both
 * the key and the value.
 */
package com.velronia.wefmanager.branding;

import static unnamed.StringDecoder.decode;

public class KeyValuePair implements Comparable<KeyValuePair>{
	public String key;
	public String value;
	
	public int compareTo( KeyValuePair other ){
		return key.compareTo(other.key );
	}
	public String combined(){ return key + decode("") + value + decode("");}
}
