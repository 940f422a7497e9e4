/*
 * Records one indexed file as a path key plus its last-modified time, and converts that record to
 * and from a length-prefixed text form so several entries can sit one after another on a single
 * line. Because equality comes from FilePathKey, two entries for the same path match even when
 * their times differ.
 */
package com.velronia.filesigdb;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class FileSigEntry extends FilePathKey {
	private static final char ENTRY_SEPARATOR = '|';
	private static final char HASH_SEPARATOR = '#';
	private static final String EMPTY_STRING = "";

	protected long lastModified;

	/**
	 * A null or empty string leaves name and parentPath null; otherwise the fields come from
	 * parse, and a failed parse also leaves them unset.
	 */
	public FileSigEntry( String filePathIdentifier ) {
		if( filePathIdentifier != null && !filePathIdentifier.isEmpty() ) {
			parse( filePathIdentifier );
		}
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

    /**
     * A null file leaves every field unset; a file with no parent gets an empty parent path, which
     * getFile then treats as a bare name.
     */
    public FileSigEntry( File file){
		if ( file == null )
			return;

		try {
            name = file.getName().getBytes( "UTF-8" );            
            parentPath = file.getParentFile() != null ? file.getParentFile().getAbsolutePath().getBytes( "UTF-8" ) : EMPTY_STRING.getBytes( "UTF-8" ); 
        } catch (UnsupportedEncodingException e ) {
            name = file.getName().getBytes();            
            parentPath = file.getParentFile() != null ? file.getParentFile().getAbsolutePath().getBytes() : EMPTY_STRING.getBytes(); ;
        }		
        
        lastModified = file.lastModified();
	}

    public FileSigEntry( String fileName, String parentPath, long lastModified ){
		try {
            name = fileName.getBytes( "UTF-8" );            
            this.parentPath = parentPath.getBytes( "UTF-8" ); 
        } catch (UnsupportedEncodingException e ) {
            name = fileName.getBytes();
            this.parentPath = parentPath.getBytes();
        }		
        
        this.lastModified = lastModified;
	}

	public File getFile() {
        if( parentPath == null || parentPath.length == 0 ) {
            return new File( getName() );
        } else {
            return new File( getParentPath(), getName() );
        }
	}
	
	/**
	 * For lastModified 5, name a.txt and parent /d the body is 5|a.txt|/d, ten characters, so the
	 * result is 10#5|a.txt|/d; the length prefix lets parse cut the entry out without relying on
	 * the separators.
	 */
	public String serialize() {
        StringBuffer line = new StringBuffer();
        
        // Important note: This is the order by which "parse" method expects fields 
        line.append( lastModified )
        	.append( ENTRY_SEPARATOR )
        	.append( getName() )
        	.append( ENTRY_SEPARATOR )
        	.append( getParentPath() );
        
		StringBuffer sb = new StringBuffer() ;
		sb.append( line.length() )
		  .append( HASH_SEPARATOR )
		  .append( line.toString() );
		
        return sb.toString();
	}
	
	/**
	 * Parses one entry of the form length#lastModified|name|parentPath
	 * and returns the number of characters consumed, or 0 on failure
	 */
	public int parse( String filePathIdentifier ) {
		if ( filePathIdentifier == null || filePathIdentifier.isEmpty() )
			return 0;

		String line = null;
		CommandLine cmdLine;

		int entryLength;
		try {
			// For 10#5|a.txt|/d followed by more text, ix is 2, the body is the ten characters
			// after the hash, and 13 is returned, the count consumed, so a caller can drop that
			// prefix and parse the next entry.
			int ix = filePathIdentifier.indexOf( HASH_SEPARATOR );
			entryLength = Integer.parseInt( filePathIdentifier.substring( 0, ix ) );

			line = filePathIdentifier.substring(ix+1, entryLength+ix+1);

			cmdLine = new CommandLine(line, ENTRY_SEPARATOR, true);

			lastModified = Long.parseLong(cmdLine.getArgument(0));
			
			name = cmdLine.getArgument( 1 ).getBytes( "UTF-8" );
			parentPath = cmdLine.getArgument( 2 ).getBytes( "UTF-8" );
			return ix + entryLength + 1;
		} catch (Exception e) {
			// Print the error
			LoggingFW.log(10000, EMPTY_STRING,
					StringDecoder.decode( "" )
							+ filePathIdentifier + StringDecoder.decode( "" ) + e.getMessage());
			// Any failure, including a missing hash, a bad number or text shorter than the stated
			// length, ends in 0, which the loop in parseEntries takes as the end of the line.
			return 0;
		} 
	}
}
