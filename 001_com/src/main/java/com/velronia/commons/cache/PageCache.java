package com.velronia.commons.cache;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.fileio.FileOperations;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * <p>A persistent cache that stores key/value pairs in a file, one pair per line.</p>
 *
 * <p>Each key maps to a set of values.</p>
 *
 * <p>The <i>case sensitivity of the key</i> can be set. Similarly, the <i>case sensitivity of the value</i>
 * can be set. If not case sensitive, they are lowercased.</p>
 * <p>Items loaded should have both key and value. If an entry does not have both properties,
 * they will be ignored.</p>
 *
 * <p>A ConflictValidator can reject entries when the cache file is loaded.</p>
 */
public class PageCache {

	private static final String DEFAULT_SEPARATOR 	= "";
	private static final String SEPARATOR 			= "";

	private Map<String, Set<String>> entries = new Hashtable<String, Set<String>>();

	private File cacheFile;
	private boolean caseSensitiveKeys;
	private boolean caseSensitiveValues;
	private ConflictValidator validator;
	private String loadError;

	public PageCache( File cacheFile) throws InvalidInputException {
		this( cacheFile, new NullConflictValidator(), false, false);
	}

	public PageCache( File cacheFile, ConflictValidator validator, boolean caseSensitiveKeys, boolean caseSensitiveValues) throws InvalidInputException {
		if( cacheFile == null){
			throw new InvalidInputException( StringDecoder.decode(""));
		}

		this.cacheFile  		  = cacheFile;
		this.caseSensitiveKeys    = caseSensitiveKeys;
		this.caseSensitiveValues  = caseSensitiveValues;
		this.validator			  = validator;

		load( entries);
	}

