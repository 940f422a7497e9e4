/*
 * Holds one named entry with slot, version, timestamp and a pipe-separated value list; two entries
 * are equal when their keys are equal, and getValues splits valuesCsv on the pipe.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.TGlob;

import java.util.List;

public class TokenEntry {
	TokenEntry(){
		
	}
	int slot;
	
	String name;
	String valuesCsv;
	long timestamp;
	
	int version;
	
	String key;
	
	public boolean equals(Object obj) {
		if (obj instanceof TokenEntry) 
			return ((TokenEntry)obj).key.equals(key);
		return false;
	}
	
	public int hashCode() {
		return name.hashCode();
	}
	
	public String toString() {
		return key.toString();
	}
	
	List<String> getValues(){
		
		return TGlob.csvToList(valuesCsv, "|");
	}
}
