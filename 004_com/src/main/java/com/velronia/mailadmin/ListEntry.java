/*
 * Holds a named list of members with an enabled flag and converts it to and from one delimited
 * string. serialize writes name, joined members and flag in that order, and the string constructor
 * splits them back. Both use the same SEPARATOR, and both rely on the TokenHolder and TGlob
 * helpers.
 */
package com.velronia.mailadmin;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;

import unnamed.StringDecoder;

public class ListEntry {
	
	private static final String SEPARATOR								= "" ;

	private String[] members;
	private boolean enabled;
	private String name;
	
	/**
	 * Returns this information as a serialized string
	 * @return
	 */
	public String serialize() {
		StringBuilder sb = new StringBuilder();
		// The order here must match the indices the parsing constructor reads: token 0 is the
		// name, token 1 the members, token 2 the flag.
		sb.append( name ).append( SEPARATOR );
		sb.append( TGlob.arrayToStr( members, SEPARATOR ) ).append( SEPARATOR );
		sb.append( enabled );
		return sb.toString();		
	}
	public String[] getMembers() {
		return members;
	}
	public String joinMembers() {
		return TGlob.arrayToStr( members, SEPARATOR );
	}

	/**
	 * Parses a string produced by {@link #serialize()}
	 * @param serialized
	 * @throws InvalidInputException
	 */
	public ListEntry( String serialized ) throws InvalidInputException {
		if ( serialized == null || serialized.isEmpty() ) {
			throw new InvalidInputException( StringDecoder.decode( "" ) );
		}
		
		TokenHolder dl = new TokenHolder( serialized, SEPARATOR, true );
		// Fewer than three tokens means name, members or flag is missing, so the input is rejected
		// rather than partly read.
		if ( dl.size() < 3 ) {
			throw new InvalidInputException( StringDecoder.decode( "" ) );
		}
		name			= dl.get( 0 );
		members		= new TokenHolder( dl.get( 1 ), SEPARATOR  ).toArray( true );
		// enabled is true only when the third token equals the decoded constant, and equals is
		// case-sensitive. Any other text, including the "false" that a disabled entry serializes,
		// yields false.
		enabled 		= dl.get( 2 ).equals( StringDecoder.decode( "" ) );
	}
	
	public String getName() {
		return name;
	}
	
	public ListEntry( String name, String[] members, boolean enabled ) {
		this.name = name;
		// Stores the caller's array itself, so later changes to it show through getMembers,
		// joinMembers and serialize.
		this.members = members;
		this.enabled	= enabled;		
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setMembers(String[] members) {
		this.members = members;
	}

}
