/*
 * Encodes and decodes version information in file names: a base name, a marker, three numeric
 * fields (a version, a timestamp or length, and a kind) and a shared suffix. The static helpers
 * build such names and test or strip the suffix. The String constructor parses a name back into
 * the three fields, and versionedFile rebuilds a name from them. The static suffix is mutable and
 * read by every helper, so changing it changes which names are built, matched and parsed.
 * Instances sort with the highest version first, and describe renders the base time with an
 * optional version number.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.syncrify.client.Messages;

import java.io.File;

public class FileVersion implements Comparable<FileVersion> {
	
	protected int version;
	protected long timestamp;
	protected long baseTime;
	protected int kind;
	/**
	 * Shared by all instances and static helpers; getSuffix puts a fixed marker before it and the
	 * result is used as the pattern for matching names.
	 */
	public static String suffix = "";

	public static boolean isValidName( String name ) {
		return RegexUtil.matches( name, getSuffix() );
	}
	
	public static String getSuffix() {
		return unnamed.F.c("") + suffix;
	}
	
	
	public static File buildFileName( File basis, int version, int kind ) {
		// The second numeric field is the basis file's current length, read at call time, where
		// versionedFile writes the stored timestamp instead.
		return new File( basis.getParentFile(), basis.getName() + unnamed.F.c("") + version + "" + basis.length() + "" + kind + FileVersion.suffix );
	} 

	public File versionedFile( File basis ) {
		return new File( basis.getParentFile(), basis.getName() + unnamed.F.c("") + version + "" + timestamp + "" + kind + FileVersion.suffix );
	} 

	public static String stripSuffix(String string ) {
		
		if( string.endsWith( suffix )  ) {
			int dot;
			// A dot at index 0 is not treated as a separator, so such a name is returned unchanged
			// even when it ends with the suffix.
			if( ( dot = string.lastIndexOf('.')) > 0 ) {
				return string.substring( 0, dot) ;
			}
		}
		return string;
		
		
	}
	
	public FileVersion() {
		// -1 marks each field as unset; describe checks for a version of -1 to leave the version
		// number out.
		version = -1;
		timestamp = -1;
		kind = -1;
	}
	
	/**
	 * Parses version, timestamp and kind from the part of the name after the last dot
	 * @param name
	 * @throws InvalidInputException if the name does not match or the fields are not numeric
	 */
	public FileVersion( String name ) throws InvalidInputException {
		
		if( !RegexUtil.matches( name, getSuffix() ) ) {
			throw new InvalidInputException( name + unnamed.F.c(""));
		}
		
		int dot;
		if( ( dot = name.lastIndexOf('.')) == -1 ) {
			throw new InvalidInputException( name + unnamed.F.c("") );
		}
		
		String ver = name.substring( dot+1);
		TokenHolder fields = new TokenHolder(ver, "" );
		
		try {
			version = Integer.parseInt( fields.getTokenAt(0) );
			timestamp = Long.parseLong(fields.getTokenAt( 1));  
			kind = Integer.parseInt( fields.getTokenAt( 2));  
		} catch( Exception e ) {
			// Catches any failure from the three parses, including a missing token, so callers
			// only ever see InvalidInputException.
			throw new InvalidInputException( name + unnamed.F.c("") + e.getMessage() );
		}
		
	}
	
	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getKind() {
		return kind;
	}
	
	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setBaseTime( long baseTime) {
		this.baseTime = baseTime;
	}
	
	public long offsetTime( int offset ) {
		return baseTime + offset;
	}
	
	public String describe() {
		if( version == -1 ) {
			StringBuilder sb = new StringBuilder()
			.append( CommonUtil.formatDate(baseTime)).append( unnamed.F.c("")).append( 
					Messages.getInstance().lookup( unnamed.F.c("") ));
			return sb.toString();
		}
		StringBuilder sb = new StringBuilder()
			.append( CommonUtil.formatDate(baseTime)).append( unnamed.F.c("")).append( 
				Messages.getInstance().lookup( unnamed.F.c("") )).append( " ").append( version );
		
		return sb.toString();
			
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder( version + "" + timestamp + "" + baseTime );
		return sb.toString();
	}

	public boolean isPrimary() {
		if( this.kind == 1 ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Orders by descending version
	 */
	@Override
	public int compareTo(FileVersion o) {
		// Higher versions sort first: with versions 3 and 5, the 5 comes before the 3. Equal
		// versions compare as 0 whatever their timestamp or kind.
		if( o.version < version ) {
			return -1;
		} 
		if( o.version > version ) {
			return 1;
		}
		return 0;
	}
	
}