	private boolean isBackupEnabled(){
		return System.getProperty( StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase( StringDecoder.decode(""));
	}

	/**
	 * Copy the file being cached to a new name
	 * @param cacheFile
	 */
	private void backup( File cacheFile){
		if( isBackupEnabled() == false){
			return;
		}
		deleteBackup( cacheFile);
		File backupFile = backupFile( cacheFile);
		FileOperations fi = FileSystemProbe.createOperations();
		if( fi.copyFile( cacheFile, backupFile) == false){
			LoggingFW.log( 40000, this, StringDecoder.decode("") + cacheFile + StringDecoder.decode("") + backupFile );
		}
	}

	/**
	 * Deletes the backup file
	 * @param cacheFile
	 * @return True in case of success
	 */
	private boolean deleteBackup( File cacheFile){
		File backupFile = backupFile( cacheFile);
		if( backupFile.exists() == false){
			return true;
		}
		if( backupFile.delete() == false){
			LoggingFW.log( 40000, this, StringDecoder.decode("") + backupFile + StringDecoder.decode(""));
			return false;
		}
		return true;
	}

	File backupFile( File cacheFile){
		File backupfFile = new File( cacheFile.getParentFile(), cacheFile.getName() + "");
		return backupfFile;
	}

	/**
	 * Loads the entries of the cache file into the given map, skipping those the validator rejects.
	 *
	 * @param entriesToAugment
	 * @return False if the cache file does not exist.
	 */
	private boolean load( Map<String, Set<String>> entriesToAugment){

		syncWithBackup( cacheFile);

		// If the cache file does not exists return wihtout any errors
		if( cacheFile.exists() == false){
			return false;
		}

		try {
			FileReader fileReader = new FileReader( cacheFile);
			LineNumberReader reader = new LineNumberReader( fileReader);
            String line;
            int lineno = 0;
            while( (line = reader.readLine()) != null) {
            	lineno++;
                if( line.isEmpty()) {
                	continue;
                }

                TokenHolder argParser = new TokenHolder( line, StringDecoder.decode(""), '\"', false);

                // If there are at least two pieces then consider saving.
                if( argParser.size() >= 2){
                	String key = argParser.get( 0);
                	if( caseSensitiveKeys == false){
                		key = key.toLowerCase();
                	}

                	String value = argParser.get( 1);
                	if( caseSensitiveValues == false){
                		value = value.toLowerCase();
                	}

                	if( validator != null){
	                	String resolution = validator.validate( key, value);
	                	if( resolution != null){
	                		LoggingFW.log( 40000, "", resolution);
	                		continue;
	                	}
                	}
                	addEntryTo( key, value, entriesToAugment);

                }else{
                	LoggingFW.log( 30000, "", StringDecoder.decode("") + lineno + StringDecoder.decode(""));
                }
            }
            reader.close();
		} catch (IOException e) {
			loadError = e.getMessage();
		}
		return true;
	}

	/**
	 * If there is a backup file, and it is longer than the original file (or the original
	 * file is missing), overwrite the original file with the backup file.
	 *
	 * @param cacub
	 */
	private void syncWithBackup( File cacub) {

		File file = backupFile( cacub);

		// If there is no backup file then do nothing
		if( file.exists() == false){
			return;
		}

		// If there is no original file, then copy from backup
    	if( cacub.exists() == false){
    		LoggingFW.log( 30000, this, StringDecoder.decode("") + cacub + StringDecoder.decode(""));
    		if( FileSystemProbe.createOperations().copyFile( file, cacub)){
    			return;
    		}else{
    			LoggingFW.log( 40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + cacub);
    		}
    	}

    	// Now both file exists
    	if( cacub.length() < file.length()){
    		LoggingFW.log( 30000, this, StringDecoder.decode("") + cacub + StringDecoder.decode(""));
    		if( cacub.delete() == false){
    			LoggingFW.log( 40000, this, StringDecoder.decode("") + cacub + StringDecoder.decode(""));
    			return;
    		}else{
        		if( FileSystemProbe.createOperations().copyFile( file, cacub)){
        			return;
        		}else{
        			LoggingFW.log( 40000, this, StringDecoder.decode("") + file + StringDecoder.decode("") + cacub);
        		}
    		}
    	}

	}

	public int size(){
		return entries.size();
	}

	/**
	 *
	 * @return Null is load was successful; otherwise the error message.
	 */
	public String getLoadError(){
		return loadError;
	}

	public boolean isCaseSensitiveKeys(){
		return caseSensitiveKeys;
	}

	public boolean isCaseSensitiveValues() {
		return caseSensitiveValues;
	}

	/**
	 * Writes all entries to the cache file
	 */
	public void save(){
		String endOfLineMarker = "\r\n";

		try{
			int size = Integer.parseInt( System.getProperty(  StringDecoder.decode(""), ""));
			boolean truncated = false;

			backup( cacheFile);
	        FileOutputStream fout = new FileOutputStream( cacheFile);
	        Iterator it = entries.keySet().iterator();
	        int cnt = 0;
	        while( it.hasNext()){
	        	cnt = cnt + 1;
	        	String key = (String) it.next();
	        	Set<String> theSet = entries.get( key);
	    		if( theSet != null){
	    			Iterator valueIt = theSet.iterator();
	    			while( valueIt.hasNext()){
	    				String value = (String) valueIt.next();
			            String lineOut = key + StringDecoder.decode("") + value + SEPARATOR + endOfLineMarker;
			    		fout.write( lineOut.getBytes());
	    			}
	    		}
	    		if( size > 0){
	    			if( cnt > size){
	    				truncated = true;
	    				break;
	    			}
	    		}
	        }
	        fout.close();
	        if( truncated){
	        	LoggingFW.log( 30000, this, StringDecoder.decode(""));
	        }else{
	        	deleteBackup( cacheFile);
	        }
		} catch ( IOException e) {
			// Eat the exception
			LoggingFW.log( 40000, this, StringDecoder.decode("") + cacheFile);
		}
	}

	/**
	 * Retrieves the set of entries for the given key. Returns an empty set if
	 * there are no entries.
	 * @param key
	 * @return The values of the key.
	 */
	public Set<String> getValues( String key){
		Set<String> values = entries.get( key);
		if( values == null){
			return new HashSet<String>();
		}
		return values;
	}

	/**
	 * Retrieves the (sorted) list of entries for the given key. Returns an empty list if
	 * there are no entries.
	 * @param key
	 * @return A sorted list.
	 */
	public List<String> getSortedValues( String key){
		List<String> theList = new ArrayList<String>();
		Set<String> values = entries.get( key);
		if( values != null && values.size() > 0){
			theList.addAll( values);
			Collections.sort( theList);
		}
		return theList;
	}

	public boolean containsEntry( String key, String value){
		if( caseSensitiveKeys == false){
		    key = key.toLowerCase();
		}
		if( caseSensitiveValues == false){
		    value = value.toLowerCase();
		}

		Set<String> values = entries.get( key);
		if( values == null){
			return false;
		}
		return values.contains( value);
	}



	/**
	 * Removes all entries with the given <code>key</code>
	 * @param key
	 * @return How many values were removed.
	 */
	public int removeKey( String key){
		Set<String> values = entries.remove( key);
		if( values == null){
			return 0;
		}
		return values.size();
	}

	/**
	 * Adds a value to the given key.
	 *
	 * Each key maps to a set of values
	 *
	 * @param key
	 * @param value
	 */
	public Set<String> addEntry(  String key, String value){
		return addEntryTo( key, value, entries);
	}

	/**
	 * Each key maps to a set of values
	 *
	 * @param key
	 * @param value
	 * @param entriesToPupulate
	 * @return The values of the key.
	 */
	private Set<String> addEntryTo(  String key, String value, Map<String, Set<String>> entriesToPupulate){
		Set<String> theSet = entriesToPupulate.get( key);
		if( theSet == null){
        	theSet = new HashSet<String>();
        	theSet.add( value);
        	entriesToPupulate.put( key, theSet);
		}else{
			if( theSet.contains( value)){ // If value is already there don't add it
				LoggingFW.log( 10000, "", value + StringDecoder.decode(""));
			}else{
				theSet.add( value);
			}
		}
		return theSet;
	}

	public void reload() {
		Map<String, Set<String>> newGuys = new Hashtable<String, Set<String>>();
		load( newGuys);
		this.entries = newGuys;
	}



}
