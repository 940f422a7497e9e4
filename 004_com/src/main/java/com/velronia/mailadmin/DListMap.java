/*
 * Parses a payload XML string into a map from each DList child's key to its text. The constructor
 * does all the work, so a DListMap exists only if parsing succeeded.
 */
package com.velronia.mailadmin;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.xml.XmlConfig;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import unnamed.StringDecoder;

public class DListMap {
	
	/** Entries read from the payload's DLists element */
	private Map<String, String> lists = new Hashtable<String, String>( );
	
	/**
	 * Returns the map of entries read from the payload
	 * @return
	 */
	public Map<String, String> getLists() {
		// Returns the field itself, so changes a caller makes to the map change this object.
		return lists;
	}

	public int size() {
		return lists.size();
	}
	
	public DListMap( String payloadXml ) throws InvalidInputException {
		parse( payloadXml );
	}
	/**
	 * Input that XmlConfig cannot load throws here. Each pair from getChildMap is then copied into
	 * a Hashtable, which throws NullPointerException on a null key or value.
	 */
	private void parse( String payloadXml ) throws InvalidInputException {
		XmlConfig xmlConfig = new XmlConfig( payloadXml );
		if ( !xmlConfig.isLoaded() ) {
			throw new InvalidInputException( StringDecoder.decode( "" ) );
		}		
		Map<String, String> parsed = xmlConfig.getChildMap( "DLists", "DList" ) ;
		Iterator<String> keyIterator = parsed.keySet().iterator();
		while ( keyIterator.hasNext() ) {
			String key = keyIterator.next();
			String val = parsed.get( key );
			this.lists.put( key, val );
		}		
	}
}
