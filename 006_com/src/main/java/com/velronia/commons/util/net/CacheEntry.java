/*
 * Holds cached data for one host: a type, free text and an ordered list of values. toString
 * returns the host, which DnsCache uses as the map key.
 */
package com.velronia.commons.util.net;

import java.util.ArrayList;
import java.util.List;

public class CacheEntry {
	private String host;
	private String type;
	private List<String> values;
	private String text;

	public CacheEntry(String host){
		this.host = host;
		this.type = null;
		
		values = new ArrayList<String>(10);
	}
	
	public String toString(){
		return host;
	}
	
	public void setText(String text){
		this.text = text;
	}
	public void addValue(String value){
		values.add(value);
	}
	
	public String getHost() {
		return host;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * An empty list comes back as null, so callers must null-check instead of testing the size.
	 */
	public List<String> getValues(){
		if( values.size() == 0 ) {
			return null;
		}
		return values;
	}	
}
