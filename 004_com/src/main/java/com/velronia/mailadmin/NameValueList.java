package com.velronia.mailadmin;

import com.velronia.xeams.bean.NameValuePair;
import com.velronia.commons.util.TGlob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Serializes and deserializes NVP list.
 * Serialized string looks like "name,value\r\n..." 
 *
 */
public class NameValueList {
	/**
	 * The pairs in insertion order
	 */
	List<NameValuePair> pairs							= new ArrayList<NameValuePair>( );
	
	public NameValueList() {
	}
	
	/**
	 * Add a name and value pair to the end of the list. A null name is ignored; a null value is stored as "".
	 * @param name Attribute name being added
	 * @param value Atribute value
	 */
	public void add( String name, String value ) {
		if ( name == null ) {
			return;		
		}
		if ( value == null ) {
			value = "";
		}
		pairs.add( new NameValuePair( name, value ) );
	}
	
	/**
	 * Loads this object from the specified input serialized string
	 * @param serialized
	 */
	public NameValueList( String serialized ) {
		String[] sa = TGlob.breakLines( serialized );
		for ( String item : sa ) {
			NameValuePair nvp	= new NameValuePair();
			nvp.parse( item, "," );
			pairs.add( nvp );
		}
	}
	
	public String serialize() {
		StringBuffer sb = new StringBuffer();
		Iterator<NameValuePair> iterator = pairs.iterator();
		while ( iterator.hasNext() ) {
			NameValuePair n = iterator.next();
			sb.append( n.stringify(  ) ).append( "\r\n" );
		}
		return sb.toString();
	}
	public List<NameValuePair> getPairs() {
		return pairs;
	}
}
