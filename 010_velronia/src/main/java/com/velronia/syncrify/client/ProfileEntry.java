/*
 * Holds one profile entry as a numeric kind plus flags and converts it to and from a token string.
 * Kinds one and seven carry a name, folder and path; every other kind carries an index and text
 * content. A timestamp that setContent can refresh drives isExpired.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommandLine;

import unnamed.StringDecoder;

public class ProfileEntry {
	public static final int KIND_NONE  = -1;
	public static final int KIND_ZERO  = 0;
	public static final int KIND_ONE   = 1;
	public static final int KIND_TWO   = 2;
	public static final int KIND_THREE = 3;
	public static final int KIND_FOUR  = 4;
	public static final int KIND_FIVE  = 5;
	public static final int KIND_SIX   = 6;
	public static final int KIND_SEVEN = 7;
	
	private String path;
	private String name;
	private String folder;
	private int type;
	private String content;
	private long timestamp = 0;
	private int index = 0;
	private int flags;
		
	public ProfileEntry( int n1, int n2, int n3, String s ) {
		this.type = n1;
		this.flags = n2;
		this.index = n3;
		this.content = s;		
	}
	
	public ProfileEntry( int n1, int n2 ) {
		this.type = n1;
		this.flags = n2;
		this.index = 0;
		this.content = "";
	}
	
	public ProfileEntry( String s ) throws VelroniaException {
		parse( s );		
	}
	
	/**
	 * Always builds a kind-two entry: n1 becomes the flags and n2 the index.
	 */
	public ProfileEntry( int n1, int n2, String content ) {
		this.type = KIND_TWO;
		this.flags = n1;
		this.index = n2;
		this.content = content;		
	}	

	/**
	 * isFile picks kind one, otherwise kind seven; index stays 0 and content stays null.
	 */
	public ProfileEntry( boolean isFile, int flags, String name, String folder, String path ) { 
		this.type = ( isFile ) ? KIND_ONE : KIND_SEVEN; 
		this.name = name;
		this.folder = folder;
		this.path = path;
		this.flags = flags;
	}
	
	public String getPath() {
		return path;
	}
	
	public int getType() {
		return type;
	}
	
	public int getFlags() {
		return flags;
	}
	
	public String getName() {
		return name;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getFolder() {
		return folder;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setPath( String p ) {
		this.path = p;
	}
	
	public void setName( String s ) {
		this.name = s;
	}
	
	public void setIndex( int n ) {
		this.index = n;
	}

	public void setFolder( String s ) {
		this.folder = s;
	}
	
	/**
	 * n is written as the kind, so an entry can be emitted under a kind other than its own. Kinds
	 * one and seven write name, folder and path. Other kinds write index and content, with null
	 * content treated as empty and longer content cut to 500 characters (1200 characters give
	 * 500).
	 */
	public String serialize( int n ) {
		final int maxChars = 500;
		String s;
		if ( content == null ) {
			s = "";			
		} else if ( content.length() > maxChars ) {			
			s = content.substring( 0, maxChars );
		} else {
			s = content;			
		}
		if ( s.length() == 0 ) s = "";		
		if ( n == KIND_ONE || n == KIND_SEVEN ) {
			return n + "" + flags + "" + name  + "" + folder  + "" + path;
		} else {
			return n + "" + flags + "" + index + "" + s;
		}
	}
	
	public byte[] toBytes() {
		return toBytes( type );
	}
	
	@Override
	public String toString() {
		return serialize( type );
	}
	
	public byte[] toBytes( int n ) {
		return serialize( n ).getBytes();
	}
	
	private void parse( String s ) throws VelroniaException {
		final CommandLine cl = new CommandLine( s, "" );
		// Input with fewer than four tokens is rejected before any field changes.
		if ( cl.getCount() < 4 ) {
			throw new VelroniaException( StringDecoder.decode("") + s );
		}
		try {
			type    = Integer.parseInt( cl.getToken( 0 ) );
			if ( type == KIND_ONE || type == KIND_SEVEN ) {
				flags   = Integer.parseInt( cl.getToken( 1 ) );
				name    = cl.getToken( 2 );		
				folder  = cl.getToken( 3 );
				path    = cl.getToken( 4 );
			} else {
				flags   = Integer.parseInt( cl.getToken( 1 ) );
				index   = Integer.parseInt( cl.getToken( 2 ) );
				content = cl.getRemaining( 2 );
			}								
		} catch ( NumberFormatException e ) {
			throw new VelroniaException( StringDecoder.decode("") + s );
		}		
	}
	
	public void setContent( String newContent, boolean changeTimestamp ) {
		this.content = newContent;
		if ( changeTimestamp ) {
			this.timestamp = System.currentTimeMillis();
		}
	}
	
	/**
	 * True once the timestamp is more than 60000 ms (one minute) old. An entry whose timestamp was
	 * never set keeps 0, so it counts as expired at once.
	 */
	public boolean isExpired() {
		final int expiredAfter = 60000;
		if ( timestamp < ( System.currentTimeMillis() - expiredAfter ) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Copies every field into a new entry of the given kind; the timestamp is carried over, so the
	 * copy expires when the original does.
	 */
	public ProfileEntry copyWithType( int n1 ) {
		ProfileEntry pe = new ProfileEntry( n1, flags, index, content );
		pe.timestamp = timestamp;
		pe.path      = path;
		pe.folder    = folder;
		pe.name      = name;
		return pe;
	}
}
