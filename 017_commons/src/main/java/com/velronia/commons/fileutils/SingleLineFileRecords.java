package com.velronia.commons.fileutils;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * This class provides an implementation for handling a file, where each record is read and
 * processed through one line. Each line holds a key followed by one or more tokens.
 * A good example would be a file which has user id followed by list of domains
 * (one user with multiple domains).
 * 
 */
public abstract class SingleLineFileRecords {
	
	protected Hashtable<String, Set<String>> 	hashedEntries;
	protected StringBuffer 						invalidLines;
	protected boolean							dirty;
	
	/**
	 * Default constructor
	 */
	public SingleLineFileRecords() {
		
		invalidLines = new StringBuffer();
		hashedEntries = new Hashtable<String, Set<String>>();
		dirty = false;
		
		// This runs before any subclass constructor body, so getDataFile() and getDelimiter() must
		// not depend on subclass fields set in a constructor.
		readData();
		
	}

	/**
	 * Adds the value to the "set" of values for the key. Multiple values per key are stored. 
	 * It will not add duplicate entries.   
	 * 
	 * @param keyName
	 * @param oneSetEntry
	 * @throws InvalidInputException
	 */
	public void addRecord( String keyName, String oneSetEntry ) throws InvalidInputException {
		
		if ( oneSetEntry == null || keyName == null ) {
			throw new InvalidInputException( "keyName and/or oneSetEntry value cannot be null.");
		}
		
		validateInputs( keyName, oneSetEntry );
		
		if ( valuesAreCaseSensitive()) {
			oneSetEntry = oneSetEntry.toLowerCase();
		}
		
		// Keys are matched exactly and never lowercased. The Set silently ignores a value that is
		// already present.
		if ( hashedEntries.containsKey( keyName )) {
			hashedEntries.get( keyName ).add( oneSetEntry );
		} else {
			Set<String> aNewSet = new HashSet<String>();
			aNewSet.add( oneSetEntry );
			hashedEntries.put( keyName, aNewSet );
		}
		
		// Set even when the value was already present, so saveData rewrites the file anyway.
		dirty = true;
	}
	
	/**
	 * Tells whether the values are case sensitive. When this returns "true", values
	 * are converted to lower case before they are added. The default returns "false".
	 * 
	 * @return
	 */
	protected boolean valuesAreCaseSensitive() {
		return false;
	}
	/**
	 * Returns the total number of keys in the hashed entries.
	 * 
	 * @return
	 */
	public int getKeyCount() {
		return hashedEntries.size();
	}
	
	/**
	 * Returns the set of values corresponding to the provided key
	 * @param key
	 * @return
	 */
	public Set<String> getValuesFor( String key ) {
		// Returns the stored set itself, or null for an unknown key. Changes made through it are
		// saved but do not set dirty.
		return hashedEntries.get( key );
	}
	
	/**
	 * Reads the disk file and stores each entry into memory
	 */
	public void readData() {
		
		File inputFile = getDataFile();
		if ( inputFile.exists() == false )
			return;
		
		InputStream inputS;
		try {
			inputS = new FileInputStream( getDataFile() );
			Reader in	= new BufferedReader(new InputStreamReader( inputS, StandardCharsets.UTF_8) );
			LineNumberReader reader  = new LineNumberReader( in );
			
			String oneLine;
			while( true ) {
				oneLine = reader.readLine();
				if ( oneLine == null )
					break;
				
				// Trimming first means indented lines starting with "#" are also treated as
				// comments.
				oneLine = oneLine.trim();
				
				// check if there is an indication that this line should be commented out.
				if ( oneLine.startsWith( "#" ) == true )
					continue;
				
				TokenHolder tokens = new TokenHolder( oneLine, getDelimiter(), true );
				int totalTokens = tokens.getTokenCount();
				if ( totalTokens < 2 ) {	// at least two tokens please
					// Invalid and comment lines are kept only in memory. saveData writes back keys
					// and values only, so both are lost on the next save.
					invalidLines.append( oneLine ).append( TGlob.LINE_SEP );
					continue;
				}
				
				// The first token is the key
				String key = tokens.getTokenAt( 0 );
				
				// add the second, third, fourth, etc tokens in a set
				Set<String> values = new HashSet<String>(5);
				for ( int i = 1; i < totalTokens; i++ ) {
					String oneValue = tokens.getTokenAt( i );
					// Blank values are skipped, so a key whose values are all blank is stored with
					// an empty set.
					if ( oneValue.trim().length() > 0 )
						values.add( oneValue );
				}
				
				
				// A repeated key replaces the earlier line's set instead of merging with it.
				hashedEntries.put( key, values );
			}
			
			// close the file once we are done.
			reader.close();
			in.close();
			
		} catch ( IOException e ) {
			// Entries read before the error stay in memory.
			LoggingFW.log( 40000, this, "Unable to read " + inputFile + ". Error: " + e.getMessage() );
		}
	}
	
	/**
	 * Returns the delimiter to be used to separate multiple fields within a single line.
	 * @return string
	 */
	protected abstract String getDelimiter();
	
	/**
	 * Returns the file which will be used to store the data on disk.
	 * @return File object for data file.
	 */
	protected abstract File getDataFile();
	
	/**
	 * Saves all data back on disk.
	 * 
	 * NOTE: Make sure this method is synchronized
	 */
	public synchronized void saveData() {
		
		// An object that has only been read is never written back.
		if ( dirty == false )
			return;
		
		File outputFile = getDataFile();
		
		try {
			
			// The file is truncated before writing. Lines come out in Hashtable order, so the
			// original line order is not kept.
			FileOutputStream fo = new FileOutputStream( outputFile, false );
			OutputStream output = new BufferedOutputStream( fo );
			
			Enumeration<String> users = hashedEntries.keys();
			while ( users.hasMoreElements() ) {
				String oneUser = users.nextElement();
				Set<String> domains = hashedEntries.get( oneUser );

				StringBuffer oneLine= new StringBuffer();
				oneLine.append( oneUser ).append( getDelimiter() );
				oneLine.append( TGlob.setToString( domains, getDelimiter() ));
				oneLine.append( TGlob.LINE_SEP );

				// UTF-8 here matches the charset used by readData.
				output.write( oneLine.toString().getBytes( StandardCharsets.UTF_8 ) );
			}
			
			output.close();
			fo.close();
			
			// Cleared only after a complete write. If writing fails, dirty stays true so a later
			// call tries again.
			dirty = false;
			
		} catch ( IOException e) {
			LoggingFW.log( 40000, this, "Unable to save data to " + outputFile + ". Error: " + e.getMessage() );
		}
	}
	
	/**
	 * This is a good place to do some quick checks on the information being provided. For instance,
	 * consider you are reading an email address and a password. Check if the email address is
	 * valid or not. Derived classes can implement their own validation rules. The default implementation
	 * performs no validation on the inputs.
	 * 
	 * @param keyName
	 * @param oneSetEntry
	 * @throws InvalidInputException
	 */
	protected void validateInputs( String keyName, String oneSetEntry ) throws InvalidInputException{
		
	}
}
