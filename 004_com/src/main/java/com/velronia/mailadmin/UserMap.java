/*
 * Parses a payload XML string into a map from each User child's key to a ListEntry built from that
 * child's text. The constructor does all the parsing, and getUsers returns the map itself.
 */
package com.velronia.mailadmin;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.xml.XmlConfig;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import unnamed.StringDecoder;

public class UserMap {
	/**
	 * Collected users
	 */
	private Map<String, ListEntry> users = new Hashtable<String, ListEntry>( );	
	
	public Map<String, ListEntry> getUsers() {
		return users;
	}
	public UserMap( String payloadXml ) throws InvalidInputException {
		parse( payloadXml );		
	}
	public int size() {
		return users.size();
	}
	private void parse( String payloadXml ) throws InvalidInputException {
		XmlConfig xmlConfig = new XmlConfig( payloadXml );
		if ( !xmlConfig.isLoaded() ) {
			throw new InvalidInputException( StringDecoder.decode( "" ) );
		}		
		// This local map shadows the field of the same name; inside the loop, this.users is the
		// destination.
		Map<String, String> users = xmlConfig.getChildMap( "Users", "User" ) ;
		Iterator<String> keyIterator = users.keySet().iterator();
		while ( keyIterator.hasNext() ) {
			String key = keyIterator.next();
			String m = users.get( key ); // value is parsed as a serialized entry
			// If a value is not a valid serialized ListEntry, InvalidInputException ends the
			// constructor, so no partly filled UserMap reaches the caller.
			ListEntry le = new ListEntry( m );
			this.users.put( key,  le );
		}
	}
}
